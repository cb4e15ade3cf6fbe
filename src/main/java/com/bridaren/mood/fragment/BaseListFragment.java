/*
 * Base for list screens inside a host activity. It reads the selected month range and date from
 * the host when the host is a MainActivity. It hides or shows the host's bar as the user scrolls a
 * RecyclerView or ScrollView when the host is a ScrollBarHost. A subclass calls one of the attach
 * methods once its list view exists, and the listenerAttached flag limits this to one registration
 * per view until onDestroyView resets it. Subclasses must implement the abstract callbacks to
 * react to journal, data, date-range and loading changes; onLabelSelected is an empty default they
 * may override.
 */
package com.bridaren.mood.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.bridaren.mood.MainActivity;
import com.bridaren.mood.custom.ScrollBarHost;
import com.bridaren.mood.model.Label;

import java.util.Calendar;
import java.util.Date;

public abstract class BaseListFragment extends Fragment {

    /**
     * Set in onAttach, so it is null until the fragment is first attached.
     */
    protected Context context;
    /**
     * Created on the first attachScrollListener call and reused for every later RecyclerView.
     */
    private ScrollHideListener scrollListener;
    /**
     * One flag is shared by both attach methods, so only the first scroll listener of either kind
     * is registered for each view; onDestroyView clears it for the next view.
     */
    private boolean listenerAttached = false;
    /**
     * Last seen ScrollView offset, used to turn the absolute scroll position into a per-event
     * delta.
     */
    private int scrollY = 0;
    /**
     * Kept so onDestroyView can unregister the ScrollView listener from the view tree.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Without a MainActivity host this falls back to the span from the epoch to now, so callers
     * always get a non-null pair.
     */
    public Pair<Date, Date> getDateRange() {
        return getActivity() != null && getActivity() instanceof MainActivity ?
                ((MainActivity) getActivity()).getMonthRange() :
                new Pair<>(new Date(0), new Date());
    }

    /**
     * Without a MainActivity host this is a new Calendar set to the current time.
     */
    public Calendar getCalendar() {
        return getActivity() != null && getActivity() instanceof MainActivity ?
                ((MainActivity) getActivity()).getSelectedDate() :
                Calendar.getInstance();
    }

    public class ScrollHideListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (getActivity() != null && getActivity() instanceof ScrollBarHost) {
                boolean visible = ((ScrollBarHost) getActivity()).isBarShown();
                // Hiding needs a downward move of more than 5 px, but showing needs an upward move
                // of only more than 1 px, so the bar comes back sooner than it goes. Checking the
                // current visibility first avoids repeated calls to the host.
                if (dy > 5 && visible) {
                    setBarHidden(true);
                } else if (dy < -1 && !visible) {
                    setBarHidden(false);
                }
            }
        }
    }

    protected void attachScrollListener(RecyclerView recyclerView) {
        if (scrollListener == null) {
            scrollListener = new ScrollHideListener();
        }
        if (!listenerAttached) {
            recyclerView.addOnScrollListener(scrollListener);
            listenerAttached = true;
        }
    }

    protected void attachScrollViewListener(final ScrollView scrollView) {
        if (!listenerAttached) {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

                @Override
                public void onScrollChanged() {
                    // Example: offsets 100 then 112 give dy 12, which hides a shown bar. Unlike
                    // the RecyclerView listener, both directions here need more than 5 px.
                    int dy = scrollView.getScrollY() - scrollY;
                    scrollY = scrollView.getScrollY();

                    if (getActivity() != null && getActivity() instanceof ScrollBarHost) {
                        boolean visible = ((ScrollBarHost) getActivity()).isBarShown();
                        if (dy > 5 && visible) {
                            setBarHidden(true);
                        } else if (dy < -5 && !visible) {
                            setBarHidden(false);
                        }
                    }
                }
            });
            listenerAttached = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The window outlives this view, so its scroll-change listener is taken off it.
        if (scrollChangedListener != null && getView() != null) {
            getView().getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        listenerAttached = false;
    }

    private void setBarHidden(boolean hidden) {
        if (getActivity() != null && getActivity() instanceof ScrollBarHost) {
            ((ScrollBarHost) getActivity()).setBarHidden(hidden);
        }
    }

    public void showBar() {
        if (getActivity() != null && getActivity() instanceof ScrollBarHost) {
            ((ScrollBarHost) getActivity()).setBarHidden(false);
        }
    }

    public abstract void onJournalChanged(String action, String journalId);
    public abstract void onDataChanged(String action);
    public abstract void onDateRangeChanged(Calendar calendar, Date startTime, Date endTime);
    public abstract void onLoadingChanged(boolean loading);

    public void onLabelSelected(Label label, int requestCode) {

    }

}
