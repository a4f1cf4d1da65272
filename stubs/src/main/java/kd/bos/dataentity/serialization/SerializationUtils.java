package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.orm.query.QFilter;

/**
 * 平台替身：JSON 序列化，用 fastjson 1.x。过滤条件 QFilter 例外：写成它的 toString() 文本，
 * 按 QFilter.class 读回时用 QFilter.parse，这样过滤条件可以经服务调用传给服务方。
 */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return value instanceof QFilter ? value.toString() : JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        return type == QFilter.class ? type.cast(QFilter.parse(json)) : JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
