/*
 * Base fragment for the logged-in screen inside LoginActivity. onCreateView inflates the shared
 * layout and looks up the title bar, backup, logout and restore rows in bindViews. It then unwraps
 * the LoginUser from the arguments and calls the subclass's bindContent, or finishes the activity
 * if there is no user. Subclasses supply the text color and an optional header color. They drive
 * the backup icon through setSyncing, which starts the rotate animation and resets it when
 * stopped.
 */
package com.bridaren.mood.fragment.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.LoginActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.util.FontManager;

import org.parceler.Parcels;

public abstract class LoggedInFragment extends Fragment {
    /**
     * Set in onAttach and used from bindViews onward.
     */
    protected Context context;
    protected TextView titleView;
    protected TextView subtitleView;
    protected TextView syncStatusView;
    protected TextView backupTitleView;
    protected View titleBar;
    protected View closeButton;
    protected ImageView closeIcon;
    protected ImageView iconView;

    protected ImageView backupIconView;
    protected ViewGroup backupButton;
    protected ViewGroup logoutButton;
    protected ViewGroup restoreButton;
    protected LoginUser loginUser;
    /**
     * Replaced with a freshly loaded animation each time syncing stops; see setSyncing.
     */
    private Animation spinAnimation;

    /**
     * Wraps the user with Parceler under the key "loginUser", which onCreateView reads back; this
     * replaces any arguments already set.
     */
    public static void putLoginUser(LoggedInFragment instance, LoginUser user) {
        Bundle args = new Bundle();
        args.putParcelable("loginUser", Parcels.wrap(user));
        instance.setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.dialog_logged_in, container, false);
        bindViews(root);

        // bind content
        Bundle args = getArguments();
        // The user is unwrapped only when the key is present and its value is non-null.
        if (args.get("loginUser") != null) {
            Parcelable user = args.getParcelable("loginUser");
            if (user != null) {
                loginUser = Parcels.unwrap(user);
            }
        }

        if (loginUser != null) {
            // bindContent runs only with a user, so subclasses can use loginUser without a null
            // check.
            bindContent();
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The check applies only while an activity is attached; any other host activity type
        // throws here.
        if (getActivity() != null && !(getActivity() instanceof LoginActivity)) {
            throw new RuntimeException("Login Dialog Fragment must be in LoginActivity");
        }
    }

    private void bindViews(View root) {
        spinAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        titleBar = root.findViewById(R.id.titleBar);
        // The title, summary and icon are looked up inside titleBar, because each row below reuses
        // the same android ids.
        titleView = (TextView) titleBar.findViewById(android.R.id.title);
        subtitleView = (TextView) titleBar.findViewById(android.R.id.summary);
        iconView = (ImageView) titleBar.findViewById(android.R.id.icon);
        closeButton = root.findViewById(android.R.id.closeButton);
        closeIcon = (ImageView) root.findViewById(R.id.close);

        titleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        subtitleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));

        backupButton = (ViewGroup) root.findViewById(R.id.backup);
        logoutButton = (ViewGroup) root.findViewById(R.id.logout);
        restoreButton = (ViewGroup) root.findViewById(R.id.restore);
        TextView logoutTitleView = (TextView) logoutButton.findViewById(android.R.id.title);
        TextView restoreTitleView = (TextView) restoreButton.findViewById(android.R.id.title);
        backupIconView = (ImageView) backupButton.findViewById(android.R.id.icon);
        syncStatusView = (TextView) backupButton.findViewById(android.R.id.summary);
        backupTitleView = (TextView) backupButton.findViewById(android.R.id.title);
        backupTitleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        logoutTitleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        syncStatusView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        restoreTitleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));

        // The restore row is hidden for every subclass.
        restoreButton.setVisibility(View.GONE);

        // getTextColor is called while the views are being built, before bindContent, so it must
        // not depend on bound content.
        titleView.setTextColor(getTextColor());
        subtitleView.setTextColor(getTextColor());

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        closeIcon.setImageDrawable(getCloseIcon());
    }

    protected abstract void bindContent();

    protected void closeActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @ColorInt
    protected abstract int getTextColor();

    @ColorInt
    @Nullable
    protected Integer getHeaderColor() {
        return null;
    }

    /**
     * Starting happens only when the current animation has not started, so repeated true calls
     * don't restart the spin. Stopping clears the animation and loads a new one, because
     * hasStarted stays true once an animation has run. The null check covers calls made before the
     * views are bound.
     */
    protected final synchronized void setSyncing(boolean syncing) {
        if (backupIconView != null) {
            if (syncing && !spinAnimation.hasStarted()) {
                backupIconView.startAnimation(spinAnimation);
            } else if (!syncing) {
                backupIconView.clearAnimation();
                spinAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
            }
        }
    }

    protected Drawable getCloseIcon() {
        // mutate() lets the tint change only this drawable, not other drawables loaded from the
        // same resource.
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_arrow_back).mutate();
        DrawableCompat.setTint(drawable, Color.WHITE);
        return drawable;
    }
}
