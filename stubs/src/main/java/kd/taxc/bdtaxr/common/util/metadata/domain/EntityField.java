package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 税务基础替身：实体字段的描述（字段类型为 Text、Decimal、Date、Combo、Basedata 等）。
 */
public class EntityField {

    private String entityId;
    private String entityName;
    private String fieldId;
    private String fieldType;
    private String fieldName;
    private int maxLength;
    private int precision;
    private int scale;
    private List<ValueMapItem> comboItems;
    private String baseEntityId;
    private String displayProp;
    private String ewblxh;
    private String ewblName;
    private String format;
    private String excelFormatter;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEwblxh() {
        return ewblxh;
    }

    public void setEwblxh(String ewblxh) {
        this.ewblxh = ewblxh;
    }

    public String getEwblName() {
        return ewblName;
    }

    public void setEwblName(String ewblName) {
        this.ewblName = ewblName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getExcelFormatter() {
        return excelFormatter;
    }

    public void setExcelFormatter(String excelFormatter) {
        this.excelFormatter = excelFormatter;
    }
}
