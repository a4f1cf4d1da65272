package kd.taxc.bdtaxr.common.enums;

/**
 * 税务基础替身：多表申报的模型及其申报主表。
 */
public enum MultiTableEnum {

    TSD001("TSD001", "tpo_declare_main_tsd");

    private final String model;
    private final String declareMainTable;

    MultiTableEnum(String model, String declareMainTable) {
        this.model = model;
        this.declareMainTable = declareMainTable;
    }

    public String getModel() {
        return model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    /** 按模型编码找多表申报的模型 */
    public static MultiTableEnum getMultiTableByModelNumber(String model) {
        for (MultiTableEnum value : values()) {
            if (value.model.equals(model)) {
                return value;
            }
        }
        throw new IllegalArgumentException("没有这个多表申报的模型：" + model);
    }
}
