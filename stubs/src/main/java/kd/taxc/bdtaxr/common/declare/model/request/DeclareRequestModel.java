package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 税务基础替身：打开申报页面（bdtaxr_declare_new）的请求：模型、组织、模板、所属期、查看或编辑、是否重新取数、业务参数与扩展参数。
 * 以 JSON 随页面参数 declareRequestData 传递。
 */
public class DeclareRequestModel {

    private Long id;
    private Long modelId;
    private Long orgId;
    private String templateType;
    private Long templateId;
    private String skssqq;
    private String skssqz;
    private String operation;
    private boolean refresh;
    private String sheetName;
    private Map<String, String> businessMap = new HashMap<>();
    private Map<String, Object> extendParams;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** 多表申报的模型 id（替身里是申报的模板类型 bdtaxr_template_type 的 id） */
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isRefresh() {
        return refresh;
    }

    /** 是否重新取数（没有保存过的申报时） */
    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        this.businessMap = businessMap;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
}
