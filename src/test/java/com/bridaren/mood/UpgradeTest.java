/*
 * Robolectric tests of the upgrade flow. The catalogue JSON written to
 * stubs/billing/catalogue.json under the files folder sets the price and sale text on
 * UpgradeActivity and decides what the buy button does. The pro flag kept by HashedPrefs decides
 * whether MainActivity's timeline shows the ad row and its buy button. setUp resets the app's
 * singletons before every test. The helpers store one journal and start MainActivity, or start
 * UpgradeActivity, then idle so loading has finished before the assertions run.
 */
package com.bridaren.mood;

import static com.bridaren.mood.TimelineTest.addJournal;
import static com.bridaren.mood.TimelineTest.dayOfThisMonth;
import static com.bridaren.mood.TimelineTest.idle;
import static com.bridaren.mood.TimelineTest.timeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridaren.mood.billing.Purchase;
import com.bridaren.mood.fragment.TimelineFragment;
import com.bridaren.mood.store.ProUnlock;
import com.bridaren.mood.util.HashedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class UpgradeTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs first so the static database and repository instances left by an earlier test are
        // dropped before this test touches them.
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private void writeCatalogue(String json) throws Exception {
        File file = new File(context.getFilesDir(), "stubs/billing/catalogue.json");
        // mkdirs creates the stubs/billing folders, which do not exist on the reset install.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void writeCatalogue(String title, String price) throws Exception {
        // Builds a one-product catalogue keyed by the pro product id; title and price are pasted
        // into the JSON as they are, so they must contain no quote or backslash.
        writeCatalogue("{\"com.bridaren.mood.pro2016\": {\"title\": \"" + title + "\", \"price\": \"" + price + "\"}}");
    }

    private ActivityController<MainActivity> mainWithAJournal() {
        // A journal is stored before MainActivity is set up, so the timeline loads with an entry.
        addJournal(context, "A day", dayOfThisMonth(1, 9), 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    private static View adBuyButton(MainActivity activity) {
        // Gives null once the ad row is gone, which aPurchaseSetByTheTestTurnsProOnAndTheAdRowGoes
        // asserts.
        return timeline(activity).findViewById(R.id.buttonBuy);
    }

    private static ActivityController<UpgradeActivity> upgrade() {
        ActivityController<UpgradeActivity> upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup();
        idle();
        return upgrade;
    }

    private static String text(UpgradeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewlyLoadedAdIsDrawnInTheAdRow() {
        MainActivity main = mainWithAJournal().get();
        // Keeps the ad row's current first child, so the test can check that requesting ads puts a
        // different view in its place.
        View firstAd = ((ViewGroup) timeline(main).findViewById(R.id.frameLayout)).getChildAt(0);

        // requestAds is called on every TimelineFragment the activity holds.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TimelineFragment) {
                ((TimelineFragment) fragment).requestAds();
            }
        }
        idle();

        assertNotSame(firstAd, ((ViewGroup) timeline(main).findViewById(R.id.frameLayout)).getChildAt(0));
    }

    @Test
    public void adRowBuyButtonOpensTheUpgradeScreenWithTheCataloguePrice() throws Exception {
        // The "(-30% off)" marker in the title yields the 30 shown in upgrade_sale;
        // aTitleWithoutASaleMarkerShowsNoSale shows that "(30% off)" without the minus gives no
        // sale.
        writeCatalogue("Mood Pro (-30% off)", "€1.99");
        MainActivity main = mainWithAJournal().get();

        adBuyButton(main).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
        // The upgrade screen is built from the very intent the ad button started, so any extras it
        // carries reach the activity.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, started).setup().get();
        idle();

        assertEquals("€1.99", text(upgrade, R.id.upgradePrice));
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.upgradeSale).getVisibility());
        assertEquals(context.getString(R.string.upgrade_sale, "30"), text(upgrade, R.id.upgradeSale));
        assertEquals(context.getString(R.string.upgrade_status_free), text(upgrade, R.id.upgradeStatus));
    }

    @Test
    public void buyingEndsUnpaidWithTheStoresMessageAndTheAdsStay() throws Exception {
        writeCatalogue("Mood Pro", "$2.99");
        ActivityController<MainActivity> main = mainWithAJournal();
        ActivityController<UpgradeActivity> upgrade = upgrade();

        upgrade.get().findViewById(R.id.upgradeBuy).performClick();
        // Buying opens the store's dialog, whose message must mention that it takes no payment;
        // confirming it leaves the flag false and the status free.
        AlertDialog storeDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(storeDialog).getMessage().toString().contains("takes no payment"));
        storeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(HashedPrefs.loadFlag(context));
        assertEquals(context.getString(R.string.upgrade_status_free), text(upgrade.get(), R.id.upgradeStatus));
        // UpgradeActivity is torn down and MainActivity paused and resumed so it reads the pro
        // state again; the ad buy button must still be there.
        upgrade.pause().stop().destroy();
        main.pause().resume();
        idle();
        assertNotNull(adBuyButton(main.get()));
    }

    @Test
    public void aPurchaseSetByTheTestTurnsProOnAndTheAdRowGoes() throws Exception {
        writeCatalogue("Mood Pro", "$2.99");
        ActivityController<MainActivity> main = mainWithAJournal();
        assertNotNull(adBuyButton(main.get()));

        // State 0 on the pro product turns pro on; the pause and resume make MainActivity read it
        // again, so the ad row's buy button goes.
        ProUnlock.activatePurchase(context, new Purchase("com.bridaren.mood.pro2016", 0));
        main.pause().resume();
        idle();

        assertTrue(HashedPrefs.loadFlag(context));
        assertNull(adBuyButton(main.get()));
        UpgradeActivity upgrade = upgrade().get();
        assertEquals(context.getString(R.string.upgrade_status_pro), text(upgrade, R.id.upgradeStatus));
        // Once pro is on, buying again is not offered: the button is disabled.
        assertFalse(upgrade.findViewById(R.id.upgradeBuy).isEnabled());
    }

    @Test
    public void aTitleWithoutASaleMarkerShowsNoSale() throws Exception {
        writeCatalogue("Mood Pro (30% off)", "$2.99");
        UpgradeActivity upgrade = upgrade().get();
        assertEquals("$2.99", text(upgrade, R.id.upgradePrice));
        assertEquals(View.GONE, upgrade.findViewById(R.id.upgradeSale).getVisibility());
    }

    @Test
    public void aFailedSetupOrQueryReportsNothingAndBuyingThenReportsAnError() throws Exception {
        // No catalogue is written here, so price and status stay empty; buying then shows no
        // dialog and sets the error status.
        UpgradeActivity noStore = upgrade().get();
        assertEquals("", text(noStore, R.id.upgradePrice));
        assertEquals("", text(noStore, R.id.upgradeStatus));
        noStore.findViewById(R.id.upgradeBuy).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.upgrade_error), text(noStore, R.id.upgradeStatus));

        // A catalogue that is not valid JSON gives the same empty price and status as no catalogue
        // at all.
        writeCatalogue("{not json");
        UpgradeActivity badCatalogue = upgrade().get();
        assertEquals("", text(badCatalogue, R.id.upgradePrice));
        assertEquals("", text(badCatalogue, R.id.upgradeStatus));
    }

    @Test
    public void onlyThePurchasedStateOfTheProProductSetsPro() {
        // Order matters: state 0 on the pro product sets pro, a purchase of another product in
        // between leaves it set, and state 1 on the pro product clears it.
        ProUnlock.activatePurchase(context, new Purchase("com.bridaren.mood.pro2016", 0));
        ProUnlock.activatePurchase(context, new Purchase("com.bridaren.mood.other", 1));
        assertTrue(HashedPrefs.loadFlag(context));
        ProUnlock.activatePurchase(context, new Purchase("com.bridaren.mood.pro2016", 1));
        assertFalse(HashedPrefs.loadFlag(context));
    }
}
