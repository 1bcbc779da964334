package com.example.gnsslevel.Util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A Dialog that shows the given view with the given theme (callers pass R.style.RoundCornerDialog,
 * which gives the rounded, untitled look). The view becomes the content view, so callers can keep
 * calling findViewById on the view they passed in.
 */
public class RoundCornerDialog extends Dialog {

    /**
     * @param width  window width in pixels; 0 or less keeps the theme's size
     * @param height window height in pixels; 0 or less keeps the theme's size
     * @param layout the content view
     * @param style  the theme resource
     */
    public RoundCornerDialog(Context context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        Window window = getWindow();
        if (window != null && width > 0 && height > 0) {
            window.setLayout(width, height);
        }
    }
}
