/*
 * Creates an entity row through the platform, fills it from alternating field-name and value
 * arguments, and saves it. The helpers then return the saved object or its id, or parse yyyy-MM-dd
 * text into a date for those arguments.
 */
package kd.taxc.rdesd.formplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 测试数据：用平台的新建、保存调用放入行。
 */
final class Data {

    private Data() {
    }

    /**
     * values is read in name, value pairs, so its length must be even, and every name must be a
     * String.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    static long id(String entity, Object... values) {
        return save(entity, values).getLong("id");
    }

    static Date date(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }
}
