package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 平台替身：平台服务的工厂。替身里只有编码规则服务 ICodeRuleService，转给 CodeRuleServiceHelper。
 */
public class ServiceFactory {

    public static <T> T getService(Class<T> serviceType) {
        if (serviceType != ICodeRuleService.class) {
            throw new IllegalArgumentException("替身没有这个服务：" + serviceType.getName());
        }
        return serviceType.cast(new ICodeRuleService() {
            @Override
            public String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
                return CodeRuleServiceHelper.readNumber(entityNumber, dataEntity, orgId);
            }

            @Override
            public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
                return CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, orgId);
            }
        });
    }
}
