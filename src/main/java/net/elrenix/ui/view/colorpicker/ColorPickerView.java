/*
 * The selection lives in the hsv array plus alpha. setColor fills both without notifying; pickAt
 * and setBrightness change hsv and go through changed, which redraws and tells the listener. Dots
 * lie on rings 0 to RINGS, spaced radius()/RINGS apart, and ring k holds 6k dots, so hue steps get
 * finer towards the rim. onDraw lays the dots out with the same geometry that pickAt inverts, so
 * the ringed dot is the one a touch picked.
 */
package net.elrenix.ui.view.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel drawn as a flower of dots: the hue turns with the angle, the saturation grows
 * from the centre to the rim, and all dots share one brightness (setBrightness). A touch picks the
 * nearest dot; the picked colour is ringed.
 */
public class ColorPickerView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int RINGS = 7;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue in degrees, then saturation and value, as Color.colorToHSV fills them; the start is
     * white.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 0xff;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getSelectedColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    /** 0..1; keeps hue and saturation. */
    public void setBrightness(float value) {
        hsv[2] = value;
        changed();
    }

    public float getBrightness() {
        return hsv[2];
    }

    /** Picks the dot nearest to (x, y) in view coordinates; false when outside the wheel. */
    public boolean pickAt(float x, float y) {
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        float step = radius() / RINGS;
        // Distance is rounded to the nearest ring index. With step 40, a touch 90 px from the
        // centre gives 2.25, which rounds to ring 2.
        int ring = Math.round((float) Math.hypot(dx, dy) / step);
        // Returning false hands the touch to View's own handling in onTouchEvent.
        if (ring > RINGS) return false;
        int dots = 6 * ring;
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        // The angle is snapped to the nearest of the ring's dots, and the modulo wraps the last
        // half-step back to 0. Ring 2 has 12 dots 30° apart, so 100° gives round(3.33) = 3, which
        // is hue 90°. The centre dot gets hue 0.
        hsv[0] = dots == 0 ? 0f : (float) (Math.round(angle * dots / 360) % dots * 360.0 / dots);
        // Saturation grows linearly with the ring: ring 0 is grey, and ring 7 is full.
        hsv[1] = ring / (float) RINGS;
        changed();
        return true;
    }

    private void changed() {
        invalidate();
        if (listener != null) listener.onColorChanged(getSelectedColor());
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.9f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height equals the width, capped at 280dp; radius() takes the smaller side, so the
        // wheel still fits.
        setMeasuredDimension(width, Math.min(width, (int) (280 * getResources().getDisplayMetrics().density)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pickAt(event.getX(), event.getY()) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, step = radius() / RINGS;
        float[] dot = {0f, 0f, hsv[2]};
        paint.setStyle(Paint.Style.FILL);
        for (int ring = 0; ring <= RINGS; ring++) {
            // Ring 0 needs at least one dot, the centre.
            int dots = Math.max(1, 6 * ring);
            dot[1] = ring / (float) RINGS;
            for (int i = 0; i < dots; i++) {
                dot[0] = i * 360f / dots;
                double a = Math.toRadians(dot[0]);
                paint.setColor(Color.HSVToColor(dot));
                canvas.drawCircle(cx + (float) Math.cos(a) * ring * step, cy + (float) Math.sin(a) * ring * step,
                        step * 0.42f, paint);
            }
        }
        double a = Math.toRadians(hsv[0]);
        float r = hsv[1] * RINGS * step;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(step * 0.12f);
        // The ring is black or white, whichever contrasts with the brightness all dots share.
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, step * 0.5f, paint);
    }
}
