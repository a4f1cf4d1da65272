package kd.bos.entity.operate;

/**
 * 平台替身：空操作（只触发插件事件）。
 */
public class Donothing extends FormOperate {

    public Donothing(String operateKey) {
        super(operateKey);
    }
}
