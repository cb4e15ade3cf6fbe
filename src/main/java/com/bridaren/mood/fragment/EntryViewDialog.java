/*
 * Shows one journal entry in a bottom-sheet dialog, with its date, time, text, mood, source
 * network, labels and a banner ad. newInstance creates the fragment and starts the ad request
 * before any view exists; onCreateDialog then builds the sheet, and bindViews moves that banner
 * into the layout's ad container. The entry id is set by showForJournal, carried across recreation
 * in the saved state bundle, and read in onResume, which fills the views through loadJournal.
 * Toolbar items open the editor, open the entry's original post, or ask for confirmation and then
 * delete the entry and broadcast its id.
 */
package com.bridaren.mood.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.text.util.LinkifyCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridaren.mood.EditorActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.HashedPrefs;
import com.bridaren.mood.util.ResourceUtil;
import com.bridaren.mood.util.SyncPrefs;
import com.bridaren.mood.util.SystemUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;

public class EntryViewDialog extends DialogFragment implements Toolbar.OnMenuItemClickListener,
		ConfirmDialogFragment.ConfirmDialogActionListener
{
	/**
	 * Passed to ConfirmDialogFragment and matched again in onPositiveClick, so only the delete
	 * confirmation reaches deleteJournal.
	 */
	private final int DELETE_REQUEST_CODE = 28;
	private Context context;
	private Toolbar toolbar;
	private TextView titleView;
	private TextView timeView;
	private TextView bodyView;
	private TextView sentimentView;
	private TextView socialView;
	private ImageView socialIcon;
	private ImageView moodImage;
	private LinearLayout moodLayout;
	private LinearLayout socialLayout;
	private FlowLayout labelsLayout;
	private ViewGroup adContainer;
	/**
	 * Null until showForJournal or restored state sets it; while null, onResume loads nothing and
	 * deleteJournal does nothing.
	 */
	@Nullable
	private String journalJid;

	private MoPubView adView;
	/**
	 * Written by the banner listener; bindViews reads it to choose the banner's starting
	 * visibility and whether to force a refresh.
	 */
	private boolean adLoaded = false;
	/**
	 * Link to the entry's post on its source network, rebuilt on each loadJournal; when it is null
	 * or empty the "more" menu item is hidden and does nothing.
	 */
	private String shareUrl;

	/**
	 * The ad request starts here with the caller's context, because the context field is only set
	 * later in onAttach.
	 */
	public static EntryViewDialog newInstance(Context context)
	{
		EntryViewDialog dialog = new EntryViewDialog();
		dialog.loadAd(context);
		return dialog;
	}

	/**
	 * The banner is inflated without a parent and attached later by bindViews; the listener shows
	 * it on success and hides it on failure, and autorefresh keeps requesting new ads.
	 */
	private void loadAd(Context context)
	{
		adView = (MoPubView) LayoutInflater.from(context).inflate(R.layout.ads_mopub_banner, null);
		adView.setAdUnitId(context.getResources().getString(R.string.twitter_banner_ad_banner_unit_id));
		adView.setAutorefreshEnabled(true);

		adView.setBannerAdListener(new MoPubView.BannerAdListener()
		{
			@Override
			public void onBannerLoaded(MoPubView banner)
			{
				banner.setVisibility(View.VISIBLE);
				adLoaded = true;
			}

			@Override
			public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
			{
				banner.setVisibility(View.GONE);
				adLoaded = false;
			}

			@Override
			public void onBannerClicked(MoPubView banner)
			{

			}

			@Override
			public void onBannerExpanded(MoPubView banner)
			{

			}

			@Override
			public void onBannerCollapsed(MoPubView banner)
			{

			}
		});

		adView.loadAd();
	}

	/**
	 * Releases the banner held since creation; the null check covers a fragment whose ad was never
	 * created.
	 */
	public void destroyAd()
	{
		if (adView != null)
		{
			adView.destroy();
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// onCreateDialog, bindViews, loadJournal and the menu handlers all use this field, so they
		// depend on the fragment being attached first.
		this.context = context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.AppTheme_BottomSheetDialog_FullPeekHeight);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_view, null);
		bindViews(view);


		dialog.setContentView(view);
		// The sheet is forced to the expanded state on show so the whole entry appears at once
		// instead of only the peek height.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				BottomSheetDialog d = (BottomSheetDialog) dialog;

				FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
				BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		return dialog;
	}

	/**
	 * The id must be set before show so that onResume finds it on the first display.
	 */
	public void showForJournal(String journalJid, FragmentManager fragmentManager, String tag)
	{
		this.journalJid = journalJid;
		show(fragmentManager, tag);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// The key has to match the one written in onSaveInstanceState, or a recreated dialog
			// would show an empty sheet.
			journalJid = savedInstanceState.getString("ARG_JOURNAL_JID");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("ARG_JOURNAL_JID", journalJid);
	}

	@Override
	public int getTheme()
	{
		return R.style.AppTheme_BottomSheetDialog_FullPeekHeight;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reloading on every resume makes changes saved in the editor appear when the user returns
		// to this dialog.
		if (journalJid != null)
		{
			loadJournal(journalJid);
		}

		// Hides the ad container again if HashedPrefs.loadFlag became true while the dialog was in
		// the background.
		if (adContainer != null && HashedPrefs.loadFlag(context))
		{
			adContainer.setVisibility(View.GONE);
		}
	}

	private void bindViews(View view)
	{
		// A fragment recreated by the system skips newInstance, so the banner is created here
		// instead.
		if (adView == null)
		{
			loadAd(context);
		}

		toolbar = view.findViewById(R.id.toolbar);
		setupToolbar(toolbar);
		timeView = view.findViewById(R.id.textViewTime);
		bodyView = view.findViewById(android.R.id.text1);
		moodImage = view.findViewById(R.id.emoji);
		moodLayout = view.findViewById(R.id.linearMood);
		sentimentView = view.findViewById(R.id.textViewSentiment);
		socialLayout = view.findViewById(R.id.linearSocial);
		socialIcon = view.findViewById(R.id.social);
		socialView = view.findViewById(R.id.textViewSocial);
		titleView = view.findViewById(android.R.id.title);
		labelsLayout = view.findViewById(R.id.flowLayout);
		adContainer = view.findViewById(R.id.adViewContainer);
		AssetManager assets = context.getAssets();
		timeView.setTypeface(FontManager.getBodyTypeface(assets));
		bodyView.setTypeface(FontManager.getBodyTypeface(assets));
		titleView.setTypeface(FontManager.getMediumTypeface(assets));

		adContainer.removeAllViews();

		if (adView != null)
		{
			// A view can have only one parent; adding a banner still attached to an earlier
			// dialog's container would throw an IllegalStateException.
			if (adView.getParent() != null && adView.getParent() instanceof ViewGroup)
			{
				ViewGroup parent = (ViewGroup) adView.getParent();
				parent.removeView(adView);
			}

			adContainer.addView(adView);
			adView.setVisibility(adLoaded ? View.VISIBLE : View.GONE);

			// A banner that has not loaded yet is asked for a new ad right away rather than
			// waiting for the autorefresh interval.
			if (!adLoaded)
			{
				adView.forceRefresh();
			}
		}

		// The flag decides the container's visibility independently of whether the banner itself
		// loaded.
		adContainer.setVisibility(HashedPrefs.loadFlag(context) ? View.GONE : View.VISIBLE);
	}

	private void loadJournal(String journalToLoad)
	{
		journalJid = journalToLoad;
		// A null result returns early and leaves the views with whatever they last showed.
		Journal journal = JournalRepository.getInstance(context).getJournalById(journalJid, true);

		if (journal == null)
		{
			return;
		}

		titleView.setText(DateUtils.formatDate(journal.getDateOfJournal()));
		String time = DateUtils.formatTimeStyled(journal.getDateOfJournal(), AppPrefs.getTimeFormat(context));
		Pair<String, Integer> timeWithOffset = DateUtils.formatTimeWithOffset(journal.getDateOfJournal(),
				journal.getJournalUtcOffset(), AppPrefs.getTimeFormat(context));

		// The entry's own UTC offset is appended in italics; with second = -3 String.format("%d")
		// gives " (-3)", with 2 the "+%d" pattern gives " (+2)", and with 0 no parentheses are
		// added.
		if (timeWithOffset != null)
		{
			time = time + " / <i>" + timeWithOffset.first;
			time = time + (timeWithOffset.second != 0 ? " (" + String.format(
					timeWithOffset.second >= 0? "+%d" : "%d", timeWithOffset.second) + ")" : "");
			time = time + "</i>";
		}

		// Html.fromHtml turns the <i> tags built above into italic spans.
		timeView.setText(Html.fromHtml(time));
		bodyView.setText(journal.getText());
		// Web addresses in the body become clickable links.
		LinkifyCompat.addLinks(bodyView, Linkify.WEB_URLS);
		// Reset before the switch so an entry from a network without a case here does not keep the
		// previous entry's link.
		shareUrl = null;

		switch (journal.getSocial())
		{
			case Journal.SOCIAL_TWITTER:
				shareUrl = SyncPrefs.TwitterPrefs.getStatusUrl(journal.getSUserId(), journal.getSId());
				break;
			case Journal.SOCIAL_FACEBOOK:
				shareUrl = SyncPrefs.FacebookPrefs.getPostUrl(journal.getSUserId(), journal.getSId());
				break;
			case Journal.SOCIAL_INSTAGRAM:
				shareUrl = SyncPrefs.InstagramPrefs.getPostUrl(journal.getSId());
				break;
		}

		// Refreshes the "more" item as soon as shareUrl is known.
		updateMoreItem();

		int mood = journal.getMood();
		moodLayout.setVisibility(mood == Journal.MOOD_NONE ? View.GONE : View.VISIBLE);
		String sentiment = "";
		// For a mood outside the cases below the resource stays 0, which leaves the image empty,
		// and the text stays empty.
		int sentimentRes = 0;

		switch (mood)
		{
			case Journal.MOOD_NEU:
				sentimentRes = R.drawable.sentiment_neutral;
				// The feeling string is a format pattern that takes the sentiment name as its
				// argument.
				sentiment = String.format(Locale.US, getString(R.string.feeling), getString(R.string.sentiment_neutral));
				break;
			case Journal.MOOD_POS:
				sentimentRes = R.drawable.sentiment_positive;
				sentiment = String.format(Locale.US, getString(R.string.feeling), getString(R.string.sentiment_positive));
				break;
			case Journal.MOOD_V_POS:
				sentimentRes = R.drawable.sentiment_vpositive;
				sentiment = String.format(Locale.US, getString(R.string.feeling), getString(R.string.sentiment_v_positive));
				break;
			case Journal.MOOD_NEG:
				sentimentRes = R.drawable.sentiment_neg;
				sentiment = String.format(Locale.US, getString(R.string.feeling), getString(R.string.sentiment_negative));
				break;
			case Journal.MOOD_V_NEG:
				sentimentRes = R.drawable.sentiment_vneg;
				sentiment = String.format(Locale.US, getString(R.string.feeling), getString(R.string.sentiment_v_negative));
				break;
		}

		moodImage.setImageResource(sentimentRes);
		sentimentView.setText(sentiment);

		int social = journal.getSocial();
		// The social row is hidden for entries with no source network; other values without a case
		// keep the icon and text already set.
		socialLayout.setVisibility(social == Journal.SOCIAL_NONE ? View.GONE : View.VISIBLE);

		switch (social)
		{
			case Journal.SOCIAL_FACEBOOK:
				socialIcon.setImageResource(R.drawable.facebook);
				socialView.setText(R.string.facebook);
				break;
			case Journal.SOCIAL_INSTAGRAM:
				socialIcon.setImageResource(R.drawable.instagram);
				socialView.setText(R.string.instagram);
				break;
			case Journal.SOCIAL_JOURNEY:
				socialIcon.setImageResource(R.drawable.journey);
				socialView.setText(R.string.journey);
				break;
			case Journal.SOCIAL_TUMBLR:
				socialIcon.setImageResource(R.drawable.tumblr);
				socialView.setText(R.string.tumblr);
				break;
			case Journal.SOCIAL_TWITTER:
				socialIcon.setImageResource(R.drawable.twitter);
				socialView.setText(R.string.twitter);
				break;
			case Journal.SOCIAL_WORDPRESS:
				socialIcon.setImageResource(R.drawable.wordpress);
				socialView.setText(R.string.wordpress);
				break;
		}

		// Clearing first keeps repeated resumes from stacking duplicate chips, and re-adding the
		// mood row keeps it as the first item before the labels.
		labelsLayout.removeAllViews();
		labelsLayout.addView(moodLayout);

		for (Label label : journal.getLabels())
		{
			View chip = LayoutInflater.from(context).inflate(R.layout.chip_label_2, null);
			ImageView imageView = chip.findViewById(android.R.id.icon);
			// The icon is looked up by name, so a label with icon id 5 uses the drawable named
			// "a5".
			imageView.setImageResource(ResourceUtil.getDrawableId(context, "a" + label.getIconId()));
			TextView textView = chip.findViewById(android.R.id.text1);
			textView.setTypeface(FontManager.getRegularTypeface(context.getAssets()));
			textView.setText(label.getActivityName());
			labelsLayout.addView(chip);
		}

		updateMoreItem();
	}

	public void setupToolbar(Toolbar toolbar)
	{
		Drawable navigationIcon = context.getDrawable(R.drawable.ic_close);
		// mutate() keeps the tint from spreading to other users of the same drawable.
		navigationIcon.mutate();
		DrawableCompat.setTint(navigationIcon, getResources().getColor(R.color.black));
		toolbar.setNavigationIcon(navigationIcon);
		toolbar.inflateMenu(R.menu.view);
		toolbar.setOnMenuItemClickListener(this);

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismissing with state loss allowed avoids an exception if the click arrives
				// after the state has been saved.
				dismissAllowingStateLoss();
			}
		});
	}

	private void updateMoreItem()
	{
		// The toolbar or its menu may not exist yet, since loadJournal can run before or without
		// bindViews having set them.
		if (toolbar != null && toolbar.getMenu() != null && toolbar.getMenu().findItem(R.id.more) != null)
		{
			toolbar.getMenu().findItem(R.id.more).setVisible(!TextUtils.isEmpty(shareUrl));
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.edit:
				Intent intent = new Intent(context, EditorActivity.class);
				// The entry id is passed under the key ARG_JID for the editor to open.
				intent.putExtra("ARG_JID", journalJid);
				startActivity(intent);
				break;
			case R.id.delete:
				// This fragment is the listener, so the confirmation returns through
				// onPositiveClick with DELETE_REQUEST_CODE; cancel reaches the empty
				// onNegativeClick.
				ConfirmDialogFragment
						.newInstanceForFragment(getResources().getString(R.string.delete),
								getResources().getString(R.string.delete_msg), R.string.delete,
								android.R.string.cancel, this, null,
								DELETE_REQUEST_CODE).show(getFragmentManager(), "alert");
				break;
			case R.id.more:
				if (!TextUtils.isEmpty(shareUrl))
				{
					SystemUtils.openCustomTab(new WeakReference<Activity>(getActivity()), shareUrl);
				}
				break;
			default:
				handled = false;
				break;
		}

		return handled;
	}

	private void deleteJournal()
	{
		// Removes the entry and then its label links, both keyed by the same id.
		if (journalJid != null)
		{
			JournalRepository.getInstance(context).deleteJournal(journalJid);
			JournalLabelDao.getInstance(context).deleteJournalLabels(journalJid);

			// Without an activity the data is still deleted, but no broadcast is sent and the
			// dialog stays open.
			if (getActivity() != null)
			{
				// Other components listening for the "DELETE" action get the removed id under the
				// "JID" extra.
				Intent intent = new Intent("DELETE");
				intent.putExtra("JID", journalJid);
				getActivity().sendBroadcast(intent);
				ErrorNotifier.showToast(context, 2);
				dismissAllowingStateLoss();
			}
		}
	}

	@Override
	public void onPositiveClick(int requestCode, Parcelable extra)
	{
		switch (requestCode)
		{
			case DELETE_REQUEST_CODE:
				deleteJournal();
				break;
		}
	}

	@Override
	public void onNegativeClick(int requestCode, Parcelable extra)
	{

	}

	/**
	 * Only hides the container; passing false leaves the current visibility unchanged.
	 */
	public void hideAds(boolean hide)
	{
		if (adContainer != null && hide)
		{
			adContainer.setVisibility(View.GONE);
		}
	}
}
