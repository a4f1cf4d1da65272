/*
 * Lets the user pick development project records (rdesd_yfxmxx) and adds them as rows of the
 * entryentity grid, and adjusts rows during import. After the xzxm operation succeeds,
 * afterDoOperation opens a list of those records, filtered to the form's org and to records not
 * already in the grid, under the action id "chooseYfxmxx". closedCallBack matches that id and
 * appends one grid row per chosen record. beforeImportData sets datasource to "1" and rewrites
 * each imported row's yfxmxx number, turning a baseproject number into the matching record number
 * for the imported org.
 */
package kd.taxc.rdesd.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 申报项目信息-表单插件
 */
public class DeclareProjectMessFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {

        addItemClickListeners("advcontoolbarap");

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {

        super.afterDoOperation(evt);

        if ("xzxm".equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {

            // The second argument true asks for multi-selection, so the callback can receive
            // several rows, and closedCallBack loops over all of them.
            ListShowParameter parameter = ShowFormHelper.createShowListForm("rdesd_yfxmxx", true,
                    2);
            parameter.setCaption(ResManager.loadKDString("选择研发项目信息", "DeclareProjectMessFormPlugin_0",
                    "taxc-rdesd-formplugin", new Object[0]));
            // Only records with sfkjjkc "1" are offered. In the list plugin that value is written
            // only when a questionnaire returns a total score of 100.
            QFilter qFilter = new QFilter("sfkjjkc", "=", "1");
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            QFilter status = new QFilter("status", "=", "C");
            parameter.getListFilterParameter().getQFilters().add(status);
            QFilter enable = new QFilter("enable", "=", "1");
            parameter.getListFilterParameter().getQFilters().add(enable);
            // An sbxmxx value of 0L means the reference is not set, so records already linked
            // elsewhere are left out.
            QFilter sbxm = new QFilter("sbxmxx", "=", 0L);
            parameter.getListFilterParameter().getQFilters().add(sbxm);
            
            /**
             * 可选项目只能选当前税务组织的数据
             */
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
            // With no org on the form, the org filter still runs with id 0 rather than being
            // dropped, so the list is not opened to every org.
            Long orgid = 0L;
            if (taxOrg != null) {
                orgid = taxOrg.getLong("id");
            }
            QFilter orgfilter = new QFilter("org", "=", orgid);
            parameter.getListFilterParameter().getQFilters().add(orgfilter);

            // Ids of projects already in the grid are excluded so the same project cannot be added
            // twice. When the grid is empty the "not in" filter is skipped altogether.
            @SuppressWarnings("unchecked")
            List<Object> devlopids = getModel().getEntryEntity("entryentity").stream()
                    .map(s -> s.get("yfxmxx.id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(devlopids)) {
                QFilter idFilter = new QFilter("id", "not in", devlopids);
                parameter.getListFilterParameter().getQFilters().add(idFilter);
            }

            // The action id must match the string tested in closedCallBack, or the chosen rows are
            // never written.
            parameter.setCloseCallBack(new CloseCallBack(this, "chooseYfxmxx"));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        Object returnData = evt.getReturnData();
        // returnData is null when the popup is closed without a selection, and then nothing
        // changes.
        if ("chooseYfxmxx".equals(evt.getActionId()) && returnData != null) {

            // The row count is read before new rows are created, so new values start after the
            // existing rows. For example, with 3 existing rows and 2 picked, rows 3 and 4 get the
            // keys.
            int count = getModel().getEntryRowCount("entryentity");
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;

            IDataModel model = getModel();
            // The values are set in init mode between beginInit and endInit, which is why
            // updateView must redraw the grid afterwards.
            model.beginInit();
            getModel().batchCreateNewEntryRow("entryentity", selectedRows.size());

            for (int i = 0; i < selectedRows.size(); i++) {
                getModel().setValue("yfxmxx", selectedRows.get(i).getPrimaryKeyValue(), i + count);
            }
            model.endInit();
            getView().updateView("entryentity");
        }
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("datasource", "1");
        
        @SuppressWarnings("unchecked")
        Map<String, Object> taxOrgData = (Map<String, Object>) sourceData.get("org");
        // Assumes the import row carries org as a map whose id is a Long.
        Long orgId = (Long)taxOrgData.get("id");
        
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> entryentity = (List<Map<String, Object>>) sourceData.get("entryentity");
        // The set removes duplicate numbers, so each baseproject number is queried once.
        Set<String> numberSet = new HashSet<>(16);
        for (Map<String, Object> row : entryentity) {
            Map<String, Object> yfxmxx = (Map<String, Object>) row.get("yfxmxx");
            String number = (String) yfxmxx.get("number");
            numberSet.add(number);
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("baseproject.number", "in", numberSet);
        // Looks up records of the import's org whose baseproject number was imported, fetching the
        // record number and the baseproject number.
        DynamicObjectCollection resData = QueryServiceHelper.query("rdesd_yfxmxx", "number,baseproject.number as pronumber", filter.toArray());
        Map<String, String> numberMap = new HashMap<>(resData.size());
        for (DynamicObject row : resData) {
        	String proNumber = (String) row.get("pronumber");
        	String number = (String) row.get("number");
        	// Keyed by baseproject number. If two records share one, the later row read overwrites
        	// the earlier.
        	numberMap.put(proNumber, number);
        }
        
        for (Map<String, Object> row : entryentity) {
            Map<String, Object> yfxmxx = (Map<String, Object>) row.get("yfxmxx");
            String proNumber = (String) yfxmxx.get("number");
            // For example, an imported "P1" becomes "Y1" when record Y1 has baseproject P1. A
            // number with no match becomes null.
            yfxmxx.put("number", numberMap.get(proNumber));
        }
    }
}
