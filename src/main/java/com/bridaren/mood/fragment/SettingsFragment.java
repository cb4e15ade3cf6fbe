/*
 * Builds the settings screen from one of two preference XML resources and wires each row to its
 * action. Spinner rows show the chosen entry as their summary, passcode and fingerprint rows go
 * through PasscodeActivity results, reminder rows manage alarms, and the other rows open
 * activities or dialogs. When the host intent carries "import_only", only the social rows are set
 * up and refreshed. Changes to the default shared preferences reach onSharedPreferenceChanged only
 * between registration in onViewCreated and removal in onDestroyView. Request codes tie each
 * started activity to its branch in onActivityResult, and onResume refreshes rows whose state may
 * have changed while another screen was open.
 */
package com.bridaren.mood.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.bridaren.mood.LabelActivity;
import com.bridaren.mood.LoginActivity;
import com.bridaren.mood.MoodPredictionActivity;
import com.bridaren.mood.OnboardActivity;
import com.bridaren.mood.PasscodeActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.ReminderActivity;
import com.bridaren.mood.SettingsActivity;
import com.bridaren.mood.UpgradeActivity;
import com.bridaren.mood.custom.ErrorNotifier;
import com.bridaren.mood.custom.pref.NormalPreference;
import com.bridaren.mood.custom.pref.SpinnerInlinePreference;
import com.bridaren.mood.custom.pref.SwitchCompatPreference;
import com.bridaren.mood.data.AlarmRepository;
import com.bridaren.mood.model.Alarm;
import com.bridaren.mood.util.AlarmScheduler;
import com.bridaren.mood.util.AppPrefs;
import com.bridaren.mood.util.DateUtils;
import com.bridaren.mood.util.HashedPrefs;
import com.bridaren.mood.util.LocaleUtils;
import com.bridaren.mood.util.PinPrefs;
import com.bridaren.mood.util.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Listens for changes to the default shared preferences and also receives the range chosen in
 * TimeRangePickerDialogFragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, TimeRangePickerDialogFragment.OnTimeRangePickedListener {

    /**
     * Set in onViewCreated; onResume reads it to skip rows that the import layout does not set up.
     */
    private boolean importOnly = false;
    /**
     * Captured in onAttach; every stored-value lookup and intent in this class uses it.
     */
    private Context context;

    /**
     * While this is null, applyLocale falls back to the stored default language code.
     */
    private Locale locale;

    /**
     * Each request code is distinct, so onActivityResult can tell which PasscodeActivity or
     * MoodPredictionActivity launch has returned.
     */
    public final int REQUEST_SET_PASSCODE_OLD = 1211;
    public final int REQUEST_REMOVE_PASSCODE = 2212;
    public final int REQUEST_SET_PASSCODE = 2456;
    public final int REQUEST_PREDICTION = 2442;

    private final String TAG = SettingsFragment.class.getSimpleName();

    public SettingsFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The same "import_only" extra sets importOnly in onViewCreated, so the loaded resource
        // and the set of configured rows stay matched.
        if(getActivity() != null && getActivity().getIntent().hasExtra("import_only"))
            addPreferencesFromResource(R.xml.preferences_import);
        else
            addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onPause() {
        super.onPause();
        applyLocale();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and removed in onDestroyView, so preference changes are handled only
        // while the view exists.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        importOnly = getActivity() != null && getActivity().getIntent().hasExtra("import_only");

        // This runs in both modes, so both preference resources must define the four social keys;
        // otherwise findPreference returns null here.
        setupSocialLinks();

        if (!importOnly) {
            updateSpinnerSummaries();

            setupPasscodePreferences();
            setupReminderPreferences();
            setupAboutPreference();
            setupUpgradePreference();
            setupActivitiesPreference();
            setupPredictionPreference();
            setupBackupPreference();
            setupXlsPreference();

            // Jumps to the "mood" row when the launching intent carries a "mood" extra.
            if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("mood"))
                scrollToPreference(findPreference("mood"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A language change applies the new locale and closes the host with RESULT_OK; the checks
        // below still run for this key afterward.
        if (key.equals("lang_code")) {
            LocaleUtils.setLocale(context, AppPrefs.getDefaultLangCode(context));
            finishWithResult();
        }

        // Only spinner-style rows have a summary derived from their selected value.
        if (findPreference(key) instanceof SpinnerInlinePreference)
            updateSummary(findPreference(key), key);

        // Sends the "UPDATE_ALL" action, the same string that StatisticFragment.onDataChanged
        // reloads on, so time displays can be redrawn in the new format.
        if (key.equals("time_format")) {
            Intent intent = new Intent("UPDATE_ALL");
            if (getActivity() != null)
                getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onResume() {
        // The locale is applied before the rows are refreshed and before super.onResume runs.
        applyLocale();

        updateSocialVisibility();
        // The passcode, reminder and upgrade rows exist only in the full layout.
        if (!importOnly) {
            updatePasscodePreferences();
            updatePasscodeTitle();
            updateReminderSummary();
            updateUpgradeVisibility();
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Replacing a passcode takes two steps: the old one is unlocked first, and only a
        // successful unlock opens the set flow.
        if (requestCode == REQUEST_SET_PASSCODE_OLD) {
            if (resultCode == Activity.RESULT_OK) {
                startSetPasscode();
            }
        } else if (requestCode == REQUEST_REMOVE_PASSCODE) {
            if (resultCode == Activity.RESULT_OK) {
                clearPasscode();
            }
        } else if (requestCode == REQUEST_SET_PASSCODE) {
            // The toast appears only when the host is SettingsActivity.
            if (resultCode == Activity.RESULT_OK && getActivity() != null && getActivity() instanceof SettingsActivity) {
                ErrorNotifier.showToast(context, 0);
            }
        } else if (requestCode == REQUEST_PREDICTION) {
            if (resultCode == Activity.RESULT_OK) {
                // The prediction switch refused the change when it was turned on; it is ticked
                // here only after MoodPredictionActivity reports success.
                checkPredictionSwitch();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateSpinnerSummaries() {
        updateSummary(findPreference("time_format"), "time_format");
        updateSummary(findPreference("start_day"), "start_day");
        updateSummary(findPreference("lang_code"), "lang_code");
    }

    /**
     * Finds the index of the stored value in the values array and uses the entry at that index as
     * the summary, so each values/entries pair must be parallel arrays. An unmatched value or an
     * unknown key leaves the summary unchanged.
     */
    private void updateSummary(Preference preference, String key) {
        String[] values = null, entries = null;
        String selected = null;

        switch (key) {
            case "time_format":
                selected = AppPrefs.getTimeFormat(context);
                values = context.getResources().getStringArray(R.array.time_format_values);
                entries = context.getResources().getStringArray(R.array.time_format);

                // Reminder times are formatted with the time format, so their summary is rebuilt
                // as well.
                updateReminderSummary();

                break;

            case "start_day":
                selected = AppPrefs.getStartDay(context);
                values = context.getResources().getStringArray(R.array.start_day_values);
                entries = context.getResources().getStringArray(R.array.start_day);
                break;

            case "lang_code":
                selected = AppPrefs.getDefaultLangCode(context);
                values = context.getResources().getStringArray(R.array.lang_values);
                // Entries are built in code, not read from resources: each locale names itself in
                // its own language, so a French locale shows as "français".
                entries = new String[values.length];

                for (int i = 0; i < values.length; i++) {
                    Locale locale = LocaleUtils.parseLocale(values[i]);
                    entries[i] = locale.getDisplayName(locale);
                }
                ((SpinnerInlinePreference) preference).setEntries(entries);
                break;
        }

        if (selected != null)
            for (int i = 0; i < values.length; i++)
                if (values[i].equals(selected)) {
                    preference.setSummary(entries[i]);
                    break;
                }
    }

    /**
     * Turning the switch on is refused by returning false, and MoodPredictionActivity opens
     * instead; onActivityResult ticks the switch only on RESULT_OK. Turning it off is accepted at
     * once.
     */
    public void setupPredictionPreference() {
        Preference preference = findPreference("predict");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean result = true;

                if (o instanceof Boolean && (Boolean) o) {
                    Intent intent = new Intent(getActivity(), MoodPredictionActivity.class);
                    startActivityForResult(intent, REQUEST_PREDICTION);
                    result = false;
                }
                return result;
            }
        });
    }

    private void checkPredictionSwitch() {
        SwitchCompatPreference preference = (SwitchCompatPreference) findPreference("predict");
        preference.setChecked(true);
    }

    public void setupPasscodePreferences() {
        Preference preference = findPreference("passcode");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When a pin is stored, the old one must be unlocked before a new one can be set;
                // with no pin, the set flow starts directly.
                if (!PinPrefs.getPin(context).isEmpty()) {
                    Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                    intent.putExtra(PasscodeActivity.passcodeExtra, PasscodeActivity.PasscodeMode.UNLOCK_OLD.ordinal());
                    startActivityForResult(intent, REQUEST_SET_PASSCODE_OLD);
                } else {
                    startSetPasscode();
                }
                // Returns false, so the click is not reported as handled.
                return false;
            }
        });
        updatePasscodeTitle();

        Preference removePasscodePreference = findPreference("remove_passcode");
        removePasscodePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Removal also asks for the old pin first when one is stored.
                if (!PinPrefs.getPin(context).isEmpty()) {
                    Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                    intent.putExtra(PasscodeActivity.passcodeExtra, PasscodeActivity.PasscodeMode.UNLOCK_OLD.ordinal());
                    startActivityForResult(intent, REQUEST_REMOVE_PASSCODE);
                } else {
                    clearPasscode();
                }
                return false;
            }
        });
        // Removal is enabled only while a pin is stored.
        removePasscodePreference.setEnabled(!PinPrefs.getPin(context).isEmpty());

        SwitchCompatPreference fingerprintPreference = (SwitchCompatPreference) findPreference("fingerprint");
        fingerprintPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The choice is saved and the change accepted; whether the switch can be used at
                // all is decided by the hardware and pin checks below.
                if (o instanceof Boolean)
                    PinPrefs.setWantsFingerprint(context, (Boolean) o);
                return true;
            }
        });

        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        // Fingerprints count only when the hardware is detected and at least one fingerprint is
        // enrolled.
        boolean hasFingerprint = fingerprintManagerCompat.isHardwareDetected() && fingerprintManagerCompat.hasEnrolledFingerprints();
        boolean fpTick = PinPrefs.getWantsFingerprint(context);

        // The switch is enabled only when a pin is stored and fingerprints are usable, and it is
        // ticked only if the user also wants it. For example, a stored pin with no enrolled
        // fingerprint gives a disabled, unticked switch, while the saved choice stays as it was.
        boolean fpEnable = !PinPrefs.getPin(context).isEmpty() && hasFingerprint;
        fingerprintPreference.setChecked(fpTick && fpEnable);
        fingerprintPreference.setEnabled(fpEnable);
    }

    private void startSetPasscode() {
        Intent intent = new Intent(getActivity(), PasscodeActivity.class);
        intent.putExtra(PasscodeActivity.passcodeExtra, PasscodeActivity.PasscodeMode.SET.ordinal());
        startActivityForResult(intent, REQUEST_SET_PASSCODE);
    }

    private void clearPasscode() {
        // After this, the getPin().isEmpty() checks in this class take their no-passcode branches,
        // and updatePasscodePreferences disables the removal and fingerprint rows.
        PinPrefs.setPin(context, "");

        if (getActivity() != null && getActivity() instanceof SettingsActivity)
            ErrorNotifier.showToast(context, 0);

        updatePasscodePreferences();
    }

    /**
     * Repeats the enabling rules of setupPasscodePreferences, so the two must be changed together.
     */
    private void updatePasscodePreferences() {
        findPreference("remove_passcode").setEnabled(!PinPrefs.getPin(context).isEmpty());

        SwitchCompatPreference fingerprintPreference = (SwitchCompatPreference) findPreference("fingerprint");
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        boolean hasFingerprint = fingerprintManagerCompat.isHardwareDetected() && fingerprintManagerCompat.hasEnrolledFingerprints();
        boolean fpTick = PinPrefs.getWantsFingerprint(context);
        boolean fpEnable = !PinPrefs.getPin(context).isEmpty() && hasFingerprint;
        fingerprintPreference.setChecked(fpTick && fpEnable);
        fingerprintPreference.setEnabled(fpEnable);
    }

    private void updatePasscodeTitle() {
        Preference preference = findPreference("passcode");
        // The title switches between replacing and setting a passcode, depending on whether a pin
        // is stored.
        if (!PinPrefs.getPin(context).isEmpty())
            preference.setTitle(R.string.replace_passcode);
        else
            preference.setTitle(R.string.passcode);
    }

    private void setupReminderPreferences() {
        Preference preference = findPreference("reminder_time_2");
        SwitchCompatPreference reminderSwitch = (SwitchCompatPreference) findPreference("reminder_2");

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ReminderActivity.class);
                startActivity(intent);
                return true;
            }
        });

        reminderSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Existing alarms are always cancelled first and rescheduled only when the switch
                // turns on, so turning on starts from a cancelled set.
                AlarmRepository repository = AlarmRepository.getInstance(context);
                AlarmScheduler.cancelAlarms(context, repository.getAlarms());

                // The new value is cast without a type check, so this switch must report Boolean
                // values.
                if ((Boolean) o) {
                    AlarmScheduler.scheduleAlarms(context, repository.getAlarms());
                }
                return true;
            }
        });

        if (SystemUtils.hasLargeHeap(context)) {
            reminderSwitch.setEnabled(false);
            preference.setEnabled(false);
        }
    }

    /**
     * Shows at most two alarm times joined by ", ", and appends "…" when more exist; three alarms
     * give the first two times followed by "…". An empty alarm list gives an empty summary.
     */
    private void updateReminderSummary() {
        Preference reminderPreference = findPreference("reminder_time_2");

        ArrayList<Alarm> alarms = AlarmRepository.getInstance(context).getAlarms();

        ArrayList<String> alarmStrings = new ArrayList<>();
        boolean hasEllipsis = false;
        for (int i = 0; i < alarms.size(); i++) {
            // Reaching the third alarm only sets the ellipsis flag; its time is never formatted.
            if (i >= 2) {
                hasEllipsis = true;
                break;
            }
            Alarm alarm = alarms.get(i);
            // Starts from the current moment and overwrites only the hour and minute; all other
            // fields keep their current values.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarm.getHourIn24());
            calendar.set(Calendar.MINUTE, alarm.getMinute());
            alarmStrings.add(DateUtils.formatTimeStyled(calendar.getTime(), AppPrefs.getTimeFormat(context)));
        }

        String summary = TextUtils.join(", ", alarmStrings);
        reminderPreference.setSummary(summary + (hasEllipsis ? "…" : ""));
    }

    private void setupActivitiesPreference() {
        Preference preference = findPreference("activities");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, LabelActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    private void setupAboutPreference() {
        String version = "";
        try {
            // Reads the installed version name. If the package lookup fails, the version stays
            // empty and the title is the app name followed by a space.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Locale.US keeps the upper-casing independent of the device language.
        String about = context.getResources().getString(R.string.app_name) + " " + version.toUpperCase(Locale.US);

        Preference aboutPreference = findPreference("about");
        aboutPreference.setTitle(about);
        aboutPreference.setSummary("Acme Software Inc., © 2017");
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, OnboardActivity.class);
                // Passes false under the "OnboardActivity" key when onboarding is opened from
                // settings.
                intent.putExtra("OnboardActivity", false);
                startActivity(intent);
                return false;
            }
        });

        Preference helpPreference = findPreference("help");
        helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = "http://help.acme.example";
                // The activity is handed to SystemUtils.openCustomTab as a weak reference.
                SystemUtils.openCustomTab(new WeakReference<Activity>(getActivity()), url);
                return false;
            }
        });
    }

    private void setupUpgradePreference() {
        Preference preference = findPreference("upgrade");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    private void setupBackupPreference() {
        Preference preference = findPreference("backup");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, LoginActivity.class);
                // Opens LoginActivity with ARG_SHOW_GOOGLE set to true.
                intent.putExtra("ARG_SHOW_GOOGLE", true);
                startActivity(intent);
                return false;
            }
        });
    }

    private void setupXlsPreference() {
        Preference preference = findPreference("xls");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This fragment is passed as the listener, so the chosen range arrives in
                // onTimeRangePicked.
                TimeRangePickerDialogFragment.newInstance(SettingsFragment.this).show(getFragmentManager(), "preview");
                return false;
            }
        });
    }

    @Override
    public void onTimeRangePicked(Date start, Date end) {
        // Opens the preview for the picked range under the same "preview" tag the picker used.
        PreviewDialogFragment.newInstance(start, end).show(getFragmentManager(), "preview");
    }

    private void setupSocialLinks() {
        Preference twitter = findPreference("twitter");
        Preference facebook = findPreference("facebook");
        Preference journey = findPreference("journey");
        Preference instagram = findPreference("instagram");

        // Each social row opens LoginActivity with its own ARG_SHOW_ flag set to true, and the
        // click is not reported as handled.
        twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("ARG_SHOW_TWITTER", true);
                startActivity(intent);
                return false;
            }
        });

        facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("ARG_SHOW_FACEBOOK", true);
                startActivity(intent);
                return false;
            }
        });

        journey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("ARG_SHOW_JOURNEY", true);
                startActivity(intent);
                return false;
            }
        });

        instagram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("ARG_SHOW_INSTAGRAM", true);
                startActivity(intent);
                return false;
            }
        });
    }

    private void updateSocialVisibility() {
        NormalPreference twitter = (NormalPreference) findPreference("twitter");
        NormalPreference instagram = (NormalPreference) findPreference("instagram");

        // Both rows take their purchased state from HashedPrefs.loadFlag, which is read again on
        // every resume.
        if (!HashedPrefs.loadFlag(context)) {
            twitter.setPurchased(false);
            instagram.setPurchased(false);
        } else {
            twitter.setPurchased(true);
            instagram.setPurchased(true);
        }
    }

    private void updateUpgradeVisibility() {
        NormalPreference upgrade = (NormalPreference) findPreference("upgrade");
        NormalPreference xls = (NormalPreference) findPreference("xls");
        // When the flag is false, the xls row is marked unpurchased and the upgrade row is shown;
        // when it is true, the reverse.
        if (!HashedPrefs.loadFlag(context)) {
            xls.setPurchased(false);
            upgrade.setVisible(true);
        } else {
            xls.setPurchased(true);
            upgrade.setVisible(false);
        }
    }

    private void finishWithResult() {
        if (getActivity() != null) {
            // Reports RESULT_OK to the activity that started the host, then closes the host.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void applyLocale() {
        // Applies only when SystemUtils.isAtLeastNougat returns true. The locale field takes
        // priority; otherwise the stored default language code is applied.
        if (SystemUtils.isAtLeastNougat())
            if (locale != null)
                LocaleUtils.setLocale(context, locale);
            else
                LocaleUtils.setLocale(context, AppPrefs.getDefaultLangCode(context));
    }
}
