/*
 * Stand-in for LiteFileLoader (hange.litefileloader): hears of directory loads. pathChain holds
 * the folders from the root down to the new directory.
 */
package hange.litefileloader;

import java.io.File;
import java.util.List;

public interface LoadListener {
    void onDirectoryChanged(File directory, List<FileListItem> pathChain);

    void onLoadFailed(File directory);

    void onLoadStarted();
}
