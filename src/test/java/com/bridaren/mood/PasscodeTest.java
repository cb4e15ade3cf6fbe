package com.bridaren.mood;

import static com.bridaren.mood.TimelineTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bridaren.mood.fragment.FingerprintFragment;
import com.bridaren.mood.util.PinPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class PasscodeTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private PasscodeActivity passcode(PasscodeActivity.PasscodeMode mode) {
        Intent intent = new Intent(context, PasscodeActivity.class).putExtra(PasscodeActivity.passcodeExtra, mode.ordinal());
        return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, String keys) {
        View root = activity.getWindow().getDecorView();
        for (char key : keys.toCharArray()) {
            if (key == 'K') {
                root.findViewById(R.id.dialOk).performClick();
            } else if (key == '<') {
                root.findViewById(R.id.dialDelete).performClick();
            } else {
                root.findViewWithTag(String.valueOf(key)).performClick();
            }
        }
    }

    private static String message(Activity activity) {
        TextView message = (TextView) activity.findViewById(R.id.textView1);
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    /** Starts the journal with the PIN 1234 set and opens the passcode screen it asks for. */
    private static class Locked {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ShadowActivity.IntentForResult unlock = shadowOf(main).getNextStartedActivityForResult();
        final PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, unlock.intent).setup().get();

        Locked() {
            idle();
        }

        boolean journalShown() {
            shadowOf(main).receiveResult(unlock.intent, shadowOf(passcode).getResultCode(), shadowOf(passcode).getResultIntent());
            return !main.isFinishing() && main.findViewById(android.R.id.content).getVisibility() == View.VISIBLE;
        }
    }

    @Test
    public void setModeTakesAPinEnteredTwiceAndTheNextStartAsksForIt() {
        PasscodeActivity activity = passcode(PasscodeActivity.PasscodeMode.SET);
        type(activity, "1234K");
        assertEquals(context.getString(R.string.pin_again), message(activity));
        type(activity, "1235K");
        assertEquals(context.getString(R.string.pin_wrong), message(activity));
        assertEquals("", PinPrefs.getPin(context));

        type(activity, "1234K1234K");
        assertEquals("1234", PinPrefs.getPin(context));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent unlock = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PasscodeActivity.class.getName(), unlock.getComponent().getClassName());
        assertEquals(PasscodeActivity.PasscodeMode.UNLOCK.ordinal(), unlock.getIntExtra(PasscodeActivity.passcodeExtra, -1));
        assertEquals(View.INVISIBLE, main.findViewById(android.R.id.content).getVisibility());
    }

    @Test
    public void wrongPinShowsTheErrorAndTheRightOneOpensTheJournal() {
        PinPrefs.setPin(context, "1234");
        Locked locked = new Locked();
        type(locked.passcode, "1111");
        assertEquals("", message(locked.passcode));
        type(locked.passcode, "K");
        assertEquals(context.getString(R.string.pin_wrong), message(locked.passcode));
        assertFalse(locked.passcode.isFinishing());

        type(locked.passcode, "1234");
        assertTrue(locked.passcode.isFinishing());
        assertTrue(locked.journalShown());
    }

    @Test
    public void cancellingLeavesTheJournalClosed() {
        PinPrefs.setPin(context, "1234");
        Locked locked = new Locked();
        locked.passcode.onBackPressed();
        assertFalse(locked.journalShown());
        assertTrue(locked.main.isFinishing());
    }

    @Test
    public void fingerprintUnlocksAndTheMenuItemBringsBackThePinPad() {
        PinPrefs.setPin(context, "1234");
        PinPrefs.setWantsFingerprint(context, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        Locked locked = new Locked();
        assertTrue(page(locked.passcode) instanceof FingerprintFragment);
        sensor.authenticationSucceeds();
        assertTrue(locked.journalShown());

        PasscodeActivity activity = passcode(PasscodeActivity.PasscodeMode.UNLOCK);
        shadowOf(activity).clickMenuItem(R.id.action_keyboard);
        idle();
        assertFalse(page(activity) instanceof FingerprintFragment);
        assertNotNull(activity.findViewById(R.id.dialPad));
        type(activity, "1234");
        assertTrue(activity.isFinishing());
    }

    private static android.app.Fragment page(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag("pass-frag");
    }

    @Test
    public void hardwareKeysReachThePinPadButNotTheFingerprintPage() {
        PinPrefs.setPin(context, "1234");
        PasscodeActivity activity = passcode(PasscodeActivity.PasscodeMode.UNLOCK);
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4}) {
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertTrue(activity.isFinishing());

        PinPrefs.setWantsFingerprint(context, true);
        PasscodeActivity fingerprint = passcode(PasscodeActivity.PasscodeMode.UNLOCK);
        assertTrue(page(fingerprint) instanceof FingerprintFragment);
        fingerprint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        assertFalse(fingerprint.isFinishing());
    }

    @Test
    public void setModeRefusesAShortPinAndNeverOffersTheFingerprint() {
        PinPrefs.setWantsFingerprint(context, true);
        PasscodeActivity activity = passcode(PasscodeActivity.PasscodeMode.SET);
        assertFalse(page(activity) instanceof FingerprintFragment);
        type(activity, "123K");
        assertEquals(context.getString(R.string.pin_wrong), message(activity));
        type(activity, "12356<4K1234K");
        assertEquals("1234", PinPrefs.getPin(context));
    }
}
