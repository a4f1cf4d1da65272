package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 税务基础替身：取数引擎任务。线程池调用 execute；getFutureList 把各分片任务的结果行合起来。
 */
public abstract class EngineTask<M, R> implements Callable<R> {

    private RequestContext ctx;
    private M engineModel;

    public abstract R execute();

    @Override
    public R call() {
        return execute();
    }

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public M getEngineModel() {
        return engineModel;
    }

    public void setEngineModel(M engineModel) {
        this.engineModel = engineModel;
    }

    @SuppressWarnings("unchecked")
    protected List<DynamicObject> getFutureList(List<Future<Object>> futures) throws Exception {
        List<DynamicObject> rows = new ArrayList<>();
        for (Future<Object> future : futures) {
            rows.addAll((List<DynamicObject>) future.get());
        }
        return rows;
    }
}
