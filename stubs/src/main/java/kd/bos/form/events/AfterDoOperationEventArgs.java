package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 平台替身：操作执行后事件参数（操作标识、来源、结果）。
 */
public class AfterDoOperationEventArgs {

    private final String operateKey;
    private final Object source;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(String operateKey, Object source, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.source = source;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Object getSource() {
        return source;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
