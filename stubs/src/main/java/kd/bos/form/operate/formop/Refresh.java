package kd.bos.form.operate.formop;

import kd.bos.entity.operate.FormOperate;

/**
 * 平台替身：刷新操作。
 */
public class Refresh extends FormOperate {

    public Refresh(String operateKey) {
        super(operateKey);
    }
}
