/*
 * Seek bar that works in values rather than progress, offsetting progress by a stored minimum so
 * its range can start above zero.
 */
package net.elrenix.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

public class SeekBar extends AppCompatSeekBar {

  // Offset added to the progress so the range can start above zero.
  private int minValue = 0;

  public SeekBar(@NonNull Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public int getValue() {
    return getProgress() + minValue;
  }

  public void setMaxValue(int value) {
    // Uses the current minimum, so set that first: min 5 and then max 20 gives progress 0 to 15,
    // read as 5 to 20.
    setMax(value - minValue);
  }

  public void setMinValue(int value) {
    minValue = value;
  }

  public void setValue(int value) {
    setProgress(value - minValue);
  }
}
