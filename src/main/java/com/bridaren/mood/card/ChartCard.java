package com.bridaren.mood.card;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.util.Pair;

import com.bridaren.mood.fragment.BaseListFragment;
import com.bridaren.mood.fragment.StatisticFragment;
import com.bridaren.mood.model.Label;

import java.util.Date;

/**
 * Base class for all other statistics cards
 */
public abstract class ChartCard {
    protected Context context;
    protected CardView card;
    protected BaseListFragment fragment;

    /**
     * Constructor
     *
     * @param context  Context used to access resources
     * @param card     CardView holding this view
     * @param callback Callback for the date range
     */
    public ChartCard(Context context, CardView card, @NonNull BaseListFragment callback) {
        this.context = context;
        this.card = card;
        this.fragment = callback;
        // initViews runs inside the base constructor, before any subclass field initializers or
        // constructor body, so subclasses must not rely on their own initialized fields there; the
        // fields assigned here are already set.
        initViews();
    }

    /**
     * Initialize the card views.
     */
    protected abstract void initViews();

    /**
     * Load the stats, if possible
     *
     * @param continuation Callback for when loading is done.
     */
    public abstract void load(StatisticFragment.Continuation continuation);

    /**
     * Show loading sign
     */
    public abstract void showLoading();

    /**
     * Release anything not managed and removed by gc
     */
    public abstract void release();

    public void onLabelSelected(Label label, int requestCode){
        // do nothing
    }

    /**
     * The date range always comes from the owning fragment at call time, so each load sees the
     * range current when it starts.
     */
    public final Pair<Date, Date> getDateRange(){
        return fragment.getDateRange();
    }
}
