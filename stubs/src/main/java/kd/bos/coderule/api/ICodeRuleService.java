package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 平台替身：编码规则服务。readNumber 看下一个编号而不占用，getNumber 占用它（规则见 CodeRuleServiceHelper）。
 */
public interface ICodeRuleService {

    String readNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
