package kd.bos.form;

/**
 * 平台替身：向前端发指令的代理（接口）。实现在 kd.bos.mvc.form.ClientViewProxy。
 */
public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
