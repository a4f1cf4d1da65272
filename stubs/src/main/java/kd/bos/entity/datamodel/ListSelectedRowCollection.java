package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * 平台替身：列表选中的行。
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
