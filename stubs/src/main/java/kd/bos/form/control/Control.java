package kd.bos.form.control;

import kd.bos.form.IFormView;

/**
 * 平台替身：控件基类（按标识从视图取得）。
 */
public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    /** 宿主创建控件后调用 */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
