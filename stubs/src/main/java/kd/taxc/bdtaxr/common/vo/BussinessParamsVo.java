package kd.taxc.bdtaxr.common.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 税务基础替身：交给动态行取数类的业务参数；扩展参数里有申报请求的扩展参数与模板参数类算出的参数。
 */
public class BussinessParamsVo {

    private final Map<String, Object> extendParams = new HashMap<>();

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
