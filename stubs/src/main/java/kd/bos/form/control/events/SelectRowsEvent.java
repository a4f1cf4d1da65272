package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

/**
 * 平台替身：选择行变化事件（新选中的行与原来选中的行）。
 */
public class SelectRowsEvent extends EventObject {

    private final List<Integer> newRows;
    private final List<Integer> oldRows;

    public SelectRowsEvent(Object source, List<Integer> newRows, List<Integer> oldRows) {
        super(source);
        this.newRows = newRows;
        this.oldRows = oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }
}
