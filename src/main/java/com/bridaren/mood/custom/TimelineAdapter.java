/*
 * Shows diary entries as one vertical timeline in a RecyclerView, grouped into day sections that
 * are newest first, with one header row and one footer row per day and an optional native ad or
 * carousel row after all the days. Every row is a ListItem in a SortedList, and its position comes
 * only from comparing sortKey strings in descending order. The three maps and the dayKeys list
 * track which day sections exist, so that rows can be added, removed or moved one at a time. After
 * each structural change, the neighbouring rows are refreshed explicitly, because a journal's
 * connector line and a footer's missing-days text depend on other rows.
 */
package com.bridaren.mood.custom;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridaren.mood.R;
import com.bridaren.mood.UpgradeActivity;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.ResourceUtil;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.mopub.nativeads.NativeAd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Also serves as the click listener for every journal row; the clicked JournalItem is read back
 * from the row view's tag.
 */
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private final int VIEW_TYPE_JOURNAL = 0;
    private final int VIEW_TYPE_HEADER = 1;
    private final int VIEW_TYPE_FOOTER = 2;
    private final int VIEW_TYPE_AD = 3;
    private final int VIEW_TYPE_CAROUSEL = 4;

    private final Context context;

    /**
     * The source of truth for adapter positions; the callback below turns every change in this
     * list into the matching notify call.
     */
    private SortedList<ListItem> items;
    /**
     * Keyed by the day string from dayKey; there is at most one header per day, so repeated adds
     * for the same day reuse it.
     */
    private HashMap<String, HeaderItem> headers;
    /**
     * Keyed by the day string from sectionKey, which produces the same yyyyMMdd text as dayKey, so
     * a day's header and footer share one key value.
     */
    private HashMap<String, FooterItem> footers;
    /**
     * Each day's journal items in ascending time order; the last element is the day's final entry
     * and gets no connector line below it.
     */
    private HashMap<String, SortedLinkedList<JournalItem>> entriesByDay;

    private SortedLinkedList<String> dayKeys; // all days that have entries, in reverse chronological order

    /**
     * Kept even while it is not in the list, so that addJournals can insert it again once journals
     * exist.
     */
    private AdItem adItem;
    private JournalClickListener clickListener;

    public TimelineAdapter(Context context, @NonNull JournalClickListener listener) {
        clickListener = listener;
        this.context = context;
        headers = new HashMap<>();
        footers = new HashMap<>();
        entriesByDay = new HashMap<>();
        // The yyyyMMdd strings sort like dates, so reversing the string compare gives newest
        // first; index i+1 is the next older day that has entries.
        dayKeys = new SortedLinkedList<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return (rhs).compareTo(lhs);
            }
        });
        // Each SortedList callback forwards to the matching RecyclerView notify method, so every
        // add, remove or updateItemAt on items animates the right rows without any extra notify
        // call.
        items = new SortedList<>(ListItem.class, new SortedList.Callback<ListItem>() {
            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            // rhs is compared with lhs, so larger keys come first. For example, keys
            // b-<day>-86400-z (header), b-<day>-54000-<id>-m (09:00 entry) and b-<day>-0-a
            // (footer) come out in that order, and every "b-" row sorts ahead of the "a-" ad and
            // carousel rows.
            @Override
            public int compare(ListItem lhs, ListItem rhs) {
                return rhs.sortKey().compareTo(lhs.sortKey());
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            // A false result makes SortedList report the row as changed so it is bound again;
            // JournalItem folds preview text, time, label count, mood and UTC offset into this
            // key.
            @Override
            public boolean areContentsTheSame(ListItem oldItem, ListItem newItem) {
                return oldItem.contentKey().equals(newItem.contentKey());
            }

            // SortedList uses this to tell a replacement from a new row; a journal is identified
            // by its id, headers and footers by "b-" plus the day.
            @Override
            public boolean areItemsTheSame(ListItem item1, ListItem item2) {
                return item1.itemKey().equals(item2.itemKey());
            }
        });
    }

    /**
     * Inflates one of five layouts by view type; any other type falls back to the journal layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == VIEW_TYPE_JOURNAL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_timeline, parent,
                    false);
            holder = new JournalViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER)

        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_timeline_header, parent,
                    false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == VIEW_TYPE_FOOTER)

        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_timeline_footer, parent,
                    false);
            holder = new FooterViewHolder(view);
        } else if (viewType == VIEW_TYPE_AD)

        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_banner, parent,
                    false);
            holder = new AdViewHolder(view);
        } else if (viewType == VIEW_TYPE_CAROUSEL)

        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_carousel_banner, parent,
                    false);
            holder = new CarouselViewHolder(view);
        } else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_timeline, parent,
                    false);
            holder = new JournalViewHolder(view);
        }

        return holder;


    }

    /**
     * Chooses the cast by the holder's class, which matches the item's class because
     * getItemViewType and onCreateViewHolder map types to holders one to one.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);
        if (holder instanceof JournalViewHolder) {
            ((JournalViewHolder) holder).bind((JournalItem) item);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind((HeaderItem) item);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).bind((FooterItem) item);
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).bind((AdItem) item);
        } else if (holder instanceof CarouselViewHolder) {
            ((CarouselViewHolder) holder).bind((CarouselItem) item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Items of none of the listed classes get the base adapter's type, which is 0, the same value
     * as VIEW_TYPE_JOURNAL.
     */
    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        return item instanceof AdItem ? VIEW_TYPE_AD :
                item instanceof JournalItem ? VIEW_TYPE_JOURNAL :
                        item instanceof HeaderItem ? VIEW_TYPE_HEADER :
                                item instanceof FooterItem ? VIEW_TYPE_FOOTER :
                                        item instanceof CarouselItem ? VIEW_TYPE_CAROUSEL :
                                                super.getItemViewType(position);
    }

    /**
     * A linear scan that stops at the first JournalItem; it decides whether the ad row is allowed
     * in the list.
     */
    public boolean hasJournals() {
        boolean res = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof JournalItem) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Hosts a native ad view inside a FrameLayout, with a button under it that opens
     * UpgradeActivity.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adContainer;
        TextView buyButton;

        public AdViewHolder(View itemView) {
            super(itemView);
            adContainer = (FrameLayout) itemView.findViewById(R.id.frameLayout);
            buyButton = (TextView) itemView.findViewById(R.id.buttonBuy);
            buyButton.setTypeface(FontManager.getItalicTypeface(context.getAssets()));
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UpgradeActivity.class);
                    context.startActivity(intent);
                }
            });
        }

        /**
         * The container is emptied first because a recycled holder still holds the previous ad's
         * view. A fresh view is then created, filled and prepared from the item's NativeAd before
         * it is attached. The title, text and sponsored views must exist in the created ad layout,
         * or the font calls fail.
         */
        public void bind(AdItem item) {
            adContainer.removeAllViews();
            NativeAd nativeAd = item.getNativeAd();
            View adView = nativeAd.createAdView(context, null);
            nativeAd.renderAdView(adView);
            nativeAd.prepare(adView);
            // set fonts
            ((TextView) adView.findViewById(R.id.native_ad_title)).setTypeface(FontManager.getMediumTypeface(context.getAssets()));
            ((TextView) adView.findViewById(R.id.native_ad_text)).setTypeface(FontManager.getRegularTypeface(context.getAssets()));
            ((TextView) adView.findViewById(R.id.sponsored)).setTypeface(FontManager.getRegularTypeface(context.getAssets()));
            adContainer.addView(adView);
        }
    }

    /**
     * Binds one journal row: the time line, the preview text, the time-of-day icon, the connector
     * line, the mood chip, the social source and the label chips.
     */
    private class JournalViewHolder extends RecyclerView.ViewHolder {
        private TextView timeView;
        private TextView titleView;
        private View verticalLine;

        private ImageView iconView;
        private ImageView emojiView;
        private LinearLayout moodLayout;
        private TextView sentimentView;

        private LinearLayout socialLayout;
        private ImageView socialIcon;
        private TextView socialView;
        private FlowLayout labelsLayout;

        public JournalViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.textViewTime);
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            verticalLine = itemView.findViewById(R.id.verticalLine);

            iconView = (ImageView) itemView.findViewById(android.R.id.icon);
            emojiView = (ImageView) itemView.findViewById(R.id.emoji);
            moodLayout = (LinearLayout) itemView.findViewById(R.id.linearMood);
            sentimentView = (TextView) itemView.findViewById(R.id.textViewSentiment);

            socialLayout = (LinearLayout) itemView.findViewById(R.id.linearSocial);
            socialIcon = (ImageView) itemView.findViewById(R.id.social);
            socialView = (TextView) itemView.findViewById(R.id.textViewSocial);
            labelsLayout = (FlowLayout) itemView.findViewById(R.id.flowLayout);

            timeView.setTypeface(FontManager.getBodyTypeface(context.getAssets()));
            titleView.setTypeface(FontManager.getBodyTypeface(context.getAssets()));
            // All journal rows share the adapter as listener; bind stores the item in the view tag
            // so onClick knows which journal was tapped.
            itemView.setOnClickListener(TimelineAdapter.this);
        }

        public void bind(JournalItem item) {

            itemView.setTag(item);
            // The time is always shown in the device style. When formatTimeWithOffset returns a
            // pair, its first value is added in italics after a slash, and its second value, when
            // nonzero, is added as a signed count: 3 gives " (+3)" and -2 gives " (-2)", since %d
            // keeps the minus sign.
            String dateStr = DateUtils.formatTimeStyled(item.getJournal().getDateOfJournal(), AppPrefs.getTimeFormat(context));
            Pair<String, Integer> time = DateUtils.formatTimeWithOffset(item.getJournal().getDateOfJournal(),
                    item.getJournal().getJournalUtcOffset(), AppPrefs.getTimeFormat(context));
            String timeStr = "";
            if (time != null) {
                String offsetText = "";
                if (time.second != 0) {
                    offsetText = String.format(time.second >= 0 ? " (+%d)" : " (%d)", time.second);
                }
                timeStr = dateStr + " / <i>" + time.first + offsetText + "</i>";
            } else {
                timeStr = dateStr;
            }

            // The string contains <i> tags, so it goes through Html.fromHtml and not straight into
            // setText.
            timeView.setText(Html.fromHtml(timeStr));
            titleView.setText(item.getJournal().getPreviewText());
            titleView.setVisibility(item.getJournal().getPreviewText().length() == 0 ? View.GONE : View.VISIBLE);
            iconView.setImageResource(item.getIconResId());

            // The connector line is hidden only for the latest entry of its day, found by its
            // position in that day's ascending list. If the day has no list, the line keeps
            // whatever visibility the recycled view had.
            String dayKey = dayKey(item.getJournal().getDateOfJournal());
            SortedLinkedList<JournalItem> journals = entriesByDay.get(dayKey);
            if (journals != null) {
                boolean lastItem = journals.indexOf(item) == journals.size() - 1; // last journal?
                verticalLine.setVisibility(lastItem ? View.GONE : View.VISIBLE);
            }

            // mood
            int emojiId = 0;
            int mood = item.getJournal().getMood();
            String sentimentText = "";

            // Only moods -2 to 2 have an emoji and a sentiment string; any other value leaves
            // emojiId at 0 and the sentiment text empty.
            switch (mood) {
                case Journal.MOOD_V_NEG:
                    emojiId = R.drawable.sentiment_vneg;
                    sentimentText = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_v_negative));
                    break;
                case Journal.MOOD_NEG:
                    emojiId = R.drawable.sentiment_neg;
                    sentimentText = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_negative));
                    break;
                case Journal.MOOD_V_POS:
                    emojiId = R.drawable.sentiment_vpositive;
                    sentimentText = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_v_positive));
                    break;
                case Journal.MOOD_POS:
                    emojiId = R.drawable.sentiment_positive;
                    sentimentText = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_positive));
                    break;
                case Journal.MOOD_NEU:
                    emojiId = R.drawable.sentiment_neutral;
                    sentimentText = String.format(Locale.US, context.getString(R.string.feeling), context.getString(R.string.sentiment_neutral));
                    break;
            }
            emojiView.setImageResource(emojiId);
            sentimentView.setText(sentimentText);

            // social network item
            int socialId = item.getJournal().getSocial();
            // A social id of 0 hides the whole source block; ids 1 to 6 each set their own icon
            // and name.
            socialLayout.setVisibility(socialId == Journal.SOCIAL_NONE ? View.GONE : View.VISIBLE);
            switch (socialId) {
                case Journal.SOCIAL_FACEBOOK:
                    socialIcon.setImageResource(R.drawable.facebook);
                    socialView.setText(R.string.facebook);
                    break;
                case Journal.SOCIAL_TUMBLR:
                    socialIcon.setImageResource(R.drawable.tumblr);
                    socialView.setText(R.string.tumblr);
                    break;
                case Journal.SOCIAL_INSTAGRAM:
                    socialIcon.setImageResource(R.drawable.instagram);
                    socialView.setText(R.string.instagram);
                    break;
                case Journal.SOCIAL_WORDPRESS:
                    socialIcon.setImageResource(R.drawable.wordpress);
                    socialView.setText(R.string.wordpress);
                    break;
                case Journal.SOCIAL_JOURNEY:
                    socialIcon.setImageResource(R.drawable.journey);
                    socialView.setText(R.string.journey);
                    break;
                case Journal.SOCIAL_TWITTER:
                    socialIcon.setImageResource(R.drawable.twitter);
                    socialView.setText(R.string.twitter);
                    break;
            }

            // Removing all views also detaches the mood block, so it is added back first and
            // always stays ahead of the label chips.
            labelsLayout.removeAllViews();
            labelsLayout.addView(moodLayout);

            for (Label label : item.getJournal().getLabels()) {
                View chipItem = LayoutInflater.from(context).inflate(R.layout.chip_label_2, null);
                ImageView img = (ImageView) chipItem.findViewById(android.R.id.icon);
                // The label's drawable is looked up by name, as "a" followed by its icon id.
                img.setImageResource(ResourceUtil.getDrawableId(context, "a" + label.getIconId()));
                ((TextView) chipItem.findViewById(android.R.id.text1)).
                        setTypeface(FontManager.getRegularTypeface(context.getAssets()));
                ((TextView) chipItem.findViewById(android.R.id.text1)).setText(label.getActivityName());
                labelsLayout.addView(chipItem);
            }
            // The flow layout stays visible when there is at least one label or the mood is
            // anything but 999, because the mood block lives inside it.
            labelsLayout.setVisibility(item.getJournal().getLabels().size() > 0 ||
                    mood != Journal.MOOD_NONE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the day's date above that day's entries, formatted by DateUtils.formatDate.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.title);
            title.setTypeface(FontManager.getMediumTypeface(context.getAssets()));
        }

        public void bind(HeaderItem item) {
            title.setText(DateUtils.formatDate(item.getDate()));
        }
    }

    /**
     * Fills the background image, title and body from a CarouselItem.
     */
    private class CarouselViewHolder extends RecyclerView.ViewHolder {
        ImageView background;
        TextView title;
        TextView body;
        Button button1;
        Button button2;

        public CarouselViewHolder(View itemView) {
            super(itemView);
            background = (ImageView) itemView.findViewById(android.R.id.background);
            title = (TextView) itemView.findViewById(android.R.id.title);
            body = (TextView) itemView.findViewById(android.R.id.content);
            button1 = (Button) itemView.findViewById(android.R.id.button1);
            button2 = (Button) itemView.findViewById(android.R.id.button2);

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        public void bind(CarouselItem item) {
            background.setImageResource(item.imageRes);
            title.setText(item.title);
            body.setText(item.body);
        }
    }

    /**
     * Closes a day section and states how many days without entries lie between this day and the
     * next older day that has entries.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        public FooterViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.title);

            title.setTypeface(FontManager.getItalicTypeface(context.getAssets()));
        }

        /**
         * The footer is hidden when its day is not in dayKeys or is the oldest day. Otherwise it
         * takes the whole-day distance to the next older key minus one: days 10 and 07 are three
         * days apart, so 2 days are missing. Adjacent days give 0 and the text is hidden. A parse
         * failure leaves the count at 0, so the row shows with no text.
         */
        public void bind(FooterItem item) {
            String thisSectionKey = sectionKey(item.getDate());
            int thisSectionIndex = dayKeys.indexOf(thisSectionKey);

            int daysMissing = 0;
            boolean hide = false;
            if (thisSectionIndex < 0 || thisSectionIndex==dayKeys.size() - 1) {
                hide = true;
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
                // Days in UTC are all 24 hours long, so a daylight-saving change does not cut one.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date dateThisSection = format.parse(thisSectionKey);
                    Date dateNextSection = format.parse(dayKeys.get(thisSectionIndex + 1));
                    daysMissing = (int) (TimeUnit.DAYS.convert(
                            Math.abs(dateThisSection.getTime() - dateNextSection.getTime()), TimeUnit.MILLISECONDS)) - 1;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            itemView.setVisibility(hide ? View.GONE : View.VISIBLE);
            if (daysMissing > 0) {
                title.setText(String.format(context.getResources().getQuantityString(R.plurals.days_missing,
                        daysMissing), daysMissing));
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats the date in yyyyMMdd; sectionKey returns the same text, and all map and dayKeys
     * lookups depend on the two staying identical.
     */
    private String dayKey(Date date) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    private String sectionKey(Date date) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /**
     * Scans the list for the first item of the given class whose itemKey matches and passes it to
     * removeEntry. Nothing happens if there is no match.
     */
    private void removeItemById(String jId, Class cls) {
        for (int i = 0; i < items.size(); i++) {
            if (cls.isInstance(items.get(i))) {
                if (items.get(i).itemKey().equals(jId)) {
                    removeEntry(items.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Removes the row of the journal with this id, along with its day header and footer if that
     * day becomes empty.
     */
    public void removeJournal(String jId) {
        removeItemById(jId, JournalItem.class);
    }

    /**
     * Empties all day bookkeeping and removes journal, header and footer rows from the end
     * backwards, so that each removal does not shift the rows still to be visited. Carousel rows
     * stay in place. The ad row is removed, but adItem is kept for the next addJournals.
     */
    public void clear() {
        entriesByDay.clear();
        dayKeys.clear();
        headers.clear();
        footers.clear();
        for (int i = items.size() - 1; i >= 0; i--) {
            ListItem item = items.get(i);
            if (item instanceof JournalItem || item instanceof HeaderItem || item instanceof FooterItem) {
                items.remove(item);
            }
        }
        if (adItem != null) {
            items.remove(adItem);
        }
    }

    /**
     * The argument must be a JournalItem; any other ListItem throws ClassCastException at the
     * cast.
     */
    public void removeEntry(ListItem listItem) {
        JournalItem item = (JournalItem) listItem;

        Date dateOfJournal = item.getJournal().getDateOfJournal();
        String dayKey = dayKey(dateOfJournal);
        String sectionKey = sectionKey(dateOfJournal);
        SortedLinkedList<JournalItem> journals = entriesByDay.get(dayKey);
        int index = -1;
        if (journals != null) {
            // The journal's position is read before anything is removed, so the row above it can
            // be refreshed afterwards.
            int itemIndex = items.indexOf(item);
            journals.remove(item);
            // The last entry of the day is gone, so the day leaves dayKeys and entriesByDay, and
            // its header and footer rows are removed. The header's old position is kept so the row
            // just above it, the newer day's footer, can recount its missing days.
            if (journals.size() == 0) {
                dayKeys.remove(sectionKey);
                entriesByDay.remove(dayKey);
                HeaderItem header = headers.get(dayKey);
                if (header != null) {
                    index = items.indexOf(header);
                    items.remove(header);
                    headers.remove(dayKey);
                }
                FooterItem footer = footers.get(sectionKey);
                if (footer != null) {
                    items.remove(footer);
                    footers.remove(sectionKey);
                }
            } else {
                // The day still has entries, so the row above is refreshed; if it was the previous
                // entry and is now the day's last, its connector line must be hidden.
                if (itemIndex > 0) {
                    notifyItemChanged(itemIndex - 1);
                }
                index = -1;
            }
        }

        // refresh the item above the removed header
        if (index > 0) {
            notifyItemChanged(index - 1);
        }

        // The journal row is removed last, after the header and footer. The ad is then taken out
        // when no journal is left.
        items.remove(item);
        if (!hasJournals() && adItem != null) {
            items.remove(adItem);
        }
    }

    /**
     * Bookkeeping for each JournalItem is done first: header and footer rows are added at once,
     * and the item joins its day list. The items themselves, including any non-journal ones passed
     * in, are inserted together by addAll at the end.
     */
    public void addJournals(ArrayList<ListItem> journals) {

        for (ListItem j : journals) {

            if (j instanceof JournalItem) {
                Date dateOfJournal = ((JournalItem) j).getJournal().getDateOfJournal();
                String dayKey = dayKey(dateOfJournal);
                String sectionKey = sectionKey(dateOfJournal);

                if (headers.get(dayKey) == null) {
                    HeaderItem headerItem = new HeaderItem(dateOfJournal);
                    headers.put(dayKey, headerItem);
                    // add header
                    items.add(headerItem);
                }

                if (footers.get(sectionKey) == null) {
                    FooterItem footerItem = new FooterItem(dateOfJournal);
                    footers.put(sectionKey, footerItem);
                    // add footer
                    items.add(footerItem);
                }

                if (entriesByDay.get(dayKey) == null) {
                    entriesByDay.put(dayKey, new SortedLinkedList<>(new Comparator<JournalItem>() {
                        @Override
                        public int compare(JournalItem lhs, JournalItem rhs) {
                            return (lhs.getJournal().getDateOfJournal()).compareTo(rhs.getJournal().getDateOfJournal());
                        }
                    }));
                }

                // add journal to day's list
                SortedLinkedList<JournalItem> entries = entriesByDay.get(dayKey);
                // The check prevents the same item object from being listed twice for a day when
                // it is added again.
                if (entries.indexOf(j) == -1) {
                    entries.add((JournalItem) j);
                }

                // These refreshes reach only rows already in the list: the new item is not added
                // to items until addAll, so if it is the day's last entry, this lookup returns -1.
                // The previous last entry is refreshed so it can show its connector line again.
                if (entries.size() > 0) {
                    int index = items.indexOf(entries.get(entries.size() - 1)); // last item
                    if (index >= 0) {
                        notifyItemChanged(index);
                    }
                }

                if (entries.size() > 1) {
                    int index = items.indexOf(entries.get(entries.size() - 2)); // prev last item
                    if (index >= 0) {
                        notifyItemChanged(index);
                    }
                }

                // new day section?
                if (dayKeys.indexOf(sectionKey) == -1) {
                    // A new day changes the gap shown by the footer of the next newer day, which
                    // sits just before it in dayKeys, so that footer is refreshed.
                    dayKeys.add(sectionKey);
                    int index = dayKeys.indexOf(sectionKey);

                    // update prev section's footer
                    if (index > 0) {
                        String prevSectionKey = dayKeys.get(index - 1);
                        FooterItem prevFooter = footers.get(prevSectionKey);
                        if (prevFooter != null) {
                            int position = items.indexOf(prevFooter);
                            if (position >= 0) {
                                notifyItemChanged(position);
                            }
                        }
                    }
                }
            }
        }
        // SortedList places each item by sortKey; if an item with the same sort position and
        // itemKey is already present, it is replaced instead of duplicated.
        items.addAll(journals);

        // The ad is inserted only while journals exist and only once, checked through indexOf.
        if (hasJournals() && adItem != null) {
            if (items.indexOf(adItem) < 0) {
                items.add(adItem);
            }
        }
    }

    /**
     * Varargs form of addJournals, with the same rules.
     */
    public void addEntries(ListItem... journals) {
        addJournals(new ArrayList<>(Arrays.asList(journals)));
    }

    /**
     * Replaces the journal with this id by a new JournalItem built from the given Journal. If the
     * date moves to another day, the old day's rows are torn down and the new day's rows are
     * created as needed. Nothing happens when the id is not found.
     */
    public void updateJournal(String journalId, Journal journal) {

        JournalItem oldJournalItem = null;
        int itemPosition = -1;
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item instanceof JournalItem && item.itemKey().equals(journalId)) {
                itemPosition = i;
                oldJournalItem = (JournalItem) item;
                break;
            }
        }

        // Ascending by journal date, the same order addJournals uses for day lists.
        Comparator<JournalItem> comparator = new Comparator<JournalItem>() {
            @Override
            public int compare(JournalItem lhs, JournalItem rhs) {
                return (lhs.getJournal().getDateOfJournal()).compareTo(rhs.getJournal().getDateOfJournal());
            }

        };

        if (oldJournalItem != null && itemPosition >= 0) {
            JournalItem journalItem = new JournalItem(journal);
            Date oldDate = oldJournalItem.getJournal().getDateOfJournal();
            String oldDayKey = dayKey(oldDate);
            String oldSectionKey = sectionKey(oldDate);
            Date newDate = journal.getDateOfJournal();
            String newDayKey = dayKey(newDate);
            String newSectionKey = sectionKey(newDate);


            if (!oldDayKey.equals(newDayKey)) {

                // remove the journal from the previous day's entries
                SortedLinkedList<JournalItem> entries = entriesByDay.get(oldDayKey);
                // When the old day becomes empty, its header and footer rows are removed and its
                // key leaves dayKeys. Its entriesByDay entry is kept, as an empty list.
                int positionToUpdate = -1;
                if (entries != null) {
                    entries.remove(oldJournalItem);

                    if (entries.size() == 0) {
                        dayKeys.remove(oldSectionKey);
                        HeaderItem header = headers.get(oldDayKey);
                        if (header != null) {
                            positionToUpdate = items.indexOf(header);
                            items.remove(header);
                            headers.remove(oldDayKey);
                        }
                        FooterItem footer = footers.get(oldSectionKey);
                        if (footer != null) {
                            items.remove(footer);
                            footers.remove(oldSectionKey);
                        }
                    } else {
                        if (itemPosition > 0) {
                            notifyItemChanged(itemPosition - 1);
                        }
                        positionToUpdate = -1;
                    }
                }

                // refresh the item above the removed header
                if (positionToUpdate > 0) {
                    // The row above the removed header is the newer day's footer, whose
                    // missing-days count depended on the old day.
                    notifyItemChanged(positionToUpdate - 1);
                }

                // The new day gets a header and footer at once; the new journal row reaches its
                // spot only through updateItemAt at the end of the method.
                if (headers.get(newDayKey) == null) {
                    HeaderItem headerItem = new HeaderItem(newDate);
                    headers.put(newDayKey, headerItem);
                    // add header
                    items.add(headerItem);
                }

                if (footers.get(newSectionKey) == null) {
                    FooterItem footerItem = new FooterItem(newDate);
                    footers.put(newSectionKey, footerItem);
                    // add footer
                    items.add(footerItem);
                }

                // add the modified journal to the new day's entries
                if (entriesByDay.get(newDayKey) == null) {
                    entriesByDay.put(newDayKey, new SortedLinkedList<JournalItem>(comparator));
                }


                // add journal to day's list
                SortedLinkedList<JournalItem> newEntries = entriesByDay.get(newDayKey);
                // The new item is added to the target day's list, so the connector lines can be
                // worked out from that list before the row itself moves.
                if (newEntries.indexOf(oldJournalItem) == -1) {
                    newEntries.add(journalItem);
                }


                // The first and last rows of the new day are refreshed so their connector lines
                // match the new membership; the new item itself is not at its final place yet.
                if (newEntries.size() > 0) {
                    int index = items.indexOf(newEntries.get(newEntries.size() - 1)); // last item
                    if (index >= 0) {
                        notifyItemChanged(index);
                    }
                }


                if (newEntries.size() > 0) {
                    int index = items.indexOf(newEntries.get(0)); // first item
                    if (index >= 0) {
                        notifyItemChanged(index);
                    }
                }

                // new day section?
                if (dayKeys.indexOf(newSectionKey) == -1) {
                    // As in addJournals, a newly created day makes the next newer day's footer
                    // recount its gap.
                    dayKeys.add(newSectionKey);
                    int index = dayKeys.indexOf(newSectionKey);
                    if (index > 0) {
                        String prevSectionKey = dayKeys.get(index - 1);
                        FooterItem prevFooter = footers.get(prevSectionKey);
                        if (prevFooter != null) {
                            int position = items.indexOf(prevFooter);
                            if (position >= 0) {
                                notifyItemChanged(position);
                            }
                        }
                    }
                }


            } else {
                // Same day: the old item is swapped for the new one in the day list, so the list
                // still holds one entry per journal, and the first and last rows are refreshed.
                SortedLinkedList<JournalItem> entries = entriesByDay.get(oldDayKey);
                if (entries != null) {
                    entries.remove(oldJournalItem);
                }
                if (entriesByDay.get(newDayKey) == null) {
                    entriesByDay.put(newDayKey, new SortedLinkedList<JournalItem>(comparator));
                }
                SortedLinkedList<JournalItem> newEntries = entriesByDay.get(newDayKey);
                if (newEntries.indexOf(oldJournalItem) == -1) {
                    newEntries.add(journalItem);
                }
                if (newEntries.size() > 0) {
                    int index = items.indexOf(newEntries.get(newEntries.size() - 1)); // last item
                    if (index >= 0) {
                        notifyItemChanged(index);
                    }
                }
                if (newEntries.size() > 0) {
                    int index = items.indexOf(newEntries.get(0)); // first item
                    if (index >= 0) {
                        notifyItemChanged(index);
                    }
                }

            }

            // updateItemAt puts the new item in the old slot, and SortedList moves it if its
            // sortKey changed. For example, a time edit from 09:00 to 18:00 changes the key from
            // ...-54000-... to ...-21600-..., and the row moves down within its day. The rows
            // above the old and new positions are then refreshed for their connector lines.
            int oldPosition = items.indexOf(oldJournalItem);
            items.updateItemAt(oldPosition, journalItem);
            int newPosition = items.indexOf(journalItem);
            if (oldPosition > 0) {
                notifyItemChanged(oldPosition - 1);
            }
            if (newPosition > 0) {
                notifyItemChanged(newPosition - 1);
            }
        }
    }

    /**
     * Returns the current adapter position of the item, or -1 when SortedList does not hold it.
     */
    public int positionOf(ListItem item) {
        return items.indexOf(item);
    }

    /**
     * Only views tagged with a JournalItem, which journal rows get in bind, reach the listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null && v.getTag() instanceof JournalItem) {
            clickListener.onJournalClick(v, (JournalItem) v.getTag());
        }
    }

    /**
     * Null removes the ad row and forgets the ad. Otherwise the AdItem of the given ad is kept,
     * and the ad is shown only while journals exist. When an ad row is already present,
     * updateItemAt replaces it with that AdItem.
     */
    public void setNativeAd(@Nullable NativeAd nativeAd) {
        if (nativeAd == null) {
            if (adItem != null) {
                items.remove(adItem);
                adItem = null;
            }
        } else {
            adItem = new AdItem(nativeAd);

            if (hasJournals()) {
                int index = items.indexOf(adItem);
                if (index >= 0) {
                    items.updateItemAt(index, adItem);
                } else {
                    items.add(adItem);
                }
            }
        }
    }

    /**
     * sortKey fixes the position, compared in descending string order; itemKey identifies the same
     * row across updates; contentKey decides whether a row must be bound again.
     */
    public abstract static class ListItem {
        protected abstract String sortKey();

        protected abstract String contentKey();

        protected abstract String itemKey();
    }

    /**
     * Base for rows outside the day sections; AdItem and CarouselItem override only sortKey.
     */
    public static class PlaceholderItem extends ListItem {
        @Override
        protected String sortKey() {
            return "";
        }

        @Override
        protected String contentKey() {
            return "";
        }

        @Override
        protected String itemKey() {
            return "";
        }
    }

    /**
     * A row for one Journal; its sort key and icon are computed when the journal is set, so
     * changing the journal's date afterwards does not move the row until setJournal is called
     * again.
     */
    public static class JournalItem extends ListItem {
        @NonNull
        private Journal journal;
        private String journalKey;
        private int iconResId;

        public JournalItem(@NonNull Journal journal) {
            setJournal(journal);
        }

        public void setJournal(Journal journal) {
            this.journal = journal;
            journalKey = buildJournalKey(journal.getJId(), journal.getDateOfJournal());
            iconResId = iconResFor(journal.getDateOfJournal());
        }

        /**
         * Hours 6 and 7 give the dawn icon, 8 to 17 the day icon, and 18 the dusk icon; 19 to 23
         * and 0 to 5 give the night icon. The hour is read in the default time zone.
         */
        private int iconResFor(Date dateOfJournal) {
            int result;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateOfJournal);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour < 19 && calendar.get(Calendar.HOUR_OF_DAY) > 5) {
                result = hour > 5 && hour < 8 ? R.drawable.ic_time_dawn :
                        hour >= 8 && hour <= 17 ? R.drawable.ic_time_day : R.drawable.ic_time_dusk;
            } else {
                result = R.drawable.ic_time_night;
            }
            return result;
        }

        /**
         * Encodes the day and the seconds left until the end of that day, padded to five digits so
         * that string order matches number order. For 09:00 the offset from midnight is 32,400,000
         * ms, and 86,400,000 minus that is 54,000,000 ms, or 54000 s, giving b-<day>-54000-<id>-m.
         * Later times leave fewer seconds, so in descending order they follow earlier ones. The id
         * at the end keeps keys distinct when two entries share a second.
         */
        private String buildJournalKey(String jId, Date date) {

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            long diff = date.getTime() - cal.getTimeInMillis();
            long remainingMillis = AlarmManager.INTERVAL_DAY - diff;
            long remaining = remainingMillis / 1000;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);

            return String.format(Locale.US, "b-%s-%05d-%s-m", sdf.format(date), remaining, jId);
        }

        @Override
        protected String sortKey() {
            return journalKey;
        }

        /**
         * Any change to preview text, timestamp, number of labels, mood or UTC offset changes this
         * key, so SortedList rebinds the row.
         */
        @Override
        protected String contentKey() {
            return journal.getPreviewText() +
                    journal.getDateOfJournal().getTime() + journal.getLabels().size() +
                    journal.getMood() +
                    journal.getJournalUtcOffset();
        }

        @Override
        protected String itemKey() {
            return journal.getJId();
        }

        public int getIconResId() {
            return iconResId;
        }

        @NonNull
        public Journal getJournal() {
            return journal;
        }
    }

    /**
     * Its sort key uses 86400, the highest count of seconds remaining that a journal key can hold
     * for a day, plus "z", so it sorts at the top of its day; its item and content key is "b-"
     * plus the day.
     */
    public static class HeaderItem extends ListItem {
        private String contentKey;
        private String sortKey;
        private Date date;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        public HeaderItem(Date date) {
            this.date = date;
            this.sortKey = headerKey(date);
            this.contentKey = dayPrefixKey(date);
        }

        private String dayPrefixKey(Date date) {
            return "b-" + dateFormat.format(date);
        }

        private String headerKey(Date date) {
            return "b-" + dateFormat.format(date) + "-86400-z";
        }

        public Date getDate() {
            return date;
        }

        @Override
        protected String sortKey() {
            return sortKey;
        }

        @Override
        protected String contentKey() {
            return contentKey;
        }

        @Override
        protected String itemKey() {
            return contentKey;
        }
    }

    /**
     * The "-0-a" suffix puts the footer below every journal of its day, since every journal key
     * before the end of the day carries more than zero seconds remaining.
     */
    public static class FooterItem extends ListItem {
        private String contentKey;
        private String sortKey;
        private Date date;

        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", java.util.Locale.US);

        public FooterItem(Date date) {
            this.date = date;
            this.sortKey = footerKey(date);
            this.contentKey = dayPrefixKey(date);
        }

        private String dayPrefixKey(Date date) {
            return "b-" + dateFormat.format(date);
        }

        private String footerKey(Date date) {
            return "b-" + dateFormat.format(date) + "-0-a";
        }

        public Date getDate() {
            return date;
        }

        @Override
        protected String sortKey() {
            return sortKey;
        }

        @Override
        protected String contentKey() {
            return contentKey;
        }

        @Override
        protected String itemKey() {
            return contentKey;
        }
    }

    /**
     * Starts with "a-", which is lower than any "b-" day key, so in descending order the ad sorts
     * after every day section.
     */
    public static class AdItem extends PlaceholderItem {

        private NativeAd nativeAd;

        public AdItem(NativeAd ad) {
            this.nativeAd = ad;
        }

        public NativeAd getNativeAd() {
            return nativeAd;
        }

        @Override
        protected String sortKey() {
            return "a-a-" + nativeAd.getAdUnitId();
        }

        // Another ad is other content, so its row is bound again.
        @Override
        protected String contentKey() {
            return String.valueOf(System.identityHashCode(nativeAd));
        }
    }

    /**
     * "a-b-" is above "a-a-", so the carousel sorts after all day sections but ahead of the ad; a
     * new random suffix is drawn on every call.
     */
    public static class CarouselItem extends PlaceholderItem {
        int imageRes;
        String title;
        String body;

        @Override
        protected String sortKey() {
            return "a-b-999-" + new Random().nextInt();
        }
    }

    /**
     * Implemented by the owner of the adapter; it receives the tapped row view and its
     * JournalItem.
     */
    public interface JournalClickListener {
        public void onJournalClick(View view, JournalItem item);
    }
}
