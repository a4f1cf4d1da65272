package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 平台替身：准备字段事件参数。内存库总是载入完整对象，所列字段只作记录。
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
