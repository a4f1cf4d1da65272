package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 平台替身：分录删除行之后的事件（分录属性与删掉的行号）。
 */
public class AfterDeleteRowEventArgs {

    private final DynamicProperty entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(DynamicProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public DynamicProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
