package kd.bos.form.control;

import standin.FormView;

/**
 * 平台替身：按钮。click 如同用户点击：经页面通知点击的监听者，按钮绑定了操作时再执行该操作。
 */
public class Button extends Control {

    public void click() {
        FormView.of(getView()).click(getKey());
    }
}
