package kd.taxc.tctb.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import standin.Values;

/**
 * 税务基础替身：税务基础应用（tctb）的组织服务，经 DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", ...) 调用。
 * 答案都查自内存库：组织 bos_org（number、name、enable "1" 可用 / "0" 禁用、上级 parent），税务组织 bastax_taxorg
 * （org、istaxpayer "1" 为纳税主体、status "1" 为启用），关系表 tctb_taxorg_relation（税务组织 taxorg、核算组织 org）。
 * 调用方看不清的含义取最朴素的一种：
 * <ul>
 * <li>组织行（getOrgLists、queryOrgListByCondition、queryOrgGroupDetailForAggregator、getAllOrgByViewId）是 bos_org 的
 * id、number、name、enable、parent，按编码排序；条件是“字段 -> 值列表”，各字段取 in、彼此为“且”。</li>
 * <li>组织状态（getOrgStatusById、mergeOrgIds 的 status）：可用（bos_org.enable 为 "1"）为 "2"，禁用为 "1"；
 * mergeOrgIds 的 "3" 表示不论状态。</li>
 * <li>组织视图方案不在替身之内：只有一个视图方案，含全部组织；它的 id 是普通设置 {@link #setViewSchemaId}（缺省 1），
 * getDefaultViewSchemaInfoId 与 getLocalDefaultViewId 都答它；按视图取组织时给别的 id 报错，给 null 即此方案。</li>
 * <li>过滤条件以 QFilter 的文本传来（SerializationUtils.toJsonString），按视图取组织时作用于 bos_org，
 * queryEnableOrgs 时作用于 bastax_taxorg（空文本为没有条件）。</li>
 * <li>申报方案（getOrgDeclarePlan）与汇总明细（queryOrgGroupDetailForAggregator）：组织由哪个税务组织申报、一起申报的是哪些组织。
 * 纳税主体的税务组织自己申报，连同关系表里归它的核算组织；别的组织由关系表里它所归的税务组织申报。
 * 关系表没有期间，日期不起作用；汇总的类型与共享 id 替身不区分。</li>
 * <li>有权限的组织节点（getAllPermNodes）：用户可用（PermissionUtils）的税务组织，父节点是沿 bos_org.parent 向上最近的同列节点；
 * 组织禁用或税务组织未启用的节点 disabled。应用、实体与类型只转给 PermissionUtils。</li>
 * <li>validationTaxOrgMustInput：组织未填（name 是字段的名称）或不是税务组织时拒绝；queryEnableOrgs：启用的税务组织
 * （status "1"）且其组织可用，键为所选的列（空为 bastax_taxorg 的全部字段）。</li>
 * </ul>
 * 拒绝时答 {code: "true", failInfo: 原因}，needMsg 为 false 时不带原因；通过时答 {code: "false"}。
 */
public class OrgService {

    static final String ORG = "bos_org";
    static final String TAX_ORG = "bastax_taxorg";
    static final String RELATION = "tctb_taxorg_relation";
    private static final String ORG_FIELDS = "id,number,name,enable,parent";

    private static Long viewSchemaId = 1L;

    /** 设置唯一的组织视图方案的 id */
    public static void setViewSchemaId(Long id) {
        viewSchemaId = id;
    }

    public List<Map<String, Object>> getOrgLists() {
        return orgRows(null);
    }

    public List<Map<String, Object>> queryOrgListByCondition(Map<String, List<Object>> condition) {
        List<QFilter> filters = new ArrayList<>();
        if (condition != null) {
            condition.forEach((field, values) -> filters.add(new QFilter(field, "in", values)));
        }
        return orgRows(filters.toArray(new QFilter[0]));
    }

    public String getOrgDeclarePlan(Long orgId, Date startDate, Date endDate) {
        Long declareOrg = declareOrg(orgId);
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("orgid", orgId);
        plan.put("declareorgid", declareOrg);
        plan.put("orgids", declareOrg == null ? new ArrayList<>() : group(declareOrg));
        return SerializationUtils.toJsonString(plan);
    }

    public String queryOrgGroupDetailForAggregator(String type, String shareId, String orgId, Date startDate, Date endDate) {
        Long declareOrg = declareOrg(Values.toLong(orgId));
        List<Map<String, Object>> rows = declareOrg == null ? new ArrayList<>()
                : orgRows(new QFilter[]{new QFilter("id", "in", group(declareOrg))});
        return SerializationUtils.toJsonString(rows);
    }

    public String getOrgNameById(String orgId) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "name", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? null : org.getString("name");
    }

    public String getOrgStatusById(String orgId) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "enable", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? null : "1".equals(org.getString("enable")) ? "2" : "1";
    }

    public Long getDefaultViewSchemaInfoId() {
        return viewSchemaId;
    }

    public Long getLocalDefaultViewId() {
        return viewSchemaId;
    }

    /** 所给组织连同关系表里归它们的核算组织，去重；给了状态（"3" 除外）时只留该状态的 */
    public List<Long> mergeOrgIds(List<Long> idList, String status) {
        Set<Long> merged = new LinkedHashSet<>(idList);
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "org", new QFilter[]{new QFilter("taxorg", "in", idList)})) {
            merged.add(row.getLong("org"));
        }
        if (StringUtils.isBlank(status) || "3".equals(status)) {
            return new ArrayList<>(merged);
        }
        Set<Long> kept = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", merged).and("enable", "2".equals(status) ? "=" : "!=", "1");
        QueryServiceHelper.queryPrimaryKeys(ORG, new QFilter[]{filter}, null, -1).forEach(id -> kept.add(Values.toLong(id)));
        List<Long> result = new ArrayList<>(merged);
        result.retainAll(kept);
        return result;
    }

    public String getAllPermNodes(String appNumber, String entityId, String type) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgsByUserId(appNumber, entityId, type, RequestContext.get().getCurrUserId());
        QFilter permFilter = perm.hasAllOrgPerm() ? null : new QFilter("org", "in", perm.getHasPermOrgs());
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject taxOrg : QueryServiceHelper.query(TAX_ORG, "org,org.name name,org.enable enable,status",
                new QFilter[]{permFilter}, "org.number")) {
            TreeNode node = new TreeNode(null, taxOrg.getString("org"), taxOrg.getString("name"));
            node.setDisabled(!"1".equals(taxOrg.getString("enable")) || !"1".equals(taxOrg.getString("status")));
            node.setLeaf(true);
            nodes.putIfAbsent(taxOrg.getLong("org"), node);
        }
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query(ORG, "id,parent", null)) {
            parents.put(org.getLong("id"), org.getLong("parent"));
        }
        for (Map.Entry<Long, TreeNode> entry : nodes.entrySet()) {
            Set<Long> seen = new LinkedHashSet<>();
            Long parent = parents.get(entry.getKey());
            while (parent != null && parent != 0L && seen.add(parent) && !nodes.containsKey(parent)) {
                parent = parents.get(parent);
            }
            if (parent != null && nodes.containsKey(parent)) {
                entry.getValue().setParentid(String.valueOf(parent));
                nodes.get(parent).setLeaf(false);
            }
        }
        return SerializationUtils.toJsonString(new ArrayList<>(nodes.values()));
    }

    public List<Long> getAllOrgByView(Long viewId, String qFilterJson) {
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.queryPrimaryKeys(ORG, viewFilter(viewId, qFilterJson), "number", -1).forEach(id -> ids.add(Values.toLong(id)));
        return ids;
    }

    public String getAllOrgByViewId(Long viewId, String qFilterJson) {
        Map<String, Map<String, String>> orgs = new LinkedHashMap<>();
        for (Map<String, Object> row : orgRows(viewFilter(viewId, qFilterJson))) {
            Map<String, String> org = new LinkedHashMap<>();
            row.forEach((key, value) -> org.put(key, Values.toStr(value)));
            orgs.put(org.get("id"), org);
        }
        return SerializationUtils.toJsonString(orgs);
    }

    public Map<String, String> validationTaxOrgMustInput(Long orgId, String name, boolean needMsg) {
        if (orgId == null || orgId == 0L) {
            return OrgCheckService.answer(String.format("请先选择%s。", name), needMsg);
        }
        if (!QueryServiceHelper.exists(TAX_ORG, new QFilter[]{new QFilter("org", "=", orgId)})) {
            return OrgCheckService.answer(String.format("“%s”不是税务组织。", getOrgNameById(String.valueOf(orgId))), needMsg);
        }
        return OrgCheckService.answer(null, needMsg);
    }

    public List<Map<String, Object>> queryEnableOrgs(String selectFields, String filterJson) {
        if (StringUtils.isBlank(selectFields)) {
            List<String> fields = new ArrayList<>();
            for (DynamicProperty property : EntityMetadataCache.getDataEntityType(TAX_ORG).properties()) {
                fields.add(property.getName());
            }
            selectFields = String.join(",", fields);
        }
        QFilter enabled = new QFilter("status", "=", "1").and("org.enable", "=", "1");
        QFilter filter = StringUtils.isBlank(filterJson) ? null : SerializationUtils.fromJsonString(filterJson, QFilter.class);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TAX_ORG, selectFields, new QFilter[]{enabled, filter}, "org.number")) {
            rows.add(toMap(row));
        }
        return rows;
    }

    /** 组织由哪个税务组织申报：纳税主体的税务组织为它自己，否则为关系表里它所归的税务组织；都没有为 null */
    private static Long declareOrg(Long orgId) {
        if (QueryServiceHelper.exists(TAX_ORG, new QFilter[]{new QFilter("org", "=", orgId), new QFilter("istaxpayer", "=", "1")})) {
            return orgId;
        }
        DynamicObject relation = QueryServiceHelper.queryOne(RELATION, "taxorg", new QFilter[]{new QFilter("org", "=", orgId)});
        return relation == null ? null : relation.getLong("taxorg");
    }

    /** 一起申报的组织：申报的税务组织连同关系表里归它的核算组织 */
    private static List<Long> group(Long declareOrg) {
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(declareOrg);
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "org", new QFilter[]{new QFilter("taxorg", "=", declareOrg)})) {
            ids.add(row.getLong("org"));
        }
        return new ArrayList<>(ids);
    }

    private static QFilter[] viewFilter(Long viewId, String qFilterJson) {
        if (viewId != null && !viewId.equals(viewSchemaId)) {
            throw new IllegalArgumentException("组织视图方案不存在：" + viewId);
        }
        return new QFilter[]{SerializationUtils.fromJsonString(qFilterJson, QFilter.class)};
    }

    private static List<Map<String, Object>> orgRows(QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query(ORG, ORG_FIELDS, filters, "number")) {
            rows.add(toMap(org));
        }
        return rows;
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty property : row.getDataEntityType().properties()) {
            map.put(property.getName(), row.get(property.getName()));
        }
        return map;
    }
}
