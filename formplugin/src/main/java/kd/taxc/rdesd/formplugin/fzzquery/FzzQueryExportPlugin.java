/*
 * Exports either a summary workbook or a detail-ledger workbook for exactly one selected draft
 * record, covering that draft's tax organisation and period. afterDoOperation checks the operation
 * key and the selection first. getDraftMainInfo then loads the draft into a map of organisation,
 * version and period. The summary path fills a template found by number and opens it through a
 * temporary-file URL. The detail path loads matching ledger rows and passes them, with the same
 * map, to FzzmxtzExportUtils.
 */
package kd.taxc.rdesd.formplugin.fzzquery;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.rdesd.common.util.ExcelUtils;
import kd.taxc.rdesd.common.util.RdesdTemplateUtils;

import org.apache.commons.collections.CollectionUtils;

public class FzzQueryExportPlugin extends AbstractListPlugin {


    private static final String ENTITY_TEMPLATE = "bdtaxr_template_main";
    private static final String FZZHZBDC = "fzzhzbdc";
    private static final String HZB001    =   "HZB001";
    private static final String FZZMXBDC = "fzzmxbdc";
    private static final String RDESD_DRAFT_MAIN = "rdesd_draft_main";
    private static final String RDESD_FZZ_ZC_INFO = "rdesd_fzz_zc_info";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey =afterDoOperationEventArgs.getOperateKey();
        BillList billlist = this.getControl("billlistap");
        // The selection is read for every operation, but only the two export keys act on it below.
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if(Objects.equals(FZZHZBDC,operateKey) || Objects.equals(FZZMXBDC,operateKey)){
            // Both exports need exactly one row: none gives an error notification, more than one
            // gives a tip, and either way nothing is exported.
            if (CollectionUtils.isEmpty(selectedRows)) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择需要导出的记录", "FzzQueryExportPlugin_0", "taxc-rdesd-formplugin"));
                return;
            }
            //多选限制
            if(selectedRows.size()>1){
                getView().showTipNotification(ResManager.loadKDString("暂不支持导出多份辅助账报表，请选择一条记录再操作导出", "FzzQueryExportPlugin_1", "taxc-rdesd-formplugin"));
                return;
            }

            // The casts match what getDraftMainInfo stores: orgid as a String, and startdate and
            // enddate as Dates; the same map later supplies the file name.
            Map<String, Object> resultMap = getDraftMainInfo(selectedRows);
            String orgid =(String) resultMap.get("orgid");
            Date startdate =(Date)  resultMap.get("startdate");
            Date enddate =(Date)  resultMap.get("enddate");
            //汇总表报表下载
            if(Objects.equals(FZZHZBDC,operateKey)){
                // Templates are matched on number HZB001 and sorted by number; only the first row
                // is used, so if several match, the first one in that order fills the workbook.
                QFilter defaultFilter = new QFilter("number", "=", HZB001);
                DynamicObjectCollection template = QueryServiceHelper.query("bdtaxr_template_main", "id,name as templatename,type.id as typeid, startdate, enddate", new QFilter[]{defaultFilter},
                        "number");
                if (template == null || template.size() == 0) {
                    getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在", "FzzQueryExportPlugin_2", "taxc-rdesd-formplugin"));
                    return;
                }
                String hzname = ResManager.loadKDString("汇总表", "FzzQueryExportPlugin_3", "taxc-rdesd-formplugin");
                String fileName = FzzmxtzExportUtils.getFileName(resultMap, hzname);
                // Cell values come from the template id plus the draft's organisation and period,
                // and ExcelUtils merges them into the template's workbook.
                Map<String, String> valMap = RdesdTemplateUtils.queryData(template.get(0).getLong("id"),orgid,startdate,enddate,"_");
                // try-with-resources closes the stream after the temp cache has stored it; an
                // IOException from either step is rethrown as a KDBizException carrying its text.
                try (InputStream in = ExcelUtils.getDownResultExcelFile(template.get(0), valMap)){
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
                    getView().openUrl(url);
                } catch (IOException e) {
                    throw new KDBizException(e, new ErrorCode("",e.toString()));
                }
            //-辅助账明细表报表下载
            }else if(Objects.equals(FZZMXBDC,operateKey)){
                // orgid is parsed back to a long; the ledger period must equal the draft's start
                // and end exactly, not merely overlap them.
                QFilter q1 = new QFilter("org","=", Long.parseLong(orgid)  );
                QFilter q2 = new QFilter("skssqq","=", startdate);
                QFilter q3 = new QFilter("skssqz","=", enddate);
                DynamicObject[] detailinfos = BusinessDataServiceHelper.load(RDESD_FZZ_ZC_INFO, "org, ewblxh, ewblname, sbbid, kjpzjzxj, ryrgxj, zjtrxj, zjfyxj, wxzctxxj, xcpsjfxj, qtxj, jnjgxj, wtjwjgxj, sfgdxj, xmbh, xmmc, wcqk, zclx, skssqq, skssqz, paytype, eprojectstatus",
                        new QFilter[]{q1, q2,q3});
                if(detailinfos==null || detailinfos.length<1){
                    getView().showErrorNotification(ResManager.loadKDString("辅助账明细数据不存在，请先维护辅助账明细数据。", "FzzQueryExportPlugin_4", "taxc-rdesd-formplugin"));
                    return;
                }
                // The helper writes the workbook and returns a stored path, which becomes a
                // download URL under the client's full context path.
                String path = FzzmxtzExportUtils.downloadExcelFile(resultMap, detailinfos);
                String url = RequestContext.get().getClientFullContextPath() +
                        "/attachment/download.do?path=" +
                        path;
                this.getView().download(url);

            }



        }
    }

    /**
     * Loads the draft by the first selected row's primary key, which the caller guarantees is the
     * only row. Returns orgname, orgid and version as Strings, and startdate and enddate as Dates,
     * read from the draft and its taxorg reference.
     */
    private Map<String, Object> getDraftMainInfo(ListSelectedRowCollection selectedRows) {
        Map<String, Object> resultMap = new HashMap<>();
        String id = selectedRows.get(0).getPrimaryKeyValue().toString();
        DynamicObject draftMain = BusinessDataServiceHelper.loadSingle(id, RDESD_DRAFT_MAIN);
        DynamicObject taxorg = draftMain.getDynamicObject("taxorg");
        String orgname = taxorg.getString("name");
        String orgid = taxorg.getString("id");
        String version = draftMain.getString("version");
        Date startdate = draftMain.getDate("startdate");
        Date enddate = draftMain.getDate("enddate");
        resultMap.put("orgname",orgname);
        resultMap.put("orgid",orgid);
        resultMap.put("version",version);
        resultMap.put("startdate",startdate);
        resultMap.put("enddate",enddate);
        return resultMap;
    }


}
