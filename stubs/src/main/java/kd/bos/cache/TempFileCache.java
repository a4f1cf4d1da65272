package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import standin.LocalFiles;

/**
 * 平台替身：临时文件缓存。文件写进本地文件夹（standin.LocalFiles），给出它的 file: 地址；不做过期。
 */
public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeout) {
        return LocalFiles.write("tempfile/" + UUID.randomUUID() + "/" + name, in).toUri().toString();
    }
}
