/*
 * Binds the inherited declare-list delete operation to the TSD001 model. businessDelete is left
 * empty, so no extra deletion step runs.
 */
package kd.taxc.rdesd.opplugin.yhmxb;

import java.util.List;

import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;

/**
 * @Description 优惠明细表删除
 */
public class DiscountsTnfoDelete extends DeclareListDeleteOp {


    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected void businessDelete(List<Object> list) {

    }
}
