/*
 * Keeps a page's data as one DynamicObject, which setData can swap out. The constructor walks the
 * entity type recursively into entryParents so that any field key can be resolved to the header or
 * to its entry. Lookups check the header first, then each entry in declaration order, and an
 * unknown key throws. Rows of a nested entry are reached through the current row of each parent
 * entry. Calls that give no row use the current row, which is 0 until it is set. The handling list
 * holds every change whose propertyChanged calls are still running. If a plugin writes the
 * pre-change value back during one of those calls, the write still marks the data changed, but no
 * new event is dispatched. Creating rows or deleting chosen rows renumbers seq from 1.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 替身宿主：页面的数据模型。数据是页面实体的一个对象；分录字段按行号取值，子分录取父分录当前行下的行。
 * 页面显示之后（afterCreateNewData 之后），setValue 改变了值就触发各插件的 propertyChanged；beginInit 与 endInit 之间不触发，
 * 插件在处理某字段的改动时把它改回改动前的值（撤回这次改动）也不再触发。
 * 分录有序号字段 seq 时，增删行后按行号重排。
 */
public class FormModel implements IDataModel {

    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> entryParents = new LinkedHashMap<>();
    private boolean initializing;
    /** 正在处理的改动：{行对象, 字段, 改动前的值} */
    private final List<Object[]> handling = new ArrayList<>();
    private boolean dataChanged;

    FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
        index(type, null);
    }

    private void index(DynamicObjectType owner, String parent) {
        for (DynamicProperty property : owner.properties()) {
            if ("entry".equals(property.getKind())) {
                entryParents.put(property.getName(), parent);
                index(property.getEntryType(), property.getName());
            }
        }
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    /** 字段所在的分录，表头字段为 null */
    String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (String entry : entryParents.keySet()) {
            if (entryType(entry).getProperty(key) != null) {
                return entry;
            }
        }
        throw new IllegalArgumentException(type.getName() + " 没有字段 " + key);
    }

    /** 表头字段、分录或分录字段的属性；没有为 null */
    DynamicProperty find(String key) {
        if (type.getProperty(key) != null) {
            return type.getProperty(key);
        }
        for (String entry : entryParents.keySet()) {
            if (entryType(entry).getProperty(key) != null) {
                return entryType(entry).getProperty(key);
            }
        }
        return null;
    }

    DynamicProperty property(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : entryType(entry).getProperty(key);
    }

    private DynamicObjectType entryType(String entry) {
        String parent = entryParents.get(entry);
        DynamicObjectType owner = parent == null ? type : entryType(parent);
        return owner.getProperty(entry).getEntryType();
    }

    private DynamicObject row(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = row(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = row(key, row);
        if (owner == null) {
            return;
        }
        Object oldValue = owner.get(key);
        owner.set(key, value);
        Object newValue = owner.get(key);
        boolean revert = handling.stream().anyMatch(change -> change[0] == owner && key.equals(change[1]) && Values.eq(change[2], newValue));
        if (!initializing && view.isShown() && !Values.eq(oldValue, newValue)) {
            dataChanged = true;
            if (revert) {
                return;
            }
            Object[] change = {owner, key, oldValue};
            PropertyChangedArgs args = new PropertyChangedArgs(property(key), new ChangeData[]{new ChangeData(owner, row, oldValue, newValue)});
            handling.add(change);
            try {
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    plugin.propertyChanged(args);
                }
            } finally {
                handling.remove(change);
            }
        }
    }

    /** 子分录 parentRow 行下第 row 行的字段 */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String parent = entryParents.get(entryOf(key));
        int current = getEntryCurrentRowIndex(parent);
        setEntryCurrentRowIndex(parent, parentRow);
        setValue(key, value, row);
        setEntryCurrentRowIndex(parent, current);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryParents.get(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = getEntryEntity(parent);
        int parentRow = getEntryCurrentRowIndex(parent);
        return parentRow >= 0 && parentRow < parents.size() ? parents.get(parentRow).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(entryType(entryKey), null);
    }

    /** 第 startRowIndex 行到 endRowIndex 行（不含）的行，超出的部分不取 */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int endRowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int start = Math.max(0, Math.min(startRowIndex, rows.size()));
        return rows.subList(start, Math.max(start, Math.min(endRowIndex, rows.size()))).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entries = getEntryEntity(entryKey);
        List<DynamicObject> removed = new ArrayList<>();
        for (int row : rows) {
            removed.add(entries.get(row));
        }
        entries.removeAll(removed);
        renumber(entries);
    }

    /** 分录有序号 seq 时按行号重排（从 1 起） */
    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
