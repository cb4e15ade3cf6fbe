/*
 * Template for sign-in dialogs hosted by LoginActivity. onCreateView inflates dialog_login, and
 * bindViews styles the title, subtitle and two buttons and applies the optional title bar color.
 * It then lets the subclass fill the header through bindHeader. Once the view exists, onViewsReady
 * hands control to the subclass. Cancel finishes the activity, login calls onButtonClick, and
 * subclasses report progress through setButtonState and the three state constants.
 */
package com.bridaren.mood.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.LoginActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.util.FontManager;

public abstract class LoginFragmentBase extends Fragment {

    protected View titleBar;
    protected Context context;
    private Button loginButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after bindViews has bound loginButton, so subclasses may call setButtonState from
        // here.
        onViewsReady(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Rejects any host activity that is not LoginActivity.
        if (getActivity() != null && !(getActivity() instanceof LoginActivity)){
            throw new RuntimeException("Login Dialog Fragment must be in LoginActivity");
        }
    }

    private void bindViews(View view) {
        titleBar = view.findViewById(R.id.titleBar);
        ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        TextView subtitleView = (TextView) view.findViewById(android.R.id.summary);
        loginButton = (Button) view.findViewById(android.R.id.button1);
        Button cancelButton = (Button) view.findViewById(android.R.id.button2);

        // Fonts come from the context assets, which relies on onAttach having stored context
        // before onCreateView.
        titleView.setTypeface(FontManager.getMediumTypeface(context.getAssets()));
        subtitleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        loginButton.setTypeface(FontManager.getMediumTypeface(context.getAssets()));
        cancelButton.setTypeface(FontManager.getMediumTypeface(context.getAssets()));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick();
            }
        });

        // Null keeps the layout's own background.
        if (getTitleBarColor() != null) {
            titleBar.setBackgroundColor(getTitleBarColor());
        }
        titleView.setTextColor(getTextColor());
        subtitleView.setTextColor(getTextColor());

        // Called last, after fonts and colors are set, so the subclass only supplies text and
        // icon.
        bindHeader(titleView, subtitleView, iconView);
    }

    protected @ColorInt @Nullable Integer getTitleBarColor() {
        return null;
    }

    // Only the idle state leaves the button enabled
    protected final void setButtonState(int state) {
        int textRes = R.string.login;
        boolean enabled = false;
        // Example: stateLoggingIn (2) shows the logging text with the button disabled, and
        // stateReady (1) keeps the login text but disabled. stateIdle (0), like any other value,
        // enables it.
        switch (state) {
            case stateReady:
                break;
            case stateLoggingIn:
                textRes = R.string.logging;
                break;
            default:
                enabled = true;
                break;
        }
        // loginButton is bound in bindViews, so this must not run before onCreateView.
        loginButton.setEnabled(enabled);
        loginButton.setText(textRes);
    }

    protected abstract void bindHeader(TextView titleView, TextView subtitleView, ImageView iconView);
    protected abstract void onViewsReady(View view);
    protected abstract void onButtonClick();
    protected abstract @ColorInt int getTextColor();

    /**
     * Final fields with constant initializers, which lets setButtonState use them as switch case
     * labels.
     */
    protected final int stateIdle = 0;
    protected final int stateReady = 1;
    protected final int stateLoggingIn = 2;
}
