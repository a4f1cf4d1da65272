/*
 * Runs an entity's operation or import through plug-in classes bound in the merged
 * operations.json, read once into a static field, with the in-memory Store doing the save, delete
 * or disable step. Rows that a validator reports skip the transaction events, and if none pass,
 * the result holds only the validation messages. Import passes the rows through each import
 * plug-in in turn, then saves what is left and logs each save message as a failure.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 替身宿主：运行实体的操作与引入。绑定来自各模块的 metadata/operations.json：
 * 实体 -> 操作标识 -> 操作插件类名（按序）；键 "import" 列引入插件。
 * 操作按平台顺序：onPreparePropertys、onAddValidators、各校验器（有错误的行不再执行）、
 * beforeExecuteOperationTransaction、beginOperationTransaction、平台动作（save 保存、delete 删除、
 * disable 置 enable 为 "0"，其余操作没有平台动作）、endOperationTransaction、afterExecuteOperationTransaction。
 */
public final class Operations {

    private static JSONObject bindings;

    private Operations() {
    }

    public static OperationResult execute(String entity, String operationKey, DynamicObject... dataEntities) {
        List<AbstractOperationServicePlugIn> plugIns = newInstances(entity, operationKey);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validators));

        OperationResult result = new OperationResult();
        ExtendedDataEntity[] rows = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        Set<ExtendedDataEntity> refused = new HashSet<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setDataEntities(rows);
            validator.validate();
            validator.getErrors().forEach((row, messages) -> {
                refused.add(row);
                result.getMessages().addAll(messages);
            });
        }
        DynamicObject[] passed = Arrays.stream(rows).filter(row -> !refused.contains(row))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (passed.length == 0) {
            return result;
        }
        plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, passed)));
        if ("save".equals(operationKey)) {
            // Ids are assigned only after beforeExecuteOperationTransaction, so new rows reach
            // that event without pks.
            Arrays.stream(passed).forEach(Store::assignIds);
        }
        plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, passed)));
        List<Object> pks = new ArrayList<>();
        Arrays.stream(passed).forEach(dataEntity -> pks.add(dataEntity.getPkValue()));
        switch (operationKey) {
            case "save":
                Store.save(passed);
                break;
            case "delete":
                Store.delete(entity, pks);
                break;
            case "disable":
                Arrays.stream(passed).forEach(dataEntity -> dataEntity.set("enable", "0"));
                Store.save(passed);
                break;
            default:
                break;
        }
        plugIns.forEach(plugIn -> plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, passed)));
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, passed)));
        result.getSuccessPkIds().addAll(pks);
        return result;
    }

    /** 引入：各行（引入文件的 JSON，基础资料给编码）先经引入插件的 beforeSave，留下的行经保存操作入库 */
    public static ImportLogger importData(String entity, List<JSONObject> rows) {
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            datas.add(new ImportBillData(rows.get(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        for (BatchImportPlugin plugIn : Operations.<BatchImportPlugin>newInstances(entity, "import")) {
            datas = plugIn.importData(datas, logger);
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData data : datas) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            Store.fill(object, data.getData());
            objects.add(object);
        }
        OperationResult result = execute(entity, "save", objects.toArray(new DynamicObject[0]));
        result.getMessages().forEach(message -> logger.log(0, message).fail());
        return logger;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> newInstances(String entity, String key) {
        if (bindings == null) {
            bindings = Resources.merged("metadata/operations.json");
        }
        List<T> plugIns = new ArrayList<>();
        JSONObject operations = bindings.getJSONObject(entity);
        JSONArray classes = operations == null ? null : operations.getJSONArray(key);
        for (Object className : classes == null ? new JSONArray() : classes) {
            try {
                plugIns.add((T) Class.forName((String) className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法创建插件 " + className, e);
            }
        }
        return plugIns;
    }
}
