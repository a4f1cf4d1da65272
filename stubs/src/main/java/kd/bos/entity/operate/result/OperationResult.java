package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 平台替身：操作结果。没有任何行被校验拒绝时为成功；messages 是校验器给出的提示。
 */
public class OperationResult {

    private final List<String> messages = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
