/*
 * Walks Facebook and Instagram accounts through LoginActivity, SocialSyncService and the sync
 * helpers, and checks the journals each import leaves in JournalRepository. Each test first writes
 * the account and post or media JSON it expects to see under files/stubs, then signs in, syncs and
 * reads the journals back keyed by sId, with 1 as the social value for Facebook and 2 for
 * Instagram. A second sync after one more item is added must store only that item, judged by the
 * count of "INSERT" broadcasts. Logging out must end the session and leave LoginActivity signed
 * out. Later tests check paging, the order of status and completion broadcast, and what remains
 * when a page fails.
 */
package com.bridaren.mood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.service.SocialSyncService;
import com.bridaren.mood.service.social.SocialFacebookSyncHelper;
import com.bridaren.mood.service.social.SocialInstagramSyncHelper;
import com.bridaren.mood.util.HashedPrefs;
import com.bridaren.mood.util.InstagramHelper;
import com.bridaren.mood.util.SyncPrefs;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import net.londatiga.android.instagram.InstagramUser;
import net.londatiga.android.instagram.Instagram;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class SocialImportTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private void write(String path, Object json) throws Exception {
        // Files go under the app's files directory in "stubs/", with parent folders created as
        // needed; an earlier file at the same path is replaced, which later steps use to add items
        // or break a page.
        File file = new File(context.getFilesDir(), "stubs/" + path);
        file.getParentFile().mkdirs();
        // The bytes are json.toString() in UTF-8, so a plain String such as "not served" is
        // written as it stands.
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** LoginActivity as Settings' entry of the service starts it. */
    private LoginActivity openFromSettings(String key) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment);
        // The entry's click decides which extras LoginActivity gets, and LoginActivity is built
        // from that very intent.
        fragment.findPreference(key).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Runs tasks queued on the main looper during setup before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The signed-in screen's sync row starts SocialSyncService with this action; the service runs it. */
    private void clickSync(Activity activity, String action) {
        activity.findViewById(R.id.backup).performClick();
        // The sync row starts the service instead of syncing itself, and the started intent is
        // checked for its class and action.
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(SocialSyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        // handleIntent runs the IntentService's work on the test thread, so for Facebook the
        // journals are stored by the time clickSync returns.
        Robolectric.buildIntentService(SocialSyncService.class, started).create().handleIntent();
    }

    private static void confirmLogout(Activity activity) {
        activity.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Journal> journalsBySId(int social) {
        Map<String, Journal> found = new HashMap<>();
        // The range from the epoch to Long.MAX_VALUE covers every stored journal, and every one
        // must carry the expected social value, so an entry from another source fails the test.
        for (Journal journal : JournalRepository.getInstance(context).getJournals(new Date(0), new Date(Long.MAX_VALUE), true)) {
            assertEquals(social, journal.getSocial());
            // Journals are keyed by sId, so a post stored twice would count once; the size checks
            // therefore count distinct imported ids.
            found.put(journal.getSId(), journal);
        }
        return found;
    }

    private int inserts() {
        int count = 0;
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            // Counts every "INSERT" broadcast the application has sent so far; tests take the
            // count before a sync and expect it to be one higher afterwards.
            count += "INSERT".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** The timeline's entries: text and source name. */
    private List<String> timeline() {
        // A new MainActivity is built, so the timeline is loaded from what the sync stored before
        // its texts are gathered.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TimelineTest.idle();
        return TimelineTest.texts(TimelineTest.timeline(main));
    }

    /** The sign-in stand-in's answer handed to a login callback, as FacebookLoginFragment does. */
    private void signInToFacebook() {
        CallbackManager callbacks = CallbackManager.Factory.create();
        // Only success does anything: it copies the access token's user id into
        // SyncPrefs.FacebookPrefs.
        LoginManager.getInstance().registerCallback(callbacks, new FacebookCallback<LoginResult>() {
            @Override public void onSuccess(LoginResult result) {
                SyncPrefs.FacebookPrefs.setUserId(context, result.getAccessToken().getUserId());
            }
            @Override public void onCancel() {}
            @Override public void onError(FacebookException e) {}
        });
        Activity signIn = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        // The FacebookActivity's result is handed to the callbacks under
        // LoginManager.REQUEST_CODE, which routes it to the login callback registered above.
        callbacks.onActivityResult(LoginManager.REQUEST_CODE, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    private static JSONObject fbPost(String id, String message, Date date) throws Exception {
        // created_time is written in UTC with a numeric zone offset and whole seconds, in the form
        // yyyy-MM-ddTHH:mm:ss+0000, so a stored date can match only to the second.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("id", id).put("message", message).put("created_time", format.format(date));
    }

    private static JSONObject igMedia(String id, String caption, Date date) throws Exception {
        // Instagram media carries its caption as an object with a "text" field, and created_time
        // as a string of epoch seconds with the milliseconds dropped.
        return new JSONObject().put("id", id).put("caption", new JSONObject().put("text", caption))
                .put("created_time", String.valueOf(date.getTime() / 1000));
    }

    @Test
    public void facebookSignInSyncsPostsOnceAndLogsOut() throws Exception {
        write("facebook/account.json", new JSONObject().put("id", "1001").put("name", "Bea Costa"));
        Date[] dates = {TimelineTest.dayOfThisMonth(1, 9), TimelineTest.dayOfThisMonth(1, 12), TimelineTest.dayOfThisMonth(1, 18)};
        JSONArray posts = new JSONArray();
        for (int i = 0; i < 3; i++) {
            posts.put(fbPost("1001_" + i, "Post " + i, dates[i]));
        }
        write("facebook/posts.json", posts);

        final LoginActivity activity = openFromSettings("facebook");
        // button1 starts FacebookActivity for a result, and that result is fed back to
        // LoginActivity, which must then show the signed-in layout with the backup row.
        activity.findViewById(android.R.id.button1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(FacebookActivity.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        TestData.waitFor(() -> activity.findViewById(R.id.backup) != null);
        assertEquals("Bea Costa", text(activity, android.R.id.title));
        assertEquals("1001", SyncPrefs.FacebookPrefs.getUserId(context));
        // Removes any service already started during sign-in from the queue, so clickSync's
        // getNextStartedService reads the one the sync row starts.
        shadowOf((Application) context).getNextStartedService();

        clickSync(activity, "ACTION_SYNC_FACEBOOK");
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Journal> journals = journalsBySId(1);
        assertEquals(3, journals.size());
        for (int i = 0; i < 3; i++) {
            Journal journal = journals.get("1001_" + i);
            assertEquals("Post " + i, journal.getText());
            assertEquals("1001", journal.getSUserId());
            // Dates are compared in whole seconds because created_time carries no milliseconds.
            assertEquals(dates[i].getTime() / 1000, journal.getDateOfJournal().getTime() / 1000);
        }
        List<String> shown = timeline();
        // The list is printed as the failure message; the timeline must show both a post's text
        // and the Facebook source name.
        assertTrue(shown.toString(), shown.contains("Post 2") && shown.contains(context.getString(R.string.facebook)));

        // The whole array is rewritten with a fourth post; rerunning startRetrieving and sync
        // directly must add exactly one journal and one INSERT broadcast, so the three imported
        // posts are not inserted again.
        posts.put(fbPost("1001_3", "Post 3", TimelineTest.dayOfThisMonth(1, 20)));
        write("facebook/posts.json", posts);
        int before = inserts();
        SocialFacebookSyncHelper.startRetrieving(context);
        SocialFacebookSyncHelper.sync(context);
        assertEquals(4, journalsBySId(1).size());
        assertEquals(before + 1, inserts());

        confirmLogout(activity);
        assertTrue(activity.isFinishing());
        // Logging out must clear the stored user id to "" and the SDK's current token; a reopened
        // LoginActivity has no backup row and an enabled sign-in button.
        assertEquals("", SyncPrefs.FacebookPrefs.getUserId(context));
        assertNull(AccessToken.getCurrentAccessToken());
        LoginActivity again = openFromSettings("facebook");
        assertNull(again.findViewById(R.id.backup));
        assertTrue(again.findViewById(android.R.id.button1).isEnabled());
    }

    @Test
    public void instagramSignInSyncsMediaOnceAndLogsOut() throws Exception {
        write("instagram/account.json", new JSONObject().put("id", "77").put("username", "bea.c")
                .put("full_name", "Bea Costa").put("profile_picture", ""));
        Date[] dates = {TimelineTest.dayOfThisMonth(1, 9), TimelineTest.dayOfThisMonth(1, 12), TimelineTest.dayOfThisMonth(1, 18)};
        JSONArray media = new JSONArray();
        for (int i = 0; i < 3; i++) {
            media.put(igMedia("m" + i, "Photo " + i, dates[i]));
        }
        write("instagram/media.json", media);

        HashedPrefs.saveFlag(context, true);
        final LoginActivity activity = openFromSettings("instagram");
        // Unlike Facebook, no for-result activity is fed back here; pressing button1 alone must
        // lead to the signed-in screen.
        activity.findViewById(android.R.id.button1).performClick();
        TestData.waitFor(() -> activity.findViewById(R.id.backup) != null);
        assertEquals("Bea Costa", text(activity, android.R.id.title));
        // The username appears as the summary inside R.id.titleBar, below the full name in the
        // title.
        assertEquals("bea.c", ((TextView) activity.findViewById(R.id.titleBar).findViewById(android.R.id.summary)).getText().toString());
        shadowOf((Application) context).getNextStartedService();

        clickSync(activity, "ACTION_SYNC_INSTAGRAM");
        // The journals are read only once getLastSyncStatus no longer returns 3, since the
        // Instagram work is not finished when clickSync returns.
        TestData.waitFor(() -> SyncPrefs.InstagramPrefs.getLastSyncStatus(context) != 3);

        Map<String, Journal> journals = journalsBySId(2);
        assertEquals(3, journals.size());
        for (int i = 0; i < 3; i++) {
            Journal journal = journals.get("m" + i);
            assertEquals("Photo " + i, journal.getText());
            assertEquals("77", journal.getSUserId());
            assertEquals(dates[i].getTime() / 1000, journal.getDateOfJournal().getTime() / 1000);
        }
        List<String> shown = timeline();
        assertTrue(shown.toString(), shown.contains("Photo 0") && shown.contains(context.getString(R.string.instagram)));

        media.put(igMedia("m3", "Photo 3", TimelineTest.dayOfThisMonth(1, 20)));
        write("instagram/media.json", media);
        int before = inserts();
        SocialInstagramSyncHelper.startRetrieving(context);
        SocialInstagramSyncHelper.sync(context);
        TestData.waitFor(() -> SyncPrefs.InstagramPrefs.getLastSyncStatus(context) != 3);
        // After the second run the status must read 1, the same value the completion test expects
        // for Facebook.
        assertEquals(1, SyncPrefs.InstagramPrefs.getLastSyncStatus(context));
        assertEquals(4, journalsBySId(2).size());
        assertEquals(before + 1, inserts());

        confirmLogout(activity);
        assertTrue(activity.isFinishing());
        // Logout must leave the Instagram session from InstagramHelper inactive.
        assertFalse(InstagramHelper.createInstagram(context).getSession().isActive());
        LoginActivity again = openFromSettings("instagram");
        assertNull(again.findViewById(R.id.backup));
    }

    @Test
    public void facebookCompletionIsBroadcastAfterItsStatusIsStored() throws Exception {
        write("facebook/account.json", new JSONObject().put("id", "1001").put("name", "Bea Costa"));
        write("facebook/posts.json", new JSONArray().put(fbPost("1001_0", "Post 0", new Date())));
        signInToFacebook();
        final List<Integer> statusAtBroadcast = new ArrayList<>();
        // The wrapper records the Facebook sync status at the moment each completion broadcast is
        // sent, then passes the broadcast on unchanged.
        Context recording = new ContextWrapper(context) {
            @Override
            public void sendBroadcast(Intent intent) {
                if ("RETRIEVED_FACEBOOK_COMPLETED".equals(intent.getAction())) {
                    statusAtBroadcast.add(SyncPrefs.FacebookPrefs.getLastSyncStatus(context));
                }
                super.sendBroadcast(intent);
            }
        };

        SocialFacebookSyncHelper.startRetrieving(recording);
        SocialFacebookSyncHelper.sync(recording);

        // Exactly one completion broadcast is expected, and the status must already be 1 when it
        // goes out, so a receiver reading the status on that broadcast sees the final value.
        assertEquals(Collections.singletonList(1), statusAtBroadcast);
    }

    @Test
    public void facebookSyncFollowsTheNextPages() throws Exception {
        write("facebook/account.json", new JSONObject().put("id", "1001").put("name", "Bea Costa"));
        JSONArray posts = new JSONArray();
        // newest ends as the last post's time in seconds: 1500000000000 ms plus 44 hours gives
        // 1500000000 + 44 × 3600 = 1500158400.
        long newest = 0;
        for (int i = 0; i < 45; i++) {
            Date date = new Date(1500000000000L + i * 3600000L);
            posts.put(fbPost("1001_" + i, "Post " + i, date));
            newest = date.getTime() / 1000;
        }
        write("facebook/posts.json", posts);
        signInToFacebook();

        SocialFacebookSyncHelper.startRetrieving(context);
        SocialFacebookSyncHelper.sync(context);

        // All 45 posts must be stored, which needs the sync to follow further pages, and the saved
        // max date is that of the newest post.
        assertEquals(45, journalsBySId(1).size());
        assertEquals(newest, SyncPrefs.FacebookPrefs.getMaxDateSec(context));
    }

    /** Signs in to Instagram with 22 media, m21 the newest, m5 without caption, and starts a sync. */
    private void syncInstagramMedia() throws Exception {
        write("instagram/account.json", new JSONObject().put("id", "77").put("username", "bea.c"));
        JSONArray media = new JSONArray();
        for (int i = 0; i < 22; i++) {
            media.put(igMedia("m" + i, "Photo " + i, new Date(1500000000000L + i * 3600000L)));
        }
        // m5's caption becomes JSON null rather than being left out, and the sync must skip it, so
        // 22 media give 21 journals.
        media.getJSONObject(5).put("caption", JSONObject.NULL);
        write("instagram/media.json", media);
        // The listener ignores every outcome; the tests rely only on authorize having run before
        // the sync starts.
        InstagramHelper.createInstagram(context).authorize(new Instagram.InstagramAuthListener() {
            @Override public void onCancel() {}
            @Override public void onSuccess(InstagramUser user) {}
            @Override public void onError(String error) {}
        });

        // startRetrieving is called before sync, in the same order every test here uses.
        SocialInstagramSyncHelper.startRetrieving(context);
        SocialInstagramSyncHelper.sync(context);
    }

    @Test
    public void instagramSyncFollowsTheNextPagesAndSkipsMediaWithoutCaption() throws Exception {
        syncInstagramMedia();
        TestData.waitFor(() -> SyncPrefs.InstagramPrefs.getLastSyncStatus(context) != 3);

        Map<String, Journal> journals = journalsBySId(2);
        assertEquals(21, journals.size());
        assertFalse(journals.containsKey("m5"));
        // The last id must be m21, the newest of the 22 media.
        assertEquals("m21", SyncPrefs.InstagramPrefs.getLastId(context));
    }

    @Test
    public void instagramSyncWhoseSecondPageFailsKeepsTheFirstPagesNewestId() throws Exception {
        syncInstagramMedia();
        // Waiting for 19 journals lets part of the sync finish before the file is overwritten with
        // text that is not JSON, so the remaining reads fail.
        TestData.waitFor(() -> journalsBySId(2).size() == 19);
        write("instagram/media.json", "not served");
        TestData.waitFor(() -> SyncPrefs.InstagramPrefs.getLastSyncStatus(context) != 3);

        // After that failure the status still ends at 1, the last id stays m21, and no journal
        // beyond the first 19 is added.
        assertEquals(1, SyncPrefs.InstagramPrefs.getLastSyncStatus(context));
        assertEquals("m21", SyncPrefs.InstagramPrefs.getLastId(context));
        assertEquals(19, journalsBySId(2).size());
    }
}
