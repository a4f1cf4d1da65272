/*
 * Drives a five-step page for compiling an R&D auxiliary ledger for one taxpayer organization and
 * one tax period, and saves the result as a draft declaration. The header fields orgid, skssqq,
 * skssqz, version and draftnumber pick the data, and the page cache holds shared state: the
 * current step, the EDIT or VIEW status, and the change-tracking maps. Header changes go through
 * propertyChanged to setDraftNo; a new draft number clears the cached state and reopens step 1.
 * Step clicks and toolbar operations (next, forward, save, edit, cancel_edit, recalc) end in
 * showInnerTbPage, which checks the header, settles the status, rebuilds temp data in edit mode
 * and opens the step form inside the tabcontent container. The cancel-edit and recalc
 * confirmations come back through confirmCallBack.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.helper.OrgServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 研发辅助账分步编制页面插件
 */
public class FzzEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Logs save failures and the detection of edited step-5 values.
     */
    private final static Log logger = LogFactory.getLog(FzzEditPlugin.class);
    /**
     * Page-cache key for the current step number, stored as a string from "1" to "5". Next,
     * forward and step clicks parse it with Integer.parseInt.
     */
    protected static final String FOCUS_PAGE = "focuspage";
    private static final String TOOL_BAR = "toolbarap";
    /**
     * Toolbar key registered for item clicks alongside toolbarap.
     */
    protected static String TOOL_BAR_DECLARE = "toolbarapdeclare";
    /**
     * Set to "true" in the page cache each time a step form is shown.
     */
    private static final String NEED_REFRESH = "need_refresh";
	private static final String CANCEL_EDIT = "cancelEdit";
    private static final String ID = "id";

    protected static final String READ_ONLY = "readonly";
    protected static final String CONTENT_TAB = "tabcontent";
    private static final String NEXT_KEY = "next";
    private static final String FORWARD_KEY = "forward";
    private static final String Y = "Y";
    /**
     * Custom parameter; a value of "Y" in any letter case makes afterCreateNewData load the header
     * from hyperlink parameters instead of defaults.
     */
    private static final String IS_HYPERLINK_CLICK = "isHyperLinkClick";

    /**
     * Entity id the step-5 child view must have before forWardStep snapshots its edited values.
     */
    private static final String BDTAXR_DECLARE_NEW = "bdtaxr_declare_new";

    /**
     * Maps a step number string to the page type opened for that step. Its size is sent to child
     * pages as totalsteps. The map is static, so all plugin instances share it.
     */
    private final static Map<String, DeclarePageType> DECLARE_PAGE_MAP = new HashMap<>();

    @Override
    public void initialize() {
        // Re-putting the same five keys replaces the existing entries, so repeated initialization
        // keeps the map at five entries.
        DECLARE_PAGE_MAP.put("1", DeclarePageType.RDESD_FZZBZ_PAGE1);
        DECLARE_PAGE_MAP.put("2", DeclarePageType.RDESD_FZZBZ_PAGE2);
        DECLARE_PAGE_MAP.put("3", DeclarePageType.RDESD_FZZBZ_PAGE3);
        DECLARE_PAGE_MAP.put("4", DeclarePageType.RDESD_FZZBZ_PAGE4);
        DECLARE_PAGE_MAP.put("5", DeclarePageType.RDESD_FZZBZ_PAGE5);
    }

    @Override
    public void registerListener(EventObject e) {
        // Step indicators; their keys start with "step", which click uses to find the target step.
        addClickListeners("step1","step2","step3","step4","step5");
		// Registers this plugin so beforeF7Select can limit the organization picker.
		BasedataEdit org = this.getControl("orgid");
		org.addBeforeF7SelectListener(this);
        addItemClickListeners("toolbarap",TOOL_BAR_DECLARE);
    }

    /**
     * 新建数据后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // A hyperlink open expects dates as yyyy-MM-dd strings, while initArg parses yyyyMMdd.
        if(Y.equalsIgnoreCase((String) customParams.get(IS_HYPERLINK_CLICK))){
            loadFromHyperLink(customParams);
        } else {
            initArg();
        }
        // Step 1 opens only when an organization ended up set; initArg leaves orgid empty when no
        // taxpayer organization is available.
        String orgId = getModel().getValue("orgid")==null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        if(StringUtils.isNotEmpty(orgId)){
            showInnerTbPage("1",orgId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        // The current step from the cache; next and forward work relative to it.
        String focusPage = this.getPageCache().get(FOCUS_PAGE);
        String orgId = getModel().getValue("orgid")==null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        // Every operation except close needs a valid header; checkArg has already shown the
        // matching error when this returns.
        if(!"close".equals(key) && !checkArg()){
            return;
        }
        switch (key){
            case NEXT_KEY:
                // Example: with step 3 in focus, next targets "4" and forward targets "2".
                String nextNewPage = String.valueOf(Integer.parseInt(focusPage) + 1);
                nextStep(orgId,startDate,endDate,nextNewPage);
                break;
            case FORWARD_KEY:
                String forwardNewPage = String.valueOf(Integer.parseInt(focusPage) - 1);
                forWardStep(orgId,focusPage,forwardNewPage);
                break;
            case "cancel_edit":
                cancelEdit();
                break;
            case "close":
                this.getView().close();
                break;
            case "save":
                saveDeclare(orgId,startDate,endDate);
                break;
            case "edit":
                edit(orgId,focusPage);
                break;
            case "recalc":
                recalc();
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change record is read; a null record ends handling.
        ChangeData changeData = e.getChangeSet()[0];
        if (null == changeData) {
            return;
        }
        // These values are read after the change has been applied, so they reflect the new field
        // value.
        Long orgId = getModel().getValue("orgid")==null ? null : ((DynamicObject) getModel().getValue("orgid")).getLong(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        String version = (String) this.getModel().getValue("version");
        switch (name){
            case "orgid":
                DynamicObject newOrg= (DynamicObject) changeData.getNewValue();
                if(null == newOrg){
                    this.getView().showErrorNotification(ResManager.loadKDString("组织不能为空", "FzzEditPlugin_14", "taxc-rdesd-formplugin", new Object[0]));
                    return;
                }
                // The same id is read as a Long for the license check and as a String for the org
                // check and the page cache.
                Long orgid = (Long) newOrg.getLong(ID);
                String neworgid = (String) newOrg.getString(ID);
                // When the license check returns true, the organization is cleared in both the
                // model and the page cache, and nothing else runs.
                boolean notAuthorize = LicenseCheckServiceHelper.check(orgid, this.getView(), "rdesd");
                if(notAuthorize){
                    this.getModel().setValue("orgid",null);
                    this.getPageCache().put("orgid",null);
                    return;
                }
                String appid = this.getView().getFormShowParameter().getAppId();
                // When the org check returns true, the previously accepted organization id is
                // restored from the page cache and handling stops. Otherwise the new id becomes
                // the accepted one; the draftnumber handler later reads it.
                if (OrgCheckUtil.check(this.getView(),neworgid,appid,null)) {
                    if(null!=this.getPageCache().get("orgid")){
                        this.getModel().setValue("orgid",this.getPageCache().get("orgid"));
                    }
                    return;
                }else{
                    this.getPageCache().put("orgid",neworgid);
                }
                // orgId here was read after the change, so the draft number is looked up or
                // generated for the new organization.
                if(checkArg()){
                    setDraftNo(startDate,endDate,orgId);
                }
                break;
            case "skssqz":
            case "skssqq":
                if(startDate == null ){
                    this.getView().showErrorNotification(ResManager.loadKDString("所属税期起不存在", "FzzEditPlugin_8", "taxc-rdesd-formplugin", new Object[0]));
                    return;
                }
                if(endDate == null ){
                    this.getView().showErrorNotification(ResManager.loadKDString("所属税期止不存在", "FzzEditPlugin_9", "taxc-rdesd-formplugin", new Object[0]));
                    return;
                }
                // Only periods in a single year that start on 01-01 and end on 09-30 or 12-31 are
                // accepted. A 09-30 end maps to version dsyj and a 12-31 end maps to hsqj.
                boolean suitable = false;
                if(DateUtils.format(startDate,"yyyy").equalsIgnoreCase(DateUtils.format(endDate,"yyyy")) &&
                        "01-01".equalsIgnoreCase(DateUtils.format(startDate,"MM-dd")) &&
                        ( "09-30".equalsIgnoreCase(DateUtils.format(endDate,"MM-dd")) ||
                                "12-31".equalsIgnoreCase(DateUtils.format(endDate,"MM-dd")))){
                    String newVersion = "09-30".equalsIgnoreCase(DateUtils.format(endDate,"MM-dd")) ? "dsyj" : "hsqj";
                    suitable = true;
                    // Setting a different version fires the version branch, which refreshes the
                    // draft number itself. The direct call is needed only when the version stays
                    // the same.
                    if(!StringUtils.equalsIgnoreCase(newVersion,version)){
                        this.getModel().setValue("version",newVersion);
                    } else {
                        setDraftNo(startDate,endDate,orgId);
                    }
                }
                if(!suitable){
                    // Called for its error notification: the period does not fit either version.
                    checkArg();
                }
                break;
            case "version":
               if(checkArg()){
                   setDraftNo(startDate,endDate,orgId);
               }
               break;
            case "draftnumber":
                // A new draft number means a different org, period or version, so cached step
                // state from the old one is dropped before step 1 reopens for the accepted
                // organization.
                removeOldCache();
                this.showInnerTbPage("1", getPageCache().get("orgid"));
                break;
            default:
                break;
        }
    }
    
    /**
     * Removes every cached step and change-tracking key, OperationStatus and sbbid included, so
     * showInnerTbPage works out the status again from whether a draft exists.
     */
    private void removeOldCache(){
    	getPageCache().remove("OperationStatus");
        getPageCache().remove("sbbid");
        getPageCache().remove("is_gen_tp");
        getPageCache().remove("initMapCacheKey");
        getPageCache().remove("updateMapCacheKey");
        getPageCache().remove("is_update_step2");
        getPageCache().remove("QTSX_DeclareUpdateMap");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Step clicks are ignored silently, with no notification, until all four header fields are
        // filled.
        if(getModel().getValue("orgid")==null || getModel().getValue("skssqq")==null ||
                getModel().getValue("skssqz")==null || getModel().getValue("version")==null) {
            return;
        }
        String orgId = ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if(key.startsWith("step")){
            // Example: key "step4" gives target page "4".
            String targetPage = key.replace("step","");
            String focusPage = this.getPageCache().get(FOCUS_PAGE);
            if(targetPage.equals(focusPage)){
                return;
            }
            // In edit mode you cannot skip ahead: with step 2 in focus, step3 opens but step4 or
            // step5 is ignored. VIEW mode allows any jump.
            if(OperationStatus.EDIT.name().equalsIgnoreCase(this.getPageCache().get("OperationStatus")) &&
                    Integer.parseInt(targetPage) > Integer.parseInt(focusPage) + 1){
                return;
            }
            // Moving forward goes through the R&D project check in nextStep; moving back goes
            // through forWardStep, which may keep the step-5 edits first.
            if(Integer.parseInt(targetPage) > Integer.parseInt(focusPage)){
                nextStep(orgId,startDate,endDate,targetPage);
            }
            else {
                forWardStep(orgId,focusPage,targetPage);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Callback ids match the listener keys passed to showConfirm; Yes is the right-hand button
        // (confirm, or leave edit).
        if (CANCEL_EDIT.equalsIgnoreCase(callBackId)) {
            if(e.getResult().equals(MessageBoxResult.Yes)){
                confirmCancelEdit();
            }
        }
        else if ("recalc".equalsIgnoreCase(callBackId)) {
            if(e.getResult().equals(MessageBoxResult.Yes)){
                confirmRecalc();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if (StringUtils.equalsIgnoreCase(name, "orgid")) {
			// The F7 list is limited to enabled taxpayer organizations the user may access.
			List<Long> allTaxOrgList = getAllTaxOrgIds();
			QFilter filter;
			if(CollectionUtils.isEmpty(allTaxOrgList)){
				// With no organizations, the filter is "id is null" rather than an empty in-list.
				filter = new QFilter("id","is null",null);
			}else{
				filter = new QFilter("id","in",allTaxOrgList);
			}
	        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
	        // The same filter goes on both the tree and the list, so neither shows other
	        // organizations.
	        formShowParameter.getTreeFilterParameter().getQFilters().add(filter);
	        formShowParameter.getListFilterParameter().getQFilters().add(filter);
		}

    }

    private void initArg(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Dates from custom parameters are parsed as yyyyMMdd. Without them, the start date is the
        // first date of the current year and the end date is the day start of the year's last
        // date.
        Date startDate = customParams.get("skssqq")==null ? DateUtils.getFirstDateOfYear(new Date()) :
                DateUtils.stringToDate(customParams.get("skssqq").toString(), "yyyyMMdd");
        this.getModel().setValue("skssqq",startDate);
        Date endDate = customParams.get("skssqz")==null ? DateUtils.getDayFirst(DateUtils.getLastDateOfYear(new Date())) :
                DateUtils.stringToDate(customParams.get("skssqz").toString(), "yyyyMMdd");
        this.getModel().setValue("skssqz",endDate);

        // 默认取当前组织或第一个可用的纳税人组织
        String defaultOrg = getDefaultOrg();
        if (null == defaultOrg) {
            // No organization can be chosen; the notification is shown and the version and draft
            // number stay unset.
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！","FzzEditPlugin_0","taxc-rdesd-formplugin",new Object[0]));
            return;
        }
        Long orgId = Long.parseLong(defaultOrg);
        // Example: a period ending 12-31 gives hsqj; any other end date gives dsyj.
        String version = DateUtils.format(endDate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : "dsyj";
        this.getModel().setValue("orgid",orgId);
        this.getModel().setValue("version",version);
        // Records the accepted organization id for the rollback in propertyChanged and for the
        // draftnumber handler.
        this.getPageCache().put("orgid",String.valueOf(orgId));
        setDraftNo(startDate,endDate,orgId);
    }

    /**
     * 打开时默认选中的组织
     * 当前登录组织属于有权限的纳税人组织时取当前登录组织
     * 否则取有权限的组织节点中第一个纳税人组织
     * 都没有则返回null
     * @return
     */
    private String getDefaultOrg(){
        // The login organization wins when it is in the permitted taxpayer list.
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        List<Long> allTaxOrgs = getAllTaxOrgIds();
        if (!CollectionUtils.isEmpty(allTaxOrgs)
                && allTaxOrgs.contains(Long.parseLong(currOrgId))) {
            return currOrgId;
        }

        String appId = this.getView().getFormShowParameter().getAppId();
        // Fallback: the first permitted tree node, in the order returned, whose id is a taxpayer
        // organization. An empty taxpayer list matches no node, so the method returns null.
        List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes(appId, this.getView().getEntityId(), null);
        for (TreeNode node : nodeList) {
            if (allTaxOrgs.contains(Long.parseLong(node.getId()))) {
                return node.getId();
            }
        }
        return null;
    }

    /**
     * 获取有权限且已启用的纳税人税务组织id
     * @return
     */
    private List<Long> getAllTaxOrgIds(){
        // Queries enabled (status "1") taxpayer tax organizations and returns their org ids. The
        // permission filter is applied only when the result is present, the user lacks
        // all-organization permission, and the permitted list is not empty; otherwise no
        // permission filter is added.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        QFilter istaxpayerQuery = new QFilter("istaxpayer", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "1");

        DynamicObjectCollection taxOrgs;
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()
                && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
            QFilter authFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{istaxpayerQuery, statusFilter, authFilter});
        } else {
            taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{istaxpayerQuery, statusFilter});
        }
        // An empty query result gives a new empty list, so callers can use contains without a null
        // check.
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Sets draftnumber from an existing draft for the org and period when one is found. Otherwise
     * it generates a new number from the rdesd_draft_main code rule, using the organization
     * currently in the model. A null or zero orgId leaves the field unchanged.
     */
    private void setDraftNo(Date startDate,Date endDate,Long orgId){
        String draftNumber = "";
        if(orgId==null || orgId==0L){
            return;
        }
        // 已生成的草稿编号复用
        if(startDate!=null && endDate!=null){
            String draftNo = FzzEditUtils.queryDraftNo(orgId, startDate, endDate);
            if(StringUtils.isNotEmpty(draftNo)){
                draftNumber =  draftNo;
            }
        }
        // When no number is found and orgid is empty, the field is set to an empty string.
        if(StringUtils.isEmpty(draftNumber) && this.getModel().getValue("orgid")!=null){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rdesd_draft_main");
            draftNumber = CodeRuleServiceHelper.getNumber("rdesd_draft_main", dynamicObject,
                    ((DynamicObject) getModel().getValue("orgid")).getString(ID));
        }
        this.getModel().setValue("draftnumber",draftNumber);
    }

    private void recalc(){
        // Asks for confirmation only when there are unsaved step-2 or step-5 changes; otherwise
        // recalculates at once.
        if(hasUpdateDataNotSave()){
            String mainDesc = ResManager.loadKDString("重新计算将导致原有申报数据被清空且重新计算，是否需要执行此操作?","FzzEditPlugin_3","taxc-rdesd-formplugin",new Object[0]);
            String leftDesc = ResManager.loadKDString("取消","FzzEditPlugin_12","taxc-rdesd-formplugin",new Object[0]);
            String rightDesc = ResManager.loadKDString("确认","FzzEditPlugin_5","taxc-rdesd-formplugin",new Object[0]);
            showConfirm("recalc",mainDesc,leftDesc,rightDesc);
        } else {
            confirmRecalc();
        }
    }

    private void confirmRecalc(){
    	String orgId = ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        String skssqq = DateUtils.format(startDate,"yyyy-MM-dd");
        String skssqz = DateUtils.format(endDate,"yyyy-MM-dd");
        // Rebuilds every step's data for the org and period. The page switches to edit mode and
        // returns to step 1 only when this reports success.
        boolean recalStepsData = FzzEditUtils.recalStepsData(orgId,skssqq,skssqz,this.getView(),this.getPageCache());
        if(recalStepsData){
            this.getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
            // Persists the EDIT status now, before the step form is shown.
            this.getPageCache().saveChanges();
            showInnerTbPage("1",orgId);
        }
    }

    private boolean hasUpdateDataNotSave(){
        // Returns true when step 2 is flagged as changed or when any step-5 value differs from the
        // stored summary.
        String orgId = getModel().getValue("orgid")==null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        String skssqq = DateUtils.format((Date) getModel().getValue("skssqq"),"yyyy-MM-dd");
        String skssqz = DateUtils.format((Date) getModel().getValue("skssqz"),"yyyy-MM-dd");
        // Flag key format: orgId#startDate#endDate#is_update_step2, with dates as yyyy-MM-dd; the
        // cached JSON map holds "Y" for a changed step 2.
        String key = orgId + "#" + skssqq + "#" + skssqz + "#" + "is_update_step2";
        Map<String, String> isUpdateStepTwoMap =  StringUtils.isEmpty(this.getPageCache().get("is_update_step2")) ?
                new HashMap<>(8) : SerializationUtils.fromJsonString(this.getPageCache().get("is_update_step2"), Map.class);
        if(isUpdateStepTwoMap.containsKey(key) && Y.equalsIgnoreCase(isUpdateStepTwoMap.get(key))){
            return true;
        }
        // The first map includes pending edits (cached snapshot or live child page); the second
        // holds only the stored summary values.
        Map<String,String> newQtsx = getQtsxDeclareMap(false);
        Map<String,String> oldQtsx = getQtsxDeclareMap(true);
        return checkIsUpdate(oldQtsx, newQtsx);
    }

    /**
     * Compares only keys present in the edited map. Both values are rounded to two decimals with
     * HALF_UP first, so 1.004 and 1.00 count as equal while 1.005 (rounded to 1.01) and 1.00
     * differ. Returns true at the first difference, after logging both maps.
     */
    private boolean checkIsUpdate(Map<String,String> initDataMap, Map<String,String> editDataMap){
        for(Map.Entry<String, String> entry:editDataMap.entrySet()){
            String initValue = initDataMap.get(entry.getKey());
            BigDecimal initValueBigDecimal = new BigDecimal(initValue).setScale(2, RoundingMode.HALF_UP);
            BigDecimal newValueBigDecimal = new BigDecimal(entry.getValue()).setScale(2, RoundingMode.HALF_UP);
            if(initValueBigDecimal.compareTo(newValueBigDecimal) != 0){
                logger.info(String.format(ResManager.loadKDString("第5步数据存在编辑，initDataMap: %1$s,editDataMap: %2$s","FzzEditPlugin_15","taxc-rdesd-formplugin",new Object[0]),SerializationUtils.toJsonString(initDataMap),SerializationUtils.toJsonString(editDataMap)));
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a map keyed "rdesd_fzz_hz_info#1#qtsx" + field + "xj", holding the other-matters
     * subtotals.
     */
    private Map<String,String> getQtsxDeclareMap(boolean isView){
        String focusPage = this.getPageCache().get(FOCUS_PAGE);
        String operationStatus = this.getPageCache().get("OperationStatus");
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        String orgId = getModel().getValue("orgid")==null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        String skssqq = DateUtils.format(startDate,"yyyy-MM-dd");
        String skssqz = DateUtils.format(endDate,"yyyy-MM-dd");
        Map<String,String> result = new HashMap<>(8);
        // The last argument tells the query whether the page is in edit mode.
        ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(orgId, skssqq, skssqz,
                OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus));
        DynamicObject hzInfo = hzTable.left;
        if(hzInfo!=null){
            for(String filed: FzzConst.QTSX_FILEDS){
                String key = "rdesd_fzz_hz_info#1#qtsx" + filed + "xj";
                BigDecimal qtsx = hzInfo.getBigDecimal("qtsx" + filed + "xj");
                // Stored values are kept as BigDecimal.toString strings so they can be compared
                // with the child page's string data.
                result.put(key,qtsx.toString());
            }
        }
        // In VIEW status, or when the caller asks for stored values, the summary values are the
        // answer.
        if(OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)||isView){
            return result;
        }
        String declareUpdateMapStr = this.getPageCache().get("QTSX_DeclareUpdateMap");
        // In edit mode the summary values are discarded; the base is the snapshot forWardStep
        // cached on leaving step 5, or an empty map.
        result = StringUtils.isEmpty(declareUpdateMapStr) ? new HashMap<>(8) :
                SerializationUtils.fromJsonString(declareUpdateMapStr, Map.class);
        // Live child-page values can be read only while step 5 is the current step.
        if(!"5".equalsIgnoreCase(focusPage)){
            return result;
        }
        String pageId = getPageCache().get("declarepageid");
        if(!StringUtils.isNotEmpty(pageId)){
            return result;
        }
        IFormView childView = this.getView().getView(pageId);
        // If the child view is no longer found, its cache keys are looked up in this page's cache
        // instead.
        IPageCache pageCache = childView == null ? this.getPageCache() : childView.getPageCache();
        Map<String,String> allData;
        // A non-empty updata_cellid means the declare page holds cell edits, so its saved-edit map
        // is used. Otherwise the full data of the cached declare response is used, and the method
        // returns early when that response is missing.
        Map<String, String> cache = TreeUtils.getCache(pageCache, "updata_cellid", Map.class) == null ? new HashMap<>(8) :TreeUtils.getCache(pageCache, "updata_cellid", Map.class);
        if(MapUtils.isNotEmpty(cache)) {
            allData = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class) == null ? new HashMap<>(8) :TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
        } else {
            DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
            if(responseModel==null){
                return result;
            }
            allData = responseModel.getData();
        }
        if(MapUtils.isNotEmpty(allData)){
            // 用子页面的申报数据覆盖result中对应的值
            for(String filed: FzzConst.ALL_ENTITY_FILEDS){
                String key = "rdesd_fzz_hz_info#1#qtsx" + filed + "xj";
                if(allData.get(key)!=null && allData.containsKey(key)){
                    result.put(key, allData.get(key));
                }
            }
        }
        return result;
    }

    private void saveDeclare(String orgId,Date startDate,Date endDate){
        try{

            // Saving needs at least one R&D project detail for the org and period.
            List<DynamicObject> yfmxList = FzzEditUtils.getYfmxList(Long.parseLong(orgId), startDate, endDate);
            if(yfmxList.isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("研发项目信息为空，无需编制辅助账。","FzzEditPlugin_6","taxc-rdesd-formplugin",new Object[0]));
                return;
            }
            DynamicObject declareMain = FzzEditUtils.queryDraft(orgId, startDate, endDate);
            // An existing draft can be overwritten only while its billstatus is "A". With no draft
            // yet, the first save continues.
            if(declareMain!=null && !"A".equals(declareMain.getString("billstatus"))){
                this.getView().showErrorNotification(ResManager.loadKDString("申报表已经提交或已审核,不允许修改保存。",
                        "FzzEditPlugin_16", "taxc-rdesd-formplugin", new Object[0]));
                return;
            }
            String draftNo = (String) getModel().getValue("draftnumber");
            // An existing draft whose bill number differs from the field means another draft
            // already covers this org and period.
            if(declareMain != null && StringUtils.isNotEmpty(draftNo)&&
                    !draftNo.equals(declareMain.getString("billno"))){
                this.getView().showErrorNotification(ResManager.loadKDString("该组织对应所属期的报表已生成,不允许重复生成。",
                        "FzzEditPlugin_17", "taxc-rdesd-formplugin", new Object[0]));
                return;
            }

            // 保存前先计算第一步
            FzzEditUtils.calStepOne(Long.parseLong(orgId) , startDate, endDate);

            // 计算其他事项表
            Map<String,String> qtsxUpdateMap = getQtsxDeclareMap(false);
            // The steps run in a fixed order: step 1 is computed, the temp summary table is
            // recalculated and saved, step data is copied to the formal tables, and the draft is
            // generated under the field's draft number.
            FzzEditUtils.calAndSaveTempHzTable(Long.parseLong(orgId),startDate,endDate,qtsxUpdateMap);

            // 复制到正式表
            FzzEditUtils.copyStepsData(Long.parseLong(orgId),startDate,endDate,false);

            // 生成申报表并将数据保存到申报表中
            FzzEditUtils.genDraft(orgId, startDate, endDate, draftNo);
            // After saving, the page switches to VIEW; showInnerTbPage keeps a non-empty status
            // once a draft exists, so the current step reopens read-only.
            this.getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
            String focusPage = this.getPageCache().get(FOCUS_PAGE);
            this.showInnerTbPage(focusPage,orgId);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "FzzEditPlugin_1", "taxc-rdesd-formplugin", new Object[0]));
        } catch (Exception e) {
            if(e instanceof KDBizException){
                // Business exceptions are rethrown to the platform; any other failure is logged
                // with its stack trace and reported as a generic save failure.
                throw e;
            }
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("保存数据出现异常:" + exceptionStackTraceMessage);
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "FzzEditPlugin_2", "taxc-rdesd-formplugin", new Object[0]));
        }
    }

    private void edit(String orgId,String focusPage){
        // Enters edit mode and clears the change-tracking keys so change detection starts fresh.
        // Unlike removeOldCache, it keeps sbbid.
        this.getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
        this.getPageCache().remove("is_gen_tp");
        this.getPageCache().remove("initMapCacheKey");
        this.getPageCache().remove("updateMapCacheKey");
        this.getPageCache().remove("is_update_step2");
        this.getPageCache().remove("QTSX_DeclareUpdateMap");
        this.showInnerTbPage(focusPage,orgId);
    }

    private void cancelEdit(){
        // Unsaved changes need confirmation before leaving edit mode; with none, edit ends at
        // once.
        if(hasUpdateDataNotSave()){
	        String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n"
	        		+ "若不保存，将丢失这些更改。",
	        		"FzzEditPlugin_4", "taxc-rdesd-formplugin", new Object[0]);
            String leftDesc = ResManager.loadKDString("返回编辑","FzzEditPlugin_13","taxc-rdesd-formplugin",new Object[0]);
            String rightDesc = ResManager.loadKDString("退出编辑","FzzEditPlugin_7","taxc-rdesd-formplugin",new Object[0]);
            showConfirm(CANCEL_EDIT,mainDesc,leftDesc,rightDesc);
        }else {
            confirmCancelEdit();
        }
    }

    private void confirmCancelEdit(){
    	String orgId = getModel().getValue("orgid") == null ? null
                : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        String focusPage = this.getPageCache().get(FOCUS_PAGE);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        // Without a saved draft there is nothing to show read-only, so the form closes.
        DynamicObject draft = FzzEditUtils.queryDraft(orgId, startDate, endDate);
        if(draft == null){
            this.getView().close();
            return;
        }
        this.getPageCache().remove("initMapCacheKey");
        this.getPageCache().remove("updateMapCacheKey");
        this.getPageCache().remove("is_update_step2");
        this.getPageCache().remove("QTSX_DeclareUpdateMap");
        // Drops the change-tracking state and reopens the current step in VIEW mode, so it shows
        // the saved draft data.
        this.getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
        this.showInnerTbPage(focusPage,orgId);
    }

    private void showConfirm(String listenerKey, String mainDesc, String leftDesc, String rightDesc){
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(listenerKey, this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(8);
        // No carries the left-hand text and Yes the right-hand text; confirmCallBack acts only on
        // Yes.
        btnNameMaps.put(MessageBoxResult.No.getValue(), leftDesc);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), rightDesc);
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        this.getView().showConfirm(mainDesc, StringUtils.EMPTY,
                options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    private void forWardStep(String orgId,String focusPage,String targetPage){
        // Leaving step 5 in edit mode snapshots its edited values into the page cache, so
        // getQtsxDeclareMap can still return them once the declare child page is gone.
        if(OperationStatus.EDIT.name().equalsIgnoreCase(this.getPageCache().get("OperationStatus"))&&
                "5".equalsIgnoreCase(focusPage)){
            String pageId = getPageCache().get("declarepageid");
            IFormView childView = this.getView().getView(pageId);
            if(pageId!=null && childView!=null && BDTAXR_DECLARE_NEW.equalsIgnoreCase(childView.getEntityId())) {
                this.getPageCache().put("QTSX_DeclareUpdateMap", SerializationUtils.toJsonString(getQtsxDeclareMap(false)));
                // Persists the snapshot now, before the target step replaces the child page.
                this.getPageCache().saveChanges();
            }
        }
        this.showInnerTbPage(targetPage,orgId);
    }

    private void nextStep(String orgId,Date startDate,Date endDate,String targetPage){
        // Forward moves need R&D project details for the org and period; with none, an error is
        // shown and the step does not change.
        List<DynamicObject> yfMxList = FzzEditUtils.getYfmxList(Long.parseLong(orgId), startDate, endDate);
        if(yfMxList.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("研发项目信息为空，无需编制辅助账。", "FzzEditPlugin_6",
                    "taxc-rdesd-formplugin", new Object[0]));
            return;
        }
        this.showInnerTbPage(targetPage,orgId);
    }

    private void loadFromHyperLink(Map<String, Object> customParams){
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // All three parameters are required; if any is empty, the header stays unfilled and
        // afterCreateNewData opens no step.
        if(StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz) || StringUtils.isEmpty(orgId)){
            return;
        }
        // The version comes from the end-date suffix: "12-31" gives hsqj, anything else gives
        // dsyj.
        String version = skssqz.endsWith("12-31") ? "hsqj" : "dsyj";
        this.getModel().setValue("orgid",Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");

        this.getModel().setValue("skssqq",startDate);
        this.getModel().setValue("skssqz",endDate);
        this.getModel().setValue("version",version);
        this.getPageCache().put("orgid",orgId);
        setDraftNo(startDate,endDate,Long.parseLong(orgId));
    }

    /**
     * Checks organization, start date, end date and version in that order. It shows the first
     * failure's notification and returns false.
     */
    private boolean checkArg(){
        if(this.getModel().getValue("orgid") == null){
            this.getView().showErrorNotification(ResManager.loadKDString("组织不能为空", "FzzEditPlugin_14", "taxc-rdesd-formplugin", new Object[0]));
            return false;
        }
        Date startDate = (Date)getModel().getValue("skssqq");
        Date endDate = (Date)getModel().getValue("skssqz");
        if(startDate == null ){
            this.getView().showErrorNotification(ResManager.loadKDString("所属税期起不存在", "FzzEditPlugin_8", "taxc-rdesd-formplugin", new Object[0]));
            return false;
        }
        if(endDate == null ){
            this.getView().showErrorNotification(ResManager.loadKDString("所属税期止不存在", "FzzEditPlugin_9", "taxc-rdesd-formplugin", new Object[0]));
            return false;
        }
        if(this.getModel().getValue("version") == null){
            this.getView().showErrorNotification(ResManager.loadKDString("版本不存在", "FzzEditPlugin_10", "taxc-rdesd-formplugin", new Object[0]));
            return false;
        }
        String version = (String) this.getModel().getValue("version");
        boolean suitable = false;
        // && binds tighter than ||, so the pairs are (09-30 with dsyj) or (12-31 with hsqj).
        // Example: start 01-01, end 12-31, version dsyj fails.
        if(DateUtils.format(startDate,"yyyy").equalsIgnoreCase(DateUtils.format(endDate,"yyyy")) &&
                "01-01".equalsIgnoreCase(DateUtils.format(startDate,"MM-dd")) &&
                ( "09-30".equalsIgnoreCase(DateUtils.format(endDate,"MM-dd")) && "dsyj".equalsIgnoreCase(version)||
                        "12-31".equalsIgnoreCase(DateUtils.format(endDate,"MM-dd")) && "hsqj".equalsIgnoreCase(version))){

            suitable = true;
        }
        if(!suitable){
            this.getView().showErrorNotification(ResManager.loadKDString("所属期起、止不满足报表期限要求，请修改", "FzzEditPlugin_11", "taxc-rdesd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Opens a step form in the content tab and updates the step indicators and toolbar buttons. A
     * failed header check stops everything, and the current step is left unchanged.
     */
    public void showInnerTbPage(String focuspage,String orgId){
        if(!checkArg()){
            return;
        }
        this.getPageCache().put(FOCUS_PAGE, focuspage);
        DynamicObject draft = FzzEditUtils.queryDraft(orgId, (Date) getModel().getValue("skssqq"),
                (Date) getModel().getValue("skssqz"));
        String draftNo = draft == null ? null : draft.getString("billno");
        String billStatus = draft == null ? null : draft.getString("billstatus");
        // With no draft yet, the page must be in edit mode; with a draft, a cached status is kept
        // and VIEW is the default.
        if(StringUtils.isEmpty(draftNo)){
            this.getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
        } else {
            String operationStatus = this.getPageCache().get("OperationStatus");
            if(StringUtils.isEmpty(operationStatus)){
                this.getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
            }
        }

        String status = this.getPageCache().get("OperationStatus");
        // 编辑状态下每次进入页签都重新生成页签数据
        if(OperationStatus.EDIT.name().equalsIgnoreCase(status)){
            String skssqq = DateUtils.format((Date) getModel().getValue("skssqq"),"yyyy-MM-dd");
            String skssqz = DateUtils.format((Date) getModel().getValue("skssqz"),"yyyy-MM-dd");
            FzzEditUtils.genTpDataWhenEdit(orgId,skssqq,skssqz,this.getView(),this.getPageCache());
        }
        // The status was set by the branch above, so it holds an enum name here.
        OperationStatus operationStatus = OperationStatus.valueOf(status);
        FormShowParameter param = createShowParameter(focuspage, operationStatus);
        if (param == null) {
            return;
        }
        Map<String, Object> customParams = createCustomParams(focuspage, orgId);
        // readonly is always false; edit or view is passed through the OperationStatus parameter
        // and the show parameter's status.
        customParams.put(READ_ONLY, false);
        customParams.put("OperationStatus", status);
        this.getPageCache().put(NEED_REFRESH, "true");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);

        // The focus page is passed twice, as both arguments; the indicators and the buttons both
        // depend on the step and the status.
        FzzEditUtils.lightenForStatus(DECLARE_PAGE_MAP,focuspage,focuspage,this.getView(),getPageCache());
        FzzEditUtils.setBtnVisible(this.getView(),focuspage,operationStatus,billStatus);

        this.getView().showForm(param);
    }

    private Map<String, Object> createCustomParams(String focuspage, String orgId) {
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("orgid", orgId);
        // Dates use DateUtils' default format pattern, unlike the yyyy-MM-dd strings used for
        // queries.
        customParams.put("skssqq", DateUtils.format((Date) getModel().getValue("skssqq")));
        customParams.put("skssqz", DateUtils.format((Date) getModel().getValue("skssqz")));
        customParams.put("version", getModel().getValue("version"));
        // The root page id lets child step pages reach this view.
        customParams.put("rootPageId", this.getView().getPageId());
        customParams.put("totalsteps",DECLARE_PAGE_MAP.size());
        customParams.put("focuspage", focuspage);
        return customParams;
    }

    private FormShowParameter createShowParameter(String focusPage, OperationStatus operationStatus) {
        // Form and Bill types open the entity directly with the given status. BillList opens the
        // list form with the entity as its bill form id and sets no status. Any other show type
        // returns null, and showInnerTbPage then stops.
        DeclarePageType declarePageType = DECLARE_PAGE_MAP.get(focusPage);
        String entity = declarePageType.getEntity();
        switch (declarePageType.getShowType()) {
            case "Form":
                FormShowParameter param = new FormShowParameter();
                param.setFormId(entity);
                param.setStatus(operationStatus);
                return param;
            case "Bill":
                BillShowParameter billParam = new BillShowParameter();
                billParam.setFormId(entity);
                billParam.setStatus(operationStatus);
                return billParam;
            case "BillList":
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("bos_list");
                listShowParameter.setFormId(entity);
                return listShowParameter;
            default:
                return null;
        }
    }
}
