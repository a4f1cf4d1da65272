package kd.bos.form.events;

/**
 * 平台替身：操作执行前事件参数，可取消。
 */
public class BeforeDoOperationEventArgs {

    private final Object source;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
