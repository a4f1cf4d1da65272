package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 平台替身：日志工厂，写入 java.util.logging；"{}" 依次换成参数。
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                if (logger.isLoggable(Level.INFO)) {
                    for (Object arg : args) {
                        message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    logger.info(message);
                }
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }
        };
    }
}
