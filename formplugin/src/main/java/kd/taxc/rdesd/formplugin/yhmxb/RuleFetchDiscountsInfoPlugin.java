/*
 * Serves both sides of a drill-down from the discount detail report. showDetailDialog, called with
 * the report's view and plugin, builds parameters from the serialized declare request and the
 * clicked cell, then opens one of two modal dialogs whose close is reported to that plugin under
 * cell_click_popup. When this class backs such a dialog, afterCreateNewData reads the org, period,
 * version and cost id from those parameters and loads the matching rdesd_fzzmx_yft detail lines
 * into the entry.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RuleFetchDiscountsInfoPlugin extends AbstractFormPlugin implements SelectRowsEventListener, RuleFetchConstant {
    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据不同属性，加载不同的数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");

        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        String orgId = (String) customParams.get("org");
        String version = (String) customParams.get("version");
        String costid = (String) customParams.get("costid");
        // datatype defaults to "1" when absent; showDetailDialog passes "2" when the declare main
        // record says so, and then no lines are loaded.
        String datatype = customParams.get("datatype") == null ? "1" : (String) customParams.get("datatype");
        // Clearing the entry first lets the indices returned by batchCreateNewEntryRow line up
        // with positions in fzzmxs; e.g. three records give rows 0, 1 and 2.
        this.getModel().deleteEntryData("entryentity");
        if ("1".equals(datatype)) {
            // org and costid must be numeric strings; costid is the rule name set by
            // showDetailDialog, and the in filter with that one value matches that single cost.
            QFilter orgQfilter = new QFilter("taxorg", QCP.equals, Long.valueOf(orgId));
            QFilter costQfilter = new QFilter("cost", QCP.in, Long.valueOf(costid));
            QFilter versionQfilter = new QFilter("version", QCP.equals, version);
            QFilter skssqqQfilter = new QFilter("skssqq", QCP.equals, startDate);
            QFilter skssqzQfilter = new QFilter("skssqz", QCP.equals, endDate);

            DynamicObjectCollection fzzmxs = QueryServiceHelper.query("rdesd_fzzmx_yft",
                    "precost,cost,paytype,voucherdate,vouchercode,voucherrow,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,sbxm,yfxmxx",
                    new QFilter[]{orgQfilter, costQfilter, versionQfilter, skssqqQfilter, skssqzQfilter});

            if (!fzzmxs.isEmpty()) {
                int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", fzzmxs.size());
                for(int row : rows){
                    DynamicObject yft = fzzmxs.get(row);

                    this.getModel().setValue("precost",yft.get("precost"), row);
                    this.getModel().setValue("cost",yft.get("cost"), row);
                    this.getModel().setValue("paytype",yft.get("paytype"), row);
                    // voucherdate is stored as a yyyy-MM-dd string rather than a Date.
                    String voucherdate = DateUtils.format(yft.getDate("voucherdate"),"yyyy-MM-dd");
                    this.getModel().setValue("voucherdate",voucherdate, row);
                    this.getModel().setValue("vouchercode",yft.get("vouchercode"), row);
                    this.getModel().setValue("voucherrow",yft.get("voucherrow"), row);
                    this.getModel().setValue("voucherremark",yft.get("voucherremark"), row);
                    this.getModel().setValue("debitlocalcurrency",yft.get("debitlocalcurrency"), row);
                    this.getModel().setValue("creditlocalcurrency",yft.get("creditlocalcurrency"), row);
                    this.getModel().setValue("balancelocalcurrency",yft.get("balancelocalcurrency"), row);
                    this.getModel().setValue("sbxm",yft.get("sbxm"), row);
                    this.getModel().setValue("yfxmxx",yft.get("yfxmxx"), row);
                }
            }

        }
    }

    /**
     * 显示明细对话框
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // Cached overrides are keyed by the cell id with # replaced by _, e.g. a#b is looked up as
        // a_b; when present, the cached value replaces cellvalue in params.
        String replaceCellId=cellid.replace("#","_");
        IPageCache childPageCache = view.getPageCache();
        Map updateMap= TreeUtils.getCache(childPageCache,"updata_cellid", Map.class);
        if(!CollectionUtils.isEmpty(updateMap)&&updateMap.containsKey(replaceCellId))
            params.put("cellvalue",updateMap.get(replaceCellId).toString());
        // Defaults come from the declare request; the params entries are copied after them, so a
        // key such as org or version in params overrides the default, while cellid is set last and
        // wins over params.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        // The report view must carry declareRequestData as a JSON string of DeclareRequestModel;
        // its org id, period and accountsettype extend parameter feed the dialog.
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString((String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        customParams.put("org", declareModel.getOrgId().toString());
        customParams.put("skssqq", declareModel.getSkssqq());
        customParams.put("skssqz", declareModel.getSkssqz());
        customParams.put("operation", params.getString("operation"));
        customParams.put("version", declareModel.getExtendParams().get("accountsettype"));
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(), entry.getValue());
        }
        customParams.put("cellid", cellid);
        // 取报表主表数据
        String billNo = declareModel.getBusinessMap() != null ? declareModel.getBusinessMap().get("billno") : "";
        DynamicObject declareMain = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareMainTable(), "datatype", new QFilter[]{new QFilter("billno", QCP.equals, billNo).and("templatetype", QCP.equals, "rdesd_yhmx")});
        if(declareMain != null && "2".equals(declareMain.getString("datatype"))){
            customParams.put("datatype", "2");
        }
        FormShowParameter param = new FormShowParameter();
        // These two cells open the summary dialog, which needs no cost id; every other cell opens
        // the detail dialog and needs the rule looked up below.
        List<String> specialCells = Arrays.asList("yhmxb_bnfyhje#yhmxb_je", "yhmxb_bnzbhje#yhmxb_je");
        String formId = "rdesd_yhmxb_xzqs_dialog";
        if (specialCells.contains(cellid)) {
            formId = "rdesd_yhmxb_fzzhz_dialog";
        } else {
            // The template in force for the request's model, template type, org and period is
            // found, then the fetch rules bound to the clicked report item under that template
            // supply the formula ids.
            DynamicObject templateObject = MultiDiTemplateHelper.getTemplateByConfig(declareModel.getModelId(),
                    declareModel.getTemplateType(),
                    String.valueOf(declareModel.getOrgId()),
                    DateUtils.stringToDate(declareModel.getSkssqq()),
                    DateUtils.stringToDate(declareModel.getSkssqz()));
            QFilter templateIdQ = new QFilter("template", QCP.equals, templateObject.getLong("id"));
            QFilter reportitemQ = new QFilter("reportitem.number", QCP.equals, cellid);
            DynamicObjectCollection col = QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula", new QFilter[]{templateIdQ, reportitemQ});
            List<Long> formulaList = col.stream().map(o ->
                    o.getLong("formula")
            ).collect(Collectors.toList());
            // Of those formulas, one of number data type whose formula text starts with {P[ is
            // taken; its name becomes costid, which afterCreateNewData converts with Long.valueOf.
            QFilter idQ = new QFilter("id", QCP.in, formulaList);
            QFilter dataTypeQ = new QFilter("datatype", QCP.equals, "number");
            QFilter formulaQ = new QFilter("formula", QCP.like, "{P[%");
            DynamicObject ruleFetch = QueryServiceHelper.queryOne("tpo_rule_fetch", "name,formula", new QFilter[]{idQ, formulaQ,dataTypeQ});
            // Without such a rule no dialog opens.
            if (ruleFetch == null) {
                return;
            }
            String ruleid = ruleFetch.getString("name");
            customParams.put("costid", ruleid);
        }
        param.setFormId(formId);
        // fromForm records which dialog was chosen; a customCaption from params becomes the dialog
        // title.
        customParams.put("fromForm", formId);
        param.setCustomParams(customParams);
        if (customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback targets the passed plugin, not this instance, so that plugin receives
        // the result under action id cell_click_popup.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }
}
