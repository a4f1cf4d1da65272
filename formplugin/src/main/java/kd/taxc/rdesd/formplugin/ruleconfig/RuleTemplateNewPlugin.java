/*
 * Backs a rule-template editing form whose entry rows each pick a data source ("table"), an amount
 * field and an optional filter condition. initialize wires the lookup listeners and, depending on
 * the parent form, makes the form read-only, while afterCreateNewData seeds org and rule type from
 * the caller's parameters. The "setting" operation opens a modal filter-condition form through
 * openSettingPage, and closedCallBack writes its result back into the entry. propertyChanged keeps
 * each row consistent: a new table clears its dependent fields, a new amount field sets the
 * "absolute" flag and advanced-setting defaults, and a new data type may reset the rate.
 */
package kd.taxc.rdesd.formplugin.ruleconfig;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDefaultDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class RuleTemplateNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Entry field holding the readable filter description; it pairs with conditionjson, which
     * holds the filter's stored form, and closedCallBack rewrites both together.
     */
    private static final String KEY_FILTERCONDITION = "filtercondition";
    private static final String KEY_CONDITIONJSON = "conditionjson";

    @Override
    public void initialize(){
        // Registered before the parent check, so the amount-field lookup is routed to
        // beforeF7Select in every mode.
        BasedataEdit amountfield = getControl("amountfield");
        amountfield.addBeforeF7SelectListener(this);
        String parentform = this.getView().getFormShowParameter().getParentFormId();
        // Opened from the rule query form, the template is view-only: the listed fields and the
        // entry are disabled, and the disable and save buttons are hidden.
        if("tccit_yj_rule_query".equals(parentform)){
            this.getView().setEnable(false,DISABLEBUTTON);
            this.getView().setVisible(false,INVISABLEBUTTON);
        }else if("tcret_house_rule_configs".equals(parentform)){
            BasedataEdit item = getControl("leasecontractno");
            item.addBeforeF7SelectListener(this);
        }
        BasedataEdit tablefield = getControl("table");
        tablefield.addBeforeF7SelectListener(this);
        HashMap map = new HashMap();
        map.put( "heightLimit", false);
        this.getView().updateControlMetadata(ENTRY_ENTITY, map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //将父界面传来的参数给模型赋值
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org is set only when the caller passed a non-empty value, so an absent orgid leaves
        // the model's default in place.
        Object orgid = customParams.get("orgid");
        if(!ObjectUtils.isEmpty(orgid)) {
            this.getModel().setValue("org", orgid);
        }
        //赋值 公共专用
        Object ruletype = customParams.get("ruletype");
        // Without a ruletype parameter the template defaults to private; any supplied value is
        // copied as is.
        if(null == ruletype){
            this.getModel().setValue("ruletype","private");
        }else{
            this.getModel().setValue("ruletype",ruletype);

        }

    }

    /**
     * Controls disabled in the read-only mode chosen in initialize; because they are static, they
     * exist before initialize runs.
     */
    private static final String[] DISABLEBUTTON = {"name", "item","entryentity",
            "itemchoicename","fs_baseinfo"};
    private static final String[] INVISABLEBUTTON = {"bar_disable","bar_save"};
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Donothing operations with the keys setting or setadvancedconf are intercepted;
        // every other operation proceeds untouched.
        if (args.getSource() instanceof Donothing) {
            String key = ((Donothing) args.getSource()).getOperateKey();
            if (!"setting".equals(key) && !"setadvancedconf".equals(key)) {
                return;
            }

            EntryGrid entryentity = this.getControl(ENTRY_ENTITY);
            // The focused grid row decides which row's data source is checked and which row's
            // filter prefills the dialog.
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table",focusRow);
            // Both keys stop here when the row has no data source, because the filter form needs
            // an entity id and number to build conditions; setadvancedconf gets no further
            // handling in this method.
            if(tabletype == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateNewPlugin_0", "taxc-bdtaxr-common", new Object[0]));
                args.setCancel(true);
                return;
            }
            //筛选条件
            if("setting".equals(key)){
                String ischild =  tabletype.getString("ischild");
                String entityNumber =tabletype.getString("name");
                // The entity number is the source's name, replaced by subname when ischild holds
                // the string "false" and subname is not blank; e.g. ischild "false" with subname
                // "x" gives "x", while ischild "true" keeps name.
                if("false".equals(ischild)&&StringUtil.isNotBlank(tabletype.getString("subname"))){
                    entityNumber =tabletype.getString("subname");
                }
                openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, ENTRY_ENTITY, KEY_CONDITIONJSON, "setting");
            }

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only results of the dialog opened with action id setting are handled; a null return
        // leaves the row unchanged.
        if("setting".equals(evt.getActionId())){
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                // The target row is the entry's current row when the dialog closes; description
                // and stored value are written together so they stay in step.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                this.getModel().setValue(KEY_FILTERCONDITION, filterData.get("filterdescription"),currentRowIndex);
                this.getModel().setValue(KEY_CONDITIONJSON, filterData.get("filtervalue"),currentRowIndex);
            }
        }

        }

    /**
     * Opens the filter-condition form modally for one entry row, prefilled with that row's stored
     * condition (read from the column named by conditionjson) and its description, and tags it
     * with actionId so closedCallBack can recognise the result.
     */
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber, String entityfield, String conditionjson, String actionId) {
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield,rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tctb_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);// 实体id
        formshowParameter.setCustomParam("entityNumber", entityNumber);// 实体编码
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        //公共专用
        Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        if(null != ruleType){
            formshowParameter.setCustomParam("ruletype",ruleType);

        }
        // orgid is passed as the org's id string and left out when no org is set.
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Lease contract choices are limited to the current org; with no org the filter uses id
        // 0L.
        if("leasecontractno".equals(key)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            QFilter qFilter = new QFilter("org", QCP.equals, org == null ? 0L : org.getLong("id"));
            List<QFilter> filterList = new ArrayList();
            filterList .add(qFilter);
            evt.setCustomQFilters(filterList);
        }else{
            RuleTemplateService.setRuleConfig(evt,this.getModel(),this.getView());
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // A new data source invalidates what was chosen against the old one, so the row's amount
        // field, filter description and stored filter are cleared and absolute is reset to false.
        if (e.getProperty().getName().equals("table")) {
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            getModel().setValue("amountfield",null, rowIndex);
            getModel().setValue("filtercondition",null, rowIndex);
            getModel().setValue("conditionjson",null, rowIndex);
            getModel().setValue("absolute",Boolean.FALSE, rowIndex);
        }else  if ("amountfield".equals(propertyName) ) {
            DynamicObject changeAmount = (DynamicObject)e.getChangeSet()[0].getNewValue();
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            // A null new value, as when the field is cleared, leaves absolute and the advanced
            // settings unchanged.
            if(changeAmount ==null){
                return;
            }
            String amountValue = changeAmount.getString("fieldname");
            String table = changeAmount.getString("fieldsubname");
            // absolute becomes true only for opening or closing balance columns of the two balance
            // tables; each predicate pairs its own table with its own columns, so gl_balance with
            // endlocal gives true but gl_balance with closinglocalcurrency gives false.
            BiPredicate<String, String> tdmBalance = predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency"));
            BiPredicate<String, String> glBalance = predicate("gl_balance", Lists.newArrayList("beginlocal", "endlocal"));
            if (tdmBalance.test(table, amountValue) || glBalance.test(table, amountValue)) {
                getModel().setValue("absolute",Boolean.TRUE, rowIndex);
            } else  {
                getModel().setValue("absolute",Boolean.FALSE, rowIndex);
            }
            //根据数源和取数字段设置高级设置的默认值
            DynamicObject tabletype = (DynamicObject) getModel().getValue("table", rowIndex);
            DynamicObject amountfield = (DynamicObject) getModel().getValue("amountfield",rowIndex);
            AdvanceConfDefaultDto advanceConfDefaultDto = new AdvanceConfDefaultDto(this.getModel(),rowIndex,tabletype,amountfield,"advancedconf","advancedconfjson");
            RuleTemplateService.setAdvanceConfDefaultValue(this.getModel(),rowIndex,tabletype,amountfield,"advancedconf","advancedconfjson");
        }else if(propertyName.equals("datatype")){
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            BigDecimal vatrate = BigDecimal.ZERO;
            String datatype = (String) e.getChangeSet()[0].getNewValue();
            // vatrate is reset to zero for any new data type other than jsflqs and cysldsqs; for
            // those two the current rate is kept.
            if (!"jsflqs".equals(datatype) && !"cysldsqs".equals(datatype)) {
                getModel().setValue("vatrate",vatrate, rowIndex);
            }


        }

    }

    /**
     * Builds a test that is true when the table name equals table and the column is in columns; a
     * null table name gives false.
     */
    public static BiPredicate<String, String> predicate(String table, List<String> columns) {
        return (tableName, column) -> table.equals(tableName) && columns.contains(column);
    }
}
