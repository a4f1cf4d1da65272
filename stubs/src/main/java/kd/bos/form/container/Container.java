package kd.bos.form.container;

import kd.bos.form.control.Control;

/**
 * 平台替身：容器控件（如弹性面板，可点击，点击经页面派发给登记了它的插件）。
 */
public class Container extends Control {
}
