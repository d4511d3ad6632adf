/*
 * Stand-in for LiteFileLoader (hange.litefileloader): lists a directory (folders first, then by
 * name) through a filter, and keeps the current directory within a root.
 */
package hange.litefileloader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileLoader {
    private File rootDir;
    private File currentDir;
    private FileFilter fileFilter = f -> true;
    private final List<FileListItem> items = new ArrayList<>();
    private LoadListener listener;
    private Runnable onLoaded;

    /** A new listener hears of the directory already loaded. */
    public void setLoadListener(LoadListener listener) {
        this.listener = listener;
        if (listener != null && currentDir != null) refresh();
    }

    public void setOnLoaded(Runnable onLoaded) {
        this.onLoaded = onLoaded;
    }

    public List<FileListItem> getItems() {
        return items;
    }

    public void refresh() {
        if (currentDir == null) return;
        if (listener != null) listener.onLoadStarted();
        File[] files = currentDir.listFiles(fileFilter);
        if (files == null) {
            if (listener != null) listener.onLoadFailed(currentDir);
            return;
        }
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        items.clear();
        for (File f : files) items.add(new FileListItem(f));
        if (onLoaded != null) onLoaded.run();
        if (listener != null) {
            List<FileListItem> chain = new ArrayList<>();
            for (File f = currentDir; f != null; f = f.getParentFile()) {
                chain.add(new FileListItem(f));
                if (f.equals(rootDir)) break;
            }
            Collections.reverse(chain);
            listener.onDirectoryChanged(currentDir, chain);
        }
    }

    public File getCurrentDir() {
        return currentDir;
    }

    public void setCurrentDir(File dir) {
        currentDir = dir;
        refresh();
    }

    public File getRootDir() {
        return rootDir;
    }

    public void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }

    public void setFileFilter(FileFilter filter) {
        fileFilter = filter;
    }

    /** Moves up one level, never above the root. */
    public void goBack() {
        if (currentDir != null && !currentDir.equals(rootDir) && currentDir.getParentFile() != null) {
            setCurrentDir(currentDir.getParentFile());
        }
    }
}
