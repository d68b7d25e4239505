// Stand-in for the platform: the attachment file service, files kept in a folder on this machine.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    /** Opens a stored file by the address upload gave it. */
    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(root.resolve(url));
    }

    /** Stores a copy of a file and returns its address. */
    public String upload(Path file) throws IOException {
        String url = UUID.randomUUID().toString().replace("-", "") + "/" + file.getFileName();
        Files.createDirectories(root.resolve(url).getParent());
        Files.copy(file, root.resolve(url));
        return url;
    }
}
