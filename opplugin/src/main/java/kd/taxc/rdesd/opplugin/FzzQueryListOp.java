/*
 * On the delete operation, reloads each selected rdesd_draft_main record and uses its tax org and
 * start and end dates to remove the matching draft rows and the related summary, detail, wft and
 * yft records, each in an ordinary and a _tp table. beforeExecuteOperationTransaction supplies the
 * period keys to deleteFzz. deleteFzz checks the draft's billstatus and then calls deleteFzzHz and
 * deleteFzzMx. Each of those deletes header rows by org and period, then deletes entity rows by
 * the sbbid values it read from those headers.
 */
package kd.taxc.rdesd.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class FzzQueryListOp extends AbstractOperationServicePlugIn {

    private static final String RDESD_DRAFT_MAIN = "rdesd_draft_main";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String operationKey = args.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            // Only the ids are taken from the operation entities. The records are reloaded by id
            // so that taxorg, startdate and enddate can be read. Each loaded record leads to one
            // deleteFzz call.
            List<Object> pkIds = Arrays.stream(dataEntities).map(s -> s.get("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", pkIds);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(RDESD_DRAFT_MAIN, "id, billstatus, taxorg, startdate, enddate", new QFilter[]{qFilter});
            for (DynamicObject dyn : dynamicObjects) {
                // "taxorg.id" reads the id of the referenced tax org rather than the org object.
                Long orgid = dyn.getLong("taxorg.id");
                Date startdate = dyn.getDate("startdate");
                Date enddate = dyn.getDate("enddate");
                deleteFzz(orgid, startdate, enddate);
            }
        }
    }




    /**
     * Matches on exact equality of org, start date and end date. If a draft exists and its
     * billstatus is anything other than "A" (compared case-insensitively), the method returns and
     * nothing is deleted. When no draft matches, queryOne yields null and the cleanup still runs.
     */
    public void deleteFzz(Long orgId, Date startDate, Date endDate) {
        //删除主表和fzz单据
        QFilter draftFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("startdate", "=", startDate)).and(new QFilter("enddate", "=", endDate));
        DynamicObject draftMain = QueryServiceHelper.queryOne(RDESD_DRAFT_MAIN, "id,billstatus", new QFilter[]{draftFilter});
        if (draftMain != null && !"A".equalsIgnoreCase(draftMain.getString("billstatus"))){
            return;
        }
        // Deletes every draft matching the same three keys, not just the row whose status was
        // checked.
        DeleteServiceHelper.delete(RDESD_DRAFT_MAIN,new QFilter[]{draftFilter});

        // Summary and detail data are each cleared twice: once from the _tp tables (true) and once
        // from the plain tables (false).
        deleteFzzHz(orgId, startDate, endDate, true);
        deleteFzzHz(orgId, startDate, endDate, false);
        deleteFzzMx(orgId, startDate, endDate, true);
        deleteFzzMx(orgId, startDate, endDate, false);

        // These four tables filter on "taxorg", while the summary and detail tables filter on
        // "org".
        QFilter orgFilter = new QFilter("taxorg", "=", orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        DeleteServiceHelper.delete("rdesd_fzzmx_wft",new QFilter[]{orgFilter ,skssqqzFilter});
        DeleteServiceHelper.delete("rdesd_fzzmx_wft_tp",new QFilter[]{orgFilter ,skssqqzFilter});
        DeleteServiceHelper.delete("rdesd_fzzmx_yft",new QFilter[]{orgFilter ,skssqqzFilter});
        DeleteServiceHelper.delete("rdesd_fzzmx_yft_tp",new QFilter[]{orgFilter ,skssqqzFilter});
    }

    /**
     * 删除汇总fzz
     * */
    public void deleteFzzHz(Long orgId, Date startDate, Date endDate, boolean isTp) {
        // isTp only selects the table pair; the filtering and deletion below are the same for
        // both.
        String infoTable = isTp ? "rdesd_fzz_hz_info_tp" : "rdesd_fzz_hz_info";
        String entityTable = isTp ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        // sbbid is read before the header rows are deleted, because the entity rows can only be
        // found through it afterwards. If no header matches, the method returns early and the
        // entity table is left untouched.
        DynamicObjectCollection rdesdFzzHzInfo = QueryServiceHelper.query(infoTable, "id,sbbid", new QFilter[]{orgFilter ,skssqqzFilter});
        if (rdesdFzzHzInfo.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(infoTable, new QFilter[]{orgFilter ,skssqqzFilter});
        // The sbbid list is built from the query result already in memory, so the delete on the
        // line above does not affect it.
        List<String> sbbids = rdesdFzzHzInfo.stream().map(m -> m.getString("sbbid")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(sbbids)) {
            DeleteServiceHelper.delete(entityTable, new QFilter[]{new QFilter("sbbid", "in", sbbids)});
        }
    }

    /**
     * 删除明细fzz
     * */
    private void deleteFzzMx(Long orgId, Date startDate, Date endDate, boolean isTp) {
        // Same header-then-entity steps as deleteFzzHz, applied to the zc info and entity tables.
        String infoTable = isTp ? "rdesd_fzz_zc_info_tp" : "rdesd_fzz_zc_info";
        String entityTable = isTp ? "rdesd_fzz_zc_entity_tp" : "rdesd_fzz_zc_entity";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        DynamicObjectCollection rdesdFzzZcInfo = QueryServiceHelper.query(infoTable, "id,sbbid", new QFilter[]{orgFilter ,skssqqzFilter});
        if (rdesdFzzZcInfo.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(infoTable, new QFilter[]{orgFilter ,skssqqzFilter});
        List<String> sbbids = rdesdFzzZcInfo.stream().map(m -> m.getString("sbbid")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(sbbids)) {
            DeleteServiceHelper.delete(entityTable, new QFilter[]{new QFilter("sbbid", "in", sbbids)});
        }
    }
}
