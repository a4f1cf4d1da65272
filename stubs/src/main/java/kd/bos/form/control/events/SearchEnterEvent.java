package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * 平台替身：搜索框回车事件（输入的文本）。
 */
public class SearchEnterEvent extends EventObject {

    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
