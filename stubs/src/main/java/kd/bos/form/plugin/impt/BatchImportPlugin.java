package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

/**
 * 平台替身：批量引入插件基类。宿主在保存前调用 beforeSave，留在列表里的行才保存。
 */
public class BatchImportPlugin {

    protected void beforeSave(List<ImportBillData> datas, ImportLogger logger) {
    }

    /** 宿主调用：引入的保存前事件，返回留下的行 */
    public List<ImportBillData> importData(List<ImportBillData> datas, ImportLogger logger) {
        beforeSave(datas, logger);
        return datas;
    }

    protected boolean isForceBatch() {
        return false;
    }
}
