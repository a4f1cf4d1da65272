package kd.bos.entity.list.column;

/**
 * 平台替身：列表列的描述。
 */
public class AbstractColumnDesc {

    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
