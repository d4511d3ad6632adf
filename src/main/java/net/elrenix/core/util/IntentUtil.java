/*
 * Builds intents: an explicit one for an activity class, a create-document picker that falls back
 * to any MIME type when none is given, and a share chooser that sends a file as a content URI from
 * the app's FileProvider.
 */
package net.elrenix.core.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

public class IntentUtil {
    public static Intent createIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    /** The system picker that creates a document named fileName. */
    public static Intent createIntent(String mimeType, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType == null ? "*/*" : mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        return intent;
    }

    /** Shares a file through the app's FileProvider (authority "&lt;package&gt;.fileprovider"). */
    public static Intent createShareIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        // Lets the chosen receiver read the content URI; without this grant it could not open the
        // stream.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, null);
    }
}
