/*
 * Embeds the form bdtaxr_declare_new in this view's flexpanelap container once data is created,
 * passing it this view's custom parameters with a sheetname taken from the deserialized request
 * model. It also records the embedded page's id in the grandparent view's page cache.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class RdesdDeclareShowPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> showParameter = getView().getFormShowParameter().getCustomParams();
        FormShowParameter param = new FormShowParameter();
        DeclareRequestModel requestModel =
                SerializationUtils.fromJsonString((String) showParameter.get("declareRequestData"), DeclareRequestModel.class);
        // The same custom-parameter map object is handed to the child form, so the added sheetname
        // and the re-serialized request reach it.
        showParameter.put("sheetname", requestModel.getSheetName());
        showParameter.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        param.setFormId("bdtaxr_declare_new");
        param.setCustomParams(showParameter);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        // The page id is read before showForm so that the grandparent can find the embedded page,
        // and saveChanges keeps the cached entry.
        String pageid = param.getPageId();
        IPageCache parCache = getView().getParentView().getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);
        parCache.saveChanges();
        getView().showForm(param);
        getView().updateView();
    }
}
