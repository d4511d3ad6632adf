package net.elrenix.ui.view.colorpicker.builder;

public interface ColorPickCallback {
    /** allColors holds the colours the dialog offered as picked; here the one picked colour. */
    void onColorSelected(ColorPickerBuilder builder, int selectedColor, Integer[] allColors);
}
