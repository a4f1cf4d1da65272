/*
 * Sets up the filter panel and the query filter of a ledger-detail list. The organisation column
 * gets the same default and options as the draft list. The cost, pre-cost, base-project and sbxm
 * columns get options built from rdesd_fzzmx_yft rows of the current request's organisation. The
 * query filter adds a taxorg.id permission limit when no organisation filter is present, and
 * always keeps only version "hsqj".
 */
package kd.taxc.rdesd.formplugin.fzzquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class FzzmxtzQueryListPlugin extends AbstractListPlugin {

    private static final String TAXORG_ID = "taxorg.id";
    private static final String COST_NAME = "cost.name";
    private static final String COST_ID = "cost.id";
    private static final String PRECOST_NAME = "precost.name";
    private static final String PRECOST_ID = "precost.id";
    private static final String RDESD_FZZMX_YFT = "rdesd_fzzmx_yft";
    private static final String BASEPROJECT_NAME = "baseproject.name";
    private static final String BASEPROJECT_ID = "baseproject.id";
    private static final String SBXM_NAME = "sbxm.name";
    private static final String SBXM_ID = "sbxm.id";
    private static final String VERSION = "version";
    private static final String HSQJ = "hsqj";


    @Override
    public void filterContainerInit(FilterContainerInitArgs contInitEvent) {
        //初始化查询条件
        IFormView view = this.getView();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgResult, true);
        getPageCache().put("orgList", SerializationUtils.toJsonString(col));
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        long orgId = RequestContext.get().getOrgId();
        // Options come from rows of the current request's organisation, not from the organisation
        // picked in the filter, and are built once each time the panel is initialised.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(RDESD_FZZMX_YFT,"taxorg.id as id, precost, cost, baseproject.name as projectname, sbxm.name as sbxmname",
                new QFilter[]{new QFilter(TAXORG_ID, "=", orgId)});
        List<ComboItem> costComboItems = new ArrayList<>(dynamicObjects.length);
        List<ComboItem> precostItems = new ArrayList<>(dynamicObjects.length);
        List<ComboItem> projectNameItems = new ArrayList<>(dynamicObjects.length);
        List<ComboItem> sbxmNameItems = new ArrayList<>(dynamicObjects.length);
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            // Every common filter column is cast to CommonFilterColumn, so this loop expects only
            // that type.
            CommonFilterColumn filter = (CommonFilterColumn) filterColumn;
            // "taxorg.id" with "id" replaced by "name" gives "taxorg.name", the organisation
            // column.
            if(Objects.equals(fieldName, TAXORG_ID.replace("id","name"))) {
                String defaultOrg = FzzQueryUtils.getDefaultOrg(view);
                filter.setDefaultValues(StringUtils.isNotBlank(defaultOrg) ? Collections.singletonList(defaultOrg) : new ArrayList<>());
                filter.setComboItems(FzzQueryUtils.getComboItems(view));
            }else {
                // For the four other named columns, each loaded row adds one option and the
                // column's options are set again after each addition. A column matching none of
                // the names is left as is.
                for (DynamicObject obj : dynamicObjects) {
                    if (Objects.equals(fieldName, COST_NAME)) {
                        costComboItems = getComboItems(costComboItems, filter, obj.getString(COST_ID), obj.getString(COST_NAME));
                    }
                    if (Objects.equals(fieldName, PRECOST_NAME)) {
                        precostItems = getComboItems(precostItems, filter, obj.getString(PRECOST_ID), obj.getString(PRECOST_NAME));
                    }
                    if (Objects.equals(fieldName, BASEPROJECT_NAME)) {
                        projectNameItems = getComboItems(projectNameItems,filter,obj.getString(BASEPROJECT_ID),obj.getString(BASEPROJECT_NAME));
                    }
                    if (Objects.equals(fieldName, SBXM_NAME)) {
                        sbxmNameItems = getComboItems(sbxmNameItems,filter,obj.getString(SBXM_ID),obj.getString(SBXM_NAME));
                    }
                }
            }
        }
    }

    /**
     * Appends one option with the id as value and the name as caption. It removes duplicates by
     * ComboItem equality only when the first option's value is not blank. It then sets the list on
     * the filter and returns it, so the caller keeps any replaced list. Example: three rows mean
     * three calls, and the filter ends with the list from the third.
     */
    private List<ComboItem> getComboItems(List<ComboItem> comboItems,CommonFilterColumn filter,String id,String name) {
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(id);
        comboItem.setCaption(new LocaleString(name));
        comboItems.add(comboItem);
        if(!CollectionUtils.isEmpty(comboItems) && StringUtils.isNotBlank(comboItems.get(0).getValue())){
            comboItems = comboItems.stream().distinct().collect(Collectors.toList());
        }
        filter.setComboItems(comboItems);
        return comboItems;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters() == null ? new ArrayList<>() : e.getQFilters();
        // 增加当前用户具有组织权限的过滤
        Optional<QFilter> orgOptional = qFilters.stream().filter(s -> s.getProperty().startsWith("taxorg.")).findFirst();
        if (!orgOptional.isPresent()) {
            //用户具有权限的组织过滤，有有高级权限的人可以查看全部纳税组织
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgs = hasPermOrgResult.getHasPermOrgs();
                qFilters.add(new QFilter(TAXORG_ID, "in", orgs));
            }
        }
        // Added on every query, so this list only ever shows rows whose version is "hsqj".
        qFilters.add(new QFilter(VERSION,"=",HSQJ));
    }
}
