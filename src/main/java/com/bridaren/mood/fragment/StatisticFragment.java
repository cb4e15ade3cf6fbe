/*
 * Shows five statistic cards in a scroll view and loads their data one card at a time. Each resume
 * centres the content with padding and marks every card as loading, and then CardChain starts the
 * cards in list order, each card passing control on when its load ends. A date-range change
 * releases the cards before reloading them, an "UPDATE_ALL" data action reloads them, and label
 * selections are forwarded to every card.
 */
package com.bridaren.mood.fragment;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.bridaren.mood.R;
import com.bridaren.mood.card.BestDayCard;
import com.bridaren.mood.card.ChartCard;
import com.bridaren.mood.card.HappinessCard;
import com.bridaren.mood.card.LabelCloudCard;
import com.bridaren.mood.card.LabelMoodCard;
import com.bridaren.mood.card.MonthlyMoodCard;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.SystemUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatisticFragment extends BaseListFragment {

    private List<ChartCard> chartCards;
    private ScrollView scrollView;

    public static StatisticFragment newInstance() {
        return new StatisticFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container plays no part in resolving the root's layout
        // params.
        View view = layoutInflater.inflate(R.layout.fragment_statistic, null);

        bindScrollView(view);
        // The cards are created once per view and reused by every later reload.
        bindChartCards(view);

        return view;
    }

    private void bindScrollView(View view) {
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        attachScrollViewListener(scrollView);
    }

    private void bindChartCards(View view) {
        chartCards = Arrays.asList(
                new HappinessCard(context, (CardView) view.findViewById(R.id.cardViewHappiness), this),
                new MonthlyMoodCard(context, (CardView) view.findViewById(R.id.cardViewMonthlyMood), this),
                new LabelCloudCard(context, (CardView) view.findViewById(R.id.cardViewLabelCount), this),
                new LabelMoodCard(context, (CardView) view.findViewById(R.id.cardViewCorrelation), this),
                new BestDayCard(context, (CardView) view.findViewById(R.id.cardViewBestDay), this)
        );
    }

    //region Lifecycle

    @Override
    public void onResume() {
        super.onResume();
        updateHorizontalPadding();
        // Reloads on every resume, after the padding has been recomputed.
        reloadCards();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change only recomputes the padding; it does not reload the cards.
        updateHorizontalPadding();
    }

    //endregion

    private void updateHorizontalPadding() {
        // Pads both sides so the content stays centred at timeline_bounded_width. For example, a
        // 1440-pixel screen with a 1000-pixel width gives (1440 − 1000) / 2 = 220, which is added
        // to the standard margin. On a screen narrower than that width the result is not positive,
        // so only the standard margin is used.
        if (scrollView != null) {
            Point screenSize = SystemUtils.getScreenSize(context);
            float timelineWidth = getResources().getDimension(R.dimen.timeline_bounded_width);
            int horizontalPadding = (int) ((screenSize.x - timelineWidth) / 2);

            int standardMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            int finalMargin = horizontalPadding > 0 ? standardMargin + horizontalPadding : standardMargin;

            scrollView.setPaddingRelative(finalMargin, scrollView.getPaddingTop(), finalMargin, scrollView.getPaddingBottom());
        }
    }

    private void resetCards() {
        // Calls release() on each card; onDateRangeChanged runs this before reloading.
        if (chartCards != null)
            for (ChartCard card : chartCards)
                card.release();
    }

    private void reloadCards() {
        if (chartCards != null) {

            // Every card shows loading at once, although the chain fills them one after another.
            for (ChartCard card : chartCards)
                card.showLoading();
            new CardChain().runSequentially(chartCards);
        }
    }

    //region Event

    @Override
    public void onLabelSelected(Label label, int requestCode) {
        super.onLabelSelected(label, requestCode);

        // Forwarded only after the base class has handled the selection.
        if (chartCards != null)
            for (ChartCard card : chartCards)
                card.onLabelSelected(label, requestCode);
    }

    @Override
    public void onDateRangeChanged(Calendar calendar, Date startTime, Date endTime) {
        // Releases the cards' old state before loading them for the new range.
        resetCards();
        reloadCards();
    }

    @Override
    public void onJournalChanged(String action, String journalId) {
    }

    @Override
    public void onDataChanged(String action) {
        // Compared without regard to case; any other action is ignored.
        if (action.equalsIgnoreCase("UPDATE_ALL"))
            reloadCards();
    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    //endregion

    //region CardChain Logic

    // Loads the cards one after another; each card calls the continuation when it is done.
    private class CardChain {

        /**
         * Index of the next card to load, shared by runSequentially and its continuation.
         */
        int i;

        /**
         * The list must not be empty, since the first card is taken at index 0 without a check.
         * With five cards: card 0 loads and i becomes 1; each later next() loads card i and
         * increments it, until the fifth next() finds i = 5 and stops.
         */
        public void runSequentially(@NonNull final List<ChartCard> chartCards) {
            i = 0;

            // One continuation object is passed to every card in this chain.
            Continuation callback = new Continuation() {
                @Override
                public void next() {
                    if (i >= 0 && i < chartCards.size()) {

                        ChartCard current = chartCards.get(i);
                        i++;

                        // A null entry is skipped without calling load, and since nothing then
                        // calls next(), the chain stops there.
                        if (current != null)
                            current.load(this);
                    }
                }
            };

            ChartCard first = chartCards.get(i);
            i++;
            first.load(callback);
        }
    }

    public interface Continuation {
        void next();
    }

    //endregion
}
