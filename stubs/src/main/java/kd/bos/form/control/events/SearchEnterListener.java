package kd.bos.form.control.events;

/**
 * 平台替身：搜索框回车的监听者。
 */
public interface SearchEnterListener {

    void search(SearchEnterEvent event);
}
