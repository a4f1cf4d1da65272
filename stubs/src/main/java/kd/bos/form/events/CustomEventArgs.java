package kd.bos.form.events;

import java.util.EventObject;

/**
 * 平台替身：前端自定义控件发来的事件（事件名）。
 */
public class CustomEventArgs extends EventObject {

    private final String eventName;

    public CustomEventArgs(Object source, String eventName) {
        super(source);
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
