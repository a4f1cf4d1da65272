package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

/**
 * 平台替身：下拉字段属性，下拉项来自元数据。
 */
public class ComboProp extends DynamicProperty {

    public ComboProp(String name, Map<String, String> items) {
        super(name, "combo", null, items, null);
    }

    /** 下拉值对应的名称 */
    public String getItemByName(String value) {
        return getItems().get(value);
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        getItems().forEach((value, name) -> items.add(new ValueMapItem(value, new LocaleString(name))));
        return items;
    }
}
