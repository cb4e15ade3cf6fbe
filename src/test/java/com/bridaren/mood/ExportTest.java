/*
 * Covers the spreadsheet export reached from Settings. setUp stores entries in January, February
 * and March 2024. pickJanuaryToFebruary opens the range picker from the "xls" preference, accepts
 * it, and returns the preview that then sits under the same "preview" tag. The tests read the HTML
 * given to the preview WebView, run that page's exportNow script in a headless browser and unzip
 * the workbook it builds, and follow OK through the document picker and the JavaScript bridge to
 * the written file. The last test feeds the bridge a destination whose writes fail.
 */
package com.bridaren.mood;

import static com.bridaren.mood.TimelineTest.addJournal;
import static com.bridaren.mood.TimelineTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bridaren.mood.custom.DatePicker;
import com.bridaren.mood.custom.js.JsHandler;
import com.bridaren.mood.data.JournalLabelDao;
import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.fragment.PreviewDialogFragment;
import com.bridaren.mood.fragment.TimeRangePickerDialogFragment;
import com.bridaren.mood.model.Journal;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.FileUtils;
import com.bridaren.mood.util.HashedPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
        // Month numbers in GregorianCalendar start at 0, so these are 10 January, 20 February and
        // 5 March 2024. The last argument is what the page shows in its number column, 2 and -1
        // here. The newline and ampersand in the text exercise escaping.
        Journal january = addJournal(context, "Rainy\nday & tea", new GregorianCalendar(2024, 0, 10, 9, 30).getTime(), 2);
        Label walk = Label.createNewLabel(3, "Walk");
        LabelManager.getInstance(context).saveLabel(walk);
        JournalLabelDao.getInstance(context).insertJournalLabel(january.getJId(), walk.getLId());
        addJournal(context, "Late shift", new GregorianCalendar(2024, 1, 20, 21, 15).getTime(), -1);
        addJournal(context, "Spring", new GregorianCalendar(2024, 2, 5, 8, 0).getTime(), 0);
    }

    /** With pro set here, picks January to February 2024 from Settings' xls entry and returns the preview it opens. */
    private PreviewDialogFragment pickJanuaryToFebruary() {
        HashedPrefs.saveFlag(context, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        FragmentManager fragments = settings.getSupportFragmentManager();
        ((PreferenceFragmentCompat) fragments.findFragmentById(R.id.settings_fragment)).findPreference("xls").performClick();
        idle();
        // The range picker is found under tag "preview", the same tag the preview dialog takes
        // once the positive button is pressed; that is why the return looks the tag up again.
        AlertDialog dialog = (AlertDialog) ((TimeRangePickerDialogFragment) fragments.findFragmentByTag("preview")).getDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker2)).updateDate(2024, 1, 3);
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(2024, 0, 25);
        // The dates set above pick 25 January to 3 February 2024 (months are 0-based), yet the
        // tests expect both whole months: 10 January and 20 February appear, and 5 March does not.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (PreviewDialogFragment) fragments.findFragmentByTag("preview");
    }

    private static WebView webView(PreviewDialogFragment preview) {
        // the dialog's own android.R.id.content is its frame: the WebView sits beside the progress bar
        return (WebView) ((ViewGroup) preview.getDialog().findViewById(android.R.id.progress).getParent()).getChildAt(0);
    }

    @Test
    public void pickedMonthsShowTheirRows() {
        String page = shadowOf(webView(pickJanuaryToFebruary())).getLastLoadDataWithBaseURL().data;

        // The January row shows the long date and 9:30, then 2, its feeling text, the body with
        // the newline turned into <br> and & into &amp;, and its one label.
        assertTrue(page.contains("<td>Wednesday, January 10, 2024</td><td>9:30"));
        assertTrue(page.contains("<td>2</td><td>Feeling Very positive</td><td>Rainy<br>day &amp; tea</td><td>Walk</td>"));
        assertTrue(page.contains("<td>Tuesday, February 20, 2024</td>"));
        // February has no label, so its last cell is empty.
        assertTrue(page.contains("<td>-1</td><td>Feeling Negative</td><td>Late shift</td><td></td>"));
        assertFalse(page.contains("Spring"));
        // No "[%" sequence is left anywhere in the page.
        assertFalse(page.contains("[%"));
    }

    @Test
    public void exportNowInChromiumGivesAnXlsxOfTheRows() throws Exception {
        String page = shadowOf(webView(pickJanuaryToFebruary())).getLastLoadDataWithBaseURL().data;
        File dir = tmp.newFolder();
        // The library asset is copied beside index.html so the page can load it from its own
        // folder in the browser.
        try (InputStream sheetJs = context.getAssets().open("xls/xlsx.full.min.js")) {
            Files.copy(sheetJs, new File(dir, "xlsx.full.min.js").toPath());
        }
        File html = new File(dir, "index.html");
        // A MoodCast object with only retrieveData is injected before </body>. It puts whatever it
        // receives into document.title, and exportNow() is called right after, so the result ends
        // up in the dumped DOM.
        Files.write(html.toPath(), page.replace("</body>",
                "<script>var MoodCast = {retrieveData: function (d) { document.title = d; }}; exportNow();</script></body>")
                .getBytes(StandardCharsets.UTF_8));

        Process chromium = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--dump-dom", html.toURI().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Standard output is read to its end before waitFor, so the browser cannot stall on a full
        // pipe; the 60 s limit only bounds the wait after that.
        String dom = FileUtils.readStream(chromium.getInputStream());
        assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
        // The title must hold a base64 data URL; if it does not, the failure message prints the
        // whole DOM.
        Matcher title = Pattern.compile("<title>data:;base64,([^<]+)</title>").matcher(dom);
        assertTrue(dom, title.find());

        String sheet = null;
        // The decoded bytes are read as a zip, and only the first worksheet's XML is kept.
        try (ZipInputStream xlsx = new ZipInputStream(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(title.group(1))))) {
            for (ZipEntry entry; (entry = xlsx.getNextEntry()) != null; ) {
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) {
                    sheet = new String(xlsx.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        assertTrue(sheet, sheet.contains("<v>Wednesday, January 10, 2024</v>"));
        // In the sheet the newline stays a real newline, marked with xml:space preserve, and the
        // ampersand is escaped.
        assertTrue(sheet, sheet.contains("<v xml:space=\"preserve\">Rainy\nday &amp; tea</v>"));
        assertTrue(sheet, sheet.contains("<v>Feeling Negative</v>"));
        assertTrue(sheet, sheet.contains("<v>Walk</v>"));
        // A1:F3 spans six columns and three rows for the two picked entries, so the March entry
        // did not reach the workbook either.
        assertTrue(sheet, sheet.contains("<dimension ref=\"A1:F3\"/>"));
    }

    @Test
    public void okWritesTheWorkbookToTheChosenDocument() throws Exception {
        PreviewDialogFragment preview = pickJanuaryToFebruary();
        Activity activity = preview.getActivity();
        WebView web = webView(preview);
        // The page is reported as finished loading by hand, with the asset folder as its address,
        // before OK is pressed.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/xls/");
        ((AlertDialog) preview.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // OK first asks for a destination: a create-document request whose suggested name is
        // "moodcast-", then digits, then ".xlsx".
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.getAction());
        assertTrue(ask.getStringExtra(Intent.EXTRA_TITLE).matches("moodcast-\\d+\\.xlsx"));
        File out = new File(tmp.getRoot(), "moodcast.xlsx");
        // Returning a file URI as the picked document makes the preview load exportNow() into the
        // WebView.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals("javascript:exportNow();", shadowOf(web).getLastLoadedUrl());

        // The page calls MoodCast.retrieveData on the WebView's own thread.
        final JsHandler moodCast = (JsHandler) shadowOf(web).getJavascriptInterface("MoodCast");
        final byte[] workbook = {'P', 'K', 3, 4, 42};
        // Anything thrown on the bridge thread is stored here and asserted after join, since an
        // exception on that thread would not fail the test by itself.
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The exact bytes handed over as a base64 data URL must come back out of the
                    // chosen file.
                    moodCast.retrieveData("data:;base64," + Base64.getEncoder().encodeToString(workbook));
                } catch (Throwable t) {
                    failure.set(t);
                }
            }
        });
        bridge.start();
        bridge.join();
        idle();

        assertNull(failure.get());
        assertArrayEquals(workbook, Files.readAllBytes(out.toPath()));
        // Success shows a toast whose custom view carries the check icon, and the preview fragment
        // is gone afterwards.
        ImageView icon = (ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.square);
        assertEquals(R.drawable.ic_check, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("preview"));
    }

    @Test
    public void aDocumentThatCannotBeWrittenReportsFailure() {
        // A one-slot array lets the anonymous callback record its argument. It stays null if done
        // is never called, so the assertion tells "not reported" apart from "reported false".
        final Boolean[] reported = new Boolean[1];
        JsHandler moodCast = new JsHandler(context, new JsHandler.Callback() {
            @Override
            public void done(boolean success) {
                reported[0] = success;
            }

            @Override
            public Uri getUri() {
                // opens for writing, but every write fails (no space left)
                return Uri.parse("file:///dev/full");
            }
        });
        // The write runs within this call, with no thread or idle() needed, and must end in
        // done(false).
        moodCast.retrieveData("data:;base64,UEsDBCo=");
        assertEquals(Boolean.FALSE, reported[0]);
    }
}
