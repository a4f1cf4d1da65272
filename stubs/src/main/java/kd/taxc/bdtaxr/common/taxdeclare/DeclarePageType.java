package kd.taxc.bdtaxr.common.taxdeclare;

/**
 * 税务基础替身：分步编制页面的类型（页面标识与打开方式）。研发辅助账编制的五步页面标识由替身命名。
 */
public enum DeclarePageType {

    RDESD_FZZBZ_PAGE1("rdesd_fzzbz_page1", "Bill"),
    RDESD_FZZBZ_PAGE2("rdesd_fzzbz_page2", "Bill"),
    RDESD_FZZBZ_PAGE3("rdesd_fzzbz_page3", "Bill"),
    RDESD_FZZBZ_PAGE4("rdesd_fzzbz_page4", "Bill"),
    RDESD_FZZBZ_PAGE5("rdesd_fzzbz_page5", "Bill");

    private final String entity;
    private final String showType;

    DeclarePageType(String entity, String showType) {
        this.entity = entity;
        this.showType = showType;
    }

    public String getEntity() {
        return entity;
    }

    public String getShowType() {
        return showType;
    }
}
