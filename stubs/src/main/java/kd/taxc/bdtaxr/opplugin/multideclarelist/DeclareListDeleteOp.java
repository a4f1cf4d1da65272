package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 税务基础替身：多表申报列表的删除操作基类。申报主表行由删除操作删掉后，把删掉的主键交给 businessDelete。
 */
public abstract class DeclareListDeleteOp extends AbstractOperationServicePlugIn {

    public abstract String getModelNumber();

    protected abstract void businessDelete(List<Object> list);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            pks.add(dataEntity.getPkValue());
        }
        businessDelete(pks);
    }
}
