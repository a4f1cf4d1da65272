/*
 * Runs every registered engine task for each EngineModel and concatenates the records they return.
 * For each model, one new task per supplier receives the request context and the model and is
 * submitted to the thread pool. The method waits for all of that model's futures before moving to
 * the next model, so models are processed one after another while the tasks of one model run side
 * by side.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;

import org.apache.commons.collections4.CollectionUtils;

//取数引擎工具类
public class ExpenseEngineUtils {

    /**
     * The list holds suppliers, not instances, so each model gets its own task object.
     * DataGatherEngine is the only supplier registered here.
     */
    private static final List<Supplier<EngineTask<EngineModel, List<DynamicObject>>>> ENGINE_TASK_LIST;

    static {
        ENGINE_TASK_LIST = new ArrayList<>();
        // 加入费用归集取数引擎
        ENGINE_TASK_LIST.add(DataGatherEngine::new);
    }

    /**
     * 调用取数引擎
     */
    public static List<DynamicObject> execute(RequestContext context, List<EngineModel> engineModels) throws InterruptedException, ExecutionException, TimeoutException {
        List<Future> futures = new ArrayList<>(ENGINE_TASK_LIST.size());
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (EngineModel engineModel : engineModels) {
            for (Supplier<EngineTask<EngineModel, List<DynamicObject>>> taskSupplier : ENGINE_TASK_LIST) {
                // 每次调用新建任务，并发的请求各用各的模型与上下文
                EngineTask<EngineModel, List<DynamicObject>> task = taskSupplier.get();
                task.setCtx(context);
                task.setEngineModel(engineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
            }
            // Each wait is capped at 300 seconds. A timeout or a task failure is thrown out of
            // execute, and the records already collected are not returned.
            for (Future future : futures) {
                List<DynamicObject> result = (List<DynamicObject>) future.get(5 * 60, TimeUnit.SECONDS);
                // Null or empty results are skipped.
                if (CollectionUtils.isNotEmpty(result)) {
                    dynamicObjects.addAll(result);
                }
            }
            // Clearing the list stops the next model's loop from waiting on this model's futures
            // again.
            futures.clear();
        }
        return dynamicObjects;
    }

}
