/*
 * Shows a centred toast with a tinted icon on a coloured circle, chosen by a numeric type code.
 * showToast maps each code from 0 to 4 to an icon, a circle colour and an animation resource. It
 * passes them, with a white tint and the short duration, to showCustomToast, which inflates the
 * toaster layout, styles its square image view and shows the toast. Any other code shows nothing,
 * since the switch has no default branch.
 */
package com.bridaren.mood.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.bridaren.mood.R;

public class ErrorNotifier {
    /**
     * Codes 1 and 2 share the red circle and the delayed grow animation and differ only in icon;
     * codes 1 and 4 share icon and colour and differ only in animation.
     */
    public static void showToast(Context context, int type) {
        switch (type) {
            case 0:
                showCustomToast(context,
                        context.getResources().getDrawable(R.drawable.ic_check),
                        context.getResources().getColor(R.color.green_500),
                        Color.WHITE, AnimationUtils.loadAnimation(context,
                        R.anim.tick), Toast.LENGTH_SHORT);
                break;
            case 1:
                showCustomToast(context,
                        context.getResources().getDrawable(R.drawable.ic_error_outline),
                        context.getResources().getColor(R.color.red_400),
                        Color.WHITE, AnimationUtils.loadAnimation(context,
                        R.anim.grow_delay), Toast.LENGTH_SHORT);
                break;
            case 2:
                showCustomToast(context,
                        context.getResources().getDrawable(R.drawable.ic_delete),
                        context.getResources().getColor(R.color.red_400),
                        Color.WHITE, AnimationUtils.loadAnimation(context,
                        R.anim.grow_delay), Toast.LENGTH_SHORT);
                break;
            case 3:
                showCustomToast(context,
                        context.getResources().getDrawable(R.drawable.ic_signal_wifi_off),
                        context.getResources().getColor(R.color.blue_grey_500),
                        Color.WHITE, AnimationUtils.loadAnimation(context,
                        R.anim.grow), Toast.LENGTH_SHORT);
                break;
            case 4:
                showCustomToast(context,
                        context.getResources().getDrawable(R.drawable.ic_error_outline),
                        context.getResources().getColor(R.color.red_400),
                        Color.WHITE, AnimationUtils.loadAnimation(context,
                        R.anim.grow), Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * bgColor fills the oval behind the icon, and iconColor tints the icon itself through a colour
     * filter; animation may be null to keep the icon still.
     */
    public static void showCustomToast(Context context,Drawable drawable,int bgColor, @ColorInt int iconColor,
                                       Animation animation,int duration) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the toast takes the view as its own content through
        // setView.
        final View layout = inflater.inflate(R.layout.toaster,
                null);
        final ImageView iconImageView = (ImageView) layout.findViewById(R.id.square);
        // A new oval is built on every call, so one toast's circle colour never carries over to
        // another.
        ShapeDrawable shapedrawable = new ShapeDrawable(new OvalShape());
        shapedrawable.getPaint().setColor(bgColor);
        iconImageView.setBackground(shapedrawable);
        iconImageView.setImageDrawable(drawable);
        iconImageView.setColorFilter(iconColor);
        if (animation != null) {
            iconImageView.startAnimation(animation);
        }
        final Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
        // A custom duration in milliseconds cancels the toast after that delay
        if (duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG) {
            // new Handler() binds to the calling thread's Looper, so this path must run on a
            // thread that has one, such as the main thread; showToast never reaches it because it
            // passes LENGTH_SHORT.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, duration);
        }
    }
}
