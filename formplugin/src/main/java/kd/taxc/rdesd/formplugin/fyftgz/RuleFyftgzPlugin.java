/*
 * Keeps the description columns of a cost-sharing rule's entry grid in step with each row's
 * grouping dimension and sharing type, and narrows the "table" lookup to data sources linked to
 * one peek rule. A change to the grouping dimension rebuilds both the result text and the ratio
 * text on all rows; a change to the sharing type rebuilds only the ratio text. Both paths take the
 * display names of the groupdime combo from entity metadata. Rows whose dimension matches
 * STAFFNUMBER are given a fixed sharing type before their ratio text is built.
 */
package kd.taxc.rdesd.formplugin.fyftgz;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;

/**
  * @Description: 费用分摊规则设置
  */
public class RuleFyftgzPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * 分摊比例
     */
    private static final String SHARE_RATIO = "shareratio";
    /**
     * 分摊口径说明
     */
    private static final String SHARE_RESULT = "shareresult";
    /**
     * 分组维度
     */
    private static final String GROUPDIME = "groupdime";
    /**
     * 分摊类型Id
     */
    private static final String SHARETYPE = "sharetype";
    /**
     * 分摊类型名称
     */
    private static final String SHARETYPE_NAME = "sharetype.name";
    /**
     * 实体名称
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // 对账数据源
        BasedataEdit basedataEdit = this.getControl("table");
        // Makes beforeF7Select run whenever the user opens the lookup list of the "table" field.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // 分组维度
        Map<String, String> comboPropMap = new HashMap<>(3);
        // The combo lookup is rebuilt from the rdesd_rule_fyftgz metadata on every property
        // change, including changes to unrelated fields. A stored value with no matching combo
        // item gives null, which later becomes an empty placeholder.
        ComboProp comboProp = (ComboProp) MetadataServiceHelper.getDataEntityType("rdesd_rule_fyftgz").getAllEntities().get(ENTRYENTITY).getFields().get(GROUPDIME);
        comboProp.getComboItems().stream().forEach(item -> {
            comboPropMap.put(item.getValue(),item.getName().getLocaleValue());
        });
        // 分摊比例口径
        String shareRatioFormat = ResManager.loadKDString("∑(按%1$s分组项目A%2$s/全部项目%3$s总和)", "RuleFyftgzPlugin_0", "taxc-rdesd-formplugin", new Object[0]);
        // 分摊结果口径
        String shareResultFormat = ResManager.loadKDString("∑(按%1$s分组参与分摊原始凭证*分摊比例)", "RuleFyftgzPlugin_1", "taxc-rdesd-formplugin", new Object[0]);
        // 费用分摊规则
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRYENTITY);
        // Only groupdime and sharetype changes are handled. Each branch walks every row of the
        // grid, not just the row that changed.
        if (StringUtil.equalsIgnoreCase(e.getProperty().getName(), GROUPDIME)) {
            IntStream.range(0, collection.size()).forEach(focusRow -> {
                DynamicObject focusRowObject = collection.get(focusRow);
                String groupDime = focusRowObject.getString(GROUPDIME);
                // Staff-number rows are forced to one fixed sharing type id before
                // setShareRatioValue runs on that row.
                if (StringUtil.equalsIgnoreCase(groupDime, GroupdimeMapEnum.STAFFNUMBER.getGroupDime())) {
                    this.getModel().setValue(SHARETYPE,1579822450672404480L,focusRow);
                }
                // 分摊结果口径说明
                String groupDimeResult = StringUtil.isNotBlank(comboPropMap.get(groupDime))? comboPropMap.get(groupDime) : "";
                // For example, a dimension whose combo name is D gives ∑(按D分组参与分摊原始凭证*分摊比例). An
                // unmapped value leaves the placeholder empty.
                this.getModel().setValue(SHARE_RESULT,String.format(shareResultFormat,groupDimeResult),focusRow);
                // 分摊比例
                this.setShareRatioValue(collection, focusRow, comboPropMap, shareRatioFormat);
            });
        }else{
            // The result text depends only on the dimension, so a sharing-type change refreshes
            // only the ratio text.
            if (StringUtil.equalsIgnoreCase(e.getProperty().getName(), SHARETYPE)) {
                IntStream.range(0, collection.size()).forEach(focusRow -> {
                    DynamicObject focusRowObject = collection.get(focusRow);
                    String groupDime = focusRowObject.getString(GROUPDIME);
                    if (StringUtil.equalsIgnoreCase(groupDime, GroupdimeMapEnum.STAFFNUMBER.getGroupDime())) {
                        this.getModel().setValue(SHARETYPE,1579822450672404480L,focusRow);
                    }
                    // 分摊比例
                    this.setShareRatioValue(collection, focusRow, comboPropMap, shareRatioFormat);
                });
            }
        }
    }

    /**
     * 根据公共配置过滤对账数据源
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if(StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(),"table")){
            // Finds the peek rule whose bill number is RULE-RND-FYFT. If none exists, the filter
            // compares peekrule.fbasedataid against null.
            DynamicObject peekRule = QueryServiceHelper.queryOne("tctb_datasource_peek_rule","id",new QFilter[]{new QFilter("billno", QCP.equals, "RULE-RND-FYFT")});
            QFilter peekruleQ = new QFilter("peekrule.fbasedataid",QCP.equals,null != peekRule ? peekRule.getLong("id") : null);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The filter is added to the list's existing filters, so it narrows the lookup rather
            // than replacing other conditions.
            listShowParameter.getListFilterParameter().getQFilters().add(peekruleQ);
        }
    }

    /**
     * 设置分摊比例
     * @param collection
     * @param focusRow
     */
    private void setShareRatioValue(DynamicObjectCollection collection,int focusRow,Map<String,String> comboPropMap,String shareRatioFormat){
        DynamicObject focusRowObject = collection.get(focusRow);
        String groupDime = StringUtil.isNotBlank(comboPropMap.get(focusRowObject.getString(GROUPDIME))) ? comboPropMap.get(focusRowObject.getString(GROUPDIME)) : "";
        // A row with no sharing type selected gives a blank name, so the ratio text still formats.
        String shareType = StringUtil.isNotBlank(focusRowObject.getString(SHARETYPE_NAME)) ? focusRowObject.getString(SHARETYPE_NAME) :"";
        // The type name fills both the second and third placeholders. For example, dimension name
        // D and type name T give ∑(按D分组项目AT/全部项目T总和).
        this.getModel().setValue(SHARE_RATIO, String.format(shareRatioFormat, groupDime, shareType,shareType), focusRow);
    }

}
