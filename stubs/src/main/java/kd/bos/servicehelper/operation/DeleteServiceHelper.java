package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * 平台替身：删除服务，从内存库删除。
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, Store.ids(entityName, filters, null, -1));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type.getName(), Arrays.asList(pks));
    }
}
