/*
 * Hosts the passcode screen in one of three modes taken from the launching intent and shows either
 * a fingerprint page or a PIN page in a single tagged container. showFragment picks the page from
 * the stored fingerprint preference, the forced flag, the mode and device support, and replaces
 * the fragment only when the page type changes. Hardware digit, delete and enter keys are
 * forwarded to the shown fragment, and the options menu is rebuilt from whichever fragment is
 * current after every switch.
 */
package com.bridaren.mood;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;

import com.bridaren.mood.fragment.FingerprintFragment;
import com.bridaren.mood.fragment.OptionsMenuFragment;
import com.bridaren.mood.fragment.PinFragment;
import com.bridaren.mood.util.PinPrefs;
import com.bridaren.mood.util.SystemUtils;

import java.util.Arrays;
import java.util.List;

public class PasscodeActivity extends AppCompatActivity {

    public static String passcodeExtra = "bundle-passcode";
    public static String forcedPasscodeExtra = "key-forced-passcode";
    private final String fragmentTag = "pass-frag";
    private int mode;
    private boolean forced = false;
    /**
     * -1 means nothing shown yet, 0 the PIN page and 1 the fingerprint page; showFragment compares
     * the old and new values to decide whether to replace.
     */
    private int lastFragmentState = -1;

    /**
     * Only these key codes are forwarded to the fragment; every other key takes the normal
     * activity path.
     */
    private final List<Integer> passcodeKeyCodes = Arrays.asList(
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A forced launch always uses the PIN page, even when fingerprint unlock is wanted and
        // supported.
        forced = getIntent().getBooleanExtra(forcedPasscodeExtra, false);
        setContentView(R.layout.activity_pin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Set title
            getSupportActionBar().setTitle("");
            // Disable arrows
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // Get passcodeExtra for selected mode
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(passcodeExtra)) {
            // mode holds a PasscodeMode ordinal and must lie within the enum's range, since
            // showFragment indexes values() with it; the UNLOCK default applies only when the
            // extra exists but cannot be read as an int.
            mode = intent.getIntExtra(passcodeExtra, PasscodeMode.UNLOCK.ordinal());
            showFragment(null, false);
        } else finish();
    }

    public void showFragment(Integer index, boolean animate) {
        PinFragment pinFragment;

        // index 0 forces the PIN page instead of the fingerprint page
        boolean skipFingerprint = index != null && index == 0;
        int fragmentState = lastFragmentState;

        // The fingerprint page is used only in the two unlock modes, never when setting a code,
        // and an index of 0 forces the PIN page.
        if (PinPrefs.getWantsFingerprint(this) && !forced
                && (mode == PasscodeMode.UNLOCK.ordinal() || mode == PasscodeMode.UNLOCK_OLD.ordinal())
                && SystemUtils.isFingerprintSupported() && !skipFingerprint) {
            pinFragment = FingerprintFragment.newInstance(PasscodeMode.values()[mode]);
            lastFragmentState = 1;
        } else {
            pinFragment = PinFragment.newInstance(PasscodeMode.values()[mode]);
            lastFragmentState = 0;
        }
        // For example, the first call moves from -1 to 1 and shows fingerprint; a later
        // showFragment(0, true) moves from 1 to 0 and animates in the PIN page, while a repeat
        // call that lands on the same type keeps the existing fragment and drops the new instance.
        if (fragmentState != lastFragmentState) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // animate if needed
            if (animate) {
                ft.setCustomAnimations(R.animator.zoom_in_enter, R.animator.zoom_out_gone);
            }
            ft.replace(R.id.page, pinFragment, fragmentTag).commit();
        }

        // Triggers onPrepareOptionsMenu so the menu matches the page just chosen.
        invalidateOptionsMenu();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (passcodeKeyCodes.contains(event.getKeyCode())) {
                Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
                // The fingerprint page is created through FingerprintFragment, which is stored as
                // a PinFragment, so it also receives these keys; its return value decides whether
                // the key is consumed.
                if (fragment != null && fragment instanceof PinFragment) {
                    return ((PinFragment) fragment).handleKeyEvent(event);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first so items from a previous page do not remain once another fragment inflates
        // its own.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null && fragment instanceof OptionsMenuFragment) {
            ((OptionsMenuFragment)fragment).inflateMenu(inflater, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public enum PasscodeMode { SET, UNLOCK, UNLOCK_OLD }
}
