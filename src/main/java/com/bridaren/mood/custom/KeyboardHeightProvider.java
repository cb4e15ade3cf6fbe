/*
 * Estimates the soft keyboard height and pushes it to a listener. The constructor reports a
 * starting guess at once, the larger of dpToPx(context, 200) and a third of
 * getScreenSize(context).y, and registers for global layouts on anchorView. After each layout it
 * measures the part of the screen height that the visible window frame does not cover, subtracts
 * the status bar, and reports the result when it is over 100 pixels.
 */
package com.bridaren.mood.custom;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.bridaren.mood.util.DimensionUtil;
import com.bridaren.mood.util.SystemUtils;

public class KeyboardHeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {

    private int keyboardHeight;
    private KeyboardHeightListener listener;
    private View anchorView;
    private Context context;

    public KeyboardHeightProvider(@NonNull Context context, @NonNull View anchorView, @NonNull KeyboardHeightListener listener) {
        this.context = context;
        keyboardHeight = Math.max(DimensionUtil.dpToPx(context, 200), (int) (SystemUtils.getScreenSize(context).y / 3f));
        this.anchorView = anchorView;
        this.listener = listener;
        this.anchorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.listener.onKeyboardHeightChanged(keyboardHeight);
    }

    public interface KeyboardHeightListener {
        public void onKeyboardHeightChanged(int keyboardHeight);
    }

    @Override
    public void onGlobalLayout() {

        Rect r = new Rect();
        anchorView.getWindowVisibleDisplayFrame(r);

        int screenHeight = getScreenHeight();
        // For example, a 1920 px screen with a 1000 px visible frame and a 72 px status bar gives
        // 848 px.
        int heightDifference = screenHeight - (r.bottom - r.top);
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            heightDifference -= context.getResources().getDimensionPixelSize(resourceId);
        }
        // Smaller gaps, such as when the keyboard is closed, are ignored, and the last reported
        // height is kept.
        if (heightDifference > 100) {
            keyboardHeight = heightDifference;
            listener.onKeyboardHeightChanged(keyboardHeight);
        }
    }

    /**
     * @return the screen height for this device
     */
    private int getScreenHeight() {
        int screenHeight;
        // From API 17 on, the height comes from the display metrics; before that, from the root
        // view's height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        } else {
            screenHeight = anchorView.getRootView().getHeight();
        }
        return screenHeight;
    }
}
