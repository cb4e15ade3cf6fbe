/*
 * Shows one onboarding page from an Onboard description passed in as a Parcelable argument: a
 * title, a summary, optional content text and an illustration. Subclasses of Onboard can add an
 * interactive option view through createOptionView, which the fragment places in the option
 * container. bindOptionView refreshes that view on every resume. When the illustration drawable is
 * Animatable, startAnimation and stopAnimation run it. The animating flag carries a running
 * animation across a pause so that onResume can start it again.
 */
package com.bridaren.mood.fragment;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.util.FontManager;

public class OnboardFragment extends Fragment {

    private Context context;
    private View optionView;
    private Onboard onboard;
    private ImageView illustration;

    /**
     * True from startAnimation until onResume resets it. stopAnimation leaves it set, so a pause
     * followed by a resume restarts the animation.
     */
    private boolean animating = false;

    public static OnboardFragment newInstance(@NonNull Onboard onboard) {
        OnboardFragment fragment = new OnboardFragment();
        Bundle args = new Bundle();
        args.putParcelable("parcelable", onboard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboard_v1, container, false);

        TextView title = (TextView) rootView.findViewById(android.R.id.title);
        TextView summary = (TextView) rootView.findViewById(android.R.id.summary);
        TextView content = (TextView) rootView.findViewById(android.R.id.content);
        illustration = (ImageView) rootView.findViewById(R.id.imageView);
        ViewGroup optionContainer = (ViewGroup) rootView.findViewById(R.id.optionContainer);

        title.setTypeface(FontManager.getMediumTypeface(context.getAssets()));
        summary.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
        content.setTypeface(FontManager.getItalicTypeface(context.getAssets()));

        // The title, summary and image ids must be valid resources; only contentRes may be 0.
        onboard = getArguments().getParcelable("parcelable");
        title.setText(onboard.titleRes);
        summary.setText(onboard.summaryRes);
        // A contentRes of 0 means there is no content text, so the view keeps whatever text the
        // layout gives it.
        if (onboard.contentRes != 0)
            content.setText(onboard.contentRes);

        // The themed wrapper gives any option view the onboarding style instead of the host's
        // theme.
        optionView = onboard.createOptionView(new ContextThemeWrapper(context, R.style.AppTheme_Onboard), optionContainer);
        if (optionView != null) {
            optionContainer.addView(optionView);
        }
        illustration.setImageResource(onboard.imageRes);
        // The container is hidden only when there is neither content text nor an option view. For
        // example, contentRes 0 with a null option view gives GONE.
        optionContainer.setVisibility(onboard.contentRes == 0 && optionView == null ? View.GONE : View.VISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the option view can reflect state that changed while the page
        // was away.
        if (onboard != null && optionView != null) {
            onboard.bindOptionView(context, optionView);
        }
        // Restart an animation that was running when the fragment was paused.
        if (animating) {
            // Cleared first because startAnimation does nothing while the flag is true.
            animating = false;
            startAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAnimation();
    }

    public void stopAnimation() {
        if (illustration != null) {
            Drawable drawable = illustration.getDrawable();
            // Only a drawable that implements Animatable can be stopped; any other image is left
            // alone.
            if (animating && drawable != null && drawable instanceof Animatable) {
                ((Animatable) drawable).stop();
            }
        }
    }

    public synchronized void startAnimation() {
        if (illustration != null) {
            Drawable drawable = illustration.getDrawable();
            // The flag check stops a second call from restarting an animation that is already
            // running.
            if (!animating && drawable != null && drawable instanceof Animatable) {
                animating = true;
                ((Animatable) drawable).start();
            }
        }
    }

    /**
     * Page description: four resource ids plus two hooks, which by default add no option view.
     */
    public static class Onboard implements Parcelable {

        @StringRes
        int titleRes;

        @StringRes
        int summaryRes;

        @StringRes
        int contentRes;

        @DrawableRes
        int imageRes;

        public Onboard() {

        }

        public Onboard(@StringRes int titleRes, @StringRes int summaryRes, @StringRes int contentRes, @DrawableRes int imageRes) {
            this.titleRes = titleRes;
            this.summaryRes = summaryRes;
            this.contentRes = contentRes;
            this.imageRes = imageRes;
        }

        /**
         * Null means the page has no option view. An override returns a view that is not yet
         * attached, because the fragment adds it to the container itself.
         */
        @Nullable
        public View createOptionView(Context context, ViewGroup container) {
            return null;
        }

        public void bindOptionView(Context context, View optionView) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only these four ids are written, so any field a subclass adds is not carried through
            // the parcel.
            dest.writeInt(titleRes);
            dest.writeInt(summaryRes);
            dest.writeInt(contentRes);
            dest.writeInt(imageRes);
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other mixes up the ids.
         */
        private Onboard(Parcel in) {
            titleRes = in.readInt();
            summaryRes = in.readInt();
            contentRes = in.readInt();
            imageRes = in.readInt();
        }

        /**
         * Each Onboard read back from a parcel is a plain Onboard built from the four ids.
         */
        public static final Creator<Onboard> CREATOR
                = new Creator<Onboard>() {
            @Override
            public Onboard createFromParcel(Parcel source) {
                return parseParcel(source);
            }

            @Override
            public Onboard[] newArray(int size) {
                return createArray(size);
            }

            public Onboard parseParcel(Parcel source) {
                return new Onboard(source);
            }

            public Onboard[] createArray(int size) {
                return new Onboard[size];
            }
        };

    }
}
