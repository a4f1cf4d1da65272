package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 平台替身：引入日志。log 记下一行的信息，fail 把该行记为失败；宿主据此报告失败行。
 */
public class ImportLogger {

    private final Map<Integer, String> failed = new LinkedHashMap<>();
    private Integer row;
    private String message;

    public ImportLogger log(Integer row, String message) {
        this.row = row;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        failed.put(row, message);
        return this;
    }

    /** 失败行：行号 -> 信息 */
    public Map<Integer, String> getFailed() {
        return failed;
    }
}
