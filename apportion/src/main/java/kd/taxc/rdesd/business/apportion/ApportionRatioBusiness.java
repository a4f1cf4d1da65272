/*
 * Builds monthly apportionment ratio records for one tax organization and period. Rules owned by
 * the organization, together with rules shared to it through sharing plans, are collected into a
 * map from grouping dimension to share-type ids. That map drives both the rebuilt left-tree
 * records and the ratio generation. Existing ratio rows in the period are deleted first, and new
 * ones are generated only when qualifying detail rows exist. For each dimension and share type,
 * weights are summed per project and per dimension value and month, then each project sum is
 * divided by its group total, and everything is saved in one batch.
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;
import kd.taxc.rdesd.common.util.ApportionRatioUtils;

/**
 * 各研发项目分摊比例计算业务类
 */
public class ApportionRatioBusiness {

    /**
     * Used only to report how many ratio rows were saved.
     */
    private static Log logger = LogFactory.getLog(ApportionRatioBusiness.class);

    /**
     * 生成分摊比例数据
     *
     * @param orgId 组织id
     * @param startDate 开始时间
     * @param endDate 结束时间
     */
    public void generateApportionRatio(Long orgId, Date startDate, Date endDate) {
        // 缓存分摊规则查询结果
        Map<String, Set<Long>> groupMap = new HashMap<>();
        // 查询分摊规则
        queryApportionRule(orgId, groupMap);
        // 保存左侧树
        saveLeftTree(orgId, startDate, endDate, groupMap);

        // 删除分摊比例所需数据
        QFilter delFilter = new QFilter("startdate", ">=", startDate);
        // The range bounds mean every ratio row whose dates fall inside the period is removed,
        // including the per-month rows that saveTPTable writes.
        delFilter.and("enddate", "<=", endDate);
        delFilter.and("taxorg", "=", orgId);
        DeleteServiceHelper.delete("rdesd_fzz_ftbl_tp", new QFilter[]{delFilter});

        // 不存在需要分摊的明细数据时直接退出
        boolean isNeedFt = queryFzzmxWft(orgId, startDate, endDate);
        // Old ratio rows are already deleted and the left tree already rebuilt, so with no
        // qualifying detail the period simply ends up with no ratio rows.
        if (!isNeedFt) {
            return;
        }

        generateData(orgId, startDate, endDate, groupMap);
    }


    /**
     * 判断所属期内是否存在 withinallocate 为 1 且 baseproject 为 0 的明细数据
     */
    private boolean queryFzzmxWft(Long orgId, Date startDate, Date endDate) {
        // Unlike the ratio deletion, this check needs an exact period match: skssqq must equal
        // startDate and skssqz must equal endDate.
        QFilter mainFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));

        QFilter withinallocateQ = new QFilter("withinallocate", "=", "1");
        QFilter baseprojectQ = new QFilter("baseproject", "=", 0L);
        return QueryServiceHelper.exists("rdesd_fzzmx_wft_tp", new QFilter[] {mainFilter, withinallocateQ, baseprojectQ});
    }

    /**
     * Replaces the left-tree records for exactly this period. It deletes records with equal
     * taxorg, startdate and enddate, then saves one record per grouping dimension with one entry
     * per share-type id. An empty groupMap leaves the period with no records.
     */
    private void saveLeftTree(Long orgId, Date startDate, Date endDate, Map<String, Set<Long>> groupMap) {
        QFilter filter = new QFilter("taxorg", "=", orgId);
        filter.and("startdate", "=", startDate).and("enddate", "=", endDate);
        DeleteServiceHelper.delete("rdesd_fzz_ftbl_lefttree", new QFilter[]{filter});

        List<DynamicObject> saveDyoList = new ArrayList<>(16);
        for(Map.Entry<String, Set<Long>> setEntry : groupMap.entrySet()) {
            String groupDime = setEntry.getKey();
            Set<Long> shareTypeIds = setEntry.getValue();

            DynamicObject leftTreeDyo = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_ftbl_lefttree"));
            leftTreeDyo.set("taxorg", orgId);
            leftTreeDyo.set("startdate", startDate);
            leftTreeDyo.set("enddate", endDate);

            leftTreeDyo.set("groupdime", groupDime);
            DynamicObjectCollection entryentity = leftTreeDyo.getDynamicObjectCollection("entryentity");
            DynamicObjectType entryentityType = entryentity.getDynamicObjectType();
            for (Long shareTypeId : shareTypeIds) {
                DynamicObject entry = new DynamicObject(entryentityType);
                entry.set("sharetype", shareTypeId);
                entryentity.add(entry);
            }

            saveDyoList.add(leftTreeDyo);
        }

        if (!saveDyoList.isEmpty()) {
            SaveServiceHelper.save(saveDyoList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Fills groupMap in place with the enabled private rules of the organization, or rules whose
     * id appears in a sharing plan that lists it.
     */
    private void queryApportionRule(Long orgId, Map<String, Set<Long>> groupMap) {
        QFilter ftgzFilter = new QFilter("org", "=", orgId)
                .and(new QFilter("enable", "=", Boolean.TRUE)).and(new QFilter("ruletype", "=", "private"));


        // 同时纳入通过规则共享方案分配给本组织的费用分摊规则
        QFilter shareFilter = new QFilter("planentity.orgentity.orgid", "=", orgId);
        shareFilter.and("planentity.ruleentity.type", "=", "fyftgz");
        // Reads the rule ids from sharing plans that list this organization with rule type fyftgz;
        // duplicates collapse in the set.
        DynamicObjectCollection ruleSharing = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid as ruleid", new QFilter[]{shareFilter});
        Set<Long> shareRuleIdSet = new HashSet<>(ruleSharing.size());
        for (DynamicObject info : ruleSharing) {
            long ruleid = info.getLong("ruleid");
            shareRuleIdSet.add(ruleid);
        }
        // Adds the shared rule ids as an alternative to the private-rule conditions on the same
        // filter.
        ftgzFilter.or("id", "in", shareRuleIdSet);

        // Sharetype is selected under two aliases; only sharetypeid is read below.
        String selectFields = "entryentity.groupdime as groupdime,entryentity.sharetype as sharetype,entryentity.sharetype as sharetypeid";
        DynamicObjectCollection rdesdRuleFyftgz = QueryServiceHelper.query("rdesd_rule_fyftgz", selectFields, new QFilter[]{ftgzFilter});
        for (DynamicObject info : rdesdRuleFyftgz) {
            String groupDime = info.getString("groupdime");
            Long shareTypeId = info.getLong("sharetypeid");

            // Example: rule rows (costcenter, A), (costcenter, B) and (taxorg, A) produce
            // {costcenter=[A, B], taxorg=[A]}, so each dimension and share-type pair is processed
            // once.
            if (groupMap.containsKey(groupDime)) {
                groupMap.get(groupDime).add(shareTypeId);
            } else {
                Set<Long> set = new HashSet<>(2);
                set.add(shareTypeId);
                groupMap.put(groupDime, set);
            }
        }
    }

    /**
     * Aggregates detail weights for every dimension and share-type pair, collects the ratio
     * records through saveTPTable, and saves them together after all DataSets are closed.
     */
    private void generateData(Long orgId, Date startDate, Date endDate, Map<String, Set<Long>> groupMap) {
        List<DynamicObject> saveDyoList = new ArrayList<>(16);

        QFilter orgFilter = new QFilter("taxorg", "=", orgId);
        orgFilter.and("startdate", ">=", startDate).and("enddate", "<=", endDate);
        // Share-type id compared below. Its rows come from tdm_rd_workhours_detail, with workhours
        // aliased as weight. Every other share type reads tdm_pro_apportion_detail.
        long rdHours = 1579822450672404480L;
        try {
            for (Map.Entry<String, Set<Long>> entry : groupMap.entrySet()) {
                String groupDime = entry.getKey();
                Set<Long> shareTypeSet = entry.getValue();

                for (Long shareType : shareTypeSet) {
                    if (shareType.equals(rdHours)) {
                        // 如果是研发工时分摊的话要特殊处理，按照研发工时明细的workhours来，不需要从明细表处理
                        QFilter rdFilter = new QFilter("sharetype", "=", rdHours);
                        String rdHoursFields = "startdate,enddate,taxorg,costcenter,personno,personname,devproject,workhours as weight";
                        DataSet rdHoursDetail = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tdm_rd_workhours_detail", rdHoursFields, new QFilter[]{orgFilter, rdFilter}, null);
                        // Adds the year and month joined by a hyphen; saveTPTable splits this
                        // value back into year and month to set the month's first and last day.
                        rdHoursDetail = rdHoursDetail.addField("concat(year(startdate),'-',month(startdate))", "groupdate");
                        String[] groupFields;
                        // For the staffnumber dimension, personname is added so each person gets
                        // separate rows per project. The totals below still group only by
                        // dimension value and month.
                        if (StringUtil.equalsIgnoreCase(groupDime, GroupdimeMapEnum.STAFFNUMBER.getGroupDime())) {
                            groupFields = new String[]{GroupdimeMapEnum.getItemByGroupDime(groupDime), "personname", "devproject", "groupdate"};
                        } else {
                            groupFields = new String[]{GroupdimeMapEnum.getItemByGroupDime(groupDime), "devproject", "groupdate"};
                        }

                        // Each aggregation gets its own copy so the same source rows feed both the
                        // per-project sums and the totals.
                        DataSet copyData = rdHoursDetail.copy();
                        copyData = copyData.groupBy(groupFields).sum("weight").finish();

                        // Projects are left out of this grouping, so the sum is the denominator
                        // shared by every project with the same dimension value and month.
                        String[] groupTotalFields = new String[]{GroupdimeMapEnum.getItemByGroupDime(groupDime), "groupdate"};
                        DataSet copyTotalData = rdHoursDetail.copy();
                        copyTotalData = copyTotalData.groupBy(groupTotalFields).sum("weight").finish();

                        saveTPTable(copyData, copyTotalData, orgId, groupDime, shareType, saveDyoList);
                    } else {
                        QFilter ftFilter = new QFilter("sharetype", "=", shareType);
                        String ftFields = "startdate,enddate,devproject,weight,taxorg,costcenter";

                        DataSet proApportionDetail = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tdm_pro_apportion_detail", ftFields, new QFilter[]{orgFilter, ftFilter}, null);
                        proApportionDetail = proApportionDetail.addField("concat(year(startdate),'-',month(startdate))", "groupdate");
                        String[] groupFields = new String[]{GroupdimeMapEnum.getItemByGroupDime(groupDime), "devproject", "groupdate"};

                        DataSet copyData = proApportionDetail.copy();
                        copyData = copyData.groupBy(groupFields).sum("weight").finish();

                        String[] groupTotalFields = new String[]{GroupdimeMapEnum.getItemByGroupDime(groupDime), "groupdate"};
                        DataSet copyTotalData = proApportionDetail.copy();
                        copyTotalData = copyTotalData.groupBy(groupTotalFields).sum("weight").finish();

                        saveTPTable(copyData, copyTotalData, orgId, groupDime, shareType, saveDyoList);
                    }
                }
            }
        } finally {
            // Runs even when a query fails. It also closes the grouped DataSets, which saveTPTable
            // has already read in full by this point.
            Algo.closeAllDataSet();
        }

        if (!saveDyoList.isEmpty()) {
            // A single save covers all dimensions and share types gathered above.
            DynamicObject[] objects = SaveServiceHelper.save(saveDyoList.toArray(new DynamicObject[0]));
            logger.info("生成分摊比例条数：{}", objects.length);
        }
    }

    /**
     * Turns each grouped row into one rdesd_fzz_ftbl_tp record for one calendar month. Totals are
     * looked up in a map keyed by dimension value plus month. Records are appended to saveDyoList,
     * which the caller owns and saves.
     */
    private void saveTPTable(DataSet data, DataSet totalData, Long orgId, String groupDime, Long shareType, List<DynamicObject> saveDyoList) {
        Map<String, BigDecimal> weightSumMap = new HashMap<>(16);
        for (Row row : totalData) {
            // The key is the dimension value and groupdate concatenated with no separator,
            // matching the lookup below.
            weightSumMap.put(row.getString(GroupdimeMapEnum.getItemByGroupDime(groupDime)) + row.getString("groupdate"), row.getBigDecimal("weight"));
        }

        Set<DynamicObject> curSaveList = new HashSet<>(16);
        for (Row row : data) {
            DynamicObject ftblDyo = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_ftbl_tp"));
            String groupdate = row.getString("groupdate");
            // Expects the year-hyphen-month form built by addField in generateData.
            String[] split = groupdate.split("-");
            int year = Integer.parseInt(split[0]);
            int month = Integer.parseInt(split[1]);
            Date firstDay = ApportionRatioUtils.getFirstDay(year, month);
            // The id is drawn explicitly from the rdesd_fzz_ftbl id source rather than left to the
            // save.
            ftblDyo.set("id", DBUtils.getLongId("rdesd_fzz_ftbl"));
            ftblDyo.set("startdate", firstDay);
            Date lastDay = ApportionRatioUtils.getLastDay(year, month);
            ftblDyo.set("enddate", lastDay);
            String groupKey = groupDime + "_" + shareType;
            // Only these three dimensions set groupdime and their own extra fields. Any other
            // value keeps only the common fields below and the default groupKey.
            switch (groupDime) {
                case "staffnumber":
                    ftblDyo.set("groupdime", groupDime);
                    ftblDyo.set("personno", row.getString("personno"));
                    ftblDyo.set("personname", row.getString("personname"));
                    groupKey = "staffnumber_" + shareType;
                    break;
                case "taxorg":
                    ftblDyo.set("groupdime", groupDime);
                    break;
                case "costcenter":
                    ftblDyo.set("groupdime", groupDime);
                    ftblDyo.set("costcenter", row.getLong("costcenter"));
                    break;
                default:
                    break;
            }
            ftblDyo.set("taxorg", orgId);
            ftblDyo.set("devproject", row.getLong("devproject"));
            ftblDyo.set("sharetype", shareType);
            BigDecimal weight = row.getBigDecimal("weight");
            ftblDyo.set("weight", weight);
            ftblDyo.set("groupkey", groupKey);
            // Returns null when no total row matches this dimension value and month.
            BigDecimal weightSum = weightSumMap.get(row.getString(GroupdimeMapEnum.getItemByGroupDime(groupDime)) + groupdate);
            ftblDyo.set("weightsum", weightSum);
            // Example: weight 3 against weightSum 12 gives 0.2500000000, with 10 decimals and
            // HALF_UP. A zero sum stores 0, and a missing sum stores null.
            ftblDyo.set("shareratio", null != weightSum ? (weightSum.signum() == 0 ? BigDecimal.ZERO : weight.divide(weightSum, 10, RoundingMode.HALF_UP)) : null);
            curSaveList.add(ftblDyo);
        }
        // Each record is a new object, so the set keeps them all; they join saveDyoList in set
        // iteration order.
        saveDyoList.addAll(curSaveList);
    }
}
