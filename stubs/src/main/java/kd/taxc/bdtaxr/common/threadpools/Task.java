package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 税务基础替身：分片任务。getValue 给出各分片，线程池对每片调用 executor。
 */
public abstract class Task<T> {

    public abstract List<List<DynamicObject>> getValue();

    public abstract T executor(List<DynamicObject> partition);
}
