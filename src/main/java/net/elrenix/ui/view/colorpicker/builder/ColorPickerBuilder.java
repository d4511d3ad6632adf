/*
 * Assembles a colour dialog from a ColorPickerView, a 0–100 brightness SeekBar and an optional hex
 * EditText, stacked in a vertical LinearLayout that build() sets as the dialog's view. Listeners
 * keep the three controls in step. A wheel change rewrites the hex text, a user drag on the bar
 * sets the wheel's brightness, and parsable hex text moves the wheel and bar through initialColor.
 * The shared updating flag stops the hex text and the wheel from feeding each other. The positive
 * button reads the wheel's colour only when it is clicked.
 */
package net.elrenix.ui.view.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.elrenix.ui.view.colorpicker.ColorPickerView;
import net.elrenix.ui.view.colorpicker.style.ColorPickerStyle;

/**
 * Builds the colour dialog: the wheel, a brightness bar and, when showColorEdit is on, a hex field
 * that follows the wheel and moves it when a valid colour is typed.
 */
public class ColorPickerBuilder {
    private final MaterialAlertDialogBuilder builder;
    private final ColorPickerView pickerView;
    private final SeekBar brightness;
    private final EditText colorEdit;
    private final LinearLayout layout;
    /**
     * True while one control is being changed from another. The wheel listener and the text
     * watcher each return early when it is set, which cuts the loop wheel → text → wheel.
     */
    private boolean updating;

    private ColorPickerBuilder(Context context) {
        builder = new MaterialAlertDialogBuilder(context);
        pickerView = new ColorPickerView(context);
        brightness = new SeekBar(context);
        brightness.setMax(100);
        colorEdit = new EditText(context);
        colorEdit.setSingleLine();
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Sixteen density-independent pixels in real pixels, for example 32 px at density 2.0. The
        // bottom padding is 0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(pickerView);
        layout.addView(brightness);

        pickerView.setOnColorChangedListener(color -> {
            if (updating) return;
            updating = true;
            // Writes eight hex digits as AARRGGBB, the form Color.parseColor reads back. For
            // example, opaque red 0xFFFF0000 becomes "#FFFF0000".
            colorEdit.setText(String.format("#%08X", color));
            updating = false;
        });
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are passed on. The setProgress call in initialColor also
                // fires this listener, and it must not push a rounded value back into the wheel.
                // For example, progress 50 gives brightness 0.5f.
                if (fromUser) pickerView.setBrightness(progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        colorEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updating) return;
                try {
                    updating = true;
                    // Parses while text is typed, so partial input such as "#FF" throws and is
                    // ignored until it forms a valid colour. Because updating is set, the wheel's
                    // listener does not rewrite the text the user is typing.
                    initialColor(Color.parseColor(s.toString()));
                } catch (IllegalArgumentException ignored) {
                    // not a colour (yet): the wheel keeps its colour
                } finally {
                    updating = false;
                }
            }
        });
    }

    public static ColorPickerBuilder with(Context context) {
        return new ColorPickerBuilder(context);
    }

    public ColorPickerBuilder setTitle(int title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerBuilder initialColor(int color) {
        pickerView.setColor(color);
        // Moves the bar to match the wheel's brightness. For example, 0.734 × 100 rounds to 73.
        brightness.setProgress(Math.round(pickerView.getBrightness() * 100));
        return this;
    }

    /** The view draws FLOWER, the only style. */
    public ColorPickerBuilder wheelType(ColorPickerStyle style) {
        return this;
    }

    public ColorPickerBuilder showColorEdit(boolean show) {
        // Removes the field before any add, so calling this twice with true still shows the field
        // once, below the brightness bar. A view that already has a parent cannot be added again.
        layout.removeView(colorEdit);
        if (show) layout.addView(colorEdit);
        return this;
    }

    public ColorPickerBuilder setColorEditTextColor(int color) {
        colorEdit.setTextColor(color);
        return this;
    }

    public EditText getColorEdit() {
        return colorEdit;
    }

    public ColorPickerBuilder setPositiveButton(int text, ColorPickCallback callback) {
        builder.setPositiveButton(text, (dialog, which) -> {
            // Reads the wheel when the button is clicked, not when the button is set up. The same
            // colour goes both as selectedColor and as the single entry of allColors.
            int color = pickerView.getSelectedColor();
            callback.onColorSelected(this, color, new Integer[]{color});
        });
        return this;
    }

    public ColorPickerBuilder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(text, listener);
        return this;
    }

    public ColorPickerBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog build() {
        // The layout gets its last children through showColorEdit, so call that before build().
        builder.setView(layout);
        return builder.create();
    }
}
