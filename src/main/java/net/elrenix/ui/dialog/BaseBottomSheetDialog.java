/*
 * Bottom sheet dialog that remembers its content view. After show, it clears the background of
 * that view's parent, and it can set its peek height to the full window height. Both
 * setContentView overloads record the view; the layout-id one inflates with the activity's
 * inflater.
 */
package net.elrenix.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

import net.elrenix.R;
import net.elrenix.util.DensityUtil;

public class BaseBottomSheetDialog extends BottomSheetDialog {
    Activity activity;
    private View contentView;

    public BaseBottomSheetDialog(@NonNull Activity context) {
        super(context, R.style.BottomSheetDialog);
        activity = context;
    }

    public void adjustPeekHeight() {
        // Needs the window and the design_bottom_sheet view to exist, so call it after the sheet
        // is built, for example after show; otherwise requireNonNull throws.
        int height = DensityUtil.getWindowHeight(Objects.requireNonNull(getWindow()));
        ((BottomSheetBehavior<View>) BottomSheetBehavior.from(Objects.requireNonNull(getDelegate().findViewById(R.id.design_bottom_sheet)))).setPeekHeight(height);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(contentView = activity.getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void show() {
        // The content only has a parent once super.show has attached it, so the background is
        // cleared afterwards; contentView must already be set through setContentView.
        super.show();
        ((ViewGroup) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setContentView(@NonNull View view) {
        super.setContentView(contentView = view);
    }
}
