package kd.taxc.bdtaxr.common.constant;

/**
 * 税务基础替身：税务云的应用及其税种类别。替身里只有研发费用加计扣除应用 rdesd。
 */
public enum TaxAppEnum {

    RDESD("rdesd", "rdesd");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    /** 按应用 id 找应用；没有为 null */
    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum value : values()) {
            if (value.appId.equals(appId)) {
                return value;
            }
        }
        return null;
    }
}
