package kd.bos.logging;

/**
 * 平台替身：日志接口。
 */
public interface Log {

    void info(String message, Object... args);

    void error(String message);

    void error(String message, Throwable e);
}
