/*
 * Drives the edit form for a research-expense discount detail declaration. The report exists only
 * for tax organisations that have an approved auxiliary-ledger draft in rdesd_draft_main, and the
 * latest such draft supplies the default version and filing period. When the organisation, period
 * or version changes, propertyChanged works out or reuses the bill number, checks the period
 * against the report limit and loads the report. On a refresh, setRequestModel adds fetched cell
 * values built by getFetchConfigParams and its helpers. Those values come from ledger detail
 * balances, asset tax-accounting differences, project counts and a month-weighted deduction rate.
 * The page-cache flag cancelSkssCheck stops the form's own period and version writes from starting
 * another reload.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;

/**
 * Also listens to the F7 picker of the org field, so the organisation list can be limited to
 * organisations that have approved drafts.
 */
public class DiscountsInfoDeclarationEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(DiscountsInfoDeclarationEditMultiPlugin.class);
    /**
     * Field keys reused in queries and model access; TAXORG, START_DATE and ENDDATE are the field
     * names of the draft and asset entities, while ORG and VERSION name fields on this form and on
     * the declaration tables.
     */
    private  static String ID="id";
    private  static String VERSION="version";
    private  static String ORG="org";
    private static String TAXORG="taxorg";
    private static String START_DATE="startdate";
    private static String ENDDATE="enddate";
    @Override
    public void initialize() {
        super.initialize();
        // propertyChanged runs its period and version branches only when this value equals
        // "false", so it must be set before any change event arrives. A missing value would
        // compare unequal and silently skip every reload.
        this.getPageCache().put("cancelSkssCheck","false");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl(ORG);
        // Hooks beforeF7Select onto the org field, which is the only field that method filters in
        // a specific way.
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId,
        Map<String, Object> customParams) {

        // Takes the newest approved draft (billstatus C, sorted by startdate descending) of the
        // given organisation, and fills the version, the filing period and the bill number from
        // it.
        QFilter qFilter=new QFilter(TAXORG,"=",Long.valueOf(orgId));
        QFilter billstatusQ=new QFilter("billstatus","=","C");
        DynamicObjectCollection drafts = QueryServiceHelper.query("rdesd_draft_main","id,taxorg,startdate,enddate,version",new QFilter[]{qFilter,billstatusQ},"startdate desc");
        // The model and the page cache both receive each value, because later code reads the
        // version and period from the cache (getUniKey, setDefaultQfilter, getBizParams) and other
        // values from the model.
        if(drafts!=null && drafts.size()>0){
            model.setValue(VERSION,drafts.get(0).getString(VERSION));
            pageCache.put(VERSION,drafts.get(0).getString(VERSION));
            Date skssqq=drafts.get(0).getDate(START_DATE);
            Date skssqz=drafts.get(0).getDate(ENDDATE);
            this.getModel().setValue("skssqq",skssqq);
            this.getPageCache().put("skssqq",DateUtils.format(skssqq));
            this.getModel().setValue("skssqz",skssqz);
            this.getPageCache().put("skssqz",DateUtils.format(skssqz));
            // getBillNumber reads the organisation and the version from the model, so the org and
            // the version must already be set before this call.
            String billno=getBillNumber(DateUtils.format(skssqq),DateUtils.format(skssqz));
            model.setValue("billno",billno);
            pageCache.put("billno",billno);
        }
        else{
            // With no approved draft for the organisation the form cannot open a period, so the
            // load stops with a business error.
            throw new KDBizException(ResManager.loadKDString("无可用辅助账信息", "ItpDeclarationEditMultiPlugin_13", "taxc-itp-formplugin", new Object[0])) ;
        }
    }

    @Override
    protected Long getCustomOrg(Map<String, Object> customParams) {
        String paramOrg = (String) customParams.get("orgid");
        // The organisation passed in the custom params wins; otherwise the login organisation of
        // the request context is the preferred default.
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);

        // Ids of every organisation in the user's permitted org tree; these limit the draft query
        // below.
        List<Long> oids = col.stream().map(o->o.getLong(ID)).collect(Collectors.toList());

        QFilter qFilter=new QFilter(TAXORG,"in",oids);
        QFilter billstatusQ=new QFilter("billstatus","=","C");
        DynamicObjectCollection draftMains = QueryServiceHelper.query("rdesd_draft_main","id,taxorg,startdate,enddate,version",new QFilter[]{qFilter,billstatusQ});
        if(draftMains!=null && draftMains.size()>0){
            List<Long> taxorgIds = draftMains.stream().map(o->o.getLong(TAXORG)).collect(Collectors.toList());
            List<Long> enableTaxpayerOrgIds = getEnableTaxpayerOrg();
            // Keeps in the permitted list only organisations that both own an approved draft and
            // are returned as enabled taxpayer organisations. For example, org 5 with a draft that
            // is not enabled is dropped.
            col.removeIf(o-> !taxorgIds.contains(o.getLong(ID)) || !enableTaxpayerOrgIds.contains(o.getLong(ID)) );
            // OrgCheckUtil picks the default from the filtered list, preferring the requested org.
            // The result is written to the model and cached as orgid, which getUniKey reads later.
            Long orgid = OrgCheckUtil.setDefaultOrg(getView(), org, col);
            this.getModel().setValue("org", orgid);
            this.getPageCache().put("orgid", String.valueOf(orgid));
            return orgid;
        }else{
            // Thrown when none of the permitted organisations has an approved draft, so the form
            // never opens without a usable organisation.
            throw new KDBizException(ResManager.loadKDString("无可用辅助账信息", "ItpDeclarationEditMultiPlugin_13", "taxc-itp-formplugin", new Object[0])) ;
        }
    }

    @Override
    protected boolean isDefaultOrg() {
        return false;
    }

    @Override
    protected String getModelNumber() {
        // The model number picks the multi-table definition, and through it the declare main table
        // that isNeedRefresh and getBillNumber query.
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For the org field the picker shows only organisations that are enabled, permitted and
        // own an approved draft. Any other field gets a null list filter.
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        QFilter qFilter = null;
        if (ORG.equalsIgnoreCase(name)) {
            //以辅助账载体内的数据为准 如果辅助账内没有数据 单选框里则没有数据
            List<Long> enableTaxpayerOrgIds = getEnableTaxpayerOrg();
            QFilter qf=new QFilter(TAXORG,"in",enableTaxpayerOrgIds);
            QFilter billstatusQ=new QFilter("billstatus","=","C");
            DynamicObjectCollection draftMains = QueryServiceHelper.query("rdesd_draft_main","id,taxorg,startdate,enddate,version",new QFilter[]{qf,billstatusQ});
            // When drafts exist, the picker is limited to their tax organisations, and duplicate
            // ids from several drafts of one organisation are harmless in an "in" filter.
            if(draftMains!=null && draftMains.size()>0){
                List<Long> taxorgIds = draftMains.stream().map(o->o.getLong(TAXORG)).collect(Collectors.toList());
                qFilter = new QFilter(ID, QCP.in, taxorgIds);
            }
            else{
                // When no draft matches, the filter asks for id -1 so that, as the comment above
                // says, the picker shows nothing.
                qFilter = new QFilter(ID, QCP.equals, -1L);
            }
            // The same filter goes on the tree panel too, so the tree and the list of the picker
            // agree.
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        }
        // This runs for every F7 field, so for a field other than org it sets a null filter on the
        // list.
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    protected String[] getTaxLimits() {
        // The version decides the report limit: "dsyj" maps to "thirdseason" and any other
        // version, including null, maps to "year". isValidDates and the version branch of
        // propertyChanged both depend on this single entry.
        String taxlimit="dsyj".equalsIgnoreCase((String) this.getModel().getValue(VERSION))?"thirdseason":"year";
        return new String[]{taxlimit};
    }

    /**
     * Empty on purpose; propertyChanged calls it as its last step, so that step does nothing here.
     */
    @Override
    public void init() {

    }

    /**
     * 税务组织、所属期起止或版本变更后联动刷新单据编号与报表数据
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Nothing happens without an app id or a change set, because the org check needs the app
        // id to look up the tax category.
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        // Read once before any branch runs. A branch that sets the flag to "true" and then writes
        // skssqq or skssqz makes those nested change events skip their reload.
        String cancelSkssCheck=this.getPageCache().get("cancelSkssCheck");
        if (e.getProperty().getName().equals("org")) {
            // Until both dates exist only the chosen organisation id is cached. Nothing can be
            // loaded without a full period.
            if(this.getModel().getDataEntity().getDate("skssqq")==null || this.getModel().getDataEntity().getDate("skssqz")==null){
                this.getPageCache().put("orgid", this.getModel().getDataEntity().getString("org.id"));
                return;
            }
            Object object = changeData[0].getNewValue();
            // When the org is cleared the old organisation is checked first. If that check returns
            // true the handler stops; otherwise the old value is put back, and the checks below
            // then run on the restored org.
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                //为空时
                boolean checkResult = OrgCheckUtil.check(getView(), ((DynamicObject)changeData[0].getOldValue()).get("id").toString(), appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                if (checkResult) {
                    return;
                }
                // Writing the org back makes the model value non-null again, so the lines below
                // that read org.id work on it.
                this.getModel().setValue("org", changeData[0].getOldValue());
            }

            // 校验税务组织
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            String orgid= org.getString("id");
            // A true result from OrgCheckUtil.check makes the handler restore the previous
            // organisation and skip the reload, as the branch below shows.
            boolean checkResult = OrgCheckUtil.check(getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            if (checkResult) {
                this.getModel().setValue("org", changeData[0].getOldValue());
            }
            else{
                /**
                 * 申报期限及版本 自动跟随辅助账数据联动
                 */
                boolean exists=isExistFzz(orgid);
                if(!exists){
                    QFilter q1=new QFilter(TAXORG,"=",Long.valueOf(orgid));
                    QFilter billstatusQ=new QFilter("billstatus","=","C");
                    DynamicObjectCollection drafts = QueryServiceHelper.query("rdesd_draft_main","id,taxorg,startdate,enddate,version",new QFilter[]{q1,billstatusQ},"startdate desc");
                    if(drafts!=null && drafts.size()>0){
                        // Set to "true" around the programmatic writes so their own change events
                        // skip their reload. One full reload follows below, after the values are
                        // in place.
                        this.getPageCache().put("cancelSkssCheck","true");
                        this.getModel().setValue(VERSION,drafts.get(0).getString(VERSION));
                        this.getPageCache().put(VERSION,drafts.get(0).getString(VERSION));
                        Date skssqq=drafts.get(0).getDate(START_DATE);
                        Date skssqz=drafts.get(0).getDate(ENDDATE);
                        this.getModel().setValue("skssqq",skssqq);
                        this.getPageCache().put("skssqq",DateUtils.format(skssqq));
                        this.getModel().setValue("skssqz",skssqz);
                        this.getPageCache().put("skssqz",DateUtils.format(skssqz));
                        // Reset straight away so later manual edits to the period or the version
                        // reload the report again.
                        this.getPageCache().put("cancelSkssCheck","false");
                    }
                }

                this.getPageCache().put("orgid", orgid);
                DynamicObject  oldValueObj = (DynamicObject) changeData[0].getOldValue();
                // The previous organisation id is cached next to the new one, and it is null when
                // the org was empty before.
                this.getPageCache().put("oldorgid", null==oldValueObj?null:oldValueObj.getString("id"));
                // The bill number has to be ready before loadData, since getUniKey and
                // getBizParams read values cached here and in the lines above.
                getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")),DateUtils.format(this.getModel().getDataEntity().getDate("skssqz")));
                // 加载数据
                this.loadData(this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), Boolean.FALSE, this.isNeedRefresh());

            }
        }
        if (e.getProperty().getName().equals("skssqq")) {
            // Skipped while cancelSkssCheck is "true", which happens when org or version handling
            // is itself writing the dates.
            if("false".equalsIgnoreCase(cancelSkssCheck)){
                if(null==this.getModel().getValue(ORG)){
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "请先选择税务组织",
                            "AbstractDeclareReportPluginNew_22",
                            "taxc-bdtaxr", new Object[0]));
                    return;
                }
                // A cleared start date is put back to its old value; with no end date yet, nothing
                // is loaded.
                if(this.getModel().getValue("skssqq")==null){
                    this.getModel().setValue("skssqq",changeData[0].getOldValue());
                    return;
                }else if(this.getModel().getValue("skssqz")==null){
                    return;
                }
                // needMsg defaults to true unless a caller left an explicit value in the page
                // cache. The cached value is removed at the end of the handler, so it applies to
                // one change only.
                Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg")) ?Boolean.valueOf(this.getPageCache().get("needMsg")):Boolean.TRUE;
                // The new start date comes from the change set, and the end date from the model.
                getDraftNumber(DateUtils.format((Date) changeData[0].getNewValue()),DateUtils.format((Date)this.getModel().getValue("skssqz")));
                // 加载数据
                this.loadData((Date) changeData[0].getNewValue(), this.getModel().getDataEntity().getDate("skssqz"), needMsg, this.isNeedRefresh());
            }

        } else if (e.getProperty().getName().equals("skssqz")) {
            if("false".equalsIgnoreCase(cancelSkssCheck)){
                if(null==this.getModel().getValue(ORG)){
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "请先选择税务组织",
                            "AbstractDeclareReportPluginNew_22",
                            "taxc-bdtaxr", new Object[0]));
                    return;
                }
                // Same rules as the start-date branch, with the two dates swapped.
                if(this.getModel().getValue("skssqz")==null){
                    this.getModel().setValue("skssqz",changeData[0].getOldValue());
                    return;
                }else if(this.getModel().getValue("skssqq")==null){
                    return;
                }
                Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg")) ?Boolean.valueOf(this.getPageCache().get("needMsg")):Boolean.TRUE;
                getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")),DateUtils.format((Date) changeData[0].getNewValue()));
                // 加载数据
                this.loadData(this.getModel().getDataEntity().getDate("skssqq"), (Date) changeData[0].getNewValue(), needMsg, this.isNeedRefresh());
            }
        }
        /**
         * 版本变更后按报表期限重算所属期起止
         */
        else if (e.getProperty().getName().equals(VERSION)) {
            // A version change rebuilds the period from the year of the current start date, so
            // both dates must already be present.
            if("false".equalsIgnoreCase(cancelSkssCheck)){
                if(null==this.getModel().getValue(ORG)){
                    this.getView().showErrorNotification(ResManager.loadKDString(
                        "请先选择税务组织",
                            "AbstractDeclareReportPluginNew_22",
                            "taxc-bdtaxr", new Object[0]));
                    return;
                }
                if(this.getModel().getValue("skssqq")==null ||this.getModel().getValue("skssqz")==null){
                    return;
                }
                // Cached before getTaxLimits runs. That method reads the model, but
                // setDefaultQfilter and getUniKey read the cached version.
                this.getPageCache().put(VERSION, this.getModel().getValue(VERSION).toString());
                // Suppresses the reload of the skssqq and skssqz events that the two setValue
                // calls below raise, so the report loads once, at the end of this branch.
                this.getPageCache().put("cancelSkssCheck","true");
                String[] taxLimits = getTaxLimits();
                // The period always starts on January 1 of the year of the current start. For
                // example, a start in May becomes January 1 of that year.
                Date skssqq = DateUtils.getFirstDateOfYear(this.getModel().getDataEntity().getDate("skssqq"));
                Date skssqz=null;

                // "year" ends the period on December 31. "thirdseason" goes eight months from
                // January 1 into September and takes that month's last date through getDayFirst,
                // so the period covers January to September.
                if ("year".equalsIgnoreCase(taxLimits[0])) {
                    skssqz = DateUtils.getLastDateOfYear(skssqq);
                } else {
                    skssqz = DateUtils.addMonth(skssqq, 8);
                    skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(skssqz));
                }
                this.getModel().setValue("skssqq", skssqq);
                this.getPageCache().put("skssqq",DateUtils.format(skssqq));
                this.getModel().setValue("skssqz", skssqz);
                this.getPageCache().put("skssqz",DateUtils.format(skssqz));
                // Cleared before loadData, so later manual date edits reload again.
                this.getPageCache().put("cancelSkssCheck","false");
                Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg")) ?Boolean.valueOf(this.getPageCache().get("needMsg")):Boolean.TRUE;
                getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")),DateUtils.format((Date)this.getModel().getValue("skssqz")));
                loadData(this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"),
                    needMsg, this.isNeedRefresh());
            }
        }
        // Removed here so a needMsg value cached by a caller never leaks into the next change
        // event.
        this.getPageCache().remove("needMsg");
        this.init();
    }

    /**
     * 获取报表单据编号并写入模型及页面缓存
     */
    private void getDraftNumber(String skssqq,String skssqz) {
        // Reuses the number of a declaration already saved for the org, period and version, or
        // else takes a new coded number.
        String billno=getBillNumber(skssqq,skssqz);
        this.getModel().setValue("billno", billno);
        // Setting the bill number counts as an edit. Resetting the changed flag keeps the form
        // from reporting unsaved changes after an automatic renumbering.
        this.getModel().setDataChanged(false);
        this.getPageCache().put("billno",billno);
    }


    //查询税务组织，期间，版本是否已经关联或者存在辅助账数据
    private boolean isExistFzz(String orgid){
        // Matches on org, exact start date, exact end date and version from the model, plus
        // billstatus C. The period passed to isValidDates is not used here, only the model values.
        QFilter q1=new QFilter(TAXORG,"=",Long.valueOf(orgid));
        QFilter q2=new QFilter(START_DATE,"=",this.getModel().getValue("skssqq"));
        QFilter q3=new QFilter(ENDDATE,"=",this.getModel().getValue("skssqz"));
        QFilter q4=new QFilter(VERSION,"=",this.getModel().getValue(VERSION));
        QFilter billstatusQ=new QFilter("billstatus","=","C");
        // An existence check only; no draft is loaded.
        return  QueryServiceHelper.exists("rdesd_draft_main",new QFilter[]{q1,q2,q3,q4,billstatusQ});
    }

    /**
     * 判断所查询数据是否已有申报数据,true:无数据,需重新获取;false:已有数据,无需重新获取;
     */
    private boolean isNeedRefresh() {
        // Looks up the declare main table of the current model number. True means no declaration
        // is stored yet, so loadData is asked to fetch fresh data.
        return !QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), new QFilter[] {this.setDefaultQfilter()});
    }

    /**
     * 构造当前组织、所属期起止、模板类型及版本的申报主表查询条件
     */
    private QFilter setDefaultQfilter() {
        // The version comes from the page cache, not from the model, so it must have been cached
        // (initPeriod, paraCustomParams or the version branch) before this runs.
        String version = this.getPageCache().get(VERSION);
        // Each date goes through a format and parse round trip, so it is compared at the precision
        // DateUtils.format keeps and not with the model's exact time value.
        return new QFilter(ORG, QCP.equals, Long.valueOf(this.getModel().getDataEntity().getString("org.id")))
            .and("skssqq", QCP.equals, DateUtils.stringToDate(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq"))))
            .and("skssqz", QCP.equals, DateUtils.stringToDate(DateUtils.format(this.getModel().getDataEntity().getDate("skssqz"))))
            .and("templatetype", QCP.equals, this.getTemplateType())
            .and("accountsettype", QCP.equals, version);
    }

    @Override
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        Boolean isvalid;
        String[] taxLimits = getTaxLimits();
        // "thirdseason" has its own rule: the start must equal January 1 of its year and the end
        // must equal the September month-end computed as in propertyChanged. "year" is left to
        // DateUtils.validDateRange.
        if("thirdseason".equalsIgnoreCase(taxLimits[0])){
            Date skssqq = DateUtils.getFirstDateOfYear(startDate);
            Date skssqz=DateUtils.addMonth(skssqq, 8);
            skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(skssqz));
            // An exact Date.equals check, so a start with a time part other than the one
            // getFirstDateOfYear produces would fail.
            boolean ischeckresult = startDate.equals(skssqq);
            if (!ischeckresult) {
                this.getView().showErrorNotification(ResManager.loadKDString("所属期起、止不满足报表期限要求，请修改", "ItpDeclarationEditMultiPlugin_1", "taxc-itp-formplugin", new Object[0]));
                return ischeckresult;
            }
            // The end date is normalised through getDayFirst, like the expected value, before the
            // comparison, so a difference in time of day alone does not fail it.
            ischeckresult = DateUtils.getDayFirst(endDate).equals(skssqz);
            if (!ischeckresult) {
                this.getView().showErrorNotification(ResManager.loadKDString("所属期起、止不满足报表期限要求，请修改", "ItpDeclarationEditMultiPlugin_1", "taxc-itp-formplugin", new Object[0]));
                return ischeckresult;
            }
            isvalid=Boolean.TRUE;
        }else{
            isvalid = DateUtils.validDateRange(taxLimits[0], startDate, endDate);
            if (!isvalid) {
                this.getView().showErrorNotification(ResManager.loadKDString("所属期起、止不满足报表期限要求，请修改", "ItpDeclarationEditMultiPlugin_1", "taxc-itp-formplugin", new Object[0]));
                return isvalid;
            }
        }

        if (isvalid) {
            // 时间段内是否存在辅助账
            boolean existFzz = isExistFzz(this.getModel().getDataEntity().getString("org.id"));
            if (!existFzz) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s %s %s辅助账未创建，请先编制辅助账",
                    "ItpDeclarationEditMultiPlugin_2",
                    "taxc-itp-formplugin",
                    new Object[0]), this.getModel().getDataEntity().getString("org.name"), DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")), DateUtils.format(this.getModel().getDataEntity().getDate("skssqz"))));
                return existFzz;
            }
        }

        return isvalid;
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        // Template type used in the declare main filter, the unique key and the bill number
        // lookup.
        return "rdesd_yhmx";
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        // Any client callback, whatever its sheet or data, recomputes the three summary fields
        // from the cached showData.
        calStaticData();
    }

    private void calStaticData(){
        // showData is a JSON object in the page cache whose keys have the form item#column; it has
        // to exist, or the parse yields no map and the get calls below fail.
        Map<String, String> cache = this.getPageCache().getAll();
        IDataModel bm = this.getModel();
        Map showMap=JSONObject.parseObject(cache.get("showData"), Map.class);
        // Each cell is read as text, thousands separators are removed, and a missing or empty cell
        // becomes "0". For example, "1,250" turns into 1250. A value that is not numeric makes the
        // BigInteger or BigDecimal constructor throw.
        BigInteger xmzs=new BigInteger(showMap.get("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl")!=null && !"".equalsIgnoreCase(showMap.get("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl").toString())?showMap.get("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl").toString().replaceAll(",",""):"0");
        BigDecimal kjjkcj=new BigDecimal(showMap.get("yhmxb_yxkcdyffydjtssrhdje#yhmxb_je")!=null && !"".equalsIgnoreCase(showMap.get("yhmxb_yxkcdyffydjtssrhdje#yhmxb_je").toString())?showMap.get("yhmxb_yxkcdyffydjtssrhdje#yhmxb_je").toString().replaceAll(",",""):"0");
        BigDecimal kjjkce=new BigDecimal(showMap.get("yhmxb_jdnxsyfhdzjxccp#yhmxb_je")!=null && !"".equalsIgnoreCase(showMap.get("yhmxb_jdnxsyfhdzjxccp#yhmxb_je").toString())?showMap.get("yhmxb_jdnxsyfhdzjxccp#yhmxb_je").toString().replaceAll(",",""):"0");
        BigDecimal kjjke=new BigDecimal(showMap.get("yhmxb_jyqndxsyfhdzjxccp#yhmxb_je")!=null && !"".equalsIgnoreCase(showMap.get("yhmxb_jyqndxsyfhdzjxccp#yhmxb_je").toString())?showMap.get("yhmxb_jyqndxsyfhdzjxccp#yhmxb_je").toString().replaceAll(",",""):"0");
        // Derived as the first amount minus the other two. For example, cells of 1,200.50, 200 and
        // 100 give 900.50.
        BigDecimal kjjkcje=kjjkcj.subtract(kjjkce).subtract(kjjke);
        BigDecimal jjje=new BigDecimal(showMap.get("yhmxb_bnyffyjjkcze#yhmxb_je")!=null && !"".equalsIgnoreCase(showMap.get("yhmxb_bnyffyjjkcze#yhmxb_je").toString())?showMap.get("yhmxb_bnyffyjjkcze#yhmxb_je").toString().replaceAll(",",""):"0");
        bm.setValue("xmzs",xmzs);
        bm.setValue("kjjkcje",kjjkcje);
        bm.setValue("jjje",jjje);
    }

    @Override
    protected Map<String, String> getBizParams() {
        // Extra parameters for the declaration request: the cached version, sent as
        // accountsettype, and the bill number in the model.
        HashMap<String, String> bizParamsMap = new HashMap(1);
        bizParamsMap.put("accountsettype", this.getView().getPageCache().get(VERSION));
        bizParamsMap.put("billno", this.getModel().getDataEntity().getString("billno"));
        return bizParamsMap;
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        // Creates the extension map when the request has none, so putAll never runs on null. Keys
        // from getBizParams replace any existing keys of the same name.
        if (extendParams == null) {
            extendParams = new HashMap(1);
        }

        extendParams.putAll(this.getBizParams());
        requestModel.setExtendParams(extendParams);
        // Cell values are fetched from the data sources only on a refresh. On a plain reload the
        // business map is left as it is.
        if (requestModel.getRefresh()) {
            requestModel.getBusinessMap().putAll(this.getFetchConfigParams(requestModel));
        }

        return requestModel;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        // The custom params must carry a version, since toString on a missing value throws. The
        // bill number is optional and may be stored as null.
        this.getModel().setValue(VERSION, customParams.get(VERSION));
        this.getPageCache().put(VERSION, customParams.get(VERSION).toString());
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        this.getModel().setValue("billno", billno);
        this.getPageCache().put("billno", billno);
        return customParams;
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        // Limits declaration lookups to the version in the model; a null version makes toString
        // throw.
        String version = this.getModel().getValue(VERSION).toString();
        return new QFilter("accountsettype", QCP.equals, version);
    }

    /**
     * 获取税务组织权限集合，用于税务组织下拉框可选范围
     *
     */
    private List<Long> getEnableTaxpayerOrg() {
        // 获取可用纳税人组织
        List<Map<String, Object>> enableOrgs = (List) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "queryEnableOrgs", new Object[] {"id", ""});
        // Ids of every enabled taxpayer organisation returned by the tctb OrgService.
        List<Long> enableOrgIds = (List) enableOrgs.stream().map(o -> o.get("id")).collect(Collectors.toList());
        // 切分出有权限的纳税人组织
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        // The list is narrowed to permitted orgs only when the user lacks all-org permission and
        // the permitted set is not empty. Otherwise every enabled org stays.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult)) {
            // 判断非空和判断是否有所有权限
            if (!hasPermOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
                // 添加了组织范围权限
                enableOrgIds.retainAll(hasPermOrgResult.getHasPermOrgs());
            }
        }
        // A null or empty result always comes back as a new empty list, so callers can build an
        // "in" filter without a null check.
        if (CollectionUtils.isEmpty(enableOrgIds)) {
            return new ArrayList<>();
        }
        return enableOrgIds;
    }

    @Override
    protected String getUniKey() {
        logger.info("getUniKey");
        // The organisation comes from the cached orgid, not from the model. With the dates, the
        // cached version and the template type it forms a key such as
        // 100_start_end_version_rdesd_yhmx.
        String orgId = this.getPageCache().get("orgid");
        String skssq=DateUtils.format((Date) this.getModel().getValue("skssqq"));
        String skssz=DateUtils.format((Date)this.getModel().getValue("skssqz"));
        String version = this.getPageCache().get(VERSION);
        return String.format("%s_%s_%s_%s_%s", orgId, skssq,skssz, version, this.getTemplateType());
    }

    @Override
    protected boolean viewDialog() {
        return false;
    }

    /**
     * 保存前校验辅助账已创建，且会计期间版本的加计扣除比例及计算方法已填写
     */
    @Override
    public void save(){
        // Save is refused when no approved draft exists for the org, period and version in the
        // model.
        boolean existFzz=isExistFzz(this.getModel().getDataEntity().getString("org.id"));
        if(!existFzz){
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("%1$s %2$s %3$s辅助账未创建，请先编制辅助账", "DiscountsInfoDeclarationEditMultiPlugin_0", "taxc-itp-formplugin", new Object[0]),
                (this.getModel().getDataEntity().getString("org.name")),
                (DateUtils.format(this.getModel().getDataEntity().getDate("skssqq"))),
                (DateUtils.format(this.getModel().getDataEntity().getDate("skssqz")))));
            return;
        }
        // Only for the "hsqj" version the cell for the deduction ratio and method, in the child
        // report page cache, must be filled and not "0" before the parent save runs.
        if("hsqj".equals(this.getModel().getDataEntity().getString(VERSION))){
            IPageCache childPagecache = super.getChildPageCache();
            Map<String, String> showAllMap = TreeUtils.getCache(childPagecache, "showData", Map.class);
            if (ObjectUtils.isEmpty(showAllMap.get("yhmxb_jjkcbljff#yhmxb_jczl")) || "0".equals(showAllMap.get("yhmxb_jjkcbljff#yhmxb_jczl"))){
                this.getView().showErrorNotification(ResManager.loadKDString(
                    "加计扣除比例及计算方法不能为空",
                        "DiscountsInfoDeclarationEditMultiPlugin_1",
                        "taxc-rdesd-formplugin", new Object[0]));
                return;
            }
        }
        super.save();
    }

    /**
     * 根据申报组织，申报起始日期，申报终止日期获取报表单据编号，如果该时间段内已经存在报表，则申报唯一单据编号，否则重新创建
     *
     * @param skssqq
     * @param skssqz
     */
    private String getBillNumber(String skssqq, String skssqz) {
        // Looks for an existing declaration of the org, template type and period. Its billno is
        // reused, so the same period always keeps one number.
        DynamicObject dynamicObject =
            checkRecordIsexist(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), this.getModel().getDataEntity().getString("org.id"), getTemplateType(), skssqq,
                skssqz, this.getDeclareMainQueryParams());
        String cnumber = null;
        if (dynamicObject != null) {
            cnumber = dynamicObject.getString("billno");
        } else {
            // A new code-rule number is created only when no declaration exists yet for the
            // period.
            cnumber = createNumber();
        }
        return cnumber;
    }

    private String createNumber() {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rdesd_yhmxb_query_list");
        // readNumber previews the next number. When that number is already used in
        // rdesd_yhmxb_query_list, getNumber consumes one and the preview is read again. Only one
        // retry is made.
        String number = codeRuleService.readNumber("rdesd_yhmxb_query_list", dynamicObject, null);
        boolean exists = QueryServiceHelper.exists("rdesd_yhmxb_query_list", new QFilter[] {new QFilter("billno", "=", number)});
        if (exists) {
            codeRuleService.getNumber("rdesd_yhmxb_query_list", dynamicObject, null);
            number = codeRuleService.readNumber("rdesd_yhmxb_query_list", dynamicObject, null);
        }
        return number;
    }

    private DynamicObject checkRecordIsexist(String maintable, String orgid, String type, String startDate, String endDate,
        QFilter qFilter) {
        // The org id is parsed as a long, so a blank org id throws NumberFormatException. The
        // filter passed to the service is the version filter from getDeclareMainQueryParams.
        return YbnsrService.queryMultiDeclareMain(maintable,Long.parseLong(orgid), type, startDate, endDate,getDeclareMainQueryParams());
    }

    /**
     * 数据源配置跑数
     * 
     * @param requestModel
     */
    private Map<String, String> getFetchConfigParams(DeclareRequestModel requestModel) {
        Map<String, String> businessMap = new HashMap<>(12);
        // Without a request or both period dates the map stays empty, and setRequestModel then
        // adds nothing.
        if (ObjectUtils.isEmpty(requestModel) || ObjectUtils.isEmpty(requestModel.getSkssqq())
            || ObjectUtils.isEmpty(requestModel.getSkssqz())) {
            return businessMap;
        }
        // Finds the template in use for the model, template type, org and period. Its id selects
        // the fetch rules configured for the report.
        DynamicObject templateObject = MultiDiTemplateHelper.getTemplateByConfig(requestModel.getModelId(),
            requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()),
            DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
        Long templateId = templateObject.getLong("id");//模板id
        // 查询报表中配置
        QFilter templateIdQ = new QFilter("template", "=", templateId);
        DynamicObjectCollection col =
            QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula", new QFilter[] {templateIdQ});
        // Each configured report item points at a formula record; only those records are loaded
        // below.
        List<Long> formulaList = col.stream().map(o -> o.getLong("formula")).collect(Collectors.toList());
        //查询报表项配置中公式
        QFilter idQ = new QFilter("id", "in", formulaList);//公式
        QFilter dataTypeQ = new QFilter("datatype", "=", "number");//数字类型
        // Only numeric formulas whose text starts with "{P[" are kept, so every formula processed
        // later can be cut after its first three characters.
        QFilter formulaQ = new QFilter("formula", "like", "{P[%");
        DynamicObjectCollection ruleFetchCol = QueryServiceHelper.query("tpo_rule_fetch", "name,formula",
            new QFilter[] {idQ, formulaQ, dataTypeQ});
        //ids公式中字段为普通类型ID(名称)
        List<Long> ids = ruleFetchCol.stream()
            .filter(row -> isPositiveInteger("^\\+{0,1}[1-9]\\d*", row.getString("name")))
            .map(o -> o.getLong("name")).collect(Collectors.toList());
        // Maps a cost id, taken from a rule name that is a positive integer, to the cell item
        // inside the formula. Rules with a non-numeric name are handled by the switch at the end.
        Map<Long, String> cellitemMap = new HashMap<>(12);
        String formula;
        String[] formulaParts;
        for (DynamicObject rule : ruleFetchCol) {
            if (isPositiveInteger("^\\+{0,1}[1-9]\\d*", rule.getString("name"))) {
                Long ruleKey = rule.getLong("name");
                if (ids.contains(ruleKey)) {
                    formula = rule.getString("formula");
                    // Removes the leading "{P[" and cuts at the first "]}". For example,
                    // "{P[item#col]}" yields "item#col".
                    formulaParts = formula.substring(3).split("]}");
                    cellitemMap.put(ruleKey, formulaParts[0]);
                }
            }
        }
        //筛选申报组织、版本、申报起止时间、费用项下且申报项目不为0的辅助账明细
        QFilter orgQfilter = new QFilter(TAXORG, QCP.equals, requestModel.getOrgId());
        // Only ledger detail rows for the mapped cost ids, the current org, version and period
        // count, and rows whose sbxm is 0 are left out.
        QFilter costQfilter = new QFilter("cost", QCP.in, ids);
        QFilter versionQfilter = new QFilter(VERSION, QCP.equals, getModel().getValue(VERSION));
        QFilter skssqqQfilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(requestModel.getSkssqq()));
        QFilter skssqzQfilter = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(requestModel.getSkssqz()));
        QFilter sbxmQfilter = new QFilter("sbxm", QCP.not_equals, 0);

        DataSet dataSet = QueryServiceHelper.queryDataSet("discountsInfo",//按费用项汇总本位币余额
                "rdesd_fzzmx_yft", "cost,balancelocalcurrency",
                new QFilter[] {orgQfilter, costQfilter, versionQfilter, skssqqQfilter, skssqzQfilter, sbxmQfilter},
                null);
        // Sums balancelocalcurrency per cost, so each cost id yields one total.
        DataSet fzzs = dataSet.groupBy(new String[] {"cost"}).sum("balancelocalcurrency").finish();
        while (fzzs.hasNext()) {
            //businessMap key=数据源配置公式  value= 获取数据源配置本位币
            Row row = fzzs.next();
            // The total of each cost is written under its cell item key. Two costs mapped to the
            // same cell would overwrite each other, and the last row read wins.
            businessMap.put(cellitemMap.get(row.getLong("cost")), row.getString("balancelocalcurrency"));
        }
        // Both the source and the grouped DataSet are closed after use.
        dataSet.close();
        fzzs.close();
        // Rules whose names are not positive integers are cell keys themselves, and each known key
        // runs its own helper that writes into the same businessMap.
        List<String> numbers = ruleFetchCol.stream()
            .filter(row -> !isPositiveInteger("^\\+{0,1}[1-9]\\d*", row.getString("name")))
            .map(o -> o.getString("name")).collect(Collectors.toList());
        for (String  number: numbers){
            // Unknown names are skipped, so a rule with no matching case adds no value.
            switch (number) {
                case "yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl":
                    getBnkxsyffyjjkcxmsl(businessMap, requestModel, number);
                    break;
                case "yhmxb_bnfyhje#yhmxb_je":
                    getBnfyhje(businessMap, requestModel, number);
                    break;
                case "yhmxb_bnxcwxzctxe#yhmxb_je":
                    getBnxcwxzctxe(businessMap, requestModel, number);
                    break;
                case "yhmxb_yqndxcwxzcbntxe#yhmxb_je":
                    getYqndxcwxzcbntxe(businessMap, requestModel, number);
                    break;
                case "yhmxb_jjkcbl#yhmxb_je":
                    getjjkcbl(businessMap, requestModel, number);
                    break;
                default:
                    break;
            }
        }
        return businessMap;
    }

    /**
     * 加计扣除比例
     * 
     * @param businessMap
     * @param requestModel
     * @param number
     */
    private void getjjkcbl(Map<String, String> businessMap, DeclareRequestModel requestModel, String number) {
        // Loads the single deduction-rate record of the org, and its entries give the rates with
        // their valid ranges.
        QFilter orgQ = new QFilter(TAXORG, QCP.in, requestModel.getOrgId());//根据税务组织获取主数据扣除比例
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_deduction_rate",
            "org,entryentity.rate,entryentity.datestart,entryentity.dateend", new QFilter[] {orgQ});
        if (dynamicObject != null) {
            Date skssqq = DateUtils.stringToDate(requestModel.getSkssqq());//申报组织起始日期
            Date skssqz = DateUtils.stringToDate(requestModel.getSkssqz());//申报组织结束日期
            // Total months covered by all overlapping entries within the period; it is the divisor
            // of the weighted rate below.
            int monthly = 0;//扣除率状态月
            DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
            try {
                // No entries means no value is written.
                if (!entries.isEmpty()) {
                    BigDecimal summary = new BigDecimal(0);//横向加权扣除比例
                    for (DynamicObject entry : entries) {
                        // An entry counts when it starts on or before the period start and ends
                        // after it or has no end, or when it starts strictly inside the period and
                        // ends after its own start or has no end. Equality of start dates is
                        // compared on formatted strings.
                        if ((entry.getDate("datestart").before(skssqq)
                            || DateUtils.format(entry.getDate("datestart")).equals(DateUtils.format(skssqq)))
                            && (null == entry.getDate("dateend") || entry.getDate("dateend").after(skssqq))
                            || (entry.getDate("datestart").after(skssqq) && entry.getDate("datestart").before(skssqz) && (null == entry
                            .getDate("dateend") || entry.getDate("dateend").after(entry.getDate("datestart"))))) {
                            Date datestart = entry.getDate("datestart");
                            if (entry.getDate("datestart").before(skssqq)
                                || DateUtils.format(entry.getDate("datestart")).equals(DateUtils.format(skssqq))) {
                                datestart = skssqq;
                            }
                            Date dateend = entry.getDate("dateend");
                            if (dateend == null || entry.getDate("dateend").after(skssqz)) {
                                dateend = skssqz;
                            }
                            // The overlap is clipped to the period and counted inclusively by
                            // month number. For example, an entry from before the period to March
                            // counts 3 months of a January–December period.
                            monthly += DateUtils.getMonthOfDate(dateend) - DateUtils.getMonthOfDate(datestart) + 1;
                        }
                    }
                    // Second pass with the same rules, now adding each rate weighted by its
                    // months.
                    for (DynamicObject entry : entries) {
                        if ((entry.getDate("datestart").before(skssqq)
                            || DateUtils.format(entry.getDate("datestart")).equals(DateUtils.format(skssqq)))
                            && (null == entry.getDate("dateend") || entry.getDate("dateend").after(skssqq))
                            || (entry.getDate("datestart").after(skssqq) && entry.getDate("datestart").before(skssqz) && (null == entry
                            .getDate("dateend") || entry.getDate("dateend").after(entry.getDate("datestart"))))) {
                            Date datestart = entry.getDate("datestart");
                            if (entry.getDate("datestart").before(skssqq)
                                || DateUtils.format(entry.getDate("datestart")).equals(DateUtils.format(skssqq))) {
                                datestart = skssqq;
                            }
                            Date dateend = entry.getDate("dateend");
                            if (dateend == null || entry.getDate("dateend").after(skssqz)) {
                                dateend = skssqz;
                            }
                            int month = DateUtils.getMonthOfDate(dateend) - DateUtils.getMonthOfDate(datestart) + 1;
                            // Each term is divided at scale 2 with rounding mode 4 (half up)
                            // before the terms are summed. For example, 0.75 for 3 of 12 months
                            // gives 0.19, and 1.00 for 9 of 12 gives 0.75, a total of 0.94.
                            summary = summary.add(entry.getBigDecimal("rate").multiply(new BigDecimal(month))
                                .divide(new BigDecimal(monthly), 2, 4));
                        }
                    }
                    // Stored as the plain BigDecimal string of the weighted sum.
                    businessMap.put(number, summary.toString());
                }
            } catch (Exception e) {
                // Any failure during the weighting, such as a missing start date, rate or month
                // total, becomes one business error asking for a correct rate.
                throw new KDBizException(
                    ResManager.loadKDString("请维护正确的研发加计扣除率。", "DiscountsInfoDeclarationEditMultiPlugin_2",
                        "taxc-rdesd-formplugin", new Object[0]));
            }

        }
    }

    /**
     * 汇总申报期起始日前启用的研发加计资产在申报期前的税会差异本年折旧摊销额
     * 
     * @param businessMap
     * @param requestModel
     * @param number
     */
    private void getYqndxcwxzcbntxe(Map<String, String> businessMap, DeclareRequestModel requestModel,
        String number) {
        // The org list holds only the request org; getOrgListByRelation uses its first element to
        // look up the related organisations.
        List<Long> orgsList = new ArrayList(12);
        orgsList.add(requestModel.getOrgId());//根据组织id 及关系类型10 获取关联组织
        List<Long> orgListByRelation = getOrgListByRelation(orgsList, null, null);
        //orgQ：根据表 "tdm_asset_data"和查询到的关联组织获取固定资产
        QFilter orgQ = new QFilter(TAXORG, QCP.in, orgListByRelation);
        // Assets whose startdate is on or before the period start, flagged rdaddition "1" and
        // enable "1", count as assets of earlier years.
        QFilter dateQ = new QFilter(START_DATE, QCP.less_equals, DateUtils.stringToDate(requestModel.getSkssqq()));
        QFilter yfjiQ = new QFilter("rdaddition", QCP.equals, "1");//研发加计
        QFilter enableQ = new QFilter("enable", QCP.equals, "1");//启用
        DynamicObjectCollection assets = QueryServiceHelper.query("tdm_asset_data",
            "id,taxorg.name,assetcode,assetname,taxorg", new QFilter[] {orgQ, dateQ, yfjiQ, enableQ});
        if (assets != null && assets.size() > 0) {
            // Groups asset ids by tax org, so a difference row counts only when its org and asset
            // pair matches an asset found above.
            Map<String, List<Long>> assetMap = new HashMap<>(12);
            for (DynamicObject asset : assets) {
                String orgKey = asset.getString("taxorg");//按税务组织分组资产id
                long id = asset.getLong("id");
                if (assetMap.containsKey(orgKey)) {
                    List<Long> list = assetMap.get(orgKey);
                    list.add(id);
                    assetMap.put(orgKey, list);
                } else {
                    List<Long> aids = new ArrayList<>(12);
                    aids.add(id);
                    assetMap.put(orgKey, aids);
                }
            }
            Set<Long> assetIds = assets.stream().map(o -> o.getLong(ID)).collect(Collectors.toSet());
            //根据表 "tccit_tax_acce_diff" 汇总上述资产的 swjsbnzjtxe
            QFilter orgQfilter = new QFilter(ORG, QCP.in, orgListByRelation);
            // Differences posted before the period start whose accounting period is the first day
            // of the month of the period end.
            QFilter dateQfilter =
                new QFilter("postingdate", QCP.less_than, DateUtils.stringToDate(requestModel.getSkssqq()));
            QFilter kjqjQfilter = new QFilter("accountingperiod", QCP.equals,
                DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(requestModel.getSkssqz())));
            QFilter asssetQfilter = new QFilter("assetdata", QCP.in, assetIds);
            DynamicObjectCollection diffs = QueryServiceHelper.query("tccit_tax_acce_diff",
                "org,assetdata,swjsbnzjtxe", new QFilter[] {orgQfilter, dateQfilter, kjqjQfilter, asssetQfilter});
            if (diffs != null && diffs.size() > 0) {
                BigDecimal summary = new BigDecimal(0);
                for (DynamicObject diff : diffs) {
                    String org = diff.getString(ORG);
                    long assetdata = diff.getLong("assetdata");
                    // A difference is added only when its org is a key of the asset map and that
                    // org's list contains its asset.
                    if (assetMap.containsKey(org)) {
                        if (assetMap.get(org).contains(assetdata)) {
                            summary = summary.add(diff.getBigDecimal("swjsbnzjtxe"));
                        }
                    }
                }
                // Written only when at least one difference row exists; otherwise the cell gets no
                // value.
                businessMap.put(number, summary.toString());
            }
        }
    }

    /**
     * Same steps as getYqndxcwxzcbntxe, but for assets starting within the period and for
     * differences posted within it. The result is the amount for assets added this year.
     */
    private void getBnxcwxzctxe(Map<String, String> businessMap, DeclareRequestModel requestModel, String number) {
        List<Long> orgsList = new ArrayList(12);
        orgsList.add(requestModel.getOrgId());
        List<Long> orgListByRelation = getOrgListByRelation(orgsList, null, null);
        QFilter orgQ = new QFilter(TAXORG, QCP.in, orgListByRelation);
        //startdate在本年申报起始日期之间
        QFilter dateQ = new QFilter("startdate", QCP.large_equals, DateUtils.stringToDate(requestModel.getSkssqq()))
            .and("startdate", QCP.less_equals, DateUtils.stringToDate(requestModel.getSkssqz()));
        QFilter yfjiQ = new QFilter("rdaddition", QCP.equals, "1");
        QFilter enableQ = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection assets =
            QueryServiceHelper.query("tdm_asset_data", "id,taxorg", new QFilter[] {orgQ, dateQ, yfjiQ, enableQ});
        if (assets != null && assets.size() > 0) {
            Map<String, List<Long>> assetMap = new HashMap<>(12);
            for (DynamicObject asset : assets) {
                String orgKey = asset.getString("taxorg");
                long id = asset.getLong("id");
                if (assetMap.containsKey(orgKey)) {
                    List<Long> list = assetMap.get(orgKey);
                    list.add(id);
                    assetMap.put(orgKey, list);
                } else {
                    List<Long> aids = new ArrayList<>(12);
                    aids.add(id);
                    assetMap.put(orgKey, aids);
                }
            }
            Set<Long> assetIds = assets.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            QFilter orgQfilter = new QFilter(ORG, QCP.in, orgListByRelation);
            // Posting dates are inclusive at both ends of the period, and the accounting period is
            // still fixed to the month of the period end.
            QFilter dateQfilter =
                new QFilter("postingdate", QCP.large_equals, DateUtils.stringToDate(requestModel.getSkssqq()))
                    .and("postingdate", QCP.less_equals, DateUtils.stringToDate(requestModel.getSkssqz()));
            QFilter kjqjQfilter = new QFilter("accountingperiod", QCP.equals,
                DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(requestModel.getSkssqz())));
            QFilter asssetQfilter = new QFilter("assetdata", QCP.in, assetIds);
            DynamicObjectCollection diffs = QueryServiceHelper.query("tccit_tax_acce_diff",
                "org,assetdata,swjsbnzjtxe", new QFilter[] {orgQfilter, dateQfilter, kjqjQfilter, asssetQfilter});
            if (diffs != null && diffs.size() > 0) {
                BigDecimal summary = new BigDecimal(0);
                for (DynamicObject diff : diffs) {
                    String org = diff.getString(ORG);
                    long assetdata = diff.getLong("assetdata");
                    if (assetMap.containsKey(org)) {
                        if (assetMap.get(org).contains(assetdata)) {
                            summary = summary.add(diff.getBigDecimal("swjsbnzjtxe"));
                        }
                    }
                }
                // Like the earlier-year helper, a value is set only when difference rows exist.
                businessMap.put(number, summary.toString());
            }
        }
    }

    /**
     * 本年发生额
     * 
     * @param businessMap
     * @param requestModel
     * @param number
     */
    private void getBnfyhje(Map<String, String> businessMap, DeclareRequestModel requestModel, String number) {
        // Reads the summary row of the org and the exact period, with no version filter.
        QFilter orgQfilter = new QFilter(ORG, QCP.equals, requestModel.getOrgId());
        QFilter skssqqQfilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(requestModel.getSkssqq()));
        QFilter skssqzQfilter = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(requestModel.getSkssqz()));
        // queryOne returns one row; with several matches only that one supplies the values.
        DynamicObject fzzHzInfo = QueryServiceHelper.queryOne("rdesd_fzz_hz_info", "fyhjjkcxj,zbhjjkcxj",
            new QFilter[] {orgQfilter, skssqqQfilter, skssqzQfilter});
        if (fzzHzInfo != null) {
            businessMap.put(number, fzzHzInfo.getString("fyhjjkcxj"));
            // Fills a second cell key as well, so the deduction amount of that cell comes from the
            // same summary row.
            businessMap.put("yhmxb_bnzbhje#yhmxb_je", fzzHzInfo.getString("zbhjjkcxj"));
        }
    }

    /**
     * 本年可享受优惠研发项目数量
     * 
     * @param businessMap
     * @param requestModel
     * @param number
     */
    private void getBnkxsyffyjjkcxmsl(Map<String, String> businessMap, DeclareRequestModel requestModel, String number) {
        // Finds the distinct declared project ids used by the ledger details of the org, version
        // and period.
        QFilter orgQfilter = new QFilter(TAXORG, QCP.equals, requestModel.getOrgId());
        QFilter versionQfilter = new QFilter(VERSION, QCP.equals, getModel().getValue(VERSION));
        QFilter skssqqQfilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(requestModel.getSkssqq()));
        QFilter skssqzQfilter = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(requestModel.getSkssqz()));
        // Unlike the balance query in getFetchConfigParams, rows with sbxm 0 are not excluded
        // here.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rdesd_fzzmx_yft", "sbxm",
            new QFilter[] {orgQfilter, versionQfilter, skssqqQfilter, skssqzQfilter});
        //取出申报项目set
        Set<Long> sbxms = dynamicObjects.stream().map(o -> o.getLong("sbxm")).collect(Collectors.toSet());
        //根据申报项目id set集合查找启用且状态为C的申报项目记录
        DynamicObjectCollection objects = QueryServiceHelper.query("rdesd_sbxmxx", "id", new QFilter[] {
            new QFilter("id", QCP.in, sbxms).and("enable", QCP.equals, true).and("status", QCP.equals, "C")});
        // The count is the number of those projects that are enabled and have status C. A null
        // result gives "0".
        if (objects != null) {
            businessMap.put(number, String.valueOf(objects.size()));//记录数
        } else {
            businessMap.put(number, String.valueOf(0));
        }
    }

    /**
     * 从getOrgRelationMapByTaxOrgs 方法返回参数获取组织id列表
     * 
     * @param orgList
     */
    private List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz) {
        // The relation service is called with null dates. The result is keyed as org id,
        // underscore, relation type.
        Map<String, List<Long>> orgRelationMap =
            TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        // Only the first org of the list forms the key, for example 100_10. A missing key returns
        // null.
        StringBuilder sb = new StringBuilder(orgList.get(0).toString());
        sb.append("_").append(10);
        return orgRelationMap.get(sb.toString());
    }

    /**
     * 判断字符串是否为正整数
     * 
     * @param orginal
     */
    private boolean isPositiveInteger(String regex, String orginal) {
        // With the pattern used in this file "123" and "+5" match, while "0", "012" and a cell key
        // such as "yhmxb_x#y" do not.
        return isMatch(regex, orginal);
    }

    private boolean isMatch(String regex, String orginal) {
        // Null or blank text never matches, so the name must be filled for a rule to be read as a
        // cost id.
        if (orginal == null || orginal.trim().equals("")) {
            return false;
        }
        // The pattern is compiled on each call; the callers pass the same regex every time.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(orginal);
        // matches() needs the whole string to fit, so "12a" fails even though it starts with
        // digits.
        return matcher.matches();
    }

}
