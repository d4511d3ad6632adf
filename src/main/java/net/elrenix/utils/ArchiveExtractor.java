/*
 * Opens a named archive from the application's assets and unzips it into a directory through
 * ZipUtil, closing the asset stream even when unzipping throws.
 */
package net.elrenix.utils;

import com.androlua.LuaApplication;
import com.androlua.util.ZipUtil;

import java.io.IOException;
import java.io.InputStream;

public class ArchiveExtractor {
    /** Unzips a zip from the assets into destDir. */
    public static void extractAsset(String assetZipName, String destDir) throws IOException {
        try (InputStream in = LuaApplication.getInstance().getAssets().open(assetZipName)) {
            ZipUtil.unzip(in, destDir);
        }
    }
}
