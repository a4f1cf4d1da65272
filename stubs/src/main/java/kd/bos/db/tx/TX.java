package kd.bos.db.tx;

/**
 * 平台替身：事务。
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
