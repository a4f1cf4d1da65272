package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

/**
 * 税务基础替身：分批保存任务，每批 1000 行。
 */
public class PartitionSaveTask extends Task<Object> {

    private final List<DynamicObject> rows;

    public PartitionSaveTask(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(rows, 1000);
    }

    @Override
    public Object executor(List<DynamicObject> partition) {
        return SaveServiceHelper.save(partition.toArray(new DynamicObject[0]));
    }
}
