package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

/**
 * 税务基础替身：JSON 工具（fastjson）。
 */
public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
