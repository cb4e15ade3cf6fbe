/*
 * Lists the journals of the current date range in a vertical RecyclerView timeline, with an
 * optional native ad row. onCreateView builds the list and then the ad loader. onViewCreated
 * starts a LoadJournalsTask for getDateRange, whose result replaces the adapter's contents and
 * toggles the empty-state view. Change callbacks from the base class either patch single rows in
 * place or reload the whole range. Ads are requested only while HashedPrefs.loadFlag returns
 * false, and are removed on resume when it is true or when loading starts. Side padding is
 * recomputed on resume and on configuration changes to centre the timeline.
 */
package com.bridaren.mood.fragment;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridaren.mood.MainActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.custom.TimelineAdapter;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.HashedPrefs;
import com.bridaren.mood.util.SystemUtils;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimelineFragment extends BaseListFragment implements TimelineAdapter.JournalClickListener, MoPubNative.MoPubNativeNetworkListener {

    public static TimelineFragment newInstance() {
        return new TimelineFragment();
    }

    private RecyclerView recyclerView;
    private TimelineAdapter timelineAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private View emptyStateView;
    private final String tag = "TimelineFragment";
    /**
     * Created in initAds, which destroys the one before it, and destroyed in onDestroy. requestAds
     * null-checks it because onDateRangeChanged may call requestAds before onCreateView has run.
     */
    private MoPubNative moPubNative;
    // The load started last; only its result fills the list.
    private LoadJournalsTask loadTask;

    public TimelineFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_timeline, null);
        initViews(root);
        // Runs after initViews so the adapter already exists when onNativeLoad hands it an ad.
        initAds();
        return root;
    }

    private void initAds(){
        if (moPubNative!=null) {
            moPubNative.destroy();
        }
        moPubNative = new MoPubNative(getActivity(),context.getResources().getString(R.string.twitter_native_ad_banner_unit_id), this);
        // The binder maps the ad's icon, title, text and privacy icon onto the views of
        // R.layout.ad_mopub. Registering the renderer before the request is made lets loaded ads
        // be rendered with that layout.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.ad_mopub)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
                .build();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        moPubNative.registerAdRenderer(adRenderer);
        requestAds();
    }

    public void requestAds(){
        // Each call while the flag is false starts a fresh request, so a date-range change can
        // replace the ad currently shown.
        if (!HashedPrefs.loadFlag(context)){
            if (moPubNative!=null) {
                moPubNative.makeRequest();
            }
        }
    }

    private void initViews(View root){
        emptyStateView = root.findViewById(R.id.emptyState);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // This fragment is passed as the JournalClickListener, so row taps arrive in
        // onJournalClick.
        timelineAdapter = new TimelineAdapter(recyclerView.getContext(), this);
        recyclerView.setAdapter(timelineAdapter);
        recyclerView.setHasFixedSize(false);
        // Turning off change animations makes updateJournal refresh a row in place instead of
        // cross-fading it.
        if(recyclerView.getItemAnimator()!=null && recyclerView.getItemAnimator() instanceof SimpleItemAnimator){
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        attachScrollListener(recyclerView);
        ((TextView)emptyStateView.findViewById(R.id.emptyStateMessage)).setTypeface(FontManager.getRegularTypeface(context.getAssets()));
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        // The adapter decides where the ad goes. A load that arrives before the views exist is
        // dropped.
        if (timelineAdapter!=null){
            timelineAdapter.setNativeAd(nativeAd);
        }
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (moPubNative!=null) {
            moPubNative.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removes any ad already shown once HashedPrefs.loadFlag reports true, without waiting for
        // a reload.
        if (timelineAdapter!=null && HashedPrefs.loadFlag(context)){
            timelineAdapter.setNativeAd(null);
        }
        updateTimelinePadding();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Pair<Date,Date> range = getDateRange();
        // Runs on the thread pool rather than the serial executor, so the load does not wait
        // behind other AsyncTasks. range.first and range.second arrive as date[0] and date[1].
        new LoadJournalsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,range.first,range.second);
    }

    @Override
    public void onDateRangeChanged(Calendar calendar, Date startTime, Date endTime) {
        showBar();
        requestAds();
        // Loads can overlap when the range changes quickly; the one started last fills the list.
        new LoadJournalsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startTime, endTime);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTimelinePadding();
    }

    private void updateTimelinePadding(){
        if(recyclerView!=null){
            Point size = SystemUtils.getScreenSize(context);
            float timelineWidth = getResources().getDimension(R.dimen.timeline_bounded_width);
            // Half of the width beyond the bounded timeline width. Example: a 1200 px screen with
            // an 800 px bound gives 200. With a 16 px margin each side then gets 216. A screen
            // narrower than the bound gives a negative value, so only the margin is used.
            int padding = (int) ((size.x - timelineWidth)/2);
            int systemEdge = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            // On wide screens, centre the timeline by adding the extra space to the margin
            if(padding > 0){
                systemEdge += padding;
            }
            // Relative padding keeps the centring correct in right-to-left layouts.
            recyclerView.setPaddingRelative(systemEdge,recyclerView.getPaddingTop(),systemEdge,recyclerView.getPaddingBottom());
        }
    }

    /**
     * Queries the repository off the main thread in doInBackground, then replaces the adapter's
     * contents on the main thread in onPostExecute.
     */
    private class LoadJournalsTask extends AsyncTask<Date,Void,ArrayList<TimelineAdapter.ListItem>> {

        LoadJournalsTask() {
            loadTask = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<TimelineAdapter.ListItem> timelineItems) {
            if (loadTask == this) {
                showJournals(timelineItems);
            }
        }

        @Override
        protected ArrayList<TimelineAdapter.ListItem> doInBackground(Date... date) {
            return queryJournals(date);
        }


        protected void showJournals(ArrayList<TimelineAdapter.ListItem> timelineItems){
            super.onPostExecute(timelineItems);
            // Clearing first makes each load a full replacement. A null result leaves the list
            // empty and shows the empty state.
            timelineAdapter.clear();
            if (timelineItems!=null){
                timelineAdapter.addJournals(timelineItems);
            }
            updateEmptyState();
        }

        protected ArrayList<TimelineAdapter.ListItem> queryJournals(Date[] date){
            // Reads journals between date[0] and date[1], then wraps each one in a JournalItem in
            // the repository's order.
            ArrayList<Journal> journals = JournalRepository.getInstance(context).getJournals(date[0],date[1],false);
            ArrayList<TimelineAdapter.ListItem> timelineItems = new ArrayList<>();
            for (int i =0;i<journals.size();i++){
                Journal journal = journals.get(i);
                timelineItems.add(new TimelineAdapter.JournalItem(journal));
            }
            return timelineItems;
        }
    }

    @Override
    public void onJournalChanged(String action, String changedId) {
        if (context!=null && timelineAdapter!=null) {
            Pair<Date, Date> range = getDateRange();
            switch (action) {
                case "INSERT":
                    Journal inserted = JournalRepository.getInstance(context).getJournalById(changedId, false);
                    // The range is inclusive at the start and exclusive at the end. A journal
                    // outside the range, or one that cannot be found, is not added.
                    if (inserted !=null && inserted.getDateOfJournal().getTime() >= range.first.getTime() && inserted.getDateOfJournal().getTime() < range.second.getTime()) {
                        TimelineAdapter.JournalItem item = new TimelineAdapter.JournalItem(inserted);
                        timelineAdapter.addEntries(new TimelineAdapter.ListItem[]{item});
                        int position = timelineAdapter.positionOf(item);
                        if(position>=0) {
                            // Scrolls so the new item appears with up to two rows above it.
                            // Position 1 scrolls to 0.
                            recyclerView.smoothScrollToPosition(Math.max(0, position - 2));
                        }
                    }
                    updateEmptyState();
                    break;
                case "UPDATE":
                    Journal updated = JournalRepository.getInstance(context).getJournalById(changedId, false);
                    if (updated !=null && updated.getDateOfJournal().getTime() >= range.first.getTime() && updated.getDateOfJournal().getTime() < range.second.getTime()) {
                        // A journal whose date has moved out of the range, or that can no longer
                        // be found, is removed from the list instead.
                        timelineAdapter.updateJournal(changedId, updated);
                    } else {
                        timelineAdapter.removeJournal(changedId);
                    }
                    updateEmptyState();
                    break;
                case "DELETE":
                    timelineAdapter.removeJournal(changedId);
                    updateEmptyState();
                    break;
            }
        }
    }

    @Override
    public void onDataChanged(String action) {
        if(context!=null && timelineAdapter!=null) {
            Pair<Date, Date> range = getDateRange();
            switch (action) {
                case "LABEL_MODIFIED":
                case "UPDATE_ALL":
                    // Label edits and bulk updates can affect any row, so the whole range is
                    // reloaded. Other actions are ignored.
                    new LoadJournalsTask().execute(range.first, range.second);
                    break;
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        if(timelineAdapter!=null){
            if(loading){
                // The ad is removed when loading begins. The end of loading changes nothing.
                timelineAdapter.setNativeAd(null);
            }
        }
    }

    private void updateEmptyState() {
        // The empty-state view is shown only when the adapter reports zero items.
        emptyStateView.setVisibility(timelineAdapter.getItemCount()>0?View.GONE:View.VISIBLE);
    }

    @Override
    public void onJournalClick(View view, TimelineAdapter.JournalItem item) {
        // Opens the viewer by journal id only when the host is MainActivity. Taps under any other
        // host do nothing.
        if (getActivity()!=null && getActivity() instanceof MainActivity){
            ((MainActivity)getActivity()).openViewer(item.getJournal().getJId());
        }
    }
}
