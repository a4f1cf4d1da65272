/*
 * Gathers research-expense detail rows from recording-voucher data for one tax organisation and
 * one period, and records which voucher ids each rule and allocation rule matched. getValue must
 * run first: it fills the lookup maps and the accounting-org list, then splits the rules into
 * batches of BATCH_SIZE. executor handles one batch by querying vouchers per rule and turning each
 * voucher row into an unsaved rdesd_fzzmx_wft_tp object through getFzzMx. Each executor call also
 * re-queries every allocation rule, and all calls write into the shared gatherTableDataMap, which
 * is why that map is concurrent.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExpenseGatherTask extends Task<List<DynamicObject>> {

    /**
     * Number of rules per batch returned by getValue; 65 rules give batches of 30, 30 and 5.
     */
    private static final int BATCH_SIZE = 30;

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String DOT = ".";

    //十二月份
    private static final int LAST_MONTH_INT = 12;

    /**
     * Rule entry rows whose ids match entryentity.id in rdesd_rule_fygjlx; each has table,
     * conditionjson, costtype and paytype.
     */
    private List<DynamicObject> rules;
    /**
     * Allocation rules; only their matched voucher ids are collected, under keys prefixed "ft".
     */
    private List<DynamicObject> ftRules;
    private EngineModel model;

    /**
     * Project rows feeding yfxmMap and the cost-centre and base-project maps; if this is empty,
     * executor returns nothing.
     */
    private List<DynamicObject> yfxmList;

    /**
     * Filled in getValue and read in getFzzMx to decide whether a voucher's cost centre may be
     * used.
     */
    private Map<Long, String> ruleEntryIdToCollectTypeMap = new HashMap<>(8);
    /**
     * A base project maps to one project id; if two projects share a base project, the later one
     * in yfxmList wins.
     */
    private Map<Long, Long> baseProjectToYfxmIdMap = new HashMap<>(8);
    /**
     * Keeps every project per cost centre, so getFzzMx can refuse a cost centre that is shared by
     * several projects.
     */
    private Map<Long, List<Long>> costCenterToYfxmIdsMap = new HashMap<>(8);
    private Map<Long, DynamicObject> yfxmMap = new HashMap<>(8);

    //规则或分摊规则id（前缀gj/ft）与收集表数据id的映射
    public ConcurrentHashMap<String, List<Long>> gatherTableDataMap = new ConcurrentHashMap<>(8);

    /**
     * Columns read for rule queries; allocation-rule queries read only id.
     */
    private static final String VOUCHER_FILED ="id,project,costcenter,org,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balance";

    /**
     * Filled only by getValue; while it stays empty, executor returns an empty list at once.
     */
    private List<Long> heSuanOrgIds = new ArrayList<>();

    public ExpenseGatherTask(EngineModel model, List<DynamicObject> rules, List<DynamicObject> ftRules, List<DynamicObject> yfxmList){
        this.ftRules = ftRules;
        this.model = model;
        this.rules = rules;
        this.yfxmList = yfxmList;
    }

    public List<List<DynamicObject>> getValue() {
        //准备基础数据
        //获取规则和费用归集类型的映射关系，查询
        Set<Long> ruleEntryIds = rules.stream().map(m->m.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("entryentity.id", QCP.in, ruleEntryIds);
        // Loads the collect-type header for each rule entry id, so a rule's collect type can later
        // be found from its own id.
        DynamicObject[] fygjlxRules = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", "id,collecttype,entryentity.id,entryentity.table",
                new QFilter[]{filter});
        DynamicObject sourceTable = null;
        for (DynamicObject rule : fygjlxRules) {
            for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("entryentity")) {
                // Only the first table met across all loaded entries becomes the source for the
                // org-relation lookup; the others are ignored for that purpose.
                if(sourceTable == null){
                    sourceTable = ruleEntry.getDynamicObject("table");
                }
                ruleEntryIdToCollectTypeMap.put(ruleEntry.getLong("id"), rule.getString("collecttype"));
            }
        }
        Date start = DateUtils.stringToDate(model.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate(model.getEndDate(), "yyyy-MM-dd");
        //判断是否根据变更查询核算主体
        List<Long> orgIds = Collections.singletonList(Long.parseLong(model.getOrgId()));
        // With no matching rule entries, sourceTable stays null, heSuanOrgIds stays empty and
        // every executor batch returns nothing.
        if(sourceTable != null){
        	heSuanOrgIds = getOrgListByRelation(orgIds, start, end, sourceTable);
        }
        //根据项目数据处理映射信息
        for(DynamicObject yfxm : yfxmList){
            Long yfxmId = yfxm.getLong("id");
            // get is checked first so that getDynamicObject is called only on a present reference.
            Long costCenterId = yfxm.get("gjysz") == null ? null : yfxm.getDynamicObject("gjysz").getLong("id");
            Long baseProjectId = yfxm.get("baseproject") == null ? null : yfxm.getDynamicObject("baseproject").getLong("id");

            // Projects without a cost centre, or with id 0, get no cost-centre mapping.
            if(costCenterId == null || costCenterId == 0){
                //只处理成本中心相关
            }else {
                // Several projects can share one cost centre, so each id is appended to that
                // centre's list.
                if(CollectionUtils.isEmpty(costCenterToYfxmIdsMap.get(costCenterId))){
                    List<Long> ids = new ArrayList<>();
                    ids.add(yfxmId);
                    costCenterToYfxmIdsMap.put(costCenterId, ids);
                }else {
                    List<Long> ids = costCenterToYfxmIdsMap.get(costCenterId);
                    ids.add(yfxmId);
                    costCenterToYfxmIdsMap.put(costCenterId, ids);
                }
            }
            // Only non-zero base projects are mapped, so the map never holds a null key.
            if(baseProjectId == null || baseProjectId == 0){
                //处理基础项目
            }else {
                baseProjectToYfxmIdMap.put(baseProjectId, yfxmId);
            }
            yfxmMap.put(yfxmId,yfxm);
        }
        // The partitions are views of the rules list, not copies.
        return Lists.partition(rules, BATCH_SIZE);
    }

    /**
     * @param orgList 申报任务属主体
     * @param skssqq 所属税款期起
     * @param skssqz 所属税款期止
     * @param dataSourceObject 数据源
     */
    public List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, DynamicObject dataSourceObject) {
        // The table's id selects the field mapping, and its name is the entity passed to the
        // relation filter.
        Long tableId = dataSourceObject.getLong("id");
        String entryName = dataSourceObject.getString("name");
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        // 获取对应的entry
        Map<String, String> fieldMap = RuleConfigUtils.get(tableId);
        // The orgstate mapping is either a bare field or entity.field; with no mapping, the
        // incoming org list is returned unchanged.
        String org = fieldMap.get("orgstate");
        if(null != org) {
            // 表名 例：org tdm.org
            String entityKey = entryName;
            String orgFieldName = org;
            // For "tdm.org", entityKey becomes "tdm" and orgFieldName becomes "org"; without a
            // dot, the table name is the entity.
            if(org.contains(DOT)) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            // 单据数据源 ,核算主体
            orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> rules) {
        // 获取待遍历凭证信息
        //准备基础的参数
        //核算周期对应日期
        if(yfxmList.isEmpty() || CollectionUtils.isEmpty(heSuanOrgIds)){
            // Also reached when getValue was not called first, since heSuanOrgIds then stays
            // empty.
            return new ArrayList<>();
        }
        Date start = DateUtils.stringToDate(model.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate(model.getEndDate(), "yyyy-MM-dd");
        // An end date ending in "12-31" marks a yearly run ("hsqj"); any other end gives "dsyj".
        String version = model.getEndDate().endsWith("12-31")? "hsqj":"dsyj";

        //记录最终数据
        List<DynamicObject> fzzMxList = new ArrayList<>(128);
        for (DynamicObject rule:rules){
            //获取表类型，仅处理凭证表
            DynamicObject table = rule.getDynamicObject("table");
            String entryName = table.getString("name");
            String conditionJson = rule.getString("conditionjson");
                // Rules on other tables are skipped and get no "gj" entry in gatherTableDataMap.
                if( ! "tdm_recording_voucher_new".equalsIgnoreCase(entryName)){
                    continue;
                }
            //根据表名获取对应的数据
            List<DynamicObject> voucherList = queryVoucherList(start,end,entryName,VOUCHER_FILED,conditionJson);
            //构建费用明细
            for (DynamicObject row : voucherList){
                DynamicObject detail = getFzzMx(row, start, end,rule,version,table);
                fzzMxList.add(detail);
            }
            List<Long> voucherIds = voucherList.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
            // The "gj" prefix keeps rule ids apart from allocation-rule ids, which use "ft".
            gatherTableDataMap.put("gj"+rule.getLong("id"),voucherIds);
        }
        // Runs over the whole ftRules list in every batch, so the same "ft" keys are overwritten
        // with results from the same query.
        for (DynamicObject ftRule:ftRules){
            //获取表类型，仅处理凭证表
            DynamicObject table = ftRule.getDynamicObject("table");
            String entryName = table.getString("name");
            if( ! "tdm_recording_voucher_new".equalsIgnoreCase(entryName)){
                continue;
            }
            String conditionJson = ftRule.getString("conditionjson");
            List<DynamicObject> voucherList = queryVoucherList(start,end,entryName,"id",conditionJson);
            List<Long> voucherIds = voucherList.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
            gatherTableDataMap.put("ft"+ftRule.getLong("id"),voucherIds);
        }
        return fzzMxList;
    }

    /**
     * Combines the rule's own condition with fixed filters for accounting org, account year and,
     * when needed, account period.
     */
    private List<DynamicObject> queryVoucherList(Date start,Date end,String entryName,String filed,String conditionJson){
        //查询条件
        List<QFilter> filterList = new ArrayList<>();
        //根据规则配置加入表过滤条件
        filterList.add(FilterBuilderUtils.buildFilter(conditionJson,entryName));

        //表固定属性字段过滤
        //核算主体
        filterList.add(new QFilter("org", QCP.in,heSuanOrgIds));
        //会计年度
        filterList.add(new QFilter("accountyear", QCP.equals, DateUtils.format(end,"yyyy")));
        //会计期间
        //按照开始和结束日期拼接出期间并查询

        int monthEnd = DateUtils.getMonthOfDate(end);
        //结束月份为12时不按会计期间过滤
        if(monthEnd != LAST_MONTH_INT){
            // Periods run from the start month to the end month, zero-padded; a start in April and
            // an end in June give "04", "05", "06".
            int monthStart = DateUtils.getMonthOfDate(start);
            List<String> accountperiodList = new ArrayList<>(2);
            int monthInt = monthStart;
            while(monthInt <= monthEnd ){
                String monthOfFormat = String.format("%02d",monthInt);
                accountperiodList.add(monthOfFormat);
                monthInt ++ ;
            }
            filterList.add(new QFilter("accountperiod", QCP.in,accountperiodList));
        }
        // QueryServiceHelper returns plain rows, so project and costcenter come back as ids, which
        // getFzzMx reads with getLong.
        return QueryServiceHelper.query(entryName, filed, filterList.toArray(new QFilter[0]));
    }
    private DynamicObject getFzzMx(DynamicObject voucher, Date start, Date end,DynamicObject setting,String version,DynamicObject table){
        // The new object is only built and returned here; nothing saves it.
        DynamicObject wftFzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_wft_tp"));
        //费用项目
        Long voucherProjectId = voucher.get("project") == null ? null :voucher.getLong("project");

        //成本中心
        Long voucherCostCenterId = voucher.get("costcenter") == null ? null:voucher.getLong("costcenter");
        //归集方式
        String collectType = ruleEntryIdToCollectTypeMap.get(setting.getLong("id"));

        //根据关联逻辑处理业务事项
        String gjyslx = null;
        Long gjysz = null;
        Long wftProjectId = null;
        // Priority is the voucher's own project, then the single project when only one exists,
        // then a cost centre that maps to exactly one project; with none of these, all three
        // values stay null.
        if(voucherProjectId != null && voucherProjectId != 0){
            //凭证上存储，取本身
            gjyslx = "bastax_taxproject";
            gjysz = voucherProjectId;
            wftProjectId = voucherProjectId;

        }else if(yfxmMap.size() == 1){
            //只有一个项目时直接取该项目的基础项目
            DynamicObject yfxm = (new ArrayList<>(yfxmMap.values())).get(0);
            // In this case gjyslx and gjysz stay null; only the base project is filled.
            wftProjectId = yfxm.get("baseproject") == null ? null : yfxm.getDynamicObject("baseproject").getLong("id");

        }else if(StringUtils.isNotEmpty(collectType) && voucherCostCenterId != null && voucherCostCenterId != 0){
            //处理成本中心
            //获取凭证上的成本中心
            gjyslx = "bos_costcenter";
            gjysz = voucherCostCenterId;
            //根据成本中心找到项目配置表数据，获取表数据，找到基础项目
            //1.面对成本中心映射而来的是多个项目时，不进行处理
            List<Long> yfxmIds = costCenterToYfxmIdsMap.get(voucherCostCenterId);
            // A cost centre shared by two or more projects keeps its type and value, but gets no
            // base project.
            if(CollectionUtils.isNotEmpty(yfxmIds) && yfxmIds.size() == 1){
                DynamicObject yfxm = yfxmMap.get(yfxmIds.get(0));
                wftProjectId = yfxm.get("baseproject") == null ? null : yfxm.getDynamicObject("baseproject").getLong("id");
            }
        }

        //构建归集类型数据
        wftFzzMx.set("id",DBUtils.getLongId("rdesd_fzzmx_wft"));
        wftFzzMx.set("gjyslx",gjyslx);
        wftFzzMx.set("gjysz",gjysz);
        //这里的基础项目主要是做填充，方便穿透查询
        wftFzzMx.set("baseproject",wftProjectId);
        // A null or unmapped base project gives a null project, so yfxmxx and sbxm both stay null.
        Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
        DynamicObject yfxmDyo = yfxmMap.get(yfxmId);
        wftFzzMx.set("yfxmxx",yfxmDyo);
        Object sbxmxx = yfxmDyo == null ? null : yfxmDyo.get("sbxmxx");
        wftFzzMx.set("sbxm", sbxmxx);
        //成本类型
        long costId = setting.getLong("costtype.id");

        //构造查询条件的类 。
        QFilter filter = new QFilter("id", QCP.equals, costId);
        // This loads the cost type once for every voucher row; if no cost type has that id, the
        // result is null and the next line throws.
        DynamicObject rdesdCostType = BusinessDataServiceHelper.loadSingle("rdesd_cost_type", "id,name,isleaf,parent,paytype",
                new QFilter[]{filter});
        //上级成本
        wftFzzMx.set("precost",rdesdCostType.get("parent"));
        //成本
        wftFzzMx.set("cost",rdesdCostType.get("id"));
        wftFzzMx.set("paytype", setting.get("paytype"));

        wftFzzMx.set("org", voucher.get("org"));
        // taxorg is the declaring organisation from the model, while org keeps the voucher's own
        // accounting org.
        wftFzzMx.set("taxorg", Long.parseLong(model.getOrgId()));
        wftFzzMx.set("voucherdate", voucher.get("voucherdate"));
        wftFzzMx.set("vouchercode", voucher.get("vouchercode"));
        wftFzzMx.set("voucherrow", voucher.get("voucherrow"));
        wftFzzMx.set("vouchertype", voucher.get("vouchertype"));
        wftFzzMx.set("voucherremark", voucher.get("voucherremark"));
        //本位币借方金额
        wftFzzMx.set("debitlocalcurrency", voucher.get("debitlocalcurrency"));
        //本位币贷方金额
        wftFzzMx.set("creditlocalcurrency", voucher.get("creditlocalcurrency"));
        //本位币期间余额
        wftFzzMx.set("balancelocalcurrency", voucher.getBigDecimal("debitlocalcurrency").subtract(voucher.getBigDecimal("creditlocalcurrency")));
        //余额
        wftFzzMx.set("balance", voucher.get("balance"));
        //核算周期
        wftFzzMx.set("version",version);
        //核算周期开始
        wftFzzMx.set("skssqq", start);
        //核算周期结束
        wftFzzMx.set("skssqz", end);
        //收集表
        wftFzzMx.set("table", table.get("id"));
        //凭证id
        wftFzzMx.set("sourceid", voucher.get("id"));
        //成本中心
        wftFzzMx.set("costcenter", voucher.get("costcenter"));
        return wftFzzMx;
    }
}
