/*
 * Stand-in for Matisse's SelectionCreator (com.zhihu.matisse), which no registry serves: the
 * picker's settings, then the start of the pick for a result.
 */
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private int maxSelectable = 1;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
    }

    /**
     * Any count is kept here, where Matisse throws IllegalArgumentException for a value below one.
     */
    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public void forResult(int requestCode) {
        ArrayList<String> types = new ArrayList<>();
        for (MimeType mimeType : mimeTypes) types.add(mimeType.type);
        Intent intent = new Intent(matisse.activity, MatisseActivity.class)
                .putExtra(MatisseActivity.EXTRA_MAX, maxSelectable)
                .putStringArrayListExtra(MatisseActivity.EXTRA_TYPES, types);
        if (matisse.fragment != null) matisse.fragment.startActivityForResult(intent, requestCode);
        else matisse.activity.startActivityForResult(intent, requestCode);
    }
}
