package net.elrenix.utils;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * After project pictures change on disk under the same path, forgets the decoded images so that
 * every view shows the new ones.
 */
public class ContextUtil {
    public static void refresh(Context context) {
        Glide.get(context).clearMemory();
    }

    public static void notifyIconChanged(Context context) {
        refresh(context);
    }
}
