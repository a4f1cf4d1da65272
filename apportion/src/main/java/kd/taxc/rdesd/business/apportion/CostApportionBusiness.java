/*
 * Splits the R&D expense detail records of one tax organization and filing period into apportioned
 * result records in rdesd_fzz_ftjg_tp, scaling their local-currency amounts by ratios from
 * rdesd_fzz_ftbl_tp. generateCostApportion rebuilds a whole period, while updateCostApportion adds
 * or removes the results of one detail record after it changes. Both load ratios and hand detail
 * rows to buildSaveObject. That method walks every enabled private or shared public rule, finds
 * the vouchers each rule selects in the booking organizations, and pairs each matching detail row
 * with each ratio row of the same grouping dimension, share type and date range. Results whose
 * source voucher matched more than once are flagged through repeatstatus before saving.
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;

import org.apache.commons.lang3.ObjectUtils;

public class CostApportionBusiness {

    private static Log logger = LogFactory.getLog(CostApportionBusiness.class);
    /**
     * Column list shared by queryFzzmxWft and the single-record query in updateCostApportion, so
     * both yield rows with the columns that buildSaveObject and createSaveObject read.
     */
    private static final String SELECTFIELDS = "id,org,taxorg,precost,cost,paytype,sbxm,yfxmxx,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,sourceid,table,costcenter,personno";

    /**
     * 计算该应用组织的研发费用分摊后的数据，生成到分摊结果临时表
     *
     * @param orgId 应用组织id
     * @param startDate 所得税申报时的开始时间
     * @param endDate 所得税申报时的结束时间
     */
    public void generateCostApportion(Long orgId, Date startDate, Date endDate){
        // The same organization and period keys select the old results to delete here and are
        // written onto every new result by createSaveObject, so a rerun replaces rather than adds.
        QFilter mainQ = new QFilter("taxorg","=",orgId)
                .and("skssqq","=",startDate)
                .and("skssqz","=",endDate);

        // Deletion runs before the emptiness checks below, so a period with no eligible details or
        // no ratios ends up with no results at all.
        DeleteServiceHelper.delete("rdesd_fzz_ftjg_tp",new QFilter[]{mainQ});
        // 查询该组织本期需分摊的费用明细记录
        DataSet fygjDataSet = queryFzzmxWft(orgId,startDate,endDate);
        // Covers both a null data set and one without rows; it is closed here because
        // buildSaveObject, which normally closes it, is never reached.
        if(ObjectUtils.isEmpty(fygjDataSet) || fygjDataSet.isEmpty()){
            if(fygjDataSet != null){
                fygjDataSet.close();
            }
            return;
        }
        // 查询分摊比例
        DataSet apportionRatioDataSet = queryApportionRatio(orgId, startDate, endDate);
        if(ObjectUtils.isEmpty(apportionRatioDataSet) || apportionRatioDataSet.isEmpty()){
            if(apportionRatioDataSet != null){
                apportionRatioDataSet.close();
            }
            // The detail data set is already open at this point and must be closed on this early
            // exit too.
            fygjDataSet.close();
            return;
        }
        // buildSaveObject closes both data sets, so neither is used after this call.
        List<DynamicObject> allCostApportion = buildSaveObject(orgId,startDate,endDate,fygjDataSet,apportionRatioDataSet);
        DynamicObject[] objects = SaveServiceHelper.save(allCostApportion.toArray(new DynamicObject[0]));
        logger.info("生成费用分摊条数：{}",objects.length);
    }

    /**
     * 费用明细中的某一笔记录 变更时 判断研发费用分摊结果是否要进行操作 删除/或新增
     *
     * @param orgId 该组织内的
     * @param startDate 所得税申报期开始日期
     * @param endDate  所得税申报期结束日期
     * @param fzzmxWftTp 费用明细的一条记录
     */
    public void updateCostApportion(Long orgId,Date startDate,Date endDate,DynamicObject fzzmxWftTp){
        Long fygjId = fzzmxWftTp.getLong("id");
        String withinallocate = fzzmxWftTp.getString("withinallocate");
        // An empty base project id means the record is not tied to a base project, the same case
        // that queryFzzmxWft selects with baseproject = 0.
        String baseproject = fzzmxWftTp.getString("baseproject.id");
        QFilter expenseFilter = new QFilter("taxorg","=",orgId)
                .and("skssqq","=",startDate)
                .and("skssqz","=",endDate)
                .and("gjfyid","=",fygjId);
        // Existing results for this detail record are found through gjfyid, which createSaveObject
        // fills with the detail row id.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("rdesd_fzz_ftjg_tp", new QFilter[]{expenseFilter}, null, -1);

        // 需分摊且尚未生成分摊结果
        if(StringUtil.equalsIgnoreCase(withinallocate, "1") && StringUtil.isEmpty(baseproject) && ObjectUtils.isEmpty(ids)){
            // 查询分摊比例
            DataSet apportionRatioDataSet = queryApportionRatio(orgId, startDate, endDate);
            if(ObjectUtils.isEmpty(apportionRatioDataSet) || apportionRatioDataSet.isEmpty()){
                if(apportionRatioDataSet != null){
                    apportionRatioDataSet.close();
                }
                return;
            }
            QFilter mainFilter = new QFilter("id", "=", fygjId);
            // Loads just the changed record with the shared column list; this data set is not
            // checked for emptiness, and buildSaveObject closes it.
            DataSet fygjDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rdesd_fzzmx_wft_tp", SELECTFIELDS,
                    new QFilter[]{mainFilter},
                    null);

            List<DynamicObject> saveObjectList = buildSaveObject(orgId, startDate, endDate, fygjDataSet, apportionRatioDataSet);
            DynamicObject[] objects = SaveServiceHelper.save(saveObjectList.toArray(new DynamicObject[0]));
            logger.info("更新生成费用分摊条数：{}",objects.length);
        }else if ((StringUtil.equalsIgnoreCase(withinallocate, "0") || (StringUtil.isNotEmpty(baseproject) && StringUtil.equalsIgnoreCase(withinallocate, "1")))
                && ObjectUtils.isNotEmpty(ids)){
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("rdesd_fzz_ftjg_tp"), ids.toArray());
        }
    }

    /**
     * 构建所有要新增的费用分摊结果
     *
     * @param orgId 组织id
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param fygjDataSet 该期的费用明细
     * @param apportionRatioDataSet 该期的分摊比例列表
     * @return
     */
    private List<DynamicObject> buildSaveObject(Long orgId, Date startDate, Date endDate, DataSet fygjDataSet,  DataSet apportionRatioDataSet) {
        List<DynamicObject> list = new ArrayList<>();
        // 查询该组织的费用分摊规则
        List<DynamicObject> accessConfigList = queryAccessConfigList(orgId);

        // Counts, per voucher sourceid, how many detail-row and rule pairs produced at least one
        // result; a count above 1 marks repeated collection.
        Map<String, Integer> repeatVoucherMap = new HashMap<>(16);

        // 遍历每一条规则
        for (DynamicObject ruleRow : accessConfigList) {
            // Each rule row is one entry of a rule, so a rule with several entries is processed
            // once per entry, each with its own data source.
            DynamicObject table = BusinessDataServiceHelper.loadSingleFromCache(ruleRow.getLong("table"), "tctb_custom_datasource");
            // 查询条件里的账簿组织集合
            List<Long> accountOrgIds = getOrgListByRelation(Collections.singletonList(orgId), startDate, endDate, table);
            // 根据账簿组织、期间、筛选条件找到每条费用分摊规则里的凭证列表
            String entryName = table.getString("name");
            String conditionJson = ruleRow.getString("conditionjson");
            // The data source name doubles as the entity queried for vouchers and as the entity
            // key for the condition filter.
            List<Long> voucherList = queryVoucherList(accountOrgIds, startDate, endDate, entryName, conditionJson);
            QFilter voucherQ = new QFilter("sourceid","in",voucherList);
            if(ObjectUtils.isNotEmpty(voucherList)){
                logger.info("规则行查询到的凭证id：{}",voucherList);
                // 过滤当前规则行的凭证行对应的费用明细
                DataSet tempFzzmxWftDataSet = fygjDataSet.copy().filter(voucherQ.toString());
                // 过滤出当前规则行 符合维度条件 和 分摊比例的 分摊比例
                QFilter groupDimeQ = new QFilter("groupdime", "=", ruleRow.get("groupdime"))
                        .and("sharetype","=",ruleRow.get("sharetype"));
                logger.info("符合条件的分摊比例的过滤条件：{}",groupDimeQ.toString());
                DataSet tempApportionRatioDataSet = apportionRatioDataSet.copy().filter(groupDimeQ.toString());
                // 遍历查询到的每个费用明细
                for (Row wftRow : tempFzzmxWftDataSet) {
                    Date voucherDate = wftRow.getDate("voucherdate");
                    // The rule's grouping dimension is resolved to a column name that both the
                    // detail row and the ratio row carry; a blank key skips the detail for this
                    // rule.
                    String groupKey = GroupdimeMapEnum.getItemByGroupDime(ruleRow.getString("groupdime"));
                    if(StringUtil.isNotBlank(groupKey)){
                        boolean isRecordVoucher = false;
                        // A fresh copy per detail row is needed because the ratio rows are
                        // iterated once for every detail row.
                        DataSet dataSet = tempApportionRatioDataSet.copy();
                        for (Row ftblRow : dataSet) {
                            Date sDate = ftblRow.getDate("startdate");
                            Date eDate = ftblRow.getDate("enddate");
                            String groupValue = ftblRow.getString(groupKey);
                            // A detail can match several ratio rows and gets one result per match;
                            // for example ratios 0.6 and 0.4 on two projects turn one detail row
                            // into two results.
                            if(DateUtils.isEffectiveDate(voucherDate,sDate,eDate) && StringUtil.equalsIgnoreCase(groupValue,wftRow.getString(groupKey))){
                                list.add(createSaveObject(orgId, startDate, endDate, wftRow, ftblRow));
                                isRecordVoucher = true;
                            }
                        }
                        // Counted once per rule even if several ratio rows matched, so only
                        // repeats across rules or across detail rows sharing a sourceid raise the
                        // count above 1.
                        if(isRecordVoucher){
                            if(repeatVoucherMap.containsKey(wftRow.getString("sourceid"))){
                                repeatVoucherMap.put(wftRow.getString("sourceid"), repeatVoucherMap.get(wftRow.getString("sourceid"))+1);
                            }else{
                                repeatVoucherMap.put(wftRow.getString("sourceid"),1);
                            }
                        }
                        dataSet.close();
                    }

                }
                tempFzzmxWftDataSet.close();
                tempApportionRatioDataSet.close();
            }
        }

        // 遍历 判断是否有重复归集的
        for (DynamicObject dynamicObject : list) {
            if(repeatVoucherMap.containsKey(dynamicObject.getString("repeatstatus")) && repeatVoucherMap.get(dynamicObject.getString("repeatstatus"))>1){
                dynamicObject.set("repeatstatus", "1");
            }else{
                dynamicObject.set("repeatstatus", "0");
            }
        }
        // Both input data sets are closed here, including on the path where no rule matched.
        apportionRatioDataSet.close();
        fygjDataSet.close();
        return list;
    }

    /**
     * Builds one unsaved result from a detail row and a ratio row; repeatstatus temporarily
     * carries the sourceid until buildSaveObject overwrites it.
     */
    private DynamicObject createSaveObject(Long orgId, Date startDate, Date endDate, Row wftRow, Row ftblRow) {
        BigDecimal shareratio = ftblRow.getBigDecimal("shareratio");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rdesd_fzz_ftjg_tp");
        dynamicObject.set("taxorg",orgId);
        dynamicObject.set("skssqq",startDate);
        dynamicObject.set("skssqz",endDate);
        dynamicObject.set("cost",wftRow.get("cost"));
        dynamicObject.set("paytype",wftRow.get("paytype"));
        dynamicObject.set("voucherdate",wftRow.get("voucherdate"));
        dynamicObject.set("vouchercode",wftRow.get("vouchercode"));
        dynamicObject.set("voucherrow",wftRow.get("voucherrow"));
        dynamicObject.set("vouchertype",wftRow.get("vouchertype"));
        dynamicObject.set("balance",wftRow.get("balance"));
        dynamicObject.set("voucherremark",wftRow.get("voucherremark"));
        // Each amount is rounded on its own, e.g. ratio 0.25 times 1234.50 gives 308.625, stored
        // as 308.63; cost and balance are copied unscaled.
        dynamicObject.set("debitlocalcurrency",shareratio.multiply(wftRow.getBigDecimal("debitlocalcurrency")).setScale(2,RoundingMode.HALF_UP));   // 乘上共享比例
        dynamicObject.set("creditlocalcurrency",shareratio.multiply(wftRow.getBigDecimal("creditlocalcurrency")).setScale(2,RoundingMode.HALF_UP)); // 乘上共享比例
        dynamicObject.set("balancelocalcurrency",shareratio.multiply(wftRow.getBigDecimal("balancelocalcurrency")).setScale(2,RoundingMode.HALF_UP)); // 乘上共享比例
        dynamicObject.set("org",wftRow.get("org"));
        dynamicObject.set("gjfyid",wftRow.get("id"));
        dynamicObject.set("table",wftRow.get("table"));
        dynamicObject.set("repeatstatus",wftRow.getString("sourceid"));
        // 分摊关联字段
        dynamicObject.set("groupdime",ftblRow.get("groupdime"));
        dynamicObject.set("costcenter",ftblRow.get("costcenter"));
        dynamicObject.set("personno",ftblRow.get("personno"));
        dynamicObject.set("personname",ftblRow.get("personname"));
        // The ratio row's devproject becomes the result's yfxmxx research project.
        dynamicObject.set("yfxmxx",ftblRow.get("devproject"));
        dynamicObject.set("sharetype",ftblRow.get("sharetype"));
        dynamicObject.set("shareratio",shareratio);
        return dynamicObject;
    }

    /**
     * 查询该组织下自己的或公共方案引入的费用分摊规则
     *
     * @param orgId 组织id
     * @return 方式1 配置的规则
     */
    private List<DynamicObject> queryAccessConfigList(Long orgId) {
        // 先查自己
        QFilter filter = new QFilter("org.id", "=", orgId).and(new QFilter("enable","=",true));
        QFilter ruleTypeQ = new QFilter("ruletype","=","private");
        String selectFields = "id,number,entryentity.table table,entryentity.conditionjson conditionjson,entryentity.groupdime groupdime,entryentity.sharetype sharetype";
        // Query rows are flattened per entryentity line, so the aliases table, conditionjson,
        // groupdime and sharetype hold one entry's values.
        DynamicObjectCollection privateCol = QueryServiceHelper.query("rdesd_rule_fyftgz",selectFields, new QFilter[]{filter.and(ruleTypeQ)});
        // 再查引入的
        DynamicObjectCollection fyftRule = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid",
                new QFilter[]{new QFilter("planentity.orgentity.orgid", "=", orgId),
                        new QFilter("planentity.ruleentity.type", "=", "fyftgz")});
        List<Long> sharedRuleIds = fyftRule.stream().map(row -> row.getLong("planentity.ruleentity.ruleid")).collect(Collectors.toList());
        QFilter publicRuleIdQ = new QFilter("id","in",sharedRuleIds).and(new QFilter("enable","=",true));
        QFilter publicRuleTypeQ = new QFilter("ruletype","=","public");
        // Shared rule ids must still point at enabled rules of type public to be included.
        DynamicObjectCollection publicCol = QueryServiceHelper.query("rdesd_rule_fyftgz", selectFields,
                new QFilter[]{publicRuleIdQ,publicRuleTypeQ});

        List<DynamicObject> allRule = new ArrayList<>();
        allRule.addAll(privateCol);
        allRule.addAll(publicCol);
        return allRule;
    }

    /**
     * 查询应用组织在开始结束期间内的有效比例
     *
     * @param orgId 应用组织id
     * @param startDate 所得税申报开始时间
     * @param endDate 所得税申报结束时间
     * @return
     */
    private DataSet queryApportionRatio(Long orgId, Date startDate, Date endDate) {
        // 查询时间日期区间时间段的分摊比例记录
        QFilter mainFilter = new QFilter("taxorg","=",orgId).and(new QFilter("startdate",">=",startDate)).and(new QFilter("enddate","<=",endDate));
        String selectFields = "startdate,enddate,groupdime,taxorg,costcenter,personno,personname,devproject,sharetype,shareratio";
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "rdesd_fzz_ftbl_tp", selectFields,
                new QFilter[]{mainFilter},
                null);
    }

    /**
     * 查询所有在开始结束期间内需分摊且未关联基础项目的费用明细
     *
     * @param orgId 应用组织
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return
     */
    private DataSet queryFzzmxWft(Long orgId, Date startDate, Date endDate) {
        // 查询该申报期间的费用明细记录
        QFilter mainFilter = new QFilter("taxorg","=",orgId).and(new QFilter("skssqq","=",startDate)).and(new QFilter("skssqz","=",endDate));
        QFilter withinallocateQ = new QFilter("withinallocate","=","1");
        // A base project value of 0 selects details without a linked base project, matching the
        // empty-id check in updateCostApportion.
        QFilter baseprojectQ = new QFilter("baseproject","=",0L);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "rdesd_fzzmx_wft_tp", SELECTFIELDS,
                new QFilter[]{mainFilter,withinallocateQ,baseprojectQ},
                null);
    }

    /**
     * 根据应用组织找到账簿组织
     *
     * @param orgList 账套组织
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param dataSourceObject
     * @return
     */
    private List<Long> getOrgListByRelation(List<Long> orgList,Date startDate,Date endDate,DynamicObject dataSourceObject) {
        Long tableId = dataSourceObject.getLong("id");
        String entryName = dataSourceObject.getString("name");
        // 根据应用组织与账簿组织之间的关系 手动关联
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, startDate, endDate);
        Map<String, String> fieldMap = RuleConfigUtils.get(tableId);
        String org = fieldMap.get("orgstate");
        // Without an orgstate mapping the input list, here only the application organization, is
        // returned unchanged.
        if (null != org) {
            //主体组织
            String entityKey = entryName;
            String orgFieldName = org;
            // A dotted value such as x.y names the entity x and its organization field y;
            // otherwise the data source itself holds the field.
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }

    /**
     * Returns ids of the entity's records that satisfy the rule condition in the booking
     * organizations and the accounting year and periods derived from the filing dates.
     */
    private List<Long> queryVoucherList(List<Long> accountOrgIds, Date start, Date end,String entryName,String conditionJson) {
        // 找到结束期间的会计年、会计期间
        List<QFilter> filterList = new ArrayList<>();
        // 添加其他条件
        filterList.add(FilterBuilderUtils.buildFilter(conditionJson, entryName));
        filterList.add(new QFilter("org","in",accountOrgIds));

        // The year comes only from the end date, so the start date contributes just its month.
        filterList.add(new QFilter("accountyear","=",DateUtils.format(end,"yyyy")));
        int monthEnd = DateUtils.getMonthOfDate(end);
        // An end month of 12 adds no period filter and the whole year is used; otherwise periods
        // run from the start month to the end month, e.g. March to June gives "03", "04", "05",
        // "06".
        if(monthEnd != 12){
            int monthStart = DateUtils.getMonthOfDate(start);
            List<String> accountperiodList = new ArrayList<>(2);
            for (int monthInt = monthStart; monthInt <= monthEnd; monthInt++) {
                String monthOfFormat = String.format("%02d", monthInt);
                accountperiodList.add(monthOfFormat);
            }
            filterList.add(new QFilter("accountperiod","in",accountperiodList));
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(entryName, "id",filterList.toArray(new QFilter[0]));
        return collection.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

}
