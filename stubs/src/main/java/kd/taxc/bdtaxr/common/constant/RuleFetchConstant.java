package kd.taxc.bdtaxr.common.constant;

/**
 * 税务基础替身：取数规则的常量接口（本项目不用其中的常量，只实现它）。
 */
public interface RuleFetchConstant {
}
