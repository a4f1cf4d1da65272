package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

/**
 * 平台替身：卡片分录。selectCard 选中一张卡片（没有这一行时不选中）；selectRowsChanged 通知选择行的监听者。
 */
public class CardEntry extends EntryGrid {

    private final List<SelectRowsEventListener> listeners = new ArrayList<>();

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        listeners.add(listener);
    }

    public void selectCard(int row) {
        selectRows(row >= 0 && row < getView().getModel().getEntryRowCount(getKey()) ? new int[]{row} : new int[0]);
    }

    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        SelectRowsEvent event = new SelectRowsEvent(this, newRows, oldRows);
        for (SelectRowsEventListener listener : new ArrayList<>(listeners)) {
            listener.selectRowsChange(event);
        }
    }
}
