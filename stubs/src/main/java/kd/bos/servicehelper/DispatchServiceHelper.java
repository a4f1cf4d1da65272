package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import kd.taxc.tctb.mservice.OrgCheckService;
import kd.taxc.tctb.mservice.OrgService;

/**
 * 平台替身：微服务调用。按“云/应用/服务名”找到替身里的服务实现（只有税务基础 tctb 应用的 OrgService、
 * OrgCheckService），按方法名与参数个数反射调用服务的公有实例方法，方法抛的异常原样抛出；没有这个服务或方法即报错。
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of(
            "taxc/tctb/OrgService", new OrgService(),
            "taxc/tctb/OrgCheckService", new OrgCheckService());

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        Object service = SERVICES.get(key);
        if (service == null) {
            throw new IllegalArgumentException("服务不存在：" + key);
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                    && Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("服务 " + key + " 没有方法 " + methodName + "（" + args.length + " 个参数）");
    }
}
