package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 税务基础替身：申报模板动态行的取数类。申报页面为模板的每个动态行调用 query，
 * 第 i 个 Map（键为 "实体#字段"）填动态行的第 i 行。
 */
public abstract class AbstractDynamicListBasePlugin {

    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
