/*
 * Fingerprint unlock page of the passcode screen, built on PinFragment so it shares the same mode
 * arguments. Each time the page resumes it starts a fingerprint request with a fresh cancellation
 * signal, and each pause cancels it. The callbacks finish the activity on success or show the
 * failure text. Key events are left to the activity, and the toolbar item asks PasscodeActivity to
 * show page 0.
 */
package com.bridaren.mood.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridaren.mood.PasscodeActivity;
import com.bridaren.mood.R;

/**
 * The unlock page that asks for a fingerprint instead of the PIN: a good fingerprint finishes the
 * passcode screen with RESULT_OK; its menu item switches back to the PIN pad.
 */
public class FingerprintFragment extends PinFragment {

    private TextView statusView;
    private CancellationSignal cancellationSignal;

    public static FingerprintFragment newInstance(PasscodeActivity.PasscodeMode mode) {
        FingerprintFragment fragment = new FingerprintFragment();
        // Borrows the arguments bundle a PinFragment would get, so the mode is stored under the
        // same keys PinFragment reads.
        fragment.setArguments(PinFragment.newInstance(mode).getArguments());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fingerprint, container, false);
        // Needed for onOptionsItemSelected to receive the keyboard item from this page's menu.
        setHasOptionsMenu(true);
        statusView = (TextView) v.findViewById(R.id.fingerprintStatus);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new signal is made on every resume because the previous one was cancelled in onPause.
        cancellationSignal = new CancellationSignal();
        // No crypto object and flags 0, so a recognised fingerprint is the only check.
        FingerprintManagerCompat.from(getActivity()).authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        // The callback can arrive after the fragment is detached, when getActivity
                        // is null.
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A fingerprint that is not recognised leaves the request running, so the
                        // user can try again.
                        statusView.setText(R.string.fingerprint_not_recognized);
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // Shows the system's own error text, for example when the sensor is locked
                        // out after too many tries.
                        statusView.setText(errString);
                    }
                }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening while paused, matching the request started in onResume.
        cancellationSignal.cancel();
    }

    @Override
    public void inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.pin, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_keyboard) {
            ((PasscodeActivity) getActivity()).showFragment(0, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No dial pad here: keys are left to the activity.
     */
    @Override
    public boolean handleKeyEvent(KeyEvent keyEvent) {
        return false;
    }
}
