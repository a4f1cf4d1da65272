/*
 * Fills the "entryentity" grid with project rows from the expense table for one org, period and
 * pay type, where the type arrives as "cost" or "capital". In EDIT status both queries read
 * "rdesd_fzz_zc_info_tp", otherwise "rdesd_fzz_zc_info". A hyperlink click on a row re-queries
 * that project by org, zclx, xmbh and period to find its sbbid. It then opens the
 * "rdesd_mxb_declare" sheet for template "MXB001" in a new main tab captioned with the project
 * number.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MxbHzPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, SelectRowsEventListener, RowClickEventListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String sbbid = (String) customParams.get("sbbid");
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        String type = (String) customParams.get("type");

        // The early return needs sbbid to be absent and at least one of orgid, skssqq, skssqz
        // empty; with an sbbid parameter present the query still runs on orgid and the period.
        if (sbbid == null && (StringUtils.isEmpty(orgid) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz))) {
            return;
        }

        String operationStatus = (String) customParams.get("OperationStatus");
        // Matches the OperationStatus name forwarded by the summary tree, compared
        // case-insensitively.
        String tableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_zc_info_tp" : "rdesd_fzz_zc_info";

        QFilter filter = new QFilter("org", "=", Long.parseLong(orgid)).and(new QFilter("paytype", "=", type))
                .and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        // Rows are ordered by sbbid descending, which fixes their grid order.
        DynamicObjectCollection mxInfoList = QueryServiceHelper.query(tableName,
                "id,org,ewblxh,sbbid,skssqq,skssqz,paytype,eprojectstatus,xmbh,xmmc," +
                        "wcqk,zclx,kjpzjzxj,sfgdxj,ryrgxj,zjtrxj,zjfyxj,wxzctxxj,xcpsjfxj,qtxj,jnjgxj,wtjwjgxj",
                new QFilter[]{filter}, "sbbid  desc");
        // Existing rows are cleared first so reloading does not duplicate them; an empty result
        // leaves the grid empty.
        getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(mxInfoList)) {
            // Rows are created in one batch, so grid index row matches query index row in the loop
            // below.
            getModel().batchCreateNewEntryRow("entryentity", mxInfoList.size());
            for (int row = 0; row < mxInfoList.size(); row++) {
                DynamicObject fzzInfo = mxInfoList.get(row);
                getModel().setValue("sbbid", fzzInfo.get("sbbid"), row);
                getModel().setValue("taxorg", fzzInfo.get("org"), row);
                getModel().setValue("xmbh", fzzInfo.get("xmbh"), row);
                getModel().setValue("xmmc", fzzInfo.get("xmmc"), row);
                getModel().setValue("wcqk", fzzInfo.get("wcqk"), row);
                getModel().setValue("zclx", fzzInfo.get("zclx"), row);
                // Amount columns ending in "xj" are copied into grid fields of the same name
                // prefixed "jehj"; for example "ryrgxj" goes to "jehjryrgxj".
                getModel().setValue("jehjryrgxj", fzzInfo.get("ryrgxj"), row);
                getModel().setValue("jehjzjtrxj", fzzInfo.get("zjtrxj"), row);
                getModel().setValue("jehjzjfyxj", fzzInfo.get("zjfyxj"), row);
                getModel().setValue("jehjwxzctxxj", fzzInfo.get("wxzctxxj"), row);
                getModel().setValue("jehjxcpsjfxj", fzzInfo.get("xcpsjfxj"), row);
                getModel().setValue("jehjqtxj", fzzInfo.get("qtxj"), row);
                getModel().setValue("jehjjnjgxj", fzzInfo.get("jnjgxj"), row);
                getModel().setValue("jehjwtjwjgxj", fzzInfo.get("wtjwjgxj"), row);
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int index = hyperLinkClickEvent.getRowIndex();
        // The event's row index is applied to the current entry collection, so the grid must not
        // change between display and click.
        DynamicObject entryentity = this.getModel().getEntryEntity("entryentity").get(index);
        showMxb(entryentity);
    }


    /**
     * The lookup filters by the clicked row's zclx and xmbh plus org and period, not by pay type,
     * and keeps one record. If none is found, sbbid is null and is passed on as such.
     */
    public void showMxb(DynamicObject entryentity) {
        String xmbh = entryentity.getString("xmbh");
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");


        QFilter filter = new QFilter("org", "=", Long.parseLong(orgid)).and(new QFilter("zclx", "=", entryentity.getString("zclx")))
                .and(new QFilter("xmbh", "=", entryentity.getString("xmbh")))
                .and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        String operationStatus = (String) this.getView().getFormShowParameter().getCustomParams().get("OperationStatus");
        boolean isTp = "EDIT".equalsIgnoreCase(operationStatus);
        String tableName = isTp ? "rdesd_fzz_zc_info_tp" : "rdesd_fzz_zc_info";
        DynamicObject rdesdFzzZcInfo = QueryServiceHelper.queryOne(tableName,
                "id,org,sbbid,paytype,xmbh,xmmc", new QFilter[]{filter});
        String sbbid = rdesdFzzZcInfo == null ? null : rdesdFzzZcInfo.getString("sbbid");

        FormShowParameter param = new FormShowParameter();
        param.setFormId("rdesd_mxb_declare");
        Map<String, Object> mxbParam = getMxbParam(orgid, skssqq, skssqz, sbbid);
        // The project number from the row fills the "%s" in the localized caption.
        String msg = String.format(ResManager.loadKDString("%s 辅助账", "MxbHzPlugin_0", "taxc-tccit"), xmbh);
        param.setCaption(msg);
        param.setCustomParams(mxbParam);
        // The sheet opens as a new main tab.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }

    /**
     * Requests template "MXB001" with refresh true in the request, although the custom parameter
     * says false. The id is set only in VIEW status, where sbbid must be a numeric string or
     * parseLong throws. The raw OperationStatus becomes the operation and is repeated, with sbbid,
     * in the extend parameters. The template row must exist, as collection.get(0) requires at
     * least one match.
     */
    public Map<String, Object> getMxbParam(String orgid, String skssqq, String skssqz,String sbbid) {
        String operationStatus = (String) this.getView().getFormShowParameter().getCustomParams().get("OperationStatus");
        //设置模板号
        String type = "MXB001";
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("templateType", type);
        customParams.put("refresh", false);

        DeclareRequestModel requestModel = new DeclareRequestModel();
        if ("VIEW".equalsIgnoreCase(operationStatus)) {
            requestModel.setId(Long.parseLong(sbbid));
        }
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setOperation(operationStatus);
        requestModel.setRefresh(true);
        requestModel.setSheetName(ResManager.loadKDString("研发支出辅助账", "MxbHzPlugin_1", "taxc-tccit-formplugin"));

        //模板定位
        QFilter qFilter1 = new QFilter("number", "=", type);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_template_main", "id,type,number", new QFilter[]{qFilter1});
        requestModel.setTemplateId(collection.get(0).getLong("id"));

        HashMap<String, Object> extendMap = new HashMap<>();
        extendMap.put("operationStatus", operationStatus);
        extendMap.put("sbbid", sbbid);
        requestModel.setExtendParams(extendMap);


        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        return customParams;
    }


}
