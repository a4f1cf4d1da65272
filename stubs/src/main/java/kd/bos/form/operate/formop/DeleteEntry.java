package kd.bos.form.operate.formop;

import kd.bos.entity.operate.FormOperate;

/**
 * 平台替身：删除分录行操作。
 */
public class DeleteEntry extends FormOperate {

    public DeleteEntry(String operateKey) {
        super(operateKey);
    }
}
