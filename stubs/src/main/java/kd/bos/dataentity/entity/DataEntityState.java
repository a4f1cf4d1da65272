package kd.bos.dataentity.entity;

/**
 * 平台替身：对象的状态（是否来自数据库）。内存库按主键是否已存判断新旧，这里只记下标志。
 */
public class DataEntityState {

    private boolean fromDatabase;

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
