/*
 * Offers two image sources in a CustomDialog. The library entry starts FileResultUtils with
 * maxCount, and the gallery entry calls ActivityResultUtil with requestCode and mode. Results go
 * to the fragment when the dialog was built from one, otherwise to the activity, and the dialog
 * dismisses itself after either choice. setRequestCode and setMaxCount must be called before the
 * user taps, because both values are read at click time.
 */
package net.elrenix.ui.dialog;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import net.elrenix.R;
import net.elrenix.util.FileResultUtils;
import net.elrenix.util.ActivityResultUtil;

public class IconDialog extends CustomDialog {
    private int maxCount;
    /**
     * Starts at 1 and has no setter here; it is passed unchanged to the gallery pick.
     */
    private int mode = 1;
    /**
     * Stays 0, the int default, until setRequestCode is called.
     */
    private int requestCode;
    private Activity ownerActivity;
    private Fragment hostFragment;

    public IconDialog(@NonNull Activity context) {
        super(context);
        ownerActivity = context;
        initViews();
    }

    private void initViews() {
        // Both entries must exist in dialog_image_pick, or requireNonNull throws while wiring the
        // clicks.
        setContentLayout(R.layout.dialog_image_pick);
        View libraryItem = findViewById(R.id.icon_library);
        View galleryItem = findViewById(R.id.gallery);
        Objects.requireNonNull(libraryItem).setOnClickListener(this::onLibraryClicked);
        Objects.requireNonNull(galleryItem).setOnClickListener(this::onGalleryClicked);
    }

    private void onLibraryClicked(View view) {
        FileResultUtils resultUtils;
        if(hostFragment == null) {
            resultUtils = FileResultUtils.withActivity(ownerActivity);
        } else {
            resultUtils = FileResultUtils.withFragment(hostFragment);
        }
        resultUtils.setMaxCount(getMaxCount());
        resultUtils.start();
        dismiss();
    }

    private void onGalleryClicked(View view) {
        if(hostFragment == null) {
            ActivityResultUtil.pickImages(ownerActivity, requestCode, getMode());
        } else {
            ActivityResultUtil.pickImages(hostFragment, requestCode, getMode());
        }
        dismiss();
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMode() {
        return mode;
    }

    public IconDialog setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public IconDialog setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public IconDialog(Fragment fragment) {
        // requireActivity throws if the fragment is not attached; hostFragment is set before
        // initViews, so clicks route to the fragment.
        super(fragment.requireActivity());
        hostFragment = fragment;
        initViews();
    }
}
