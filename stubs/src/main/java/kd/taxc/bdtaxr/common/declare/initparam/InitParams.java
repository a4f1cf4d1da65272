package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * 税务基础替身：申报模板的参数类。申报页面按模板配置的类调用它，得到的参数名 -> 值用来填模板的单元格，
 * 并随扩展参数交给动态行的取数类；模板取数公式 {P[参数名]} 也取它们。
 */
public interface InitParams {

    /** 缺省的参数：请求的业务参数（businessMap）的副本，可再添 */
    default Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        return requestModel.getBusinessMap() == null ? new HashMap<>() : new HashMap<>(requestModel.getBusinessMap());
    }
}
