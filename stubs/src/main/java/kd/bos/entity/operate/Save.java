package kd.bos.entity.operate;

/**
 * 平台替身：保存操作。
 */
public class Save extends FormOperate {

    public Save(String operateKey) {
        super(operateKey);
    }
}
