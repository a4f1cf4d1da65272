package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

/**
 * 平台替身：向前端发指令的代理。前端不在替身之内，它记下对控件调用的方法与参数（如卡片的背景与图标），即用户看到的样子。
 */
public class ClientViewProxy implements IClientViewProxy {

    private final List<Object[]> invocations = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        invocations.add(new Object[]{key, methodName, args});
    }

    /** 记下的调用：{控件标识, 方法名, 参数数组} */
    public List<Object[]> getInvocations() {
        return invocations;
    }
}
