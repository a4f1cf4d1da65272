package kd.bos.dataentity.resource;

/**
 * 平台替身：多语言资源。只有简体中文，返回原文；有参数时按 String.format 填入。
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
