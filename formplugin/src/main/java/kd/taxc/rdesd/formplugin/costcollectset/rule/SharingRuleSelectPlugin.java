/*
 * Shows two bill lists, fygjlxlist and fyftgzlist, limited to the public, enabled rules of the
 * organisation passed in the form's custom parameters, and returns the primary keys the user
 * selects to the parent view. initialize sets the list filters. afterCreateNewData then
 * pre-selects rows from the ruleentity parameter and opens the tab named by current_tab. The btnok
 * click reads both selections back. Both setup steps do nothing when the form has no parent view.
 */
package kd.taxc.rdesd.formplugin.costcollectset.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class SharingRuleSelectPlugin extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {

	private static final String CURRENT_TAB = "current_tab";
	private static final String FYGJLXLIST = "fygjlxlist";
	private static final String FYFTGZLIST = "fyftgzlist";
	private static final String ORG = "org";
	private static final String ID = "id";
	private static final String RULETYPE = "ruletype";
	private static final String PUBLIC = "public";
	private static final String RULEENTITY = "ruleentity";
	private static final String ENABLE = "enable";
	private static final String TABAP = "tabap";
	private static final String BTNOK = "btnok";
	private static final String RULEID = "ruleid";
	private static final String FYGJLX = "fygjlx";
	private static final String FYFTGZ = "fyftgz";

	@Override
	public void registerListener(EventObject e) {
		// btnok has to be registered here for click to receive it, and the tab listener is
		// attached to the tabap container.
		this.addClickListeners(BTNOK);
		Tab tab = getView().getControl(TABAP);
		tab.addTabSelectListener(this);
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {

	}

    @Override
    public void initialize() {
        // The org parameter is cast to a fastjson JSONObject, so the caller must pass it in that
        // form with an id field, or the cast throws.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        JSONObject org = (JSONObject) customParams.get(ORG);
        // Without an org, the error is shown and setup stops, so neither list gets a filter
        // parameter.
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "SharingRuleSelectPlugin_0", "taxc-rdesd-fromplugin", new Object[0]));
            return;
        }
        // Both lists get the same three filters: org equal to the passed id, ruletype "public" and
        // enable true.
        QFilter q1 = new QFilter(ORG, QCP.equals, org.getLong(ID));
        QFilter q2 = new QFilter(RULETYPE, QCP.equals, PUBLIC);
        QFilter q3 = new QFilter(ENABLE, QCP.equals, true);
        setFilter(FYGJLXLIST, q1, q2, q3);
        setFilter(FYFTGZLIST, q1, q2, q3);
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return;
		}
		// Each ruleentity element carries a type and a ruleid. selectRules runs once per list, so
		// each list pre-selects only the elements whose type matches its own key.
		JSONArray ruleentity = (JSONArray) customParams.get(RULEENTITY);
		selectRules(ruleentity, FYGJLXLIST, FYGJLX);
		selectRules(ruleentity, FYFTGZLIST, FYFTGZ);
		Tab tabap = this.getControl(TABAP);
		tabap.activeTab(customParams.get(CURRENT_TAB).toString());
	}

	/**
	 * Builds the selection from every element whose "type" equals the given type, using ruleid as
	 * the row primary key. An element with no type never matches, because equals is called on the
	 * given type. For example, elements {type: fygjlx, ruleid: 5} and {type: fyftgz, ruleid: 9}
	 * give row 5 for the fygjlx call and row 9 for the fyftgz call.
	 */
	private void selectRules(JSONArray ruleentity, String listKey, String type) {
		BillList list = this.getControl(listKey);
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		for (int i = 0; i < ruleentity.size(); i++) {
			JSONObject jsonObject = ruleentity.getJSONObject(i);
			String ruleType = jsonObject.getString("type");
			if (type.equals(ruleType)) {
				Long ruleid = jsonObject.getLong(RULEID);
				listSelectedRowCollection.add(new ListSelectedRow(ruleid));
			}
		}
		// A list key with no matching control is skipped without error.
		if (list != null) {
			list.putSelectedRows(listSelectedRowCollection);
		}
	}

	/**
	 * Collects the given filters into a new ListFilterParameter and applies it to the list
	 * control, skipping a key with no matching control.
	 */
	private void setFilter(String listKey, QFilter... filters) {
		BillList list = this.getControl(listKey);
		ListFilterParameter filterParameter = new ListFilterParameter();
		for (QFilter filter : filters) {
			filterParameter.getQFilters().add(filter);
		}
		if (list != null) {
			list.setFilterParameter(filterParameter);
		}
	}

	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button button = (Button) source;
			String key = button.getKey();
			if (BTNOK.equals(key)) {
				//返回选中的费用归集类型及费用分摊规则ID
				Map<String, Object[]> result = new HashMap<>();
				BillList list = this.getControl(FYGJLXLIST);
				ListSelectedRowCollection rows = list.getSelectedRows();
				// These are the primary key values of the selected rows. The result map holds one
				// array per list under fygjlx and fyftgz, and either array may be empty.
				Object[] ids = rows.getPrimaryKeyValues();
				result.put(FYGJLX, ids);
				BillList fyftgzList = this.getControl(FYFTGZLIST);
                ListSelectedRowCollection fyftgzRows = fyftgzList.getSelectedRows();
                Object[] fyftgzIds = fyftgzRows.getPrimaryKeyValues();
                result.put(FYFTGZ, fyftgzIds);
				// The form stays open only when both selections are empty, so a selection in one
				// list is enough. For example, two fygjlx rows and no fyftgz rows return fygjlx
				// with two IDs and fyftgz with an empty array.
				if (ids.length == 0 && fyftgzIds.length ==0) {
					getView().showErrorNotification(ResManager.loadKDString("请选择至少一条规则。", "SharingRuleSelectPlugin_1", "taxc-rdesd-fromplugin", new Object[0]));
					return;
				}
				// The data is handed to the parent before the view closes.
				this.getView().returnDataToParent(result);
				this.getView().close();
			} 
		} 
	}

}
