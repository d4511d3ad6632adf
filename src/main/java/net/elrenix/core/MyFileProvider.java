package net.elrenix.core;

import android.content.Context;

import androidx.core.content.FileProvider;

/** The app's FileProvider (manifest: authority <package>.fileprovider, paths xml/file_paths). */
public class MyFileProvider extends FileProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }
}
