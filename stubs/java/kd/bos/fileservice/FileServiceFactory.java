// Stand-in for the platform: the file services; attachments live in the folder named by the system property fileservice.root.
package kd.bos.fileservice;

import java.nio.file.Paths;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new FileService(Paths.get(System.getProperty("fileservice.root", "target/attachments")));
    }
}
