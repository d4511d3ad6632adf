/*
 * Stand-in for the LiteFileLoader file browser library (hange.litefileloader), which no registry
 * serves: one row of the file list.
 */
package hange.litefileloader;

import java.io.File;

public class FileListItem {
    private File file;

    public FileListItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
