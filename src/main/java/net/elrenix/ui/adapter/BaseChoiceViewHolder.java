package net.elrenix.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

/**
 * A row holder that hears clicks on its row.
 */
public class BaseChoiceViewHolder extends BaseViewHolder implements View.OnClickListener {
    public BaseChoiceViewHolder(@NonNull View view) {
        super(view);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
    }
}
