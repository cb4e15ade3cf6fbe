/*
 * Runs a four-digit PIN pad that either checks an entry against the PIN stored in PinPrefs or, in
 * SET mode, takes a new PIN twice and stores it. Dial buttons and hardware keys both go through
 * appendDigit, deleteDigit and submitPin, which share enteredPin and light or dim the four dot
 * views. A correct PIN, a confirmed new PIN or a cancel ends the host activity with a result code.
 * A wrong entry shows a red message that the fragment itself, as a Runnable, hides three seconds
 * later.
 */
package com.bridaren.mood.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridaren.mood.PasscodeActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.custom.BoundedLinearLayout;
import com.bridaren.mood.util.DimensionUtil;
import com.bridaren.mood.util.FontManager;
import com.bridaren.mood.util.PinPrefs;
import com.bridaren.mood.util.SystemUtils;

@SuppressWarnings("WeakerAccess")
public class PinFragment extends OptionsMenuFragment implements TextWatcher, Runnable {
  private Handler   handler;
  private Context   appContext;
  /**
   * Last completeness state passed to the options menu, so afterTextChanged invalidates the menu
   * only when the state flips.
   */
  private boolean   pinComplete = false;
  /**
   * In SET mode, holds the first entry while waiting for the confirmation; empty means no first
   * entry has been accepted yet.
   */
  private String    firstEntry  = "";
  /**
   * Digits typed so far; appendDigit never lets it grow past four characters.
   */
  private String    enteredPin  = "";
  private PasscodeActivity.PasscodeMode mode;
  /**
   * Bundle key for the ordinal of the PasscodeMode passed to newInstance.
   */
  private static String modeArgKey = "bundle-opt";

  // UI
  private BoundedLinearLayout dialPad;
  private View        passcodeView;
  private View        firstDot;
  private View        secondDot;
  private View        thirdDot;
  private View        fourthDot;
  private TextView    messageView;
  private TextView    hintView;

  /**
   * Stores the mode as its ordinal, so onCreateView can rebuild it only while the enum keeps the
   * same constant order.
   */
  public static PinFragment newInstance(PasscodeActivity.PasscodeMode mode) {
    PinFragment fragment = new PinFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(modeArgKey, mode.ordinal());
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Both onAttach overloads keep the application context, so appContext is set whichever one the
   * platform calls before onCreateView uses it.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context != null) {
      appContext = context.getApplicationContext();
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity != null) {
      appContext = activity.getApplicationContext();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Created with the view; onPause null-checks it because the fragment can pause before any view
    // exists.
    handler = new Handler();
    final Bundle args = getArguments();
    // Requires the arguments written by newInstance; the stored ordinal indexes straight into
    // values().
    mode = PasscodeActivity.PasscodeMode.values()[args.getInt(modeArgKey)];
    final View v = inflater.inflate(R.layout.fragment_pin, null);

    setHasOptionsMenu(true);

    dialPad         = v.findViewById(R.id.dialPad);
    passcodeView    = v.findViewById(R.id.passcode);
    messageView     = v.findViewById(R.id.textView1);
    hintView        = v.findViewById(R.id.textView2);

    firstDot        = v.findViewById(R.id.dot1);
    secondDot       = v.findViewById(R.id.dot2);
    thirdDot        = v.findViewById(R.id.dot3);
    fourthDot       = v.findViewById(R.id.dot4);

    // Initialize UI
    if (mode == PasscodeActivity.PasscodeMode.SET) {
      // Only these three modes set a hint; any other mode keeps the layout's default hint text.
      setHintText(R.string.pin_set);
    } else if (mode == PasscodeActivity.PasscodeMode.UNLOCK) {
      setHintText(R.string.pin_unlock);
    } else if (mode == PasscodeActivity.PasscodeMode.UNLOCK_OLD) {
      setHintText(R.string.pin_unlock_old);
    }

    hintView.setTypeface(FontManager.getMediumTypeface(appContext.getAssets()));
    messageView.setTypeface(FontManager.getRegularTypeface(appContext.getAssets()));

    // Setup dial pad
    setupDialPad(v);

    // Update UI according to orientation
    updateLayout(getResources().getConfiguration().orientation);

    return v;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Drops a pending hide of the error message so run() does not touch the view after the
    // fragment is paused.
    if (handler != null) {
      handler.removeCallbacks(this);
    }
  }
  
  private void setHintText(int resId) {
    // Doubles each space, then splits into single characters and rejoins them with spaces, so
    // letters spread apart and word gaps end up wider than letter gaps; for example "ab" becomes
    // "a b".
    String[] chars = getResources().getString(resId).replaceAll(" ", "  ").split("");
    hintView.setText(TextUtils.join(" ", chars));
  }
  
  private void showMessage(int resId, boolean isError) {
    setMessage(getResources().getString(resId), isError);
  }
  
  private void setMessage(String message, boolean isError) {
    // Errors use red_600 and normal messages black; the colour is set on every call because one
    // view serves both kinds.
    messageView.setTextColor(getResources().getColor(isError ? R.color.red_600 : R.color.black));
    messageView.setText(message);
    messageView.setVisibility(View.VISIBLE);
  }
  
  private void hideMessage() {
    messageView.setVisibility(View.GONE);
  }
  
  private void setupDialPad(View v) {
    View okDialButton = v.findViewById(R.id.dialOk);
    View deleteDialButton = v.findViewById(R.id.dialDelete);
    // Pressing OK is a manual submit (automatic = false), so a wrong PIN shows the error message.
    okDialButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitPin(false);
      }
    });
    deleteDialButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        deleteDigit();
      }
    });
    // The ten digit buttons; each one's tag must be the digit as a String, which the shared
    // listener passes to appendDigit.
    TextView dialButtons[] = new TextView[]{
      (TextView) v.findViewById(R.id.dial1),
      (TextView) v.findViewById(R.id.dial2),
      (TextView) v.findViewById(R.id.dial3),
      (TextView) v.findViewById(R.id.dial4),
      (TextView) v.findViewById(R.id.dial5),
      (TextView) v.findViewById(R.id.dial6),
      (TextView) v.findViewById(R.id.dial7),
      (TextView) v.findViewById(R.id.dial8),
      (TextView) v.findViewById(R.id.dial9),
      (TextView) v.findViewById(R.id.dial0)
    };
    
    final View.OnClickListener dialClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        appendDigit((String) v.getTag());
      }
    };
    for (TextView button: dialButtons) {
      button.setTypeface(FontManager.getMediumTypeface(appContext.getAssets()));
      button.setOnClickListener(dialClickListener);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateLayout(newConfig.orientation);
  }
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  
  }
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  
  }
  
  @Override
  public void afterTextChanged(Editable s) {
    // Completeness is read from enteredPin, not from the Editable argument: four or more digits
    // means complete.
    boolean isComplete = enteredPin.length() >= 4;
    if (isComplete != pinComplete) {
      pinComplete = isComplete;
      if (getActivity() != null) {
        getActivity().invalidateOptionsMenu();
      }
    }
  }
  
  @Override
  public void inflateMenu(MenuInflater inflater, Menu menu) {
    inflater.inflate(R.menu.pin, menu);

    final MenuItem fingerprintItem = menu.findItem(R.id.action_keyboard);

    if (mode != PasscodeActivity.PasscodeMode.UNLOCK && mode != PasscodeActivity.PasscodeMode.UNLOCK_OLD) {
      // The fingerprint option is only offered while unlocking.
      fingerprintItem.setVisible(false);
    } else if (PinPrefs.getWantsFingerprint(appContext)) {
      // In an unlock mode the fingerprint item shows only when the user has turned on the
      // fingerprint preference in PinPrefs.
      fingerprintItem.setIcon(R.drawable.ic_fingerprint);
      fingerprintItem.setTitle(R.string.fingerprint);
      fingerprintItem.setVisible(true);
    } else {
      fingerprintItem.setVisible(false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The Up button ends the activity with RESULT_CANCELED.
        cancel();
        return true;
      case R.id.action_keyboard:
        openFingerprint();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void updateLayout(int orientation) {
    if (dialPad != null && passcodeView != null) {
      final WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      final Point size = new Point();
      display.getSize(size);
      final int screenHeight = size.y;
      final RelativeLayout.LayoutParams dialParams = (RelativeLayout.LayoutParams) dialPad.getLayoutParams();
      final RelativeLayout.LayoutParams passcodeParams = (RelativeLayout.LayoutParams) passcodeView.getLayoutParams();

      // The dial pad's lower bound is 40% of the screen height, capped at 650dp in pixels; for
      // example a 2000 px tall screen at 3x density gives min(800, 1950) = 800 px.
      final int minDialBound = (int) Math.min(screenHeight * 0.4, DimensionUtil.dpToPx(appContext, 650));

      dialPad.setBounds(DimensionUtil.dpToPx(appContext, 650), minDialBound);

      if (SystemUtils.isRtl(appContext)) {
        // Passing 0 to addRule removes that rule, so the pad is no longer pinned to the trailing
        // edge; the RTL check picks the matching rule name.
        dialParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
      } else {
        dialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      }
      // Pins the pad to the bottom, centred horizontally, with the passcode dots stacked directly
      // above it.
      dialParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      dialParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
      dialParams.topMargin = 0;

      passcodeParams.addRule(RelativeLayout.ABOVE, R.id.dialPad);

      if (SystemUtils.isRtl(appContext)) {
        passcodeParams.addRule(RelativeLayout.START_OF, 0);
      } else {
        passcodeParams.addRule(RelativeLayout.LEFT_OF, 0);
      }
    }
  }

  /**
   * Maps Enter, Delete and the digit keys 0 to 9 onto the same actions as the on-screen pad;
   * returns true when the key was used and false for any other key.
   */
  public boolean handleKeyEvent(KeyEvent keyEvent) {
    int keyCode = keyEvent.getKeyCode();
    switch(keyCode) {
      case KeyEvent.KEYCODE_ENTER:
        submitPin(false);
        break;
      case KeyEvent.KEYCODE_DEL:
        deleteDigit();
        break;
      case KeyEvent.KEYCODE_0:
        appendDigit("0");
        break;
      case KeyEvent.KEYCODE_1:
        appendDigit("1");
        break;
      case KeyEvent.KEYCODE_2:
        appendDigit("2");
        break;
      case KeyEvent.KEYCODE_3:
        appendDigit("3");
        break;
      case KeyEvent.KEYCODE_4:
        appendDigit("4");
        break;
      case KeyEvent.KEYCODE_5:
        appendDigit("5");
        break;
      case KeyEvent.KEYCODE_6:
        appendDigit("6");
        break;
      case KeyEvent.KEYCODE_7:
        appendDigit("7");
        break;
      case KeyEvent.KEYCODE_8:
        appendDigit("8");
        break;
      case KeyEvent.KEYCODE_9:
        appendDigit("9");
        break;
      default:
        return false;
    }
    return true;
  }

  private void openFingerprint() {
    // Hands over to the host PasscodeActivity only; any other host activity leaves the press
    // without effect.
    if (getActivity() != null && getActivity() instanceof PasscodeActivity) {
      ((PasscodeActivity) getActivity()).showFragment(1, true);
    }
  }

  private void submitPin(boolean automatic) {
    // Both unlock modes compare the entry with the stored PIN; a match finishes the activity with
    // RESULT_OK.
    if (mode == PasscodeActivity.PasscodeMode.UNLOCK || mode == PasscodeActivity.PasscodeMode.UNLOCK_OLD) {
      hideMessage();
      final String pin = PinPrefs.getPin(appContext);
      if (enteredPin.equals(pin)) {
        if (getActivity() != null) {
          getActivity().setResult(Activity.RESULT_OK);
          getActivity().finish();
        }
      } else if (!automatic) {
        showMessage(R.string.pin_wrong, true);
        // Shows the error, schedules run() to hide it after 3000 ms, and clears the entry and the
        // dots.
        handler.postDelayed(this, 3000);
        resetPin();
      }
    } else if (mode == PasscodeActivity.PasscodeMode.SET) {
      // First stage of SET: an entry of at least four digits becomes firstEntry and the user is
      // asked to type it again.
      if (firstEntry.isEmpty() && enteredPin.length() >= 4) {
        firstEntry = enteredPin;
        showMessage(R.string.pin_again, false);
        resetPin();
      } else if (firstEntry.equals(enteredPin) && firstEntry.length() >= 4) {
        PinPrefs.setPin(appContext, enteredPin);
        if (getActivity() != null) {
          getActivity().setResult(Activity.RESULT_OK);
          getActivity().finish();
        }
      } else {
        // A mismatch or a too-short first entry clears both entries, so setting starts over from
        // the first stage.
        showMessage(R.string.pin_wrong, true);
        handler.postDelayed(this, 3000);
        resetPin();
        firstEntry = "";
      }
    }
  }

  private void cancel() {
    if (getActivity() != null) {
      getActivity().setResult(Activity.RESULT_CANCELED);
      getActivity().finish();
    }
  }
  
  private void appendDigit(String digit) {
    if (digit != null && digit.length() > 0) {
      // Length before appending picks the dot to light: size 0 lights the first dot, and size 4
      // (digit ignored) lights none.
      final int size = enteredPin.length();
      if (enteredPin.length() < 4) {
        enteredPin += digit.substring(0, 1);
      }
      // In the unlock modes, reaching four digits submits automatically; this runs before the dot
      // animation below starts.
      if (enteredPin.length() >= 4
        && (mode == PasscodeActivity.PasscodeMode.UNLOCK || mode == PasscodeActivity.PasscodeMode.UNLOCK_OLD)) {
        submitPin(true);
      }
      switch (size) {
        case 0:
          ((TransitionDrawable) firstDot.getBackground()).startTransition(250);
          break;
        case 1:
          ((TransitionDrawable) secondDot.getBackground()).startTransition(250);
          break;
        case 2:
          ((TransitionDrawable) thirdDot.getBackground()).startTransition(250);
          break;
        case 3:
          ((TransitionDrawable) fourthDot.getBackground()).startTransition(250);
          break;
        default:
          break;
      }
    }
  }
  
  private void deleteDigit() {
    if (enteredPin.length() > 0) {
      enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
      // The length after removal picks the dot to dim: "123" becomes "12", length 2, so the third
      // dot reverses.
      switch (enteredPin.length()) {
        case 0:
          ((TransitionDrawable) firstDot.getBackground()).reverseTransition(250);
          break;
        case 1:
          ((TransitionDrawable) secondDot.getBackground()).reverseTransition(250);
          break;
        case 2:
          ((TransitionDrawable) thirdDot.getBackground()).reverseTransition(250);
          break;
        case 3:
          ((TransitionDrawable) fourthDot.getBackground()).reverseTransition(250);
          break;
        default:
          break;
      }
    }
  }
  
  private void resetPin() {
    // Clears the entry and puts all four dots straight back to their first state, without the 250
    // ms animation.
    enteredPin = "";
    ((TransitionDrawable) firstDot.getBackground()).resetTransition();
    ((TransitionDrawable) secondDot.getBackground()).resetTransition();
    ((TransitionDrawable) thirdDot.getBackground()).resetTransition();
    ((TransitionDrawable) fourthDot.getBackground()).resetTransition();
  }
  
  /**
   * Posted with a delay after a wrong entry; hides the error message.
   */
  @Override
  public void run() {
    hideMessage();
  }
}
