package kd.bos.form;

/**
 * 平台替身：页面的配置。替身里只有页面所属的应用（打开页面时的应用，缺省为页面注册的 appid）。
 */
public class FormConfig {

    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
