package kd.bos.entity.operate;

/**
 * 平台替身：表单操作，BeforeDoOperationEventArgs.getSource() 给出它。
 */
public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
