package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.HashMap;
import java.util.Map;

/**
 * 税务基础替身：申报页面的数据（单元格 "实体#行#字段" -> 值），申报页面把它放在页面缓存 "declareData" 下。
 */
public class DeclareResponseModel {

    private Map<String, String> data = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
