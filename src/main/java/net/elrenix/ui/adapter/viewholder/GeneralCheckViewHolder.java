/*
 * Row holder that looks up a CompoundButton by R.id.check_view. It exposes that button as a View
 * for showing and hiding, and as a Checkable for setting its state. The inherited click handler is
 * left empty, so the owning adapter can attach its own.
 */
package net.elrenix.ui.adapter.viewholder;

import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import net.elrenix.R;
import net.elrenix.ui.adapter.BaseChoiceViewHolder;

// BaseChoiceViewHolder without List Item onClick Listener
public class GeneralCheckViewHolder extends BaseChoiceViewHolder {
    public CompoundButton checkView;

    public GeneralCheckViewHolder(@NonNull View view) {
        super(view);
        // findViewById returns null when the layout has no check_view, and both getters then
        // return null.
        checkView = view.findViewById(R.id.check_view);
    }

    public View getCheckView() {
        return checkView;
    }

    public Checkable getCheckable() {
        return checkView;
    }
    @Override
    public void onClick(View view) {
        // Do nothing
    }

    public void setVerticalPadding(int value) {
        // Sets equal top and bottom padding while keeping the start and end padding.
        itemView.setPaddingRelative(itemView.getPaddingStart(), value, itemView.getPaddingEnd(), value);
    }
}
