/*
 * Copies the display's pixel width and height into static fields in onCreate, so W() and H()
 * return 0 until an activity has run this, and each new activity overwrites them.
 */
package com.alvobex.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Holds the screen's pixel size, read before any screen is built.
 */
public class BaseActivity extends Activity {
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    public static int W() {
        return screenWidth;
    }

    public static int H() {
        return screenHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
