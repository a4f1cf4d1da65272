package kd.bos.fileservice;

import standin.LocalFiles;

/**
 * 平台替身：附件文件服务。上传写进本地文件夹（standin.LocalFiles），返回文件的路径。
 */
public class FileService {

    public String upload(FileItem item) {
        LocalFiles.write(item.getPath(), item.getInputStream());
        return item.getPath();
    }
}
