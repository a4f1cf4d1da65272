package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 税务基础替身：线程池。任务在调用者的线程里运行，交回已完成的 Future，
 * 所以任务保存的数据在下一行读取时已在。
 */
public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public <T> Future<T> submitFutrue(Callable<T> callable) {
        FutureTask<T> future = new FutureTask<>(callable);
        future.run();
        return future;
    }

    /** 每个分片一个 Future */
    public List<Future<Object>> submitReturnFuture(Task<?> task) {
        List<Future<Object>> futures = new ArrayList<>();
        for (List<DynamicObject> partition : task.getValue()) {
            futures.add(submitFutrue(() -> task.executor(partition)));
        }
        return futures;
    }
}
