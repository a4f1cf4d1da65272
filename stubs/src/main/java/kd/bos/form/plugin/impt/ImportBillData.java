package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * 平台替身：引入文件里的一行（JSON 数据与其在文件中的行号）。
 */
public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public Integer getStartIndex() {
        return startIndex;
    }
}
