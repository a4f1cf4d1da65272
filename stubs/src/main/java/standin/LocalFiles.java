package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * 替身宿主：文件服务与临时文件缓存写入的本地文件夹（系统属性 standin.files，缺省为临时目录下的 rdesd-standin-files）。
 */
public final class LocalFiles {

    private LocalFiles() {
    }

    /** 文件服务里的路径对应的本地文件 */
    public static Path resolve(String path) {
        String folder = System.getProperty("standin.files", Paths.get(System.getProperty("java.io.tmpdir"), "rdesd-standin-files").toString());
        return Paths.get(folder, path.startsWith("/") ? path.substring(1) : path);
    }

    /** 把流写到文件服务里的路径，返回本地文件 */
    public static Path write(String path, InputStream in) {
        Path file = resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
