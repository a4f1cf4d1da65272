package kd.bos.entity.datamodel.events;

import java.util.Map;

/**
 * 平台替身：引入数据前事件参数（引入文件一行的原始数据）。
 */
public class BeforeImportDataEventArgs {

    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
