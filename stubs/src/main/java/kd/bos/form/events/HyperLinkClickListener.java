package kd.bos.form.events;

/**
 * 平台替身：超链接点击监听。
 */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
