/*
 * Builds a bottom sheet from dialog_base with a title, optional icon, message, list, checkbox,
 * extra content and button bar, each shown only when a setter fills it. Most setters return this
 * for chaining and turn on the section they touch. Positive and negative clicks call their
 * listener and then dismiss, while neutral clicks only call theirs. Extra views are inserted into
 * contentLayout at index 2.
 */
package net.elrenix.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.android.material.button.MaterialButton;

import java.util.List;

import net.elrenix.R;
import net.elrenix.common.ActivityCollector;
import net.elrenix.util.DensityUtil;
import net.elrenix.ui.adapter.viewholder.MyBaseViewHolder;

public class CustomDialog extends BaseBottomSheetDialog {

    TextView titleView;
    private TextView messageView;
    private final RecyclerView recyclerView;
    private final ImageView iconView;
    private CheckedTextView checkBox;
    private ConstraintLayout buttonBar;
    private MaterialButton extraButton;
    private LinearLayout contentLayout;

    /**
     * Optional in the layout; when found, its click dismisses the dialog.
     */
    private final View closeButton;
    private Activity hostActivity;

    public CustomDialog(@NonNull Activity context) {
        super(context);
        hostActivity = context;
        // Must run before the lookups below, which search this layout; the base class records the
        // inflated view for show.
        super.setContentView(R.layout.dialog_base);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.dialog_message);
        recyclerView = findViewById(R.id.dialog_recycler_view);
        iconView = findViewById(R.id.icon);
        checkBox = findViewById(R.id.check_view);
        buttonBar = findViewById(R.id.button_bar);
        contentLayout = findViewById(R.id.dialog_content);
        if((closeButton = findViewById(R.id.dialog_close)) != null) {
            closeButton.setOnClickListener(this::onCloseClicked);
        }
    }

    /**
     * Only the first call shows the icon and tints it with the theme color from ActivityCollector.
     */
    private void updateIconVisibility() {
        if(iconView.getVisibility() == View.GONE) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setColorFilter(ActivityCollector.getInstance().getThemeColor());
        }
    }

    /**
     * Does its work only while the bar is still hidden, so padding is set once. With
     * quarterPadding at 8 dp, the message gets 32 dp sides, 8 dp top and about 4 dp bottom, and a
     * visible list gives the bar 32 dp sides and 24 dp bottom. Visibility is checked when the
     * first button is set, so the message or list must be set before then to get this padding.
     */
    private CustomDialog showButtonBar() {
        if(buttonBar.getVisibility() == View.GONE) {
            buttonBar.setVisibility(View.VISIBLE);
            if(messageView.getVisibility() == View.VISIBLE) {
                int quarterPadding = DensityUtil.dp2px(activity, 8.0f);
                messageView.setPadding(4 * quarterPadding, quarterPadding, 4 * quarterPadding, quarterPadding / 2);
            }
            if(recyclerView.getVisibility() == View.VISIBLE) {
                int quarterPadding = DensityUtil.dp2px(activity, 8.0f);
                buttonBar.setPadding(4 * quarterPadding, 0, 4 * quarterPadding, 3 * quarterPadding);
            }
        }
        return this;
    }

    private void onCloseClicked(View view) {
        this.dismiss();
    }

    /**
     * The listener runs before dismiss, so it can still read dialog state such as isChecked.
     */
    private void onNegativeClicked(DialogInterface.OnClickListener listener, View view) {
        if(listener != null) {
            listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
        this.dismiss();
    }

    /**
     * Unlike the positive and negative buttons, this one leaves the dialog open.
     */
    private void onNeutralClicked(DialogInterface.OnClickListener listener, View view) {
        if(listener != null) {
            listener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
        }
    }

    private void onPositiveClicked(DialogInterface.OnClickListener listener, View view) {
        if(listener != null) {
            listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        }
        this.dismiss();
    }


    public CustomDialog setMessageText(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialog setNegativeButtonRes(@StringRes int resId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getResources().getString(resId), listener);
        return this;
    }

    /**
     * The negative button comes from the layout; this reveals it, and calling again replaces its
     * listener and text.
     */
    public CustomDialog setNegativeButton(CharSequence title, DialogInterface.OnClickListener listener) {
        showButtonBar();
        Button button = getNegativeButton();
        if(button.getVisibility() == View.GONE) {
            button.setVisibility(View.VISIBLE);
        }
        button.setOnClickListener(v -> onNegativeClicked(listener, v));
        button.setText(title);
        return this;
    }

    /**
     * Each call creates a new button and adds it to the bar, and getNeutralButton returns only the
     * latest. It skips showButtonBar, so message and list padding are not adjusted.
     */
    public CustomDialog addNeutralButton(String text, DialogInterface.OnClickListener listener) {
        if(buttonBar.getVisibility() == View.GONE) {
            buttonBar.setVisibility(View.VISIBLE);
        }
        extraButton = new MaterialButton(hostActivity);
        extraButton.setText(text);
        extraButton.setOnClickListener(v -> onNeutralClicked(listener, v));
        addButtonBarView(extraButton);
        return this;
    }

    public CustomDialog setPositiveButtonRes(@StringRes int resId, DialogInterface.OnClickListener listener) {
        setPositiveButton(getContext().getString(resId), listener);
        return this;
    }

    /**
     * Unlike setNegativeButton, this does not change the button's visibility, which comes from the
     * layout.
     */
    public CustomDialog setPositiveButton(CharSequence title, DialogInterface.OnClickListener listener) {
        showButtonBar();
        getPositiveButton().setOnClickListener(v -> onPositiveClicked(listener, v));
        getPositiveButton().setText(title);
        return this;
    }

    public CustomDialog setTitleText(String title) {
        titleView.setText(title);
        return this;
    }

    public CustomDialog setTitleRes(@StringRes int resId) {
        titleView.setText(resId);
        return this;
    }

    public CustomDialog setContentLayout(@LayoutRes int resId) {
        // Inflating with no parent means the root's XML layout attributes are not applied before
        // setView inserts it.
        View view = activity.getLayoutInflater().inflate(resId, null);
        setView(view);
        return this;
    }

    /**
     * Each view is sized to wrap its content and constrained to the bar's left, top and bottom
     * edges.
     */
    public void addButtonBarView(View view) {
        if(buttonBar.getVisibility() == View.GONE) {
            buttonBar.setVisibility(View.VISIBLE);
        }
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        buttonBar.addView(view, params);
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public MaterialButton getNegativeButton() {
        // Looked up in the bar on each call rather than cached.
        return buttonBar.findViewById(R.id.negative_btn);
    }

    public MaterialButton getNeutralButton() {
        return extraButton;
    }

    public MaterialButton getPositiveButton() {
        return buttonBar.findViewById(R.id.positive_btn);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public TextView getTitleView() {
        return titleView;
    }


    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Only turning cancel off changes the close button; a later call with true does not show
        // it again.
        if(!cancelable) {
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setClickable(false);
        }
    }

    /**
     * Like setMessageText, but accepts any CharSequence, such as styled text, and returns nothing.
     */
    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setView(View view) {
        // Index 2 puts the view after the first two children of contentLayout, which must already
        // exist. Repeated calls each insert at 2, so the newest view comes first.
        contentLayout.addView(view, 2);
    }

    public CustomDialog setRecyclerAdapter(RecyclerView.Adapter adapter) {
        // The layout manager is set only when the list is first shown, so a later adapter reuses
        // it.
        if(recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        }
        recyclerView.setAdapter(adapter);
        return this;
    }

    public CustomDialog setCheckboxTextRes(@StringRes int res) {
        setCheckboxText(activity.getString(res));
        return this;
    }

    public CustomDialog setCheckboxText(String text) {
        checkBox.setText(text);
        checkBox.setVisibility(View.VISIBLE);
        // CheckedTextView does not toggle itself on click, so this listener does it; isChecked
        // reads that state.
        checkBox.setOnClickListener(v -> ((CheckedTextView) v).toggle());
        return this;
    }

    public CustomDialog setIconRes(@DrawableRes int resId) {
        // Zero or negative ids are ignored, leaving the icon as it was.
        if(resId > 0) {
            iconView.setImageResource(resId);
            updateIconVisibility();
        }
        return this;
    }

    public void setListItems(List<String> items, OnItemClickListener listener) {
        // Wraps the strings in an anonymous BaseQuickAdapter subclass that uses the platform
        // simple_list_item_1 row and binds each string to text1. It then sets listener as its item
        // click listener and shows the adapter through setRecyclerAdapter.
        BaseQuickAdapter<String, MyBaseViewHolder> adapter = new BaseQuickAdapter<String, MyBaseViewHolder>(android.R.layout.simple_list_item_1, items) {
            @Override
            protected void convert(@NonNull MyBaseViewHolder holder, String item) {
                holder.setText(android.R.id.text1, item);
            }
        };
        adapter.setOnItemClickListener(listener);
        setRecyclerAdapter(adapter);
    }

    public CustomDialog setMessageRes(int messageRes) {
        setMessageText(activity.getString(messageRes));
        return this;
    }

    // The names other screens call these setters by.

    public CustomDialog setPositiveButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
        return setPositiveButtonRes(resId, listener);
    }

    public CustomDialog setNegativeButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
        return setNegativeButtonRes(resId, listener);
    }

    public CustomDialog setNeutralButton(@StringRes int resId, DialogInterface.OnClickListener listener) {
        return addNeutralButton(getContext().getString(resId), listener);
    }

    public void setItems(List<String> items, OnItemClickListener listener) {
        setListItems(items, listener);
    }

    public RecyclerView getListView() {
        return getRecyclerView();
    }

    public CustomDialog setCheckBoxText(@StringRes int res) {
        return setCheckboxTextRes(res);
    }

    public boolean isCheckBoxChecked() {
        return isChecked();
    }

    public CustomDialog setIcon(@DrawableRes int resId) {
        return setIconRes(resId);
    }

    public CustomDialog setDialogIcon(@DrawableRes int resId) {
        return setIconRes(resId);
    }

    public CustomDialog setHeaderIcon(@DrawableRes int resId) {
        return setIconRes(resId);
    }

    public CustomDialog setDialogTitle(String title) {
        return setTitleText(title);
    }

    public CustomDialog setDialogTitle(@StringRes int resId) {
        return setTitleRes(resId);
    }

    public CustomDialog setHeaderTitle(@StringRes int resId) {
        return setTitleRes(resId);
    }

    public CustomDialog setDialogLayout(@LayoutRes int resId) {
        return setContentLayout(resId);
    }

    public CustomDialog setCustomLayout(@LayoutRes int resId) {
        return setContentLayout(resId);
    }

    public CustomDialog setAdapter(RecyclerView.Adapter adapter) {
        return setRecyclerAdapter(adapter);
    }

    public CustomDialog setMessage(@StringRes int messageRes) {
        return setMessageRes(messageRes);
    }

    public TextView getTitleTextView() {
        return getTitleView();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
