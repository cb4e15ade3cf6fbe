/*
 * Robolectric tests of Google Drive backup and restore, run through LoginActivity opened with
 * ARG_SHOW_GOOGLE, BackupService and RestoreService. setUp writes stubs/google/account.json naming
 * the account and starts LocalServer on the app's files folder; tearDown stops it after each test.
 * Drive contents are plain files under stubs/drive/<email>, so tests seed and inspect them
 * directly. Started services do not run by themselves here: runStartedService takes the next
 * queued intent, runs that service and waits until it stops itself. Restores come either from the
 * Drive list or from external.zip in the public Downloads folder.
 */
package com.bridaren.mood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.JournalRepository;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.service.BackupService;
import com.bridaren.mood.service.RestoreService;
import com.bridaren.mood.stubs.LocalServer;
import com.bridaren.mood.util.FileUtils;
import com.bridaren.mood.util.SyncPrefs;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class DriveBackupTest {

    /**
     * The same address names the account in account.json and the Drive folder, and signed-in tests
     * store it through SyncPrefs.
     */
    private static final String EMAIL = "ana@example.com";
    private Context context;
    /**
     * The folder does not exist until a backup writes into it, which the signed-out backup test
     * relies on.
     */
    private File driveFolder;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
        File google = new File(context.getFilesDir(), "stubs/google");
        google.mkdirs();
        Files.write(new File(google, "account.json").toPath(),
                ("{\"email\": \"" + EMAIL + "\", \"name\": \"Ana Lima\"}").getBytes(StandardCharsets.UTF_8));
        driveFolder = new File(context.getFilesDir(), "stubs/drive/" + EMAIL);
        // The server starts only once account.json exists.
        LocalServer.start(context.getFilesDir());
    }

    @After
    public void tearDown() {
        LocalServer.stop();
    }

    /** LoginActivity as Settings' backup entry starts it. */
    private ActivityController<LoginActivity> backupScreen() {
        Intent intent = new Intent(context, LoginActivity.class).putExtra("ARG_SHOW_GOOGLE", true);
        // setup drives the screen to resumed. Returning the controller lets a test pause, stop and
        // start the same screen later.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    private LoginActivity openBackup() {
        return backupScreen().get();
    }

    private LoginActivity openSignedIn() {
        // Storing the user id before opening makes the screen load as signed in. The backup row
        // appears only once that loading has finished, hence the wait.
        SyncPrefs.GooglePrefs.setUserId(context, EMAIL);
        final LoginActivity activity = openBackup();
        // The screen is final because the lambda captures it.
        TestData.waitFor(() -> activity.findViewById(R.id.backup) != null);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the service that the app asked for, to its end. */
    private void runStartedService(Class<? extends Service> cls) {
        // getNextStartedService consumes the oldest queued startService intent. The assertion
        // checks that the expected service is the one that was asked for.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Starts the service with startId 1, then waits until it has called stopSelf, which marks
        // the end of its work.
        final Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        TestData.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private Journal addJournal(String text, Label... labels) {
        Journal journal = Journal.createNewJournal(text, new Date(), 0, 1, 2);
        JournalRepository.getInstance(context).addJournal(journal);
        for (Label label : labels) {
            // Link rows need the journal's id, so they are inserted only after addJournal.
            JournalLabelDao.getInstance(context).insertJournalLabel(journal.getJId(), label.getLId());
        }
        return journal;
    }

    private Label addLabel(int icon, String name) {
        Label label = Label.createNewLabel(icon, name);
        LabelManager.getInstance(context).saveLabel(label);
        return label;
    }

    private File backupOnDrive() {
        SyncPrefs.GooglePrefs.setUserId(context, EMAIL);
        context.startService(new Intent(context, BackupService.class));
        runStartedService(BackupService.class);
        // The test's Drive folder is empty before this backup, so its first file is the zip just
        // written.
        return driveFolder.listFiles()[0];
    }

    private static void emptyDatabase(Context context) {
        JournalRepository journals = JournalRepository.getInstance(context);
        // The range from the epoch to Long.MAX_VALUE covers every date. Each journal and its label
        // links are deleted, while the labels themselves stay.
        for (Journal journal : journals.getJournals(new Date(0), new Date(Long.MAX_VALUE), true)) {
            journals.deleteJournal(journal.getJId());
            JournalLabelDao.getInstance(context).deleteJournalLabels(journal.getJId());
        }
    }

    /** Restores external.zip of the downloads folder through the backup screen's restore list. */
    private LoginActivity restoreExternalZip() {
        final LoginActivity activity = openSignedIn();
        activity.findViewById(R.id.restore).performClick();
        // The restore list offers the Downloads file through a dialog. Its positive button starts
        // RestoreService, which is then run to its end.
        TestData.waitFor(() -> activity.findViewById(android.R.id.button1) != null);
        activity.findViewById(android.R.id.button1).performClick();
        runStartedService(RestoreService.class);
        return activity;
    }

    private RecyclerView backupList(Activity activity) {
        // TimelineTest.laidOut lays out the list so its rows exist as children before they are
        // read or clicked.
        return TimelineTest.laidOut((RecyclerView) activity.findViewById(android.R.id.list));
    }

    private static void confirm() {
        // The first idle lets the dialog show. The second delivers what its positive button posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Journal> journalsByText(Context context) {
        Map<String, Journal> byText = new HashMap<>();
        for (Journal journal : JournalRepository.getInstance(context).getJournals(new Date(0), new Date(Long.MAX_VALUE), true)) {
            // The map is keyed by text, so each test gives its journals distinct texts.
            byText.put(journal.getText(), journal);
        }
        return byText;
    }

    private static int toastColor() {
        View toast = ShadowToast.getLatestToast().getView();
        // The toast's square is coloured by the result: green_500 after a successful restore and
        // red_400 after a failed one, as the tests check.
        return ((ShapeDrawable) ((ImageView) toast.findViewById(R.id.square)).getBackground()).getPaint().getColor();
    }

    @Test
    public void signInShowsTheAccountsNameAndEmail() {
        LoginActivity activity = openBackup();
        shadowOf(Looper.getMainLooper()).idle();
        // button1 is the sign-in button. It starts the sign-in screen for a result, which the next
        // lines build and feed back.
        activity.findViewById(android.R.id.button1).performClick();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        TestData.waitFor(() -> activity.findViewById(R.id.backup) != null);

        assertEquals("Ana Lima", text(activity, android.R.id.title));
        assertEquals(EMAIL, text(activity, android.R.id.summary));
        assertEquals(EMAIL, SyncPrefs.GooglePrefs.getUserId(context));
    }

    @Test
    public void backupPutsAZipOfTheJournalsOnDriveAndShowsTheLastBackup() throws Exception {
        Label walk = addLabel(3, "Walk");
        Journal first = addJournal("A walk", walk);
        Journal second = addJournal("A quiet day");
        LoginActivity activity = openSignedIn();
        TextView status = (TextView) activity.findViewById(R.id.backup).findViewById(android.R.id.summary);
        // Before any backup the status reads the "never" string.
        assertEquals(context.getString(R.string.never), status.getText().toString());

        activity.findViewById(R.id.backup).performClick();
        runStartedService(BackupService.class);

        File[] files = driveFolder.listFiles();
        assertEquals(1, files.length);
        try (ZipFile zip = new ZipFile(files[0])) {
            // One package.json plus one entry per journal, each named by the journal's id with
            // .json, gives 3 entries for two journals.
            assertEquals(3, zip.size());
            JsonObject pkg = new JsonParser().parse(FileUtils.readStream(zip.getInputStream(zip.getEntry("package.json")))).getAsJsonObject();
            assertEquals(1, pkg.get("version").getAsInt());
            JsonObject walked = new JsonParser().parse(FileUtils.readStream(zip.getInputStream(zip.getEntry(first.getJId() + ".json")))).getAsJsonObject();
            assertEquals("A walk", walked.get("text").getAsString());
            // Labels travel inside each journal's JSON as objects carrying activity_name.
            assertEquals("Walk", walked.getAsJsonArray("labels").get(0).getAsJsonObject().get("activity_name").getAsString());
            assertNotNull(zip.getEntry(second.getJId() + ".json"));
        }
        String line = status.getText().toString();
        assertTrue(line, line.startsWith("Last backup") && line.endsWith(context.getString(R.string.success)));
    }

    @Test
    public void aBackupThatEndsWhileTheScreenIsStoppedShowsWhenItIsBack() {
        addJournal("A walk");
        SyncPrefs.GooglePrefs.setUserId(context, EMAIL);
        ActivityController<LoginActivity> screen = backupScreen();
        TestData.waitFor(() -> screen.get().findViewById(R.id.backup) != null);
        View backup = screen.get().findViewById(R.id.backup);
        backup.performClick();
        // what the service tells as it starts
        context.sendBroadcast(new Intent("BACKING_UP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(backup.isEnabled());

        // The service runs while the screen is stopped, so its result arrives unseen. On start the
        // screen must re-read it, re-enabling the row and showing success.
        screen.pause().stop();
        runStartedService(BackupService.class);
        screen.start();

        assertTrue(backup.isEnabled());
        String line = ((TextView) backup.findViewById(android.R.id.summary)).getText().toString();
        assertTrue(line, line.endsWith(context.getString(R.string.success)));
    }

    @Test
    public void restoreListsTheBackupsAndDeletesOne() throws Exception {
        driveFolder.mkdirs();
        // Two one-byte files are enough, since listing and deleting never read their content.
        Files.write(new File(driveFolder, "moodcast-backup-1.zip").toPath(), new byte[]{1});
        Files.write(new File(driveFolder, "moodcast-backup-2.zip").toPath(), new byte[]{2});
        final LoginActivity activity = openSignedIn();

        activity.findViewById(R.id.restore).performClick();
        TestData.waitFor(() -> activity.findViewById(android.R.id.list) != null && backupList(activity).getChildCount() == 2);
        RecyclerView list = backupList(activity);
        // The row shows the file name, which is why the deleted file can be looked up on Drive by
        // that text.
        String deleted = ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString();
        list.getChildAt(0).findViewById(R.id.iconDeleteContainer).performClick();
        confirm();

        TestData.waitFor(() -> backupList(activity).getChildCount() == 1);
        assertFalse(new File(driveFolder, deleted).exists());
        assertEquals(1, driveFolder.listFiles().length);
    }

    @Test
    public void restoringABackupIntoAnEmptiedDatabaseBringsBackJournalsWithLabels() {
        Label walk = addLabel(3, "Walk");
        Label work = addLabel(5, "Work");
        addJournal("A walk", walk, work);
        addJournal("A quiet day");
        backupOnDrive();
        emptyDatabase(context);
        // Work is deleted so the restore has to recreate it with a new id, while Walk still exists
        // and keeps its id.
        LabelManager.getInstance(context).deleteLabel(work.getLId());

        final LoginActivity activity = openSignedIn();
        activity.findViewById(R.id.restore).performClick();
        TestData.waitFor(() -> activity.findViewById(android.R.id.list) != null && backupList(activity).getChildCount() == 1);
        backupList(activity).getChildAt(0).performClick();
        confirm();
        runStartedService(RestoreService.class);

        Map<String, Journal> restored = journalsByText(context);
        assertEquals(2, restored.size());
        List<Long> labelIds = JournalLabelDao.getInstance(context).queryLabelIds(restored.get("A walk").getJId());
        assertEquals(2, labelIds.size());
        assertTrue(labelIds.contains(walk.getLId()));
        // The recreated label is found by name and icon, since its id differs from the one
        // deleted.
        Label recreated = LabelManager.getInstance(context).findLabel("Work", 5);
        assertTrue(labelIds.contains(recreated.getLId()));
        assertEquals(context.getResources().getColor(R.color.green_500), toastColor());
    }

    @Test
    public void downloadsExternalZipRestoresTheSameWay() throws Exception {
        Label walk = addLabel(3, "Walk");
        addJournal("A walk", walk);
        File backup = backupOnDrive();
        File external = new File(FileUtils.getPublicDownloadsDir(), "external.zip");
        external.getParentFile().mkdirs();
        // Moving the zip leaves the Drive folder empty, so only the Downloads copy can be
        // restored.
        Files.move(backup.toPath(), external.toPath());
        emptyDatabase(context);

        restoreExternalZip();

        Journal restored = journalsByText(context).get("A walk");
        assertEquals(walk.getLId(), (long) JournalLabelDao.getInstance(context).queryLabelIds(restored.getJId()).get(0));
    }

    @Test
    public void aFolderInTheZipIsSkippedAndItsJournalsStillRestore() throws Exception {
        addJournal("A walk");
        File external = new File(FileUtils.getPublicDownloadsDir(), "external.zip");
        external.getParentFile().mkdirs();
        try (ZipFile backup = new ZipFile(backupOnDrive());
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(external))) {
            // A directory entry is written first. The backup's entries follow, copied through
            // readStream as UTF-8 text.
            zip.putNextEntry(new ZipEntry("photos/"));
            for (ZipEntry entry : Collections.list(backup.entries())) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(FileUtils.readStream(backup.getInputStream(entry)).getBytes(StandardCharsets.UTF_8));
            }
        }
        emptyDatabase(context);

        restoreExternalZip();

        assertTrue(journalsByText(context).containsKey("A walk"));
    }

    @Test
    public void aZipOfAnotherPackageVersionRestoresNothingAndReportsTheFailure() throws Exception {
        File external = new File(FileUtils.getPublicDownloadsDir(), "external.zip");
        external.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(external))) {
            zip.putNextEntry(new ZipEntry("j1.json"));
            // The journal entry comes before package.json, so a reader sees it before the version.
            // With version 2, nothing is restored.
            zip.write("{\"jid\": \"j1\", \"text\": \"Later format\", \"labels\": []}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("package.json"));
            zip.write("{\"version\": 2}".getBytes(StandardCharsets.UTF_8));
        }

        LoginActivity activity = restoreExternalZip();

        assertTrue(journalsByText(context).isEmpty());
        assertEquals(context.getResources().getColor(R.color.red_400), toastColor());
        // The restoring indicator is hidden again after the failure.
        assertEquals(View.GONE, activity.findViewById(R.id.restoring).getVisibility());
    }

    @Test
    public void logoutForgetsTheAccount() {
        LoginActivity activity = openSignedIn();
        activity.findViewById(R.id.logout).performClick();
        confirm();

        assertTrue(activity.isFinishing());
        // Logout clears the id to an empty string, not to null.
        assertEquals("", SyncPrefs.GooglePrefs.getUserId(context));
        LoginActivity again = openBackup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.findViewById(R.id.backup));
        // A reopened screen shows no backup row and offers sign-in again.
        assertTrue(again.findViewById(android.R.id.button1).isEnabled());
    }

    @Test
    public void aSavedAccountThatSignInDoesNotKnowClosesTheScreenButStaysSaved() {
        // The account here differs from the one in account.json. The screen finishes, but the
        // stored id is kept.
        SyncPrefs.GooglePrefs.setUserId(context, "bob@example.com");
        final LoginActivity activity = openBackup();
        TestData.waitFor(activity::isFinishing);

        assertNull(activity.findViewById(R.id.backup));
        assertEquals("bob@example.com", SyncPrefs.GooglePrefs.getUserId(context));
    }

    @Test
    public void backupWithoutASignedInAccountIsRecordedAsFailed() {
        addJournal("A walk");
        context.startService(new Intent(context, BackupService.class));
        runStartedService(BackupService.class);

        // The service records status code 2 and a nonzero date, and creates no Drive folder.
        assertEquals(2, SyncPrefs.GooglePrefs.getLastSyncStatus(context));
        assertTrue(SyncPrefs.GooglePrefs.getLastSyncDate(context) > 0);
        assertFalse(driveFolder.exists());
    }

    @Test
    public void restoringOverAJournalStillThereUpdatesItWithoutDuplicates() {
        Label walk = addLabel(3, "Walk");
        Journal journal = addJournal("A walk", walk);
        File backup = backupOnDrive();
        Journal.updateJournal(journal, "Edited since", journal.getDateOfJournal(), 0, -1, 2);
        // The edited journal is still in the database when the restore runs.
        JournalRepository.getInstance(context).updateJournal(journal);

        // The restore is started directly with the backup File in ARG_FILE, without the screen.
        context.startService(new Intent(context, RestoreService.class).putExtra("ARG_FILE", backup));
        runStartedService(RestoreService.class);

        Map<String, Journal> journals = journalsByText(context);
        assertEquals(1, journals.size());
        // The restore brings back the backed-up text under the same id, with one journal, one link
        // and one label, so nothing is added twice.
        assertEquals(journal.getJId(), journals.get("A walk").getJId());
        assertEquals(1, JournalLabelDao.getInstance(context).queryLabelIds(journal.getJId()).size());
        assertEquals(1, LabelManager.getInstance(context).getAllLabels().size());
    }
}
