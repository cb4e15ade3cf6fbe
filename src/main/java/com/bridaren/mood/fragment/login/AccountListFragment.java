/*
 * Base for fragments inside LoginActivity that each show one signed-in account. onCreateView
 * inflates and styles the dialog_logged_in_list layout, then reads back the LoginUser that
 * putLoginUser stored in the arguments. The subclass then fills the views through populateViews.
 * Subclasses supply the text color and content, and can use the restoring overlay, loading
 * indicator and action button kept here. Closing hands the title bar, this fragment and the
 * account back to LoginActivity.onLoggedIn.
 */
package com.bridaren.mood.fragment.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridaren.mood.LoginActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.model.LoginUser;
import com.bridaren.mood.util.FontManager;

import org.parceler.Parcels;

public abstract class AccountListFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so bindViews can load fonts from its
     * assets.
     */
    protected Context context;
    protected View titleBar, closeButton;
    protected TextView titleView, subtitleView, emptyView, restoringText;
    private ProgressBar progressBar;
    protected ImageView iconView;
    protected RecyclerView recyclerView;
    protected View restoringView;
    protected LoginUser loginUser;

    /**
     * Called from bindViews before loginUser is read from the arguments, so implementations must
     * not depend on loginUser.
     */
    protected abstract @ColorInt int getTextColor();
    /**
     * Called only when a LoginUser was unwrapped, after every view field is bound, so
     * implementations can use both.
     */
    protected abstract void populateViews();

    /**
     * Wraps the user with Parceler and stores it as the fragment arguments under the key
     * onCreateView reads, replacing any arguments set before.
     */
    public static void putLoginUser(AccountListFragment fragment, LoginUser loginUser) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("loginUser", Parcels.wrap(loginUser));
        fragment.setArguments(bundle);
    }

    protected View actionButton;

    /**
     * Returns the button1 view found in bindViews; null until onCreateView has run.
     */
    protected View getActionView() {
        return actionButton;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_logged_in_list, container, false);
        bindViews(view);

        // The account is read only after binding; if nothing can be unwrapped, the host activity
        // is finished and populateViews is skipped, though the inflated view is still returned.
        Bundle bundle = getArguments();
        if (bundle.get("loginUser") != null) {
            Parcelable parcelable = bundle.getParcelable("loginUser");
            if (parcelable != null) {
                loginUser = Parcels.unwrap(parcelable);
            }
        }
        if (loginUser != null) {
            populateViews();
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Fails fast when attached to any activity other than LoginActivity.
        if (getActivity() != null && !(getActivity() instanceof LoginActivity)){
            throw new RuntimeException("Login Dialog Fragment must be in LoginActivity");
        }
    }

    private void bindViews(View view) {
        titleBar = view.findViewById(R.id.titleBar);
        // Title, summary and icon are looked up inside the title bar rather than the whole layout.
        titleView = (TextView) titleBar.findViewById(android.R.id.title);
        subtitleView = (TextView) titleBar.findViewById(android.R.id.summary);
        iconView = (ImageView) titleBar.findViewById(android.R.id.icon);
        closeButton = view.findViewById(android.R.id.closeButton);

        titleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        subtitleView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));

        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        emptyView.setVisibility(View.GONE);

        // The color comes from the subclass at a point where loginUser is still unset.
        titleView.setTextColor(getTextColor());
        subtitleView.setTextColor(getTextColor());

        restoringText = (TextView) view.findViewById(R.id.restoringText);
        restoringView = view.findViewById(R.id.restoring);
        restoringText.setTypeface(FontManager.getMediumTypeface(context.getAssets()));
        // Consume all touches so the views underneath can't be used while restoring
        restoringView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });

        actionButton = view.findViewById(android.R.id.button1);
    }

    /**
     * The default close behavior returns the current account and the title bar view to
     * LoginActivity; subclasses may override it.
     */
    protected void onCloseClicked() {
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).onLoggedIn(titleBar, this, loginUser);
        }
    }

    /**
     * Guarded so calls made before the views are bound do nothing.
     */
    protected final void setRestoringVisible(boolean restoring) {
        if (restoringView != null) {
            restoringView.setVisibility(restoring ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The base returns null, meaning no tint; subclasses override to supply one.
     */
    protected @ColorInt @Nullable Integer getTintColor() {
        return null;
    }

    /**
     * Hides the empty message in both cases and shows the progress bar only while loading; the
     * emptyView check turns calls made before binding into no-ops.
     */
    public final void setLoadingVisible(boolean loading) {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
