/*
 * End-to-end tests of Twitter and Journey sign-in, sync and logout, run against LocalServer, which
 * serves the JSON files that setUp and the tests write under the app's files directory. A test
 * writes or changes those files first, then drives LoginActivity or a sync and checks SyncPrefs,
 * the stored journals and the views on screen. Twitter sync runs through SocialSyncService.
 * Journey sync calls the helper's two steps on its own thread. Every test needs setUp to have
 * started the server and tearDown to stop it, so that the next test's server starts fresh.
 */
package com.bridaren.mood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.service.SocialSyncService;
import com.bridaren.mood.service.social.SocialJourneySyncHelper;
import com.bridaren.mood.stubs.LocalServer;
import com.bridaren.mood.util.SyncPrefs;
import com.twitter.sdk.android.Twitter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class TwitterJourneyTest {

    /**
     * The Journey account's email, used in the account stub, the drive folder path, the stored
     * user id and the access token.
     */
    private static final String JOURNEY_EMAIL = "ana@example.com";
    private Context context;
    /**
     * The feed's tweets as JSON strings, in the order added. The whole list is rewritten to the
     * stub file each time a tweet is added.
     */
    private final List<String> tweets = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
        // Stub accounts that sign-in reads from the server. The Twitter feed starts as an empty
        // array, so a sync fetches nothing until tweet() adds to it.
        write("stubs/twitter/account.json",
                "{\"id\": 42, \"name\": \"Ana Lima\", \"screen_name\": \"analima\", \"utc_offset\": 3600}");
        write("stubs/twitter/tweets.json", "[]");
        write("stubs/journey/account.json", "{\"email\": \"" + JOURNEY_EMAIL + "\", \"name\": \"Ana Lima\","
                + " \"id1\": \"7\", \"id2\": \"u7\", \"api_token\": \"secret\"}");
        // Started only after the stub files are written, serving from the same files directory
        // that write() fills.
        LocalServer.start(context.getFilesDir());
    }

    @After
    public void tearDown() {
        LocalServer.stop();
    }

    /**
     * Creates any missing parent folders, then overwrites the file with UTF-8 text.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(context.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a tweet to the account's feed, made the given minutes ago. */
    private void tweet(long id, String text, int minutesAgo) throws Exception {
        // Twitter's created_at layout. Locale.US keeps the day and month names in English whatever
        // the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        tweets.add(new JSONObject().put("id", id).put("text", text)
                .put("created_at", format.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L))).toString());
        // ArrayList.toString joins its elements with ", " inside square brackets, and each element
        // is already a JSON object, so the result is a valid JSON array.
        write("stubs/twitter/tweets.json", tweets.toString());
    }

    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The extra chooses which service's panel LoginActivity shows. One idle lets work posted
     * during setup run.
     */
    private LoginActivity open(String extra) {
        Intent intent = new Intent(context, LoginActivity.class).putExtra(extra, true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Settings' Twitter entry, then the login button, until the profile shows. */
    private LoginActivity signInToTwitter() {
        final LoginActivity activity = open(LoginActivity.ARG_SHOW_TWITTER);
        activity.findViewById(android.R.id.button1).performClick();
        // The backup view exists only once the profile is shown, so it marks the end of sign-in.
        TestData.waitFor(() -> activity.findViewById(R.id.backup) != null);
        return activity;
    }

    /** A sync by SocialSyncService for ACTION_SYNC_TWITTER, to its end. */
    private void syncTwitter() {
        // handleIntent runs the service's work on the calling thread. Any work that continues on
        // other threads is awaited by the next line.
        Robolectric.buildIntentService(SocialSyncService.class, new Intent("ACTION_SYNC_TWITTER")).create().handleIntent();
        // Waits until the stored sync status is something other than 3.
        TestData.waitFor(() -> SyncPrefs.TwitterPrefs.getLastSyncStatus(context) != 3);
    }

    /** A sync as SocialSyncService runs it for ACTION_SYNC_JOURNEY, on the service's own thread. */
    private void syncJourney() throws InterruptedException {
        // Retrieval is started before sync, in the same order as for the service's action, and
        // both run off the main thread. join() blocks until both steps return.
        Thread service = new Thread(() -> {
            SocialJourneySyncHelper.startRetrieving(context);
            SocialJourneySyncHelper.sync(context);
        });
        service.start();
        service.join();
        // Runs whatever the sync posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Journal> journals() {
        return JournalRepository.getInstance(context).getJournals(new Date(0), new Date(Long.MAX_VALUE), true);
    }

    /**
     * The first idle lets the dialog show; the second runs what the positive button triggers.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twitterSignInShowsTheAccountAndStartsASync() {
        LoginActivity activity = signInToTwitter();

        assertEquals("Ana Lima", text(activity, android.R.id.title));
        assertEquals("analima", text(activity, android.R.id.summary));
        assertEquals(42, SyncPrefs.TwitterPrefs.getUserId(context));
        // Sign-in is expected to request a sync by starting the service with the Twitter action.
        assertEquals("ACTION_SYNC_TWITTER", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void twitterSyncStoresEachTweetOnceAndTheTimelineShowsThem() throws Exception {
        // Tweets made 3, 2 and 1 minutes ago, with ids rising from oldest to newest.
        tweet(101, "Morning run", 3);
        tweet(102, "Lunch with Bea", 2);
        tweet(103, "Long day", 1);
        signInToTwitter();
        syncTwitter();

        assertEquals(3, journals().size());
        Journal lunch = JournalRepository.getInstance(context).getJournalBySocial(5, "102");
        assertEquals("Lunch with Bea", lunch.getText());
        assertEquals("42", lunch.getSUserId());
        // The stored date must be within 5 s of the tweet's age of 2 minutes, which shows the
        // created_at time is parsed, not replaced by the import time.
        assertEquals(2 * 60000L, System.currentTimeMillis() - lunch.getDateOfJournal().getTime(), 5000);
        assertEquals(1, SyncPrefs.TwitterPrefs.getLastSyncStatus(context));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TimelineTest.idle();
        List<String> texts = TimelineTest.texts(TimelineTest.timeline(main));
        assertTrue(texts.toString(), texts.contains("Morning run") && texts.contains("Long day"));
        // The timeline marks imported rows with the Twitter source text.
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.twitter)));

        tweet(104, "Evening walk", 0);
        // Captured before the second sync so it can be compared afterwards.
        Date firstStored = lunch.getDateModified();
        syncTwitter();

        // Four, not seven: the second sync adds only tweet 104, and the three already stored are
        // not stored again.
        assertEquals(4, journals().size());
        assertEquals("Evening walk", JournalRepository.getInstance(context).getJournalBySocial(5, "104").getText());
        // An unchanged modified date shows the stored tweet was not rewritten.
        assertEquals(firstStored, JournalRepository.getInstance(context).getJournalBySocial(5, "102").getDateModified());
        // The highest tweet id seen is kept after the sync.
        assertEquals(104, SyncPrefs.TwitterPrefs.getMaxId(context));
    }

    @Test
    public void twitterLogoutForgetsTheAccount() {
        LoginActivity activity = signInToTwitter();
        activity.findViewById(R.id.logout).performClick();
        confirm();

        assertTrue(activity.isFinishing());
        assertEquals(-1, SyncPrefs.TwitterPrefs.getUserId(context));
        assertNull(Twitter.getSessionManager().getActiveSession());
        LoginActivity again = open(LoginActivity.ARG_SHOW_TWITTER);
        assertTrue(again.findViewById(android.R.id.button1).isEnabled());
        assertNull(again.findViewById(R.id.backup));
    }

    @Test
    public void firstTwitterSyncWithNoTweetsCompletesAndTheNextFetchesTheWholeTimeline() throws Exception {
        // Syncs once while the feed is still the empty array from setUp.
        signInToTwitter();
        syncTwitter();

        assertEquals(1, SyncPrefs.TwitterPrefs.getLastSyncStatus(context));
        assertEquals(0, journals().size());

        // A tweet with id 7 added after an empty first sync must still be fetched by the next
        // sync.
        tweet(7, "First tweet", 1);
        syncTwitter();
        assertEquals(1, journals().size());
    }

    @Test
    public void twitterSyncPagesBackThroughMoreThanOnePage() throws Exception {
        // 25 tweets with ids 1 to 25, made 29 down to 5 minutes ago, so the highest id is the
        // newest.
        for (int i = 1; i <= 25; i++) {
            tweet(i, "Tweet " + i, 30 - i);
        }
        signInToTwitter();
        syncTwitter();

        assertEquals(25, journals().size());
        assertEquals(25, SyncPrefs.TwitterPrefs.getMaxId(context));
    }

    @Test
    public void twitterSignInWithoutAnAccountKeepsTheLoginButton() throws Exception {
        // Without the account stub, sign-in cannot load a profile.
        new File(context.getFilesDir(), "stubs/twitter/account.json").delete();
        LoginActivity activity = open(LoginActivity.ARG_SHOW_TWITTER);
        activity.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, SyncPrefs.TwitterPrefs.getUserId(context));
        assertTrue(activity.findViewById(android.R.id.button1).isEnabled());
        assertNull(activity.findViewById(R.id.backup));
    }

    @Test
    public void journeyCallbackPageSignsInAndShowsTheAccount() throws Exception {
        // Journey sign-in opens a dialog tagged "journey-login" that holds the WebView.
        final LoginActivity activity = open(LoginActivity.ARG_SHOW_JOURNEY);
        activity.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("journey-login");
        WebView page = (WebView) dialog.getDialog().findViewById(R.id.webView);

        // the browser finishes the callback page, whose text is the account's JSON
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://login-service.example/api/v1/callback?code=1");
        String json = "{\"id\": \"7\", \"uid\": \"u7\", \"email\": \"" + JOURNEY_EMAIL + "\", \"api_token\": \"secret\"}";
        // evaluateJavascript hands back its result as a JSON-encoded value, so the account JSON
        // arrives quoted as one JSON string.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(json));
        TestData.waitFor(() -> activity.findViewById(R.id.backup) != null);

        // The callback's JSON has no name, so the shown name comes from the Journey account stub.
        assertEquals("Ana Lima", text(activity, android.R.id.title));
        assertEquals(JOURNEY_EMAIL, text(activity, android.R.id.summary));
        assertEquals("u7", SyncPrefs.JourneyPrefs.getId2(context));
        // The access token is expected to be "journey:" followed by the email.
        assertEquals("journey:" + JOURNEY_EMAIL, SyncPrefs.JourneyPrefs.getAccessToken(context));
    }

    @Test
    public void journeySyncImportsTheAccountsFilesAndARemovalDeletesItsJournal() throws Exception {
        // Two drive files for the account. Only a.json has tags, and each tag is expected to
        // become a label on its journal.
        write("stubs/drive/" + JOURNEY_EMAIL + "/a.json",
                "{\"text\": \"Sunny day\", \"date_journal\": 1700000000000, \"tags\": [\"park\", \"walk\"]}");
        write("stubs/drive/" + JOURNEY_EMAIL + "/b.json", "{\"text\": \"Rainy day\", \"date_journal\": 1700100000000}");
        // The account is set up directly in the preferences so the sync can run without a sign-in.
        SyncPrefs.JourneyPrefs.setEmailId(context, JOURNEY_EMAIL);
        SyncPrefs.JourneyPrefs.setId1(context, "7");
        SyncPrefs.JourneyPrefs.setId2(context, "u7");
        SyncPrefs.JourneyPrefs.setApiToken(context, "secret");
        syncJourney();

        assertEquals(1, SyncPrefs.JourneyPrefs.getLastSyncStatus(context));
        Journal sunny = JournalRepository.getInstance(context).getJournalBySocial(3, "a.json");
        assertEquals("Sunny day", sunny.getText());
        // The file's date_journal is kept exactly, in epoch milliseconds.
        assertEquals(1700000000000L, sunny.getDateOfJournal().getTime());
        assertEquals(JOURNEY_EMAIL, sunny.getSUserId());
        List<String> labels = new ArrayList<>();
        // Maps the journal's linked label ids back to their names.
        for (Long id : JournalLabelDao.getInstance(context).queryLabelIds(sunny.getJId())) {
            labels.add(LabelManager.getInstance(context).getLabel(id).getActivityName());
        }
        assertTrue(labels.toString(), labels.size() == 2 && labels.contains("park") && labels.contains("walk"));
        assertNotNull(JournalRepository.getInstance(context).getJournalBySocial(3, "b.json"));

        new File(context.getFilesDir(), "stubs/drive/" + JOURNEY_EMAIL + "/b.json").delete();
        // Lets the clock move on so the removal record's timestamp is later than the first sync.
        Thread.sleep(5);
        // A removal record is one line: a timestamp in milliseconds, a tab, and the removed file's
        // name.
        write("stubs/drive/" + JOURNEY_EMAIL + ".removed", System.currentTimeMillis() + "\tb.json\n");
        syncJourney();

        // The journal imported from b.json is deleted, and only the Sunny day journal remains.
        assertNull(JournalRepository.getInstance(context).getJournalBySocial(3, "b.json"));
        assertEquals(1, journals().size());
    }
}
