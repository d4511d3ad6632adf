/*
 * Copies an asset path recursively. A path whose listing is null or empty, as a single file's is,
 * goes to LuaUtil.assetsToSD as one copy. Otherwise the destination folder is made and each child
 * is copied under the same name.
 */
package net.elrenix.core.util;

import com.androlua.LuaApplication;
import com.androlua.LuaUtil;

import java.io.File;
import java.io.IOException;

public class AssetUtils {
    /** Copies an asset folder, with its subfolders, into destDir. */
    public static void copyAssets(String assetPath, String destDir) throws IOException {
        LuaApplication app = LuaApplication.getInstance();
        String[] names = app.getAssets().list(assetPath);
        if (names == null || names.length == 0) {
            LuaUtil.assetsToSD(app, assetPath, destDir);
            return;
        }
        new File(destDir).mkdirs();
        for (String name : names) {
            copyAssets(assetPath + "/" + name, destDir + File.separator + name);
        }
    }
}
