/*
 * Builds and keeps the expense ledger data for one tax organization and one period, and sets which
 * buttons show on a five-step editing page. Recalculation goes through recalStepsData: it clears
 * cached page state, checks that projects exist, runs the expense engine in its own transaction,
 * generates apportion ratios and results, and then calls calAndSaveTpFzz. calAndSaveTpFzz rebuilds
 * the working "_tp" tables in a fixed order: first the yft_tp rows from wft_tp and ftjg_tp, then
 * the zc detail headers and rows, then the hz summary header and rows with their limit amounts.
 * Each later step queries rows written by an earlier one, so that order must hold. copyStepsData
 * moves a whole period between the formal tables and their "_tp" copies, as paired in TABLE_MAP.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.rdesd.business.apportion.ApportionRatioBusiness;
import kd.taxc.rdesd.business.apportion.CostApportionBusiness;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.formplugin.datasource.ExpenseEngineUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * @Description 辅助账辅助方法
 */
public class FzzEditUtils {
    private static final Log logger = LogFactory.getLog(FzzEditPlugin.class);
    /**
     * Each id has three parts separated by '#'. adjustByEditMap matches editMap keys against this
     * list and uses the third part as the hz header field name, so "rdesd_fzz_hz_info#1#qtsxqtxj"
     * writes field "qtsxqtxj".
     */
    public static final List<String> QTSX_CELL_IDS = Arrays.asList("rdesd_fzz_hz_info#1#qtsxryrgxj"
            , "rdesd_fzz_hz_info#1#qtsxzjtrxj"
            , "rdesd_fzz_hz_info#1#qtsxzjfyxj"
            , "rdesd_fzz_hz_info#1#qtsxwxzctxxj"
            , "rdesd_fzz_hz_info#1#qtsxxcpsjfxj"
            , "rdesd_fzz_hz_info#1#qtsxqtxj"
            , "rdesd_fzz_hz_info#1#qtsxjnjgxj"
            , "rdesd_fzz_hz_info#1#qtsxwtjwjgxj");
    /**
     * Field-name suffixes shared by the summary header columns. adjustByEditMap puts a prefix such
     * as "fyh", "qtsx", "zbh" or "jehj" in front of each one, so "qtxj" becomes "fyhqtxj",
     * "qtsxqtxj" and so on.
     */
    public static final List<String> FYH_CELL_IDS = Arrays.asList("ryrgxj"
            ,"zjtrxj"
            ,"zjfyxj"
            ,"wxzctxxj"
            ,"xcpsjfxj"
            ,"qtxj"
            ,"jnjgxj"
            ,"wtjwjgxj");
    // 第2-5步
    public static final List<String> TWO_FIVE = Arrays.asList("2", "3", "4", "5");
    // 临时表映射
    public static final Map<String, String> TABLE_MAP = new HashMap<>();
    // A 提交
    public static final String SUBMIT = "A";

    static {
        // Keys are the formal tables and values their working copies. copyData checks both of its
        // arguments against this map and refuses any pair that is not a formal table matched with
        // its own "_tp" table.
        TABLE_MAP.put("rdesd_fzz_ftbl", "rdesd_fzz_ftbl_tp");
        TABLE_MAP.put("rdesd_fzz_ftjg", "rdesd_fzz_ftjg_tp");
        TABLE_MAP.put("rdesd_fzzmx_wft", "rdesd_fzzmx_wft_tp");
        TABLE_MAP.put("rdesd_fzzmx_yft", "rdesd_fzzmx_yft_tp");
        TABLE_MAP.put("rdesd_fzz_zc_info", "rdesd_fzz_zc_info_tp");
        TABLE_MAP.put("rdesd_fzz_zc_entity", "rdesd_fzz_zc_entity_tp");
        TABLE_MAP.put("rdesd_fzz_hz_info", "rdesd_fzz_hz_info_tp");
        TABLE_MAP.put("rdesd_fzz_hz_entity", "rdesd_fzz_hz_entity_tp");
    }

    /**
     * 更新主页面步骤点亮状态
     *
     * @param declarePageMap     步骤
     * @param focuspage          第几步
     * @param status             当前展示数据状态 A-提交
     * @param view            界面
     * @param pageCache       缓存
     */
    public static void lightenForStatus(Map<String, DeclarePageType> declarePageMap,
                                        String focuspage,
                                        String status,
                                        IFormView view,
                                        IPageCache pageCache) {

        // Only the number of steps in declarePageMap is passed on, together with the focus page,
        // the status and the view.
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, view);
    }

    /**
     * 根据业务规则重置按钮
     *
     * @param focuspage       focus_page_id第几步
     * @param operationStatus 当前展示数据状态(查看、编辑)
     * @param billStatus      当前展示数据状态(提交、未提交)
     */
    public static void setBtnVisible(IFormView view, String focuspage, OperationStatus operationStatus, String billStatus) {
        // Every top and bottom button is hidden first, so only the buttons switched on below end
        // up visible, whatever state the view had before.
        FzzConst.ALL_TOP_BAR_BTNS.forEach(m -> view.setVisible(false, m));
        FzzConst.ALL_BOTTOM_BAR_BTNS.forEach(m -> view.setVisible(false, m));

        // In view mode "close" always shows. "edit" shows only on steps 2 to 5 and only when
        // billStatus equals "A", ignoring case.
        if (OperationStatus.VIEW.equals(operationStatus)) {
            // 查看状态下展示关闭按钮
            view.setVisible(true, "close");
            // 查看状态，第2-5步且为提交状态时展示编辑按钮
            if (FzzEditUtils.TWO_FIVE.contains(focuspage) && SUBMIT.equalsIgnoreCase(billStatus) ) {
                view.setVisible(true, "edit");
            }

        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            // Step 1 in edit mode offers recalc and cancel_edit but no save. The other steps add
            // save.
            if ("1".equals(focuspage)) {
                view.setVisible(true, "recalc");
                view.setVisible(true, "cancel_edit");
            } else {
                // 按钮展示
                view.setVisible(true, "save");
                view.setVisible(true, "recalc");
                view.setVisible(true, "cancel_edit");
            }
        }

        // Navigation buttons depend only on the step, not on the operation status. For example,
        // EDIT on step "3" ends with save, recalc, cancel_edit, every bottom-bar button, forward
        // and next. focuspage must not be null here, because a switch on a null String throws
        // NullPointerException.
        switch (focuspage) {
            case "1":
                // 展示下一步
                view.setVisible(true, "next");
                break;
            case "2":
            case "3":
            case "4":
                // 展示底部按钮
                FzzConst.ALL_BOTTOM_BAR_BTNS.forEach(m -> view.setVisible(true, m));
                // 展示上一步、下一步
                view.setVisible(true, "forward", "next");
                break;
            case "5":
                // 只展示上一步
                view.setVisible(true, "forward");
                break;
            default:
                break;
        }
    }

    /**
     * 生成申报项目信息
     *
     * @param orgid     税务组织
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return DynamicObjectCollection 申报项目id、申报项目编码和名称
     */
    public static DynamicObjectCollection getSbxmList(Long orgid, Date startDate, Date endDate) {
        // When any argument is null, an empty collection is returned and no query runs.
        if (orgid == null || startDate == null || endDate == null) {
            return new DynamicObjectCollection();
        }

        List<DynamicObject> yfMxList = getYfmxList(orgid, startDate, endDate);

        if (CollectionUtils.isEmpty(yfMxList)) {
            return new DynamicObjectCollection();
        }

        // The ids go into a set, so several project rows that point to the same declared project
        // give one entry. The query sorts by id descending, and the loops in calZcEntity,
        // calZcInfo and calSimpleHzEntityList follow that order.
        Set<Long> sbxmIds = yfMxList.stream().map(m -> m.getLong("sbxmxx.id")).collect(Collectors.toSet());
        DynamicObjectCollection sbxmCol = QueryServiceHelper.query("rdesd_sbxmxx",
                "id,number,name,eprojectstatus",
                new QFilter[]{new QFilter("id", "in", sbxmIds)}, "id desc");

        logger.info("查询得到申报项目id:{},条数：{}", SerializationUtils.toJsonString(sbxmIds), sbxmCol.size());

        return sbxmCol;
    }


    /**
     * 根据组织和年度路研费明细
     *
     * @param orgid     税务申报组织
     * @param startDate 开始年度
     * @param endDate   结束年度
     * @return List<DynamicObject> 查询结果
     */
    public static List<DynamicObject> getYfmxList(Long orgid, Date startDate, Date endDate) {
        // Both filters are on: only deductible projects, and only projects with a declared project
        // set.
        return getYfmxList(orgid, startDate, endDate, true, true);
    }
    /**
     * Collects the entry rows of enabled allocation rules for the organization. The rules are its
     * own "private" rules plus any "public" rules that a sharing plan links to the organization
     * under type "fyftgz".
     */
    public static List<DynamicObject> queryAllocateRules(Long orgId){
        QFilter filter = new QFilter("org.id", "=", orgId).and(new QFilter("enable", "=", Boolean.TRUE));

        QFilter ruleTypeQ = new QFilter("ruletype", "=", "private");
        String selectFields ="id,number,name,entryentity.id,entryentity.table,entryentity.conditionjson,entryentity.filtercondition,entryentity.groupdime,entryentity.sharetype";
        //查询单体应用的
        DynamicObject[] privateCol = BusinessDataServiceHelper.load("rdesd_rule_fyftgz", selectFields,
                new QFilter[] {filter.and(ruleTypeQ)});
        // Reads the rule ids that sharing plans tie to this organization. Those ids then select
        // which public rules are loaded below.
        DynamicObjectCollection fyftRule = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid",
                new QFilter[] { new QFilter("planentity.orgentity.orgid", "=", orgId),
                        new QFilter("planentity.ruleentity.type", "=", "fyftgz") });
        List<Long> sharedRuleIds = fyftRule.stream().map(row -> row.getLong("planentity.ruleentity.ruleid")).collect(Collectors.toList());
        QFilter publicRuleIdQ = new QFilter("id", "in", sharedRuleIds).and(new QFilter("enable", "=", Boolean.TRUE));
        //查询使用的公版规则
        QFilter publicRuleTypeQ = new QFilter("ruletype", "=", "public");
        DynamicObject[] publicCol = BusinessDataServiceHelper.load("rdesd_rule_fyftgz", selectFields,
                new QFilter[] { publicRuleIdQ, publicRuleTypeQ });
        // Only the entry rows are returned, not the rule headers. Rows from private rules come
        // first, then rows from public rules.
        List<DynamicObject> allRule =new ArrayList<>(12);
        for (DynamicObject dynamicObject : privateCol) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            allRule.addAll(entryentity);
        }
        for (DynamicObject dynamicObject : publicCol) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            allRule.addAll(entryentity);
        }
        return allRule;
    }

    /**
     * 根据组织和年度路研费明细
     *
     * @param orgid     源项目组织
     * @param startDate 开始年度
     * @param endDate   结束年度
     * @param isJjkc    过滤可加计扣除
     * @param hasSbxmxx 过滤申报项目不为空或0
     * @return List<DynamicObject> 查询结果
     */
    public static List<DynamicObject> getYfmxList(Long orgid, Date startDate, Date endDate, boolean isJjkc, boolean hasSbxmxx) {
        // A project counts when its span overlaps the period: it starts on or before endDate and
        // either has no end or ends on or after startDate. It must also be enabled and have status
        // "C".
        QFilter filter = new QFilter("org", "=", orgid).and(new QFilter("start", "<=", endDate)).and(new QFilter("end", "is null", null).or("end", ">=", startDate))
                .and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", "C"));

        if (isJjkc) {
            // Limits the result to projects flagged deductible ("1"), and only when isJjkc is
            // true.
            filter.and(new QFilter("sfkjjkc", "=", "1"));
        }

        if (hasSbxmxx) {
            // Drops projects whose declared-project reference is 0 or null.
            filter.and(new QFilter("sbxmxx", "!=", 0L)).and(new QFilter("sbxmxx", "is not null", null));
        }

        // Arrays.asList returns a fixed-size list, so callers can read it or replace elements but
        // cannot add or remove rows.
        return Arrays.asList(BusinessDataServiceHelper.load("rdesd_yfxmxx",
                "id,org,baseproject,sbxmxx,gjysz,xmle,start,end,sfkjjkc,status", new QFilter[]{filter}));
    }

    /**
     * 删除辅助账清单，包括动态行表体
     *
     * @param orgId     税务组织
     * @param startDate 开始时间
     * @param endDate   结束时间
     */
    public static void deleteFzzMx(Long orgId, Date startDate, Date endDate, boolean isTp) {
        // isTp picks the working-copy pair of tables instead of the formal pair.
        String infoTable = isTp ? "rdesd_fzz_zc_info_tp" : "rdesd_fzz_zc_info";
        String entityTable = isTp ? "rdesd_fzz_zc_entity_tp" : "rdesd_fzz_zc_entity";

        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Matches the period exactly on both skssqq and skssqz, not by overlap.
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        DynamicObjectCollection rdesdFzzZcInfo = QueryServiceHelper.query(infoTable, "id,sbbid",
                new QFilter[]{orgFilter, skssqqzFilter});

        // Detail rows are linked to headers only by sbbid. The headers are therefore read before
        // they are deleted, so their sbbids are still known for the row delete.
        if (!rdesdFzzZcInfo.isEmpty()) {
            DeleteServiceHelper.delete(infoTable, new QFilter[]{orgFilter, skssqqzFilter});
            List<String> sbbids = rdesdFzzZcInfo.stream().map(m -> m.getString("sbbid")).collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(sbbids)) {
                DeleteServiceHelper.delete(entityTable, new QFilter[]{new QFilter("sbbid", "in", sbbids)});
            }
        }
    }


    /**
     * 删除辅助账汇总，包括动态行表体
     *
     * @param orgId     税务组织
     * @param startDate 开始时间
     * @param endDate   结束时间
     */
    public static void deleteFzzHz(Long orgId, Date startDate, Date endDate, boolean isTp) {
        // Same flow as deleteFzzMx, applied to the summary header and row tables.
        String infoTable = isTp ? "rdesd_fzz_hz_info_tp" : "rdesd_fzz_hz_info";
        String entityTable = isTp ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        // 查是否有汇总申报数据
        DynamicObjectCollection rdesdFzzHzInfo = QueryServiceHelper.query(infoTable, "id,sbbid",
                new QFilter[]{orgFilter, skssqqzFilter});

        // The sbbids are taken from the query result made before the header delete, so the summary
        // rows can still be found afterwards.
        if (!rdesdFzzHzInfo.isEmpty()) {
            DeleteServiceHelper.delete(infoTable, new QFilter[]{orgFilter, skssqqzFilter});
            List<String> sbbids = rdesdFzzHzInfo.stream().map(m -> m.getString("sbbid")).collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(sbbids)) {
                DeleteServiceHelper.delete(entityTable, new QFilter[]{new QFilter("sbbid", "in", sbbids)});
            }
        }
    }

    /**
     * 生成汇总底稿
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param billNo
     */
    public static void genDraft(String orgId, Date startDate, Date endDate, String billNo) {
        // 判断是否存在，若不存在则新增
        DynamicObject draftMain = QueryServiceHelper.queryOne("rdesd_draft_main",
                "id,taxorg,billno,startdate,enddate,version,billstatus",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        // 底稿信息不存在，新增底稿 --rdesd_draft_main
        if (draftMain == null) {
            // Runs only when no draft with this billNo exists. An existing draft is left as it is
            // and is not updated.
            draftMain = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_draft_main"));
            // The version comes from the end date. A period ending on "12-31" gets "hsqj" and any
            // other end day gets "dsyj".
            String version = DateUtils.format(endDate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : "dsyj";
            draftMain.set("billno", billNo);
            draftMain.set("startdate", startDate);
            draftMain.set("enddate", endDate);
            draftMain.set("version", version);
            draftMain.set("billstatus", "A");
            draftMain.set("taxorg", orgId);
            SaveServiceHelper.save(new DynamicObject[]{draftMain});
        }
    }

    /**
     * 查询底稿编号，未生成则返回null
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static String queryDraftNo(Long orgId, Date startDate, Date endDate) {
        // Returns the draft's billno, or null when no draft matches the organization and exact
        // period.
        DynamicObject draft = queryDraft(String.valueOf(orgId), startDate, endDate);
        return draft == null ? null : draft.getString("billno");
    }

    public static DynamicObject queryDraft(String orgId, Date startDate, Date endDate) {
        if (orgId == null || startDate == null || endDate == null) {
            return null;
        }
        // Each date is formatted to yyyy-MM-dd and parsed back, so only the day part reaches the
        // filter.
        String formatStartDate = DateUtils.format(startDate, "yyyy-MM-dd");
        String formatEndDate = DateUtils.format(endDate, "yyyy-MM-dd");
        QFilter qFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("startdate", "=", DateUtils.stringToDate(formatStartDate)))
                .and(new QFilter("enddate", "=", DateUtils.stringToDate(formatEndDate)));
        // queryOne returns null when no draft matches.
        return QueryServiceHelper.queryOne("rdesd_draft_main",
                "id,billno,startdate,enddate,version,billstatus,taxorg", new QFilter[]{qFilter});
    }

    /**
     * 存储已分摊辅助账临时表数据
     * 1.根据文件表临时表中数据生成
     *
     * @param orgId     税务组织
     * @param startdate 开始日期
     * @param enddate   结束日期
     */
    private static void saveYftTpFromWftTp(Long orgId, Date startdate, Date enddate) {
        // 清理历史数据
        QFilter expenseFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
        // saveYftFromWft and saveYftFromFyftjg only add rows. Clearing the period first stops a
        // recalculation from doubling the yft_tp data.
        DeleteServiceHelper.delete("rdesd_fzzmx_yft_tp", new QFilter[]{expenseFilter});
        // 生成已分摊费用数据
        saveYftFromWft(orgId, startdate, enddate);
        // Rows built from apportion results are added after the rows copied from wft_tp, in the
        // same table.
        saveYftFromFyftjg(orgId, startdate, enddate);
    }


    /**
     * 拷贝表数据目标表-删除历史，源表-默认赋值
     *
     * @param orgId     税务组织
     * @param startdate 开始日期
     * @param enddate   结束日期
     */
    public static void copyData(Long orgId, Date startdate, Date enddate, String source, String target) {
        // When the source is a formal table, the target must be its own "_tp" table, or nothing
        // happens. For example ("rdesd_fzz_ftbl", "rdesd_fzz_ftjg_tp") returns here.
        if (TABLE_MAP.containsKey(source) && !target.equals(TABLE_MAP.get(source))) {
            return;
        }

        // The reverse check: when the target is a formal table, the source must be its "_tp" copy.
        if (TABLE_MAP.containsKey(target  ) && !source.equals(TABLE_MAP.get(target))) {
            return;
        }

        // New objects are gathered here and saved at the end in at most two batches, headers first
        // and then detail rows.
        List<DynamicObject> targetInfoList = new ArrayList<>(8);
        List<DynamicObject> targetEntityList = new ArrayList<>(8);
        List<String> tableNames = Arrays.asList(source, target);
        // The branch is picked by table family, and the name may sit in either position, so one
        // branch serves both copy directions.
        if (tableNames.contains("rdesd_fzzmx_wft") || tableNames.contains("rdesd_fzzmx_yft")) {
            // wft To  wft_tp
            // yft_tp To yft
            QFilter sourceFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
            // Target rows for the period are deleted before the copy, so repeated copies do not
            // pile up.
            DeleteServiceHelper.delete(target, new QFilter[]{sourceFilter});
            handleTargetList(source, target, targetInfoList, sourceFilter);
        } else if (tableNames.contains("rdesd_fzz_zc_info") || tableNames.contains("rdesd_fzz_zc_info_tp")) {
            // 先删除目标数据
            deleteFzzMx(orgId, startdate, enddate, target.endsWith("_tp"));
            // zc and hz headers filter on "org", while the other families filter on "taxorg".
            QFilter qFilter = new QFilter("org", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
            DynamicObjectCollection infoDyos = QueryServiceHelper.query(source, "id,sbbid", new QFilter[]{qFilter});
            // When the source has no headers, the method returns here. The target period stays
            // cleared, because deleteFzzMx has already run.
            if (infoDyos.isEmpty()) return;
            List<String> sbbids = infoDyos.stream().map(m -> m.getString("sbbid")).collect(Collectors.toList());
            handleTargetList(source, target, targetInfoList, qFilter);
            // 处理根据源sbbid来复制
            String targetEntity = target.endsWith("_tp") ? "rdesd_fzz_zc_entity_tp" : "rdesd_fzz_zc_entity";
            // The detail-row source table is always the opposite of the target table. Rows are
            // picked by the sbbids of the source headers. handleTargetList keeps sbbid unchanged,
            // so copied headers and rows stay linked.
            String sourceEntity = target.endsWith("_tp") ? "rdesd_fzz_zc_entity" : "rdesd_fzz_zc_entity_tp";
            handleTargetList(sourceEntity, targetEntity, targetEntityList, new QFilter("sbbid", "in", sbbids));
        } else if (tableNames.contains("rdesd_fzz_hz_info") || tableNames.contains("rdesd_fzz_hz_info_tp")) {
            // 先删除目标数据
            deleteFzzHz(orgId, startdate, enddate, target.endsWith("_tp"));
            QFilter qFilter = new QFilter("org", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
            // queryOne reads a single summary header per organization and period, and only that
            // header's rows are copied.
            DynamicObject infoDyo = QueryServiceHelper.queryOne(source, "id,sbbid", new QFilter[]{qFilter});
            if (infoDyo == null) return;
            String sbbid = infoDyo.getString("sbbid");
            handleTargetList(source, target, targetInfoList, qFilter);
            // 处理根据源sbbid来复制
            String targetEntity = target.endsWith("_tp") ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";
            String sourceEntity = target.endsWith("_tp") ? "rdesd_fzz_hz_entity" : "rdesd_fzz_hz_entity_tp";
            handleTargetList(sourceEntity, targetEntity, targetEntityList, new QFilter("sbbid", "=", sbbid));
        } else if (tableNames.contains("rdesd_fzz_ftjg") || tableNames.contains("rdesd_fzz_ftjg_tp")) {
            QFilter sourceFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
            DeleteServiceHelper.delete(target, new QFilter[]{sourceFilter});
            handleTargetList(source, target, targetInfoList, sourceFilter);
        } else if (tableNames.contains("rdesd_fzz_ftbl") || tableNames.contains("rdesd_fzz_ftbl_tp")) {
            // Ratio rows are matched by range, from startdate on or after the start to enddate on
            // or before the end. So every ratio row inside the period is copied, not only an exact
            // match.
            QFilter sourceFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("startdate", ">=", startdate)).and(new QFilter("enddate", "<=", enddate));
            DeleteServiceHelper.delete(target, new QFilter[]{sourceFilter});
            handleTargetList(source, target, targetInfoList, sourceFilter);
        }
        // Nothing is saved when a branch found no rows or no branch matched.
        if (!targetInfoList.isEmpty()) {
            SaveServiceHelper.save(targetInfoList.toArray(new DynamicObject[0]));
        }
        if (!targetEntityList.isEmpty()) {
            SaveServiceHelper.save(targetEntityList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Each field name that MetadataUtil reports for the source is set on a new target object under
     * the same name. The target entity must therefore declare the same fields as the source.
     */
    private static void handleTargetList(String source, String target, List<DynamicObject> targetList, QFilter sourceFilter) {
        String sourceFields = MetadataUtil.getAllFieldString(source);
        String[] fileds = sourceFields.split(",");
        DynamicObject[] sourceList = BusinessDataServiceHelper.load(source, sourceFields, new QFilter[]{sourceFilter});
        for (DynamicObject sourceDyo : sourceList) {
            DynamicObject targetDyo = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
            for (String filed : fileds) {
                targetDyo.set(filed, sourceDyo.get(filed));
            }
            targetList.add(targetDyo);
        }
    }

    /**
     * 根据未分摊临时表生成已分摊费用数据
     *
     * @param orgId
     * @param startdate
     * @param enddate
     */
    private static void saveYftFromWft(Long orgId, Date startdate, Date enddate) {
        // Only rows that carry a project reference, neither null nor 0, are read.
        QFilter wftFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startdate))
                .and(new QFilter("skssqz", "=", enddate))
                // 项目区别
                .and(new QFilter("yfxmxx", "is not null", null).and(new QFilter("yfxmxx", "!=", 0L)));
        // 取文件表数据
        DynamicObject[] wftTpList = BusinessDataServiceHelper.load("rdesd_fzzmx_wft_tp",
                "id,org,taxorg,precost,cost,paytype,sbxm,yfxmxx.id,voucherdate,vouchercode,voucherrow,"
                        + "vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balance,baseproject",
                new QFilter[]{wftFilter});
        // Same version rule as genDraft: "12-31" gives "hsqj", anything else "dsyj".
        String version = DateUtils.format(enddate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : "dsyj";
        List<DynamicObject> fzzYftList = new ArrayList<>(8);

        for (DynamicObject expense : wftTpList) {
            DynamicObject yftFzzMx = new DynamicObject(
                    EntityMetadataCache.getDataEntityType("rdesd_fzzmx_yft_tp"));
            yftFzzMx.set("org", expense.get("org"));
            yftFzzMx.set("taxorg", expense.get("taxorg"));
            yftFzzMx.set("precost", expense.get("precost"));
            // A row missing either its parent cost item or its cost item is skipped, and the
            // half-filled object is dropped.
            if (expense.getDynamicObject("precost") == null || expense.getDynamicObject("cost") == null) {
                continue;
            }
            yftFzzMx.set("cost", expense.get("cost"));
            yftFzzMx.set("paytype", expense.get("paytype"));
            // Reference fields are stored as plain ids, or null when the source reference is
            // empty.
            Long baseproject = expense.get("baseproject") == null ? null : expense.getDynamicObject("baseproject").getLong("id");
            yftFzzMx.set("baseproject", baseproject);
            Long yfxmxx = expense.get("yfxmxx") == null ? null : expense.getDynamicObject("yfxmxx").getLong("id");
            yftFzzMx.set("yfxmxx", yfxmxx);
            Long sbxm = expense.get("sbxm") == null ? null : expense.getDynamicObject("sbxm").getLong("id");
            yftFzzMx.set("sbxm", sbxm);
            // 若项目不存在，则排除
            if (yftFzzMx.get("yfxmxx") == null) {
                continue;
            }
            yftFzzMx.set("voucherdate", expense.get("voucherdate"));
            yftFzzMx.set("vouchercode", expense.get("vouchercode"));
            yftFzzMx.set("voucherrow", expense.get("voucherrow"));
            yftFzzMx.set("vouchertype", expense.get("vouchertype"));
            yftFzzMx.set("voucherremark", expense.get("voucherremark"));
            yftFzzMx.set("debitlocalcurrency", expense.get("debitlocalcurrency"));
            yftFzzMx.set("creditlocalcurrency", expense.get("creditlocalcurrency"));
            // The balance is recomputed as debit minus credit rather than copied. For example,
            // 1000.00 debit and 250.00 credit give 750.00.
            yftFzzMx.set("balancelocalcurrency", expense.getBigDecimal("debitlocalcurrency")
                    .subtract(expense.getBigDecimal("creditlocalcurrency")));
            yftFzzMx.set("balance", expense.get("balance"));

            yftFzzMx.set("version", version);
            yftFzzMx.set("skssqq", startdate);
            yftFzzMx.set("skssqz", enddate);
            // The id comes from the id sequence of "rdesd_fzzmx_yft", not of the "_tp" entity.
            yftFzzMx.set("id", DBUtils.getLongId("rdesd_fzzmx_yft"));
            fzzYftList.add(yftFzzMx);
        }
        if (!fzzYftList.isEmpty()) {
            // Saves only when at least one row was built, and logs how many.
            Object[] save = SaveServiceHelper.save(fzzYftList.toArray(new DynamicObject[0]));
            logger.info("保存已分摊费用数据条数：{}", save.length);
        }
    }

    /**
     * 根据分摊结果临时表生成已分摊费用数据
     *
     * @param orgId
     * @param startdate
     * @param enddate
     */
    private static void saveYftFromFyftjg(Long orgId, Date startdate, Date enddate) {
        // Apportion-result rows are matched by tax organization and exact period.
        QFilter wftFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
        // 取分摊结果数据
        DynamicObject[] fyftTpList = BusinessDataServiceHelper.load("rdesd_fzz_ftjg_tp",
                "id,org,taxorg,precost,cost,paytype,yfxmxx.id,voucherdate,vouchercode,voucherrow,"
                        + "vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance",
                new QFilter[]{wftFilter});
        String version = DateUtils.format(enddate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : "dsyj";
        List<DynamicObject> fzzYftList = new ArrayList<>(8);

        for (DynamicObject expense : fyftTpList) {
            DynamicObject yftFzzMx = new DynamicObject(
                    EntityMetadataCache.getDataEntityType("rdesd_fzzmx_yft_tp"));
            // The id is drawn from the same sequence that saveYftFromWft uses.
            yftFzzMx.set("id", DBUtils.getLongId("rdesd_fzzmx_yft"));
            yftFzzMx.set("org", expense.get("org"));
            yftFzzMx.set("taxorg", expense.get("taxorg"));
            // The parent cost item is taken from the "parent" of the row's cost item, not from the
            // row's own precost field.
            yftFzzMx.set("precost", expense.getDynamicObject("cost").get("parent"));
            yftFzzMx.set("cost", expense.get("cost"));
            yftFzzMx.set("paytype", expense.get("paytype"));
            DynamicObject yfxmxxObject = expense.getDynamicObject("yfxmxx");
            yftFzzMx.set("yfxmxx", yfxmxxObject);
            // The declared project is read from the project object's sbxmxx, so rows from this
            // path get sbxm without a field of their own.
            yftFzzMx.set("sbxm", yfxmxxObject == null ? null : yfxmxxObject.get("sbxmxx"));
            // 若项目不存在，则排除
            if (yftFzzMx.get("yfxmxx") == null) {
                continue;
            }
            yftFzzMx.set("voucherdate", expense.get("voucherdate"));
            yftFzzMx.set("vouchercode", expense.get("vouchercode"));
            yftFzzMx.set("voucherrow", expense.get("voucherrow"));
            yftFzzMx.set("vouchertype", expense.get("vouchertype"));
            yftFzzMx.set("voucherremark", expense.get("voucherremark"));
            yftFzzMx.set("debitlocalcurrency", expense.get("debitlocalcurrency"));
            yftFzzMx.set("creditlocalcurrency", expense.get("creditlocalcurrency"));
            // The stored balance is copied as it is, unlike the debit-minus-credit value used for
            // wft_tp rows.
            yftFzzMx.set("balancelocalcurrency", expense.getBigDecimal("balancelocalcurrency"));
            yftFzzMx.set("balance", expense.get("balance"));
            yftFzzMx.set("version", version);
            yftFzzMx.set("skssqq", startdate);
            yftFzzMx.set("skssqz", enddate);
            fzzYftList.add(yftFzzMx);
        }
        if (!fzzYftList.isEmpty()) {
            Object[] save = SaveServiceHelper.save(fzzYftList.toArray(new DynamicObject[0]));
            logger.info("保存已分摊费用数据条数：{}", save.length);
        }
    }


    /**
     * 计算费用化辅助账第二步数据
     * @param orgId       税务组织id
     * @param skssqq      所属期起
     * @param skssqz      所属期至
     * @param view
     */
    public static boolean calStepTwoData(String orgId, String skssqq, String skssqz, IFormView view) {
        // The engine runs for a single model built from the organization and period strings.
        EngineModel engineModel = new EngineModel(orgId, skssqq, skssqz);
        List<EngineModel> engineModels = new ArrayList<>();
        engineModels.add(engineModel);
        // TX.requiresNew gives the engine its own transaction, so marking it for rollback on
        // failure undoes only the engine's writes.
        try (TXHandle h = TX.requiresNew()) {
            try {
                ExpenseEngineUtils.execute(RequestContext.getOrCreate(), engineModels);
            } catch (Exception t) {
                h.markRollback();
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(t);
                logger.error("计算出现异常:" + exceptionStackTraceMessage);
                // Only a TimeoutException shows a message here. Any other failure just returns
                // false, and recalStepsData then shows its generic error.
                if (t instanceof TimeoutException) {
                    view.showErrorNotification(ResManager.loadKDString("计算超时，请稍后重试", "ExpenseGatherPlugin_3", "taxc-rdesd-formplugin"));
                }
                return false;
            }
        }
        return true;
    }

    /**
     *  生成并保存文件表临时数据
     * @param orgId
     * @param start
     * @param end
     */
    private static void calAndSaveTempMxTable(Long orgId, Date start, Date end) {
        // Working detail data for the period is cleared first, because the rows built below always
        // get fresh sbbids.
        deleteFzzMx(orgId, start, end, true);
        // 保存动态行
        ImmutablePair<Map<String, String>, List<DynamicObject>> zcPair = calZcEntity(orgId, start, end);
        Map<String, String> customMap = zcPair.left;
        List<DynamicObject> hzEntityDyoList = zcPair.right;
        if (!CollectionUtils.isEmpty(hzEntityDyoList)) {
            Object[] save = SaveServiceHelper.save(hzEntityDyoList.toArray(new DynamicObject[0]));
            logger.info("保存辅助账明细表动态行条数: {}", save.length);
        }
        List<DynamicObject> infoList = calZcInfo(orgId, start, end, customMap);
        if (!CollectionUtils.isEmpty(infoList)) {
            Object[] save = SaveServiceHelper.save(infoList.toArray(new DynamicObject[0]));
            logger.info("保存辅助账明细表表头条数: {}", save.length);
        }
    }

    /**
     * 计算辅助账Step1
     * @param orgId
     * @param start
     * @param end
     * @return
     */
    public static List<DynamicObject> calStepOne(Long orgId, Date start, Date end) {
        // Step-1 project rows for the period are deleted and rebuilt, one for each project
        // returned by getYfmxList.
        QFilter filter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", start)).and(new QFilter("skssqz", "=", end));
        DeleteServiceHelper.delete("rdesd_fzz_xm", new QFilter[] {filter});
        List<DynamicObject> yfmxList = getYfmxList(orgId, start, end);
        List<DynamicObject> infoList = new ArrayList<>(8);
        for (DynamicObject yfxm : yfmxList) {
            DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_xm"));
            entity.set("id", DBUtils.getLongId("rdesd_fzz_xm"));
            // Number and name are copied from the base project object, so each project row needs a
            // base project set.
            entity.set("baseprojectnumber", yfxm.getDynamicObject("baseproject").get("number"));
            entity.set("baseprojectname", yfxm.getDynamicObject("baseproject").get("name"));
            entity.set("taxorg", yfxm.get("org"));
            entity.set("sbxmxxnumber", yfxm.get("sbxmxx.number"));
            entity.set("sbxmxxname", yfxm.get("sbxmxx.name"));
            entity.set("xmle", yfxm.get("xmle"));
            entity.set("start", yfxm.get("start"));
            entity.set("end", yfxm.get("end"));
            entity.set("sfkjjkc", yfxm.get("sfkjjkc"));
            entity.set("status", yfxm.get("status"));
            entity.set("skssqq", start);
            entity.set("skssqz", end);
            infoList.add(entity);
        }
        // The save runs even when the list is empty, and the saved list is returned to the caller.
        Object[] save = SaveServiceHelper.save(infoList.toArray(new DynamicObject[0]));
        logger.info("保存辅助账第1步条数: {}", save.length);
        return infoList;
    }

    /**
     * Builds one working detail header for each declared project and type that has yft_tp data.
     * Its totals come from rows calZcEntity has already saved.
     */
    private static List<DynamicObject> calZcInfo(Long orgId, Date start, Date end, Map<String, String> customMap) {
        DynamicObjectCollection sbxmList = getSbxmList(orgId, start, end);
        List<DynamicObject> infoList = new ArrayList<>(8);
        List<String> types = Arrays.asList(ResManager.loadKDString("资本化"
                , "FzzEditUtils_0"
                , "taxc-rdesd-formplugin"), ResManager.loadKDString("费用化"
                , "FzzEditUtils_1"
                , "taxc-rdesd-formplugin"));
        List<String> fileds = Arrays.asList("ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qt", "jnjg", "wtjwjg");
        for (DynamicObject sbxm : sbxmList) {
            for (String type : types) {
                // The type label is compared with the localized capitalised label. A match gives
                // typeCode "capital", and any other label gives "cost".
                String typeCode = ResManager.loadKDString("资本化"
                        , "FzzEditUtils_0"
                        , "taxc-rdesd-formplugin"
                ).equalsIgnoreCase(type) ? "capital" : "cost";
                // Capitalised headers are made only for projects whose eprojectstatus is "1".
                // Other projects get only the "cost" header.
                if ("capital".equalsIgnoreCase(typeCode) && !"1".equalsIgnoreCase(sbxm.getString("eprojectstatus"))) {
                    continue;
                }
                // The same existence check as calZcEntity runs on yft_tp, so a header is made only
                // where calZcEntity stored an sbbid.
                if (!hasExpenseData(orgId, start, end, sbxm, typeCode)) {
                    continue;
                }
                DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_zc_info_tp"));
                String eprojectstatus = sbxm.getString("eprojectstatus");
                entity.set("id", DBUtils.getLongId("rdesd_fzz_zc_info"));
                entity.set("org", orgId);
                entity.set("ewblxh", "1");
                // The key joins the project id and typeCode, for example "123#cost". It matches
                // the key calZcEntity put in customMap and gets the sbbid shared with the detail
                // rows.
                String key = sbxm.getString("id") + "#" + typeCode;
                String sbbid = customMap.get(key);
                entity.set("sbbid", sbbid);
                entity.set("skssqq", start);
                entity.set("skssqz", end);
                entity.set("paytype", typeCode);
                entity.set("eprojectstatus", eprojectstatus);
                entity.set("xmbh", sbxm.getString("number"));
                entity.set("xmmc", sbxm.getString("name"));
                // An empty status is stored as it is. "0" becomes the localized unfinished label,
                // and any other value the finished label.
                if (StringUtils.isEmpty(eprojectstatus)) {
                    entity.set("wcqk", eprojectstatus);
                } else {
                    String wcqk = "0".equalsIgnoreCase(eprojectstatus) ?
                            ResManager.loadKDString("未完成"
                                    , "FzzEditUtils_2"
                                    , "taxc-rdesd-formplugin")
                            : ResManager.loadKDString("已完成"
                            , "FzzEditUtils_3"
                            , "taxc-rdesd-formplugin");
                    entity.set("wcqk", wcqk);
                }

                entity.set("zclx", type);
                // Each base field is totalled into its "xj" header field. For example, the sum of
                // "ryrg" over this sbbid's rows is stored in "ryrgxj".
                for (String filed : fileds) {
                    String localFiled = filed + "xj";
                    entity.set(localFiled, queryInfoAmount(filed, sbbid));
                }
                entity.set("kjpzjzxj", queryInfoAmount("kjpzjz", sbbid));
                entity.set("sfgdxj", queryInfoAmount("sfgd", sbbid));
                infoList.add(entity);
            }
        }
        logger.info("生成辅助账表头数据条数:{}", infoList.size());
        return infoList;
    }

    private static BigDecimal queryInfoAmount(String filed, String sbbid) {
        QFilter qFilter = new QFilter("sbbid", "=", sbbid);
        // Sums the column in SQL over every working detail row with this sbbid. When no row comes
        // back, the result is zero.
        DynamicObjectCollection sumRows = QueryServiceHelper.query("rdesd_fzz_zc_entity_tp", "sum( " + filed + " ) as amount", new QFilter[]{qFilter});
        return sumRows == null || sumRows.isEmpty() ? BigDecimal.ZERO : sumRows.get(0).getBigDecimal("amount");
    }

    private static boolean hasExpenseData(Long orgId, Date start, Date end, DynamicObject sbxm, String typeCode) {
        QFilter qFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("paytype", "=", typeCode)).
                and(new QFilter("skssqq", "=", start)).
                and(new QFilter("skssqz", "=", end)).
                and(new QFilter("sbxm", "=", sbxm.get("id")));
        // Checks whether yft_tp has any row for this organization, period, declared project and
        // typeCode.
        return QueryServiceHelper.exists("rdesd_fzzmx_yft_tp", new QFilter[]{qFilter});
    }

    /**
     * Builds the working detail rows for each declared project and type with yft_tp data, and
     * returns a map from "projectId#typeCode" to the new sbbid of that group.
     */
    private static ImmutablePair<Map<String, String>, List<DynamicObject>> calZcEntity(Long orgId
            , Date startDate, Date endDate) {
        DynamicObjectCollection sbxmList = getSbxmList(orgId, startDate, endDate);
        List<String> types = Arrays.asList(
                ResManager
                        .loadKDString("资本化"
                                , "FzzEditUtils_0"
                                , "taxc-rdesd-formplugin"), ResManager
                        .loadKDString("费用化"
                                , "FzzEditUtils_1"
                                , "taxc-rdesd-formplugin"));
        List<DynamicObject> mxDyoList = new ArrayList<>(8);
        HashMap<String, String> customMap = new HashMap<>(8);

        for (DynamicObject sbxm : sbxmList) {
            String eprojectstatus = sbxm.getString("eprojectstatus");
            for (String type : types) {
                String typeCode =
                        ResManager.loadKDString("资本化"
                                , "FzzEditUtils_0"
                                , "taxc-rdesd-formplugin"
                        ).equalsIgnoreCase(type) ? "capital" : "cost";
                // The same rule as calZcInfo: the capitalised type applies only to projects with
                // eprojectstatus "1".
                if ("capital".equalsIgnoreCase(typeCode) && !"1".equalsIgnoreCase(eprojectstatus)) {
                    continue;
                }
                DynamicObjectCollection fzzmxYftList = queryExpenseData(orgId, startDate, endDate, sbxm, typeCode);
                if (fzzmxYftList.isEmpty()) {
                    logger.info("{}申报项目已分摊数据不存在，无需计算辅助账", sbxm.get("id"));
                    continue;
                }
                // One new sbbid is issued for each project and type, and every row of the group
                // shares it.
                String sbbid = String.valueOf(DBUtils.getLongId("rdesd_fzz_zc_info"));
                String key = sbxm.getString("id") + "#" + typeCode;
                customMap.put(key, sbbid);
                for (int i = 0; i < fzzmxYftList.size(); i++) {
                    DynamicObject fzzmxYft = fzzmxYftList.get(i);
                    DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_zc_entity_tp"));
                    // Row numbers run from 1 by position in the query result. A row skipped below
                    // still uses up its number, so a group of three where the second row is
                    // skipped gets numbers 1 and 3.
                    entity.set("ewblxh", String.valueOf(i + 1));
                    entity.set("sbbid", sbbid);
                    // The voucher date is stored as a yyyy-MM-dd string.
                    entity.set("voucherdate", DateUtils.format(fzzmxYft.getDate("voucherdate"), "yyyy-MM-dd"));
                    entity.set("vouchertype", fzzmxYft.get("vouchertype"));
                    entity.set("vouchercode", fzzmxYft.get("vouchercode"));
                    entity.set("voucherremark", fzzmxYft.get("voucherremark"));
                    // kjpzjz and sfgd both take the row's balance. The amount column picked below
                    // gets the same balance.
                    entity.set("kjpzjz", fzzmxYft.get("balancelocalcurrency"));
                    entity.set("sfgd", fzzmxYft.get("balancelocalcurrency"));
                    Long preCostId = fzzmxYft.getLong("precost");
                    // The amount column is looked up by the parent cost item id through
                    // FzzConst.idFiledMap.
                    String filed = FzzConst.idFiledMap.get(preCostId);
                    if (StringUtils.isEmpty(filed)) {
                        // 四级科目未映射字段时，按五级费用科目确定字段
                        long costId = fzzmxYft.getLong("cost");
                        // When the parent cost item has no mapping, these two cost item ids map to
                        // "jnjg" and "wtjwjg". queryAmount uses the same ids for those fields.
                        if (costId == 1479593847993459712L) {
                            filed = "jnjg";
                        } else if (costId == 1479593612013528064L) {
                            filed = "wtjwjg";
                        }
                    }
                    // Rows whose column still cannot be found are left out of the result.
                    if (StringUtils.isEmpty(filed)) {
                        continue;
                    }
                    entity.set(filed, fzzmxYft.get("balancelocalcurrency"));
                    entity.set("id", DBUtils.getLongId("rdesd_fzz_zc_entity"));
                    mxDyoList.add(entity);
                }
            }
        }
        return ImmutablePair.of(customMap, mxDyoList);
    }

    private static DynamicObjectCollection
    queryExpenseData(Long orgId, Date startDate, Date endDate, DynamicObject sbxm, String typeCode) {
        QFilter qFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("paytype", "=", typeCode))
                .and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate)).
                        and(new QFilter("sbxm", "=", sbxm.get("id")));

        // Returns the yft_tp rows of one declared project and typeCode for the exact period, with
        // the columns calZcEntity needs.
        return QueryServiceHelper.query("rdesd_fzzmx_yft_tp", "voucherdate,vouchertype,vouchercode,voucherrow," +
                "voucherremark,balancelocalcurrency,precost,cost", new QFilter[]{qFilter});
    }

    /**
     * 进入编辑界面，若底稿中存在，则将底稿数据复制到临时表
     * 若底稿中不存在，则调用recalStepsData重算
     *
     * @param orgIdStr       orgIdStr  税务组织id
     * @param skssqq         skssqq    所属期起
     * @param skssqz         skssqz    所属期至
     */
    public static void genTpDataWhenEdit(String orgIdStr, String skssqq, String skssqz, IFormView view, IPageCache rootPageCache) {
        // The flag map lives in the root page cache under "is_gen_tp", keyed by
        // "org#start#end#is_gen_tp". Once it holds "Y", later calls for the same organization and
        // period return at once.
        Map<String, String> isGenTpMap = StringUtils.isEmpty(rootPageCache.get("is_gen_tp")) ? new HashMap<>(8) : SerializationUtils.fromJsonString(rootPageCache.get("is_gen_tp"), Map.class);
        String key = orgIdStr + "#" + skssqq + "#" + skssqz + "#" + "is_gen_tp";
        if ("Y".equalsIgnoreCase(isGenTpMap.get(key))) {
            return;
        }
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        // 查询是否存在底稿
        DynamicObject draft = FzzEditUtils.queryDraft(orgIdStr, startDate, endDate);
        // An existing draft means formal data exists, so it is copied into the "_tp" tables.
        // Without a draft, everything is recalculated.
        if (draft != null) {
            FzzEditUtils.copyStepsData(Long.parseLong(orgIdStr), startDate, endDate, true);
        } else {
            recalStepsData(orgIdStr, skssqq, skssqz, view, rootPageCache);
        }
        // The flag is written back and the cache saved, so the next call skips this work.
        isGenTpMap.put(key, "Y");
        // 缓存中更新map
        rootPageCache.put("is_gen_tp", SerializationUtils.toJsonString(isGenTpMap));
        rootPageCache.saveChanges();
    }
    /**
     *  重算逻辑
     *  1.清除缓存
     *  2.重算第二步数据、分摊比例及分摊结果
     *  3.生成临时表数据
     *
     * @param orgIdStr       orgIdStr  税务组织id
     * @param skssqq         skssqq    所属期起
     * @param skssqz         skssqz    所属期至
     */
    public static boolean recalStepsData(String orgIdStr, String skssqq, String skssqz, IFormView view, IPageCache rootPageCache) {
        // 清除缓存
        rootPageCache.remove("initMapCacheKey");
        // The cached page state is removed so the steps reload from the data recalculated below.
        rootPageCache.remove("updateMapCacheKey");
        rootPageCache.remove("is_update_step2");
        rootPageCache.remove("QTSX_DeclareUpdateMap");
        rootPageCache.saveChanges();

        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        List<DynamicObject> yfmxList = FzzEditUtils.getYfmxList(Long.parseLong(orgIdStr), startDate, endDate);
        // 若项目不存在
        if (yfmxList.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("研发项目信息为空，无需编制辅助账。"
                    , "FzzEditPlugin_6"
                    , "taxc-rdesd-formplugin"));
            return false;
        }
        // A false result means the engine failed and its transaction was rolled back.
        boolean calDataResult = FzzEditUtils.calStepTwoData(orgIdStr, skssqq, skssqz, view);
        if (!calDataResult) {
            view.showErrorNotification(ResManager.loadKDString(
                    "出现异常，请稍后重试或联系管理员。"
                    , "ExpenseGatherPlugin_1"
                    , "taxc-rdesd-formplugin"));
            return false;
        }
        // 生成分摊比例
        ApportionRatioBusiness apportionRatioBusiness = new ApportionRatioBusiness();
        // Ratios are generated before the apportion results, following the order the step comments
        // give.
        apportionRatioBusiness.generateApportionRatio(Long.parseLong(orgIdStr), startDate, endDate);
        // 生成分摊结果（第二步数据）
        CostApportionBusiness costApportionBusiness = new CostApportionBusiness();
        costApportionBusiness.generateCostApportion(Long.parseLong(orgIdStr), startDate, endDate);
        // 计算及临时表保存
        calAndSaveTpFzz(orgIdStr, skssqq, skssqz, new HashMap<>(8));
        return true;
    }

    /**
     * wft中若有重复的，则显示重复信息
     * @param orgId
     * @param startDate
     * @param endDate
     * @param view
     */
    public static void checkStepTwoDuplicateAndShowMsg(String orgId, Date startDate, Date endDate, IFormView view) {
        // A wft_tp row counts as a duplicate when repeatstatus is neither "2" nor "0".
        QFilter statusFilter = new QFilter("repeatstatus", "!=", "2").and("repeatstatus", "!=", "0");
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgId)).and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate)).and(statusFilter);
        // exists runs first, so the fuller load happens only when duplicates are present.
        if (QueryServiceHelper.exists("rdesd_fzzmx_wft_tp",
                new QFilter[]{filter})) {
            DynamicObject[] duplicateRows = BusinessDataServiceHelper.load("rdesd_fzzmx_wft_tp",
                    "id,taxorg,voucherdate,vouchertype,vouchercode,voucherrow",
                    new QFilter[]{filter});
            StringBuilder msg = new StringBuilder();
            // A LinkedHashSet drops identical messages and keeps the order in which they first
            // appeared.
            LinkedHashSet<String> messages = new LinkedHashSet<>();
            for (DynamicObject dyo : duplicateRows) {
                String taxOrg = dyo.getString("taxorg.name");
                String voucherDate = DateUtils.format(dyo.getDate("voucherdate"), "yyyy-MM-dd");
                String vouchertype = dyo.getString("vouchertype");
                String vouchercode = dyo.getString("vouchercode");
                String voucherrow = dyo.getString("voucherrow");
                // The template's five placeholders receive the organization name, voucher date,
                // voucher type, voucher code and voucher row, in that order.
                String mainDesc = ResManager.loadKDString("%1$s|%2$s|%3$s|%4$s号|%5$s行 凭证数据重复，请修改对应凭证的费用归集规则\r\n"
                        , "TcvvtMainPlugin_22"
                        , "taxc-tcvvt-formplugin");
                String message = String.format(mainDesc, taxOrg, voucherDate, vouchertype, vouchercode,
                        voucherrow);
                messages.add(message);
            }
            for (String message : messages) {
                msg.append(message);
            }

            // All messages are shown together in one confirm box with an OK button and no
            // callback.
            view.showConfirm(msg.toString(),
                    MessageBoxOptions.OK, ConfirmTypes.Save, null);
        }
    }



    /**
     * 生成已分摊、明细表及汇总表的临时表数据
     *
     * @param orgIdStr
     * @param skssqq
     * @param skssqz
     * @param editMap
     */
    public static void calAndSaveTpFzz(String orgIdStr, String skssqq, String skssqz, Map<String, String> editMap) {
        // Both period strings must be yyyy-MM-dd, and orgIdStr must parse as a long.
        Long orgId = Long.parseLong(orgIdStr);
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        // 保存已分摊费用数据
        saveYftTpFromWftTp(orgId, startDate, endDate);
        // 保存辅助账明细
        calAndSaveTempMxTable(orgId, startDate, endDate);
        // 保存汇总表格
        calAndSaveTempHzTable(orgId, startDate, endDate, editMap);
    }

    /**
     * 复制底稿数据
     * @param orgId 组织
     * @param startDate 开始日期
     * @param endDate  结束日期
     * @param isTp  true：正式库复制到临时表；false：临时表复制到正式库
     */
    public static void copyStepsData(Long orgId, Date startDate, Date endDate, boolean isTp) {
        // Detail and summary row tables are not listed here. copyData copies them through their
        // header tables, following sbbid.
        if (isTp) {
            // 正式 -》 tp
            copyData(orgId, startDate, endDate, "rdesd_fzzmx_wft", "rdesd_fzzmx_wft_tp");
            copyData(orgId, startDate, endDate, "rdesd_fzz_ftbl", "rdesd_fzz_ftbl_tp");
            copyData(orgId, startDate, endDate, "rdesd_fzz_ftjg", "rdesd_fzz_ftjg_tp");
            copyData(orgId, startDate, endDate, "rdesd_fzzmx_yft", "rdesd_fzzmx_yft_tp");
            // The summary is copied before the detail, but the two families do not depend on each
            // other inside copyData.
            copyData(orgId, startDate, endDate, "rdesd_fzz_hz_info", "rdesd_fzz_hz_info_tp");
            copyData(orgId, startDate, endDate, "rdesd_fzz_zc_info", "rdesd_fzz_zc_info_tp");
        } else {
            copyData(orgId, startDate, endDate, "rdesd_fzzmx_wft_tp", "rdesd_fzzmx_wft");
            copyData(orgId, startDate, endDate, "rdesd_fzz_ftbl_tp", "rdesd_fzz_ftbl");
            copyData(orgId, startDate, endDate, "rdesd_fzz_ftjg_tp", "rdesd_fzz_ftjg");
            copyData(orgId, startDate, endDate, "rdesd_fzzmx_yft_tp", "rdesd_fzzmx_yft");
            copyData(orgId, startDate, endDate, "rdesd_fzz_hz_info_tp", "rdesd_fzz_hz_info");
            copyData(orgId, startDate, endDate, "rdesd_fzz_zc_info_tp", "rdesd_fzz_zc_info");
        }
    }

    /**
     * 查询汇总表的 info和 Entity
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param isTp  是否查询TP
     * @return
     */
    public static ImmutablePair<DynamicObject, List<DynamicObject>> queryHzTable(String orgId, String skssqq, String skssqz, boolean isTp) {
        // Empty arguments give a pair of nulls, and so does a missing header.
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz)) {
            return ImmutablePair.of(null, null);
        }
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        String infoTable = isTp ? "rdesd_fzz_hz_info_tp" : "rdesd_fzz_hz_info";
        String entityTable = isTp ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        DynamicObject hzInfo = QueryServiceHelper.queryOne(infoTable, "id",
                new QFilter[]{orgFilter, skssqqzFilter});
        if (hzInfo == null) {
            return ImmutablePair.of(null, null);
        }
        List<Long> ids = Collections.singletonList(hzInfo.getLong("id"));
        // The full header is loaded by id, so every field is present. Only the first loaded object
        // is used.
        DynamicObject[] declareData = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(infoTable));
        String sbbid = declareData[0].getString("sbbid");
        QFilter qFilter = new QFilter("sbbid", "=", sbbid);
        // Summary rows come back sorted by ewblxh ascending.
        DynamicObjectCollection hzEntityRows = QueryServiceHelper.query(entityTable, "id,ewblxh,ewblname," +
                "sbbid,sbxm,xmbh,xmmc,wcqk,zclx,jjkc,ryrg,zjtr,zjfy,wxzctx,xcpsjf,qwxxj,qt,xeqt,jnjg,jwjg," +
                "wtjwjg,xehjw",
                new QFilter[]{qFilter}, "ewblxh asc");
        return ImmutablePair.of(declareData[0], hzEntityRows);
    }

    /**
     * 计算汇总表中金额字段，保存临时表
     *
     * @param orgId   组织id
     * @param start   开始
     * @param end     结束
     * @param editMap 其它事项编辑map
     */
    public static void calAndSaveTempHzTable(Long orgId, Date start, Date end, Map<String, String> editMap) {
        // One new sbbid links the new summary header to its rows.
        String sbbid = String.valueOf(DBUtils.getLongId(null));
        deleteFzzHz(orgId, start, end, true);
        // Rows are built before the header, because calHzInfo sums its fields from these rows.
        List<DynamicObject> hzEntityList = calSimpleHzEntityList(sbbid, orgId, start, end);
        DynamicObject hzInfo = calHzInfo(sbbid, orgId, start, end, hzEntityList);
        if (!CollectionUtils.isEmpty(hzEntityList)) {
            SaveServiceHelper.save(hzEntityList.toArray(new DynamicObject[0]));
        }
        // The header is saved before adjustByEditMap, which then changes it and writes it again
        // with update.
        SaveServiceHelper.save(new DynamicObject[]{hzInfo});
        // 重新计算其它事项
        adjustByEditMap(editMap, hzInfo, hzEntityList);
    }

    /**
     * 重新根据编辑的其它事项调整金额
     *
     * @param editMap       编辑的其它事项
     * @param hzInfo        实体
     * @param hzEntityList  动态行
     */
    private static void adjustByEditMap(Map<String, String> editMap, DynamicObject hzInfo, List<DynamicObject> hzEntityList) {
        // With no edits, every "qtsx" field is set to zero.
        if (MapUtils.isEmpty(editMap)) {
            // 清理QTSX
            for (String qtsxCellId : QTSX_CELL_IDS) {
               String filed = qtsxCellId.split("#")[2];
               hzInfo.set(filed, BigDecimal.ZERO);
            }

        }else {
            for (Map.Entry<String, String> entry : editMap.entrySet()) {
                // Only keys listed in QTSX_CELL_IDS are used. Each value must be a numeric string,
                // or new BigDecimal throws NumberFormatException.
                if (QTSX_CELL_IDS.contains(entry.getKey())) {
                    // 其它事项 金额
                    String filed = entry.getKey().split("#")[2];
                    BigDecimal valueBig = new BigDecimal(entry.getValue());
                    hzInfo.set(filed, valueBig);
                }
            }
        }

        // 其它事项加到FYH上
        for (String fyhCellId : FYH_CELL_IDS) {
            String fyhFiled = "fyh" + fyhCellId;
            String qtsxFiled = "qtsx" + fyhCellId;
            BigDecimal fyhAmount = hzInfo.getBigDecimal(fyhFiled).add(hzInfo.getBigDecimal(qtsxFiled));
            hzInfo.set(fyhFiled, fyhAmount);
        }


        // 金额合计 JEHJ = FYH + ZBH
        for (String fyhCellId : FYH_CELL_IDS) {
            String jehjFiled = "jehj" + fyhCellId;
            String fyhFiled = "fyh" + fyhCellId;
            String zbhFiled = "zbh" + fyhCellId;
            BigDecimal jehjAmount = hzInfo.getBigDecimal(fyhFiled).add(hzInfo.getBigDecimal(zbhFiled));
            hzInfo.set(jehjFiled, jehjAmount);
        }

        // 9=3+4+5+6+7
        for (String type : FzzConst.types) {
            BigDecimal qwxxjAmont = hzInfo.getBigDecimal(type + "ryrgxj")
                    .add(hzInfo.getBigDecimal(type + "zjtrxj"))
                    .add(hzInfo.getBigDecimal(type + "zjfyxj"))
                    .add(hzInfo.getBigDecimal(type + "wxzctxxj"))
                    .add(hzInfo.getBigDecimal(type + "xcpsjfxj"));
            hzInfo.set(type + "qwxxjxj", qwxxjAmont);
        }
        // 境外机构按境内机构的80%计算
        hzInfo.set("fyhjwjgxj", hzInfo.getBigDecimal("fyhjnjgxj").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("zbhjwjgxj", hzInfo.getBigDecimal("zbhjnjgxj").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("qtsxjwjgxj", hzInfo.getBigDecimal("qtsxjnjgxj").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("jehjjwjgxj", hzInfo.getBigDecimal("jehjjnjgxj").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP));

        BigDecimal jehjqwxxjxj = hzInfo.getBigDecimal("jehjqwxxjxj");
        BigDecimal jehjqtxj = hzInfo.getBigDecimal("jehjqtxj");
        // 其它限额 = 前五项合计 * 0.1 / 0.9，与其它相关费用取小
        BigDecimal amount = jehjqwxxjxj.multiply(new BigDecimal("0.1")).divide(new BigDecimal("0.9"), 2, RoundingMode.HALF_UP);
        BigDecimal jehjxeqtxj = amount.compareTo(jehjqtxj) <=0 ? amount : jehjqtxj;
        // (前五项合计 + 其它限额 + 境外机构) * 2/3，与委托境外机构的80%取小
        BigDecimal sum = jehjqwxxjxj.add(jehjxeqtxj).add(hzInfo.getBigDecimal("jehjjwjgxj"));
        sum = sum.multiply(new BigDecimal("2")).divide(new BigDecimal("3"), 2, RoundingMode.HALF_UP);
        BigDecimal jehjwtjwjgxj = hzInfo.getBigDecimal("jehjwtjwjgxj");
        BigDecimal jehjwtjwjgxj80P =  jehjwtjwjgxj.multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal result = sum.compareTo(jehjwtjwjgxj80P) <= 0 ? sum : jehjwtjwjgxj80P;

        // 按比例分摊其它限额
        BigDecimal rateOne = jehjxeqtxj.compareTo(BigDecimal.ZERO) == 0 || jehjqtxj.compareTo(BigDecimal.ZERO) == 0 ?
                BigDecimal.ZERO :
                jehjxeqtxj.divide(jehjqtxj, 100, RoundingMode.HALF_UP);
        hzInfo.set("zbhxeqtxj", hzInfo.getBigDecimal("zbhqtxj").multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("fyhxeqtxj", hzInfo.getBigDecimal("fyhqtxj").multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("qtsxxeqtxj", hzInfo.getBigDecimal("qtsxqtxj").multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("jehjxeqtxj", jehjxeqtxj);

        // 按比例分摊委托境外限额
        BigDecimal rateTwo = result.compareTo(BigDecimal.ZERO) == 0 || jehjwtjwjgxj.compareTo(BigDecimal.ZERO) == 0 ?
                BigDecimal.ZERO :
                result.divide(jehjwtjwjgxj, 100, RoundingMode.HALF_UP);
        hzInfo.set("zbhxehjwxj", hzInfo.getBigDecimal("zbhwtjwjgxj").multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("fyhxehjwxj", hzInfo.getBigDecimal("fyhwtjwjgxj").multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("qtsxxehjwxj", hzInfo.getBigDecimal("qtsxwtjwjgxj").multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("jehjxehjwxj", result);

        // 再算加计扣除合计
        for (String type : FzzConst.types) {
            BigDecimal jjkcxjAmont = hzInfo.getBigDecimal(type + "qwxxjxj").add(hzInfo.getBigDecimal(type + "xeqtxj"))
                    .add(hzInfo.getBigDecimal(type + "xehjwxj")).add(hzInfo.getBigDecimal(type + "jwjgxj"));
            hzInfo.set(type + "jjkcxj", jjkcxjAmont);
        }

        // 更新 info
        SaveServiceHelper.update(hzInfo);

        // 再计算下Entity中新填的三项与 加计扣除
        for (DynamicObject hzEntity : hzEntityList) {
            // 按比例计算限额其它、限额委托境外
            BigDecimal qt = hzEntity.get("qt") == null? BigDecimal.ZERO : hzEntity.getBigDecimal("qt");
            hzEntity.set("xeqt", qt.multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
            BigDecimal wtjwjg = hzEntity.get("wtjwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("wtjwjg");
            hzEntity.set("xehjw", wtjwjg.multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
            BigDecimal qwxxj = hzEntity.get("qwxxj") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("qwxxj");
            BigDecimal jwjg = hzEntity.get("jwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("jwjg");
            // A row's jjkc adds qwxxj, jwjg, and the two capped amounts just set.
            BigDecimal jjkc = qwxxj.add(jwjg).add(hzEntity.getBigDecimal("xeqt"))
                            .add(hzEntity.getBigDecimal("xehjw"));
            hzEntity.set("jjkc", jjkc);
        }
        // All rows are updated in one batch.
        SaveServiceHelper.update(hzEntityList.toArray(new DynamicObject[0]));
    }

    /**
     * 计算汇总第一个表
     *
     * @param sbbid   申报表id
     * @param orgId   组织
     * @param start   开始日期
     * @param end     结束日期
     * @param hzEntityList
     * @return
     */
    private static DynamicObject calHzInfo(String sbbid, Long orgId, Date start, Date end, List<DynamicObject> hzEntityList) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        // The tax organization supplies the taxpayer code and name. If it is missing, a
        // KDBizException stops the summary build.
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg",
                "id,unifiedsocialcode,taxpayer", new QFilter[]{qFilter});

        if (taxOrg == null) {
            throw new KDBizException(ResManager.loadKDString("该税务组织不存在。", "ImportReportPlugin_7", "taxc-bdtaxr-common"));
        }
        DynamicObject hzInfo =
                new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_hz_info_tp"));
        // The header id comes from the "rdesd_fzz_hz_info" sequence, while the object belongs to
        // the "_tp" entity.
        hzInfo.set("id", DBUtils.getLongId("rdesd_fzz_hz_info"));
        hzInfo.set("org", orgId);
        hzInfo.set("skssqq", start);
        hzInfo.set("skssqz", end);
        hzInfo.set("ewblxh", "1");
        hzInfo.set("sbbid", sbbid);
        hzInfo.set("nsrsbh", taxOrg.getString("unifiedsocialcode"));
        hzInfo.set("nsrmc", taxOrg.getString("taxpayer"));
        String skssqq = DateUtils.format(start, "yyyy-MM-dd");
        String skssqz = DateUtils.format(end, "yyyy-MM-dd");
        // period joins the two yyyy-MM-dd dates with "_".
        hzInfo.set("period", skssqq + "_" + skssqz);
        for (String type : FzzConst.types) {
            for (String subfiled : FzzConst.infoTypes) {
                String filed = type + subfiled;
                // The last two characters are dropped to get the row column, so "ryrgxj" sums the
                // rows' "ryrg".
                String entityFiled = subfiled.substring(0, subfiled.length() - 2);
                // 针对 资本化
                if ("zbh".equalsIgnoreCase(type)) {
                    String typeStr =
                            "zbh".equalsIgnoreCase(type)
                                    ? ResManager.loadKDString("资本化"
                                    , "FzzEditUtils_0"
                                    , "taxc-rdesd-formplugin")
                                    : ResManager.loadKDString("费用化"
                                    , "FzzEditUtils_1"
                                    , "taxc-rdesd-formplugin");
                    // 只算已完成
                    List<DynamicObject> filterList = hzEntityList.stream()
                            .filter(m -> m.getString("wcqk").equalsIgnoreCase(ResManager
                                    .loadKDString("已完成"
                                            , "FzzEditUtils_3"
                                            , "taxc-rdesd-formplugin")))
                            .collect(Collectors.toList());

                    // Capitalised totals count only rows whose wcqk is the finished label and
                    // whose zclx is the capitalised label.
                    hzInfo.set(filed, queryInfoAmount(entityFiled, typeStr, filterList));
                } else if ("fyh".equalsIgnoreCase(type)) {
                    String typeStr =
                            "zbh".equalsIgnoreCase(type) ? ResManager.loadKDString(
                                    "资本化"
                                    , "FzzEditUtils_0"
                                    , "taxc-rdesd-formplugin") :
                                    ResManager.loadKDString(
                                            "费用化"
                                            , "FzzEditUtils_1"
                                            , "taxc-rdesd-formplugin");

                    // Expensed totals count every row whose zclx is the expensed label.
                    hzInfo.set(filed, queryInfoAmount(entityFiled, typeStr, hzEntityList));
                }else if ("qtsx".equalsIgnoreCase(type)) {
                    // "qtsx" fields start at zero. adjustByEditMap fills them in later.
                    hzInfo.set(filed, BigDecimal.ZERO);
                }
                else {
                    // Any other type prefix sums every row whatever its zclx, so those totals
                    // cover both types.
                    hzInfo.set(filed, queryInfoAmount(entityFiled, null, hzEntityList));
                }
            }
        }
        return hzInfo;
    }

    /**
     * 根据字段计算动态行合计值
     * @param filed             小类
     * @param type               资本化、费用化
     * @param hzEntityList        默认的hz动态行
     * @return
     */
    private static BigDecimal queryInfoAmount(String filed, String type, List<DynamicObject> hzEntityList) {
        BigDecimal result = BigDecimal.ZERO;
        if (type != null) {
            // A non-null type keeps only rows whose zclx equals it, ignoring case. A null type
            // keeps every row.
            hzEntityList = hzEntityList.stream().filter(m -> type.equalsIgnoreCase(m.getString("zclx"))).collect(Collectors.toList());
        }
        List<BigDecimal> decimals = hzEntityList.stream().map(m -> m.getBigDecimal(filed)).collect(Collectors.toList());
        for (BigDecimal decimal : decimals) {
            result = result.add(decimal);
        }
        return result;
    }

    /**
     * 计算汇总第二个表
     *
     * @param sbbid     申报表id
     * @param orgId     组织
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return
     */
    private static List<DynamicObject> calSimpleHzEntityList(String sbbid, Long orgId, Date startDate, Date endDate) {
        List<String> types = Arrays.asList(ResManager.loadKDString("资本化", "FzzEditUtils_0", "taxc-rdesd-formplugin"), ResManager.loadKDString("费用化", "FzzEditUtils_1", "taxc-rdesd-formplugin"));
        DynamicObjectCollection sbxmList = getSbxmList(orgId, startDate, endDate);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        int ewblxh = 1;
        String source = "rdesd_fzzmx_yft_tp";
        for (DynamicObject sbxm : sbxmList) {
            // Only status "0" gives the unfinished label. Any other value, empty included, gives
            // the finished label.
            String wcqk = "0".equalsIgnoreCase(sbxm.getString("eprojectstatus")) ? ResManager.loadKDString("未完成", "FzzEditUtils_2", "taxc-rdesd-formplugin") : ResManager.loadKDString("已完成", "FzzEditUtils_3", "taxc-rdesd-formplugin");
            for (String type : types) {
                String typeCode = ResManager
                        .loadKDString("资本化", "FzzEditUtils_0", "taxc-rdesd-formplugin").equalsIgnoreCase(type) ? "capital" : "cost";
                // The capitalised row is made only for projects with eprojectstatus "1".
                if ("capital".equalsIgnoreCase(typeCode) && !"1".equalsIgnoreCase(sbxm.getString("eprojectstatus"))) {
                    continue;
                }
                QFilter qFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("paytype", "=", typeCode)).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate)).and(new QFilter("sbxm", "=", sbxm.getLong("id")));
                // A project and type with no yft_tp rows gets no summary row, and the row counter
                // does not move.
                if (!QueryServiceHelper.exists(source, new QFilter[]{qFilter})) {
                    continue;
                }
                DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_hz_entity_tp"));
                entity.set("id", DBUtils.getLongId("rdesd_fzz_hz_entity"));
                entity.set("sbxm", sbxm.get("id"));
                // ewblxh counts only rows that are added, so the numbers run 1, 2, 3 with no gaps.
                entity.set("ewblxh", Integer.toString(ewblxh));
                entity.set("sbbid", sbbid);
                entity.set("xmbh", sbxm.getString("number"));
                entity.set("xmmc", sbxm.getString("name"));
                entity.set("wcqk", wcqk);
                entity.set("zclx", type);
                entity.set("ryrg", queryAmount("ryrg", orgId, startDate, endDate, typeCode, sbxm.getLong("id"), source));
                entity.set("zjtr", queryAmount("zjtr", orgId, startDate, endDate, typeCode, sbxm.getLong("id"), source));
                entity.set("zjfy", queryAmount("zjfy", orgId, startDate, endDate, typeCode, sbxm.getLong("id"), source));
                entity.set("wxzctx", queryAmount("wxzctx", orgId, startDate, endDate, typeCode, sbxm.getLong("id"), source));
                entity.set("xcpsjf", queryAmount("xcpsjf", orgId, startDate, endDate, typeCode, sbxm.getLong("id"), source));
                // qwxxj=(ryrg+zjtr+zjfy+wxzctx+xcpsjf)
                BigDecimal total = entity.getBigDecimal("ryrg").add(entity.getBigDecimal("zjtr")).add(entity.getBigDecimal("zjfy"))
                        .add(entity.getBigDecimal("wxzctx")).add(entity.getBigDecimal("xcpsjf"));
                entity.set("qwxxj", total);
                entity.set("qt", queryAmount("qt", orgId, startDate, endDate, typeCode, sbxm.getLong("id"), source));
                BigDecimal jnjgAmount = queryAmount("jnjg", orgId, startDate, endDate, typeCode, sbxm.getLong("id"), source);
                entity.set("jnjg", jnjgAmount);
                // 境外机构按80%计算
                BigDecimal jwjgAmount = jnjgAmount.multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP);
                entity.set("jwjg", jwjgAmount);
                entity.set("wtjwjg", queryAmount("wtjwjg", orgId, startDate, endDate, typeCode, sbxm.getLong("id"), source));
                dynamicObjects.add(entity);
                ewblxh++;
            }
        }
        return dynamicObjects;
    }

    /***
     * 多加过滤时，调用此
     * @param filed
     * @param orgId
     * @param startDate
     * @param endDate
     * @param typeCode
     * @param sbxmId
     * @param source
     * @return
     */
    private static BigDecimal queryAmount(String filed, Long orgId, Date startDate, Date endDate, String typeCode, Long sbxmId, String source) {
        List<Long> ids = new ArrayList<>(1);
        // For "wtjwjg" and "jnjg", the sum is also limited to one cost item id, the same id
        // calZcEntity maps to that field.
        if ("wtjwjg".equalsIgnoreCase(filed)) {
            ids.add(1479593612013528064L);
        } else if ("jnjg".equalsIgnoreCase(filed)) {
            ids.add(1479593847993459712L);
        }
        // The parent cost item id comes from FzzConst.filedIDMap and may be null. When it is null,
        // no parent cost item filter is added.
        Long precostId = FzzConst.filedIDMap.get(filed);
        return queryAmount(precostId, ids,  orgId, startDate, endDate, typeCode, sbxmId, source);
    }



    /**
     *
     * @param precostId    四级
     * @param costIds      五级
     * @param orgId        税务组织
     * @param startDate    起始日
     * @param endDate      截至日
     * @param typeCode     类型
     * @param sbxmId       申报项目
     * @param source       表格
     * @return
     */
    private static BigDecimal queryAmount(Long precostId, List<Long> costIds, Long orgId, Date startDate, Date endDate, String typeCode, Long sbxmId, String source) {
        QFilter qFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("paytype", "=", typeCode)).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate)).and(new QFilter("sbxm", "=", sbxmId));
        // The parent cost item filter is added only for a non-null, non-zero id, and the cost item
        // filter only for a non-empty list. With neither, the sum covers every row of the project
        // and type.
        if (precostId != null && precostId != 0) {
            qFilter.and(new QFilter("precost", "=", precostId));
        }
        if (!CollectionUtils.isEmpty(costIds)) {
            qFilter.and(new QFilter("cost", "in", costIds));
        }
        return callOrmAggregate(source, new QFilter[]{qFilter});
    }

    private static BigDecimal callOrmAggregate(String entityName, QFilter[] qFilters) {
        BigDecimal amount = BigDecimal.ZERO;
        ORM orm = ORM.create();
        // Sums balancelocalcurrency over the matching rows with an ORM aggregate. The first
        // element is read as a BigDecimal.
        Object[] sumObject = orm.aggregate(FzzEditPlugin.class.getName(), entityName, new String[]{"sum(balancelocalcurrency)"}, qFilters);
        // An empty result or a null sum gives zero.
        if (ObjectUtils.isNotEmpty(sumObject) && ObjectUtils.isNotEmpty(sumObject[0])) {
            amount = (BigDecimal) sumObject[0];
        }
        return amount;
    }

    public static DynamicObject queryYfxmByBaseProjectId(String orgId,String skssqq,String skssqz,Long baseProjectId){
        // Uses the same overlap, enabled and status rules as getYfmxList, without the deductible
        // or declared-project conditions, and limits the match to one base project.
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId)).and(new QFilter("start", "<=", DateUtils.stringToDate(skssqz))).and(new QFilter("end", "is null", null).or("end", ">=", DateUtils.stringToDate(skssqq)))
                .and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("baseproject.id","=",baseProjectId));
        DynamicObject[] yfxmList = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,baseproject,sbxmxx,gjysz",
                new QFilter[]{filter});
        // Returns a project only when exactly one row matches. No match, or several, gives null.
        if (yfxmList.length==1){
            return yfxmList[0];
        }
        return null;
    }
}
