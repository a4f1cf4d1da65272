package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 平台替身：异常工具。
 */
public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
