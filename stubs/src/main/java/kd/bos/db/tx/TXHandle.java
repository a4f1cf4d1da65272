package kd.bos.db.tx;

import standin.Store;

/**
 * 平台替身：事务句柄。开始时记下内存库，标记回滚后关闭时恢复它。
 */
public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // Unlike the platform's handle, which ends a database transaction, close here only
        // restores the snapshot when marked.
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
