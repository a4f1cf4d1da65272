package kd.bos.fileservice;

/**
 * 平台替身：文件服务工厂。
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
