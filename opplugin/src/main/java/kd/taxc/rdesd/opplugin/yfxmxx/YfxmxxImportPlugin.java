/*
 * Checks rows before a batch import saves them. The org number and base project number are read
 * from every row. One query loads the bastax_taxproject records that match both lists. Each row's
 * org#project pair must equal the pair of some loaded record. Rows that fail are logged against
 * their start row and dropped from the batch, so only matching rows are saved.
 */
package kd.taxc.rdesd.opplugin.yfxmxx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 研发项目信息导入插件
 */
public class YfxmxxImportPlugin extends BatchImportPlugin {
    private List<String> orgList = new ArrayList<>();
    private List<String> baseprojectList = new ArrayList<>();

    @Override
    protected void beforeSave(List<ImportBillData> datas, ImportLogger logger) {
        super.beforeSave(datas, logger);
        // Both lists are rebuilt on every call. This means the field values reflect only the
        // latest batch.
        orgList = datas.stream().map(o -> o.getData().getJSONObject("org").getString("number")).collect(Collectors.toList());
        baseprojectList = datas.stream().map(o -> o.getData().getJSONObject("baseproject").getString("number")).collect(Collectors.toList());
        QFilter orgFilter = new QFilter("taxorg.number", "in", orgList);
        QFilter baseprojectFilter = new QFilter("number", "in", baseprojectList);
        DynamicObject[] baseprojects = BusinessDataServiceHelper.load("bastax_taxproject", "taxorg,number", new QFilter[]{orgFilter, baseprojectFilter});
        // Keys are built from the loaded records, for example "T01#P01". The two "in" filters are
        // independent, so checking exact pairs here also rejects rows whose org and project each
        // exist but not together.
        List<String> results = Arrays.stream(baseprojects).map(o -> o.getString("taxorg.number") + "#" + o.getString("number")).distinct().collect(Collectors.toList());
        Iterator<ImportBillData> iterator = datas.iterator();  // 遍历datas
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            String orgNumber = data.getData().getJSONObject("org").getString("number");
            String baseprojectNumber = data.getData().getJSONObject("baseproject").getString("number");
            String result = orgNumber + "#" + baseprojectNumber;
            Integer row = data.getStartIndex();
            int index = results.indexOf(result);
            // If T01#P01 is the only loaded key, a row with org T01 and project P02 forms
            // "T01#P02", indexOf gives -1, and the row fails.
            if (index == -1) {
                logger.log(row, String.format(ResManager.loadKDString("税务组织%1$s不存在税务项目编码%2$s。", "YfxmxxImportPlugin_0", "taxc-rdesd-opplugin", new Object[0]), orgNumber, baseprojectNumber)).fail();
                // Removal goes through the iterator so the ongoing loop over datas stays valid.
                this.remove(datas, iterator);
            }
        }
    }

    protected boolean isForceBatch() {
        return true;
    }

    private void remove(List<ImportBillData> data, Iterator<ImportBillData> iterator) {
        if (ObjectUtils.isNotEmpty(data)) {
            iterator.remove();
        }
    }
}
