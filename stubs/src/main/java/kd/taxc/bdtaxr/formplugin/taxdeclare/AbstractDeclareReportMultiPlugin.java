package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.FormOperate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 税务基础替身：多表申报的编辑页面插件基类（表格申报引擎不在替身之内）。页面有字段 org、skssqq、skssqz 与 billno。
 * 打开时：从申报列表的行打开（参数有 billno）先 paraCustomParams，组织、所属期起止取自参数 orgid、skssqq、skssqz；
 * 否则取组织（isDefaultOrg 为当前组织，不然 getCustomOrg），再 initPeriod。然后 loadData。
 * loadData：isValidDates 通过后，按模型（替身里为模板类型 bdtaxr_template_type）找所属期内的模板，建申报请求
 * （模型、模板、组织、所属期、编辑、是否重新取数），getBizParams 放进扩展参数与业务参数，经 setRequestModel，
 * 在容器 declarepanel 里打开申报页面 bdtaxr_declare_new（参数 declareRequestData）；申报页面显示的值 showData
 * 也放进本页面的缓存，随后以它调 clientCallBackMethod。打开时没有保存过的申报（申报主表没有该组织、所属期、模板类型
 * 与 getDeclareMainQueryParams 的行）即重新取数。
 * 用户的保存操作（save）由 save() 做：把申报主表行（组织、所属期、模板类型与模板、取数的数据类型 "1"、
 * getBizParams 里申报主表有的字段）写入，已有时更新它。
 */
public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {

    private static final String DECLARE_PAGE = "bdtaxr_declare_new";
    private static final String CONTAINER = "declarepanel";

    protected abstract Long getCustomOrg(Map<String, Object> customParams);

    protected abstract boolean isDefaultOrg();

    protected abstract String getModelNumber();

    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams);

    protected abstract String[] getTaxLimits();

    public abstract void init();

    protected abstract Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg);

    public abstract String getTaxType();

    public abstract String getTemplateType();

    public abstract void clientCallBackMethod(Map<String, String> dataMap, String sheetId);

    protected abstract Map<String, String> getBizParams();

    protected abstract DeclareRequestModel setRequestModel(DeclareRequestModel requestModel);

    protected abstract Map<String, Object> paraCustomParams(Map<String, Object> customParams);

    protected abstract QFilter getDeclareMainQueryParams();

    protected abstract String getUniKey();

    protected abstract boolean viewDialog();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("billno") != null) {
            paraCustomParams(customParams);
            getModel().setValue("org", Long.valueOf((String) customParams.get("orgid")));
            getModel().setValue("skssqq", DateUtils.stringToDate((String) customParams.get("skssqq")));
            getModel().setValue("skssqz", DateUtils.stringToDate((String) customParams.get("skssqz")));
        } else {
            Long orgId = isDefaultOrg() ? Long.valueOf(RequestContext.get().getOrgId()) : getCustomOrg(customParams);
            getModel().setValue("org", orgId);
            initPeriod(getModel(), getPageCache(), String.valueOf(orgId), customParams);
        }
        DynamicObject data = getModel().getDataEntity();
        loadData(data.getDate("skssqq"), data.getDate("skssqz"), Boolean.TRUE,
                !QueryServiceHelper.exists(getDeclareMainTable(), new QFilter[]{declareMainFilter()}));
    }

    /** 取数并显示申报页面 */
    protected void loadData(Date startDate, Date endDate, Boolean needMsg, boolean refresh) {
        if (!Boolean.TRUE.equals(isValidDates(startDate, endDate, needMsg))) {
            return;
        }
        DynamicObject type = QueryServiceHelper.queryOne("bdtaxr_template_type", "id",
                new QFilter[]{new QFilter("number", "=", getTemplateType())});
        Long modelId = type == null ? null : type.getLong("id");
        Long orgId = getModel().getDataEntity().getLong("org.id");
        DynamicObject template = MultiDiTemplateHelper.getTemplateByConfig(modelId, getTemplateType(), String.valueOf(orgId), startDate, endDate);
        if (template == null) {
            getView().showErrorNotification("所属期内没有可用的申报模板。");
            return;
        }
        DeclareRequestModel request = new DeclareRequestModel();
        request.setModelId(modelId);
        request.setTemplateType(getTemplateType());
        request.setTemplateId(template.getLong("id"));
        request.setOrgId(orgId);
        request.setSkssqq(DateUtils.format(startDate));
        request.setSkssqz(DateUtils.format(endDate));
        request.setOperation("edit");
        request.setRefresh(refresh);
        Map<String, String> bizParams = getBizParams();
        request.setExtendParams(new HashMap<>(bizParams));
        request.getBusinessMap().putAll(bizParams);
        request = setRequestModel(request);

        FormShowParameter page = new FormShowParameter();
        page.setFormId(DECLARE_PAGE);
        page.setCustomParam("declareRequestData", SerializationUtils.toJsonString(request));
        page.getOpenStyle().setShowType(ShowType.InContainer);
        page.getOpenStyle().setTargetKey(CONTAINER);
        getView().showForm(page);
        getPageCache().put("childPageId", page.getPageId());
        getPageCache().put("templateId", String.valueOf(template.getLong("id")));
        String showData = getChildPageCache().get("showData");
        getPageCache().put("showData", showData);
        clientCallBackMethod(SerializationUtils.fromJsonString(showData, Map.class), template.getString("name"));
    }

    /** 容器里申报页面的缓存 */
    protected IPageCache getChildPageCache() {
        return getView().getView(getPageCache().get("childPageId")).getPageCache();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if ("save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            args.setCancel(true);
            save();
        }
    }

    /** 保存申报主表行 */
    public void save() {
        DynamicObject data = getModel().getDataEntity();
        DynamicObject main = BusinessDataServiceHelper.loadSingle(getDeclareMainTable(), "id", new QFilter[]{declareMainFilter()});
        main = main != null ? main : BusinessDataServiceHelper.newDynamicObject(getDeclareMainTable());
        main.set("org", data.get("org"));
        main.set("skssqq", DateUtils.getDayFirst(data.getDate("skssqq")));
        main.set("skssqz", DateUtils.getDayFirst(data.getDate("skssqz")));
        main.set("templatetype", getTemplateType());
        main.set("templateid", Long.valueOf(getPageCache().get("templateId")));
        main.set("datatype", "1");
        for (Map.Entry<String, String> param : getBizParams().entrySet()) {
            if (main.getDataEntityType().getProperty(param.getKey()) != null) {
                main.set(param.getKey(), param.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
        getView().showSuccessNotification("保存成功");
    }

    private String getDeclareMainTable() {
        return MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
    }

    /** 本页面组织、所属期、模板类型与 getDeclareMainQueryParams 的申报主表行 */
    private QFilter declareMainFilter() {
        DynamicObject data = getModel().getDataEntity();
        return new QFilter("org", "=", data.getLong("org.id"))
                .and("skssqq", "=", DateUtils.getDayFirst(data.getDate("skssqq")))
                .and("skssqz", "=", DateUtils.getDayFirst(data.getDate("skssqz")))
                .and("templatetype", "=", getTemplateType())
                .and(getDeclareMainQueryParams());
    }
}
