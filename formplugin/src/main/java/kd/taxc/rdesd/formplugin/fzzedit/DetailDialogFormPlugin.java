/*
 * Opens a modal dialog that lists the detail ledger rows behind one cell of a summary table, and
 * fills that dialog's grid. showDetailDialog runs in the calling view. It collects sbbid and
 * OperationStatus from the page cache three parent views up, and the org and period from the
 * custom parameters two views up. It also rebuilds the clicked cell id as
 * "rdesd_fzz_hz_entity#row#field". afterCreateNewData runs inside the opened dialog and reads
 * those same parameters back. It uses them to pick one summary entry, build a query filter and
 * copy the matching rows into "entryentity". An OperationStatus of "EDIT" switches both the
 * summary lookup and the detail query to the "_tp" data.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class DetailDialogFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 打开参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The period bounds arrive as "yyyy-MM-dd" strings. The raw strings go to queryHzTable,
        // and the parsed Date values are used in the detail filter.
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");

        String operationStatus = (String) customParams.get("OperationStatus");
        Date skssqqDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date skssqzDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        String orgId = (String) customParams.get("orgId");
        String cellid = (String) customParams.get("cellid");
        // The cellid has the form "entity#row#fieldKey", as built by showDetailDialog. For
        // example, "rdesd_fzz_hz_entity#3#jnjg" gives num "3" and type "jnjg". A value with fewer
        // than two '#' separators makes the indexing below throw.
        String[] split = cellid.split("#");
        String num = split[1];
        String type = split[2];
        // The flag passed here is the same EDIT test that later chooses the "_tp" detail table, so
        // the summary and detail reads use the same mode.
        ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(orgId, skssqq, skssqz, "EDIT".equalsIgnoreCase(operationStatus));
        List<DynamicObject> hzEntries = hzTable.getRight();
        // num is a 1-based row number, so "3" reads list index 2. A number outside the list size
        // throws.
        DynamicObject hzEntry = hzEntries.get(Integer.parseInt(num) - 1);
        // 上级无“资本化” 直接“费用化”
        String capitalText = ResManager.loadKDString("资本化", "FzzmxtzExportUtils_9", "taxc-rdesd-formplugin");
        // Only an exact match with the localized "资本化" text gives "capital". Any other value,
        // including null, gives "cost".
        String zclx = capitalText.equals(hzEntry.getString("zclx")) ? "capital" : "cost";
        // Detail rows must match the org, the pay type just chosen, the summary entry's
        // declaration item (sbxm) and both period bounds exactly.
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgId)).and(new QFilter("paytype", "=", zclx))
                .and(new QFilter("sbxm.id", "=", hzEntry.get("sbxm"))).and(new QFilter("skssqq", "=", skssqqDate))
                .and(new QFilter("skssqz", "=", skssqzDate));
        // The column key decides the cost restriction. A key found in filedIDMap filters by that
        // precost id, and "wtjwjg" and "jnjg" filter by fixed cost ids instead. Any other key
        // keeps only rows whose precost is 0.
        Long preCostId = FzzConst.filedIDMap.get(type);
        if (preCostId != null) {
            filter.and(new QFilter("precost", "=", preCostId));
        } else if ("wtjwjg".equalsIgnoreCase(type)) {
            filter.and(new QFilter("cost", "=", 1479593612013528064L));
        } else if ("jnjg".equalsIgnoreCase(type)) {
            filter.and(new QFilter("cost", "=", 1479593847993459712L));
        } else {
            filter.and(new QFilter("precost", "=", 0L));
        }

        String tableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_yft_tp" : "rdesd_fzzmx_yft";
        DynamicObjectCollection fzzmxYft = QueryServiceHelper.query(tableName,
                "id,precost,cost,paytype,voucherdate,vouchercode,voucherrow,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,sbxm,yfxmxx",
                new QFilter[]{filter});
        // The grid is emptied first. The row indices returned below then start at 0 and line up
        // one-to-one with the query result.
        this.getModel().deleteEntryData("entryentity");
        if (!fzzmxYft.isEmpty()) {
            // Each returned row index is used directly as the index into fzzmxYft.
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", fzzmxYft.size());
            for (int row : rows) {
                DynamicObject yft = fzzmxYft.get(row);
                this.getModel().setValue("precost", yft.get("precost"), row);
                this.getModel().setValue("cost", yft.get("cost"), row);
                // 费用类型
                this.getModel().setValue("paytype", yft.get("paytype"), row);
                // 凭证日期
                String voucherdate = DateUtils.format(yft.getDate("voucherdate"), "yyyy-MM-dd");
                this.getModel().setValue("voucherdate", voucherdate, row);
                // 凭证编号
                this.getModel().setValue("vouchercode", yft.get("vouchercode"), row);
                // 分录号
                this.getModel().setValue("voucherrow", yft.get("voucherrow"), row);
                // 摘要
                this.getModel().setValue("voucherremark", yft.get("voucherremark"), row);
                // 借方本位币金额
                this.getModel().setValue("debitlocalcurrency", yft.get("debitlocalcurrency"), row);
                // 贷方本位币金额
                this.getModel().setValue("creditlocalcurrency", yft.get("creditlocalcurrency"), row);
                // 金额
                this.getModel().setValue("balancelocalcurrency", yft.get("balancelocalcurrency"), row);
                // 申报项目
                this.getModel().setValue("sbxm", yft.get("sbxm"), row);
                // 研发项目
                this.getModel().setValue("yfxmxx", yft.get("yfxmxx"), row);
            }
        }
    }

    /**
     * Gathers the dialog's parameters and opens it. params must carry a "cellid" whose last two
     * "_" segments are the row number and the field key.
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // The page cache is read from three levels above the given view. Any of those parents
        // being absent throws here.
        IFormView rootView = view.getParentView().getParentView().getParentView();
        IPageCache pageCache = rootView.getPageCache();
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        customParams.put("sbbid", pageCache.get("sbbid"));
        String operationStatus = pageCache.get("OperationStatus");
        customParams.put("OperationStatus", operationStatus);
        // The org is read under the key "orgid" but passed on as "orgId", which is the key
        // afterCreateNewData expects.
        Map<String, Object> showParameter = view.getParentView().getParentView().getFormShowParameter().getCustomParams();
        String orgId = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        customParams.put("orgId", orgId);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);

        String cellIdFromParam = params.getString("cellid");
        // For example, "x_y_3_jnjg" yields num "3" and fieldKey "jnjg". A field key containing "_"
        // would be cut at its last segment.
        String[] split = cellIdFromParam.split("_");
        String fieldKey = split[split.length - 1];
        String num = split[split.length - 2];
        customParams.put("cellid", "rdesd_fzz_hz_entity#" + num + "#" + fieldKey);

        // The cellid argument is passed under "Operation". afterCreateNewData in this class does
        // not read it.
        customParams.put("Operation", cellid);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rdesd_fzz_detail_dialog");
        param.setCustomParams(customParams);
        param.setCaption(ResManager.loadKDString("辅助明细台账", "DetailDialogFormPlugin_0", "taxc-tcvvt-formplugin"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }
}
