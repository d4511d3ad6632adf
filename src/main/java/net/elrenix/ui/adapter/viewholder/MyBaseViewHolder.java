/*
 * Extends BaseViewHolder with a kept reference to the row's root view and setters that change its
 * top or bottom margin.
 */
package net.elrenix.ui.adapter.viewholder;

import android.view.View;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

@Keep
public class MyBaseViewHolder extends BaseViewHolder {
    private View mItemRootView;
    public MyBaseViewHolder(View view) {
        super(view);
        mItemRootView = view;
    }
    public View getItemRootView(){
        return mItemRootView;
    }
    /**
     * The root's layout params must be RecyclerView.LayoutParams, or the cast throws; the new
     * margin takes effect at the next layout pass.
     */
    public void setItemMarginBottom(int value) {
        ((RecyclerView.LayoutParams)mItemRootView.getLayoutParams()).bottomMargin = value;
    }
    public void setItemMarginTop(int value) {
        ((RecyclerView.LayoutParams)mItemRootView.getLayoutParams()).topMargin = value;
    }
}
