package kd.bos.form.control;

/**
 * 平台替身：标签控件（可点击，点击经页面派发给登记了它的插件）。
 */
public class Label extends Control {
}
