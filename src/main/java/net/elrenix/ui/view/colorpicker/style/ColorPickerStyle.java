package net.elrenix.ui.view.colorpicker.style;

/** How ColorPickerView lays out its colours: FLOWER = rings of colour dots. */
public enum ColorPickerStyle {
    FLOWER
}
