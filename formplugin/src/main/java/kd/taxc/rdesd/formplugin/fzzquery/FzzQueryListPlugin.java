/*
 * Drives a list of draft records. It shows each row's period as one formatted range and fills the
 * tax-organisation filter with the organisations the user may see. It also rewrites and merges
 * date filters, and limits results to permitted organisations when no organisation filter is set.
 * The "new" operation and a hyperlink click both open the rdesd_fzz_create form in a new main tab;
 * only the hyperlink path passes the clicked draft's organisation and period. Organisation
 * defaults and options come from FzzQueryUtils, which the ledger-detail list shares.
 */
package kd.taxc.rdesd.formplugin.fzzquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class FzzQueryListPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(FzzQueryListPlugin.class);
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String TAX_ORG = "taxorg";

    private static final String RDESD_DRAFT_MAIN = "rdesd_draft_main";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ORGID_KEY = "orgid";
    private static final String RDESD_FZZ_CREATE = "rdesd_fzz_create";

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the startdate column is reformatted: it shows start and end, each in
        // DateUtils.YYYYMMDD_CHINESE, joined by a hyphen. Other columns keep their default
        // display.
        if (Objects.equals(START_DATE, columnDesc.getKey())) {
            try {
                String skssqq = DateUtils.format(data.getDate(START_DATE), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(data.getDate(END_DATE), DateUtils.YYYYMMDD_CHINESE);
                e.setFormatValue(skssqq +"-"+ skssqz);
            } catch (Exception ex) {
                logger.error("FzzQueryListPlugin packageData cause exption", ex);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs contInitEvent) {
        //初始化查询条件
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgResult, true);
        // The permitted organisation list is kept in the page cache as JSON under "orgList".
        getPageCache().put("orgList", SerializationUtils.toJsonString(col));
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // Only the taxorg.name column gets a default and options; its default is the single id
            // from getDefaultOrg, or nothing when that id is blank.
            if (Objects.equals(filterColumn.getFieldName(), TAX_ORG+".name")) {
                CommonFilterColumn filter = (CommonFilterColumn) filterColumn;
                String defaultOrg = FzzQueryUtils.getDefaultOrg(this.getView());
                filter.setDefaultValues(StringUtils.isNotBlank(defaultOrg) ? Collections.singletonList(defaultOrg) : new ArrayList<>());
                filter.setComboItems(FzzQueryUtils.getComboItems(this.getView()));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        List<QFilter> qFilters = e.getQFilters() == null ? new ArrayList<>() : e.getQFilters();
        //处理时间区间查询
        for (QFilter qFilter : qFilters) {
            // Only the first startdate filter is touched, and only if it has nested conditions:
            // the first nested condition is pointed at enddate, so it tests the period end instead
            // of the start.
            if(!START_DATE.equals(qFilter.getProperty())) {
                continue;
            }
            List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(false);
            if(!CollectionUtils.isEmpty(qFilterNests)){
                qFilterNests.get(0).getFilter().__setProperty(END_DATE);
            }
            break;
        }
        // 同一时间字段可能存在多个筛选条件，此处合并成一个filter
        List<QFilter> timeFilterList = qFilters.stream().filter(m -> START_DATE.equalsIgnoreCase(m.getProperty())).collect(Collectors.toList());
        if (timeFilterList.size() > 1) {
            QFilter qFilter = timeFilterList.get(0);
            for (int i = 1; i < timeFilterList.size(); i++) {
                qFilter.and(timeFilterList.get(i));
            }
            qFilters.removeAll(timeFilterList);
            qFilters.add(qFilter);
        }


        // 增加当前用户具有组织权限的过滤
        Optional<QFilter> orgOptional = qFilters.stream().filter(s -> s.getProperty().startsWith("taxorg.")).findFirst();
        if (!orgOptional.isPresent()) {
            //用户具有权限的组织过滤，有有高级权限的人可以查看全部纳税组织
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
            // Users with all-organisation permission get no extra filter; everyone else is limited
            // to taxorg.id in their permitted ids.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgs = hasPermOrgResult.getHasPermOrgs();
                qFilters.add(new QFilter(TAX_ORG + ".id", "in", orgs));
            }
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // orgid, skssqq and skssqz are sent present but null, so the create form opens with no
        // organisation or period preset.
        if("new".equals(operateKey)){
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(ORGID_KEY, null);
            customParams.put(SKSSQQ, null);
            customParams.put(SKSSQZ, null);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(RDESD_FZZ_CREATE);
            showParameter.setParentPageId(this.getView().getPageId());
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    //超链跳转，点击后超链可以打开草稿新组件
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled and replaced by opening the create form for
        // the clicked draft.
        args.setCancel(true);
        Map<String, Object> customParams = new HashMap<>(8);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        DynamicObject clickedDynamicObject = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), RDESD_DRAFT_MAIN);
        // The draft is reloaded by primary key for its organisation id and period, sent as
        // yyyy-MM-dd strings. isHyperLinkClick "Y" marks this entry; the "new" path sends no such
        // key.
        customParams.put(ORGID_KEY, clickedDynamicObject.getDynamicObject(TAX_ORG).getString("id"));
        customParams.put(SKSSQQ, DateUtils.format(clickedDynamicObject.getDate(START_DATE),"yyyy-MM-dd"));
        customParams.put(SKSSQZ, DateUtils.format(clickedDynamicObject.getDate(END_DATE),"yyyy-MM-dd"));
        customParams.put("isHyperLinkClick","Y");
        FormShowParameter param = new FormShowParameter();
        param.setFormId(RDESD_FZZ_CREATE);
        param.setParentPageId(getView().getPageId());
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);

    }



}
