/*
 * Picks an integer with a seek bar and minus/plus step buttons, and writes the current value into
 * a text view in the button bar through a format string resource. Dragging, stepping and setValue
 * all change the seek bar, and its change listener calls updateText, so the label follows on its
 * own. The positive button reports the final value to an OnNumberSelectedListener.
 */
package net.elrenix.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.elrenix.R;
import net.elrenix.ui.view.SeekBar;

public class NumberPickDialog extends CustomDialog {

  private AppCompatTextView valueView;
  private SeekBar seekBar;
  private View lessButton;
  private View addButton;
  private int textFormatRes = R.string.number_text;

  public NumberPickDialog(@NonNull Activity activity) {
    super(activity);

    setTitleRes(R.string.number_select);
    // The content layout must be set before the findViewById calls below, which look up the seek
    // bar and step buttons inside it.
    setContentLayout(R.layout.dialog_number_select);
    createValueView(activity);

    seekBar = findViewById(R.id.seek_bar);
    lessButton = findViewById(R.id.less);
    addButton = findViewById(R.id.add);

    seekBar.setOnSeekBarChangeListener(
        new android.widget.SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            updateText();
          }

          @Override
          public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
        });

    lessButton.setOnClickListener(this::onStepClick);
    addButton.setOnClickListener(this::onStepClick);

    // The listener fires only when the progress changes, so the starting value needs an explicit
    // update.
    updateText();
  }

  // Text view placed in the button bar, left of the positive button, showing the current value.
  private void createValueView(Activity activity) {
    valueView = new AppCompatTextView(activity);

    valueView.setTextAppearance(activity, R.style.TitleStyle);
    addButtonBarView(valueView);

    // The cast holds only because addButtonBarView put the view in a ConstraintLayout; width 0
    // lets the constraints decide its width.
    ConstraintLayout.LayoutParams lp =
        (ConstraintLayout.LayoutParams) valueView.getLayoutParams();
    lp.rightToLeft = R.id.positive_btn;
    lp.width = 0;
    lp.rightMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.small_padding);

    valueView.setLayoutParams(lp);
    valueView.setSingleLine();
    valueView.setEllipsize(TextUtils.TruncateAt.END);
    valueView.setGravity(Gravity.START);
  }

  private void notifyConfirm(OnNumberSelectedListener listener, DialogInterface dialogInterface, int which) {
    if (listener != null) {
      listener.onNumberSelected(this, getValue());
    }
  }

  public int getValue() {
    return seekBar.getValue();
  }

  public void onStepClick(View v) {
    // Moves one below or above the current value; the seek bar clamps progress to its range, so
    // stepping past either end stays at that end.
    seekBar.setValue(seekBar.getValue() + (v.equals(lessButton) ? -1 : 1));
  }

  public void setMaxValue(int maxValue) {
    seekBar.setMaxValue(maxValue);
  }

  public void setMinValue(int minValue) {
    seekBar.setMinValue(minValue);
    // Changing the minimum shifts the reported value without moving the progress, so the listener
    // does not fire and the text is refreshed here.
    updateText();
  }

  public void setTextFormatRes(int res) {
    // A negative id is ignored, and a new format shows only at the next updateText.
    if (res < 0) {
      return;
    }
    textFormatRes = res;
  }

  public CustomDialog setPositiveListener(int textRes, OnNumberSelectedListener listener) {
    super.setPositiveButtonRes(textRes, (dialog, which) -> notifyConfirm(listener, dialog, which));
    return this;
  }

  public void setValue(int value) {
    seekBar.setValue(value);
  }

  public void updateText() {
    valueView.setText(getContext().getString(textFormatRes, getValue()));
  }

  public interface OnNumberSelectedListener {
    void onNumberSelected(NumberPickDialog dialog, int value);
  }

  // The names other screens call these members by.

  public void setValueFormat(int res) {
    setTextFormatRes(res);
  }

  public CustomDialog setConfirmButton(int textRes, OnNumberSelectedListener listener) {
    return setPositiveListener(textRes, listener);
  }

  public CustomDialog setLabel(int res) {
    setTextFormatRes(res);
    updateText();
    return this;
  }
}
