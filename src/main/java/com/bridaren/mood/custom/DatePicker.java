/*
 * Provides a date chooser that shows three number spinners for day, month and year, a
 * CalendarView, or both, and keeps them in step with one selected date held in currentCalendar.
 * Changes from a spinner, the calendar, updateDate, init or state restore go through
 * setDateInternal, which clamps the date between minCalendar and maxCalendar. updateSpinners and
 * updateCalendarView then redraw the widgets, and notifyDateChanged informs accessibility and the
 * listener. tempCalendar is scratch space shared by the spinner handler, the constructor and the
 * min/max setters, so its value means something only within one call. setCurrentLocale rebuilds
 * the calendars and month names on a locale change, and SavedState carries the selected date
 * across state saving.
 */
package com.bridaren.mood.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bridaren.mood.R;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class DatePicker extends FrameLayout {
    private static final String TAG = DatePicker.class.getSimpleName();
    /**
     * Parses the fixed MM/dd/yyyy strings that give the default min and max dates in the
     * constructor.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    private final LinearLayout spinnersContainer;
    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    private final CalendarView calendarView;
    private String[] displayedMonths;
    private Locale locale;
    /**
     * Number of months in the locale's calendar, set by setCurrentLocale; it sizes displayedMonths
     * and the month spinner's first range.
     */
    private int monthCount;
    private OnDateChangedListener onDateChangedListener;

    /**
     * Scratch calendar: callers overwrite it before use, so nothing should rely on its value
     * between calls.
     */
    private Calendar tempCalendar;
    private Calendar minCalendar;
    private Calendar maxCalendar;
    /**
     * The selected date; the getters, the accessibility text and the saved state all read it.
     */
    private Calendar currentCalendar;
    /**
     * Own copy of the enabled flag, so setEnabled can return early when nothing changes.
     */
    private boolean enabled = true;


    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.datePickerStyle);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Shared by all three spinners; it applies the step to a copy of the current date, so a
        // wrapping spinner rolls the neighbouring field too, e.g. day 31 → 1 in January gives
        // February 1 rather than January 1.
        NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onBeforeValueChange();

                tempCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());

                if (picker == dayPicker) {
                    final int maxDayOfMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // A wrap from the last day to 1 counts as one step forward and the reverse as
                    // one step back; in a 30-day month 30 → 1 adds a single day.
                    if (oldVal == maxDayOfMonth && newVal == 1) {
                        tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    } else if (oldVal == 1 && newVal == maxDayOfMonth) {
                        tempCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    } else {
                        // Plain steps add the difference, e.g. 12 → 14 adds two days.
                        tempCalendar.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
                    }
                } else if (picker == monthPicker) {
                    // December → January moves forward one month, which also increments the year.
                    if (oldVal == Calendar.DECEMBER && newVal == Calendar.JANUARY) {
                        tempCalendar.add(Calendar.MONTH, 1);
                    } else if (oldVal == Calendar.JANUARY && newVal == Calendar.DECEMBER) {
                        tempCalendar.add(Calendar.MONTH, -1);
                    } else {
                        tempCalendar.add(Calendar.MONTH, newVal - oldVal);
                    }
                } else if (picker == yearPicker) {
                    // The year is set directly; because Calendar is lenient, February 29 in a year
                    // that is not a leap year rolls to March 1.
                    tempCalendar.set(Calendar.YEAR, newVal);
                } else {
                    throw new IllegalArgumentException();
                }

                // The date is clamped first and the views are redrawn before notifying, so the
                // listener reads the final, in-range date.
                setDateInternal(tempCalendar.get(Calendar.YEAR),
                        tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH));
                updateSpinners();
                updateCalendarView();
                notifyDateChanged();
            }
        };

        // initialization based on locale
        setCurrentLocale(Locale.getDefault());

        // The calendars and monthCount already exist at this point, created by setCurrentLocale
        // above; the month spinner setup below depends on monthCount.
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attach set to true places the layout inside this FrameLayout, so the
        // findViewById calls below find its children.
        layoutInflater.inflate(R.layout.datepicker, this, true);

        spinnersContainer = (LinearLayout) findViewById(R.id.pickers);

        // calendar view day-picker
        calendarView = (CalendarView) findViewById(R.id.calendar_view);
        // A tap in the calendar skips updateCalendarView, since the calendar already shows the
        // chosen day.
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            public void onSelectedDayChange(CalendarView view, int year, int month, int monthDay) {
                setDateInternal(year, month, monthDay);
                updateSpinners();
                notifyDateChanged();
            }
        });

        // day
        dayPicker = (NumberPicker) findViewById(R.id.day);
        dayPicker.setFormatter(new DayFormatter());
        dayPicker.setOnLongPressUpdateInterval(100);
        dayPicker.setOnValueChangedListener(onChangeListener);

        // month
        monthPicker = (NumberPicker) findViewById(R.id.month);
        monthPicker.setMinValue(0);
        // With twelve months the range is 0–11, matching Calendar.MONTH values.
        monthPicker.setMaxValue(monthCount - 1);
        monthPicker.setDisplayedValues(displayedMonths);
        monthPicker.setOnLongPressUpdateInterval(200);
        monthPicker.setOnValueChangedListener(onChangeListener);

        // year
        yearPicker = (NumberPicker) findViewById(R.id.year);
        yearPicker.setOnLongPressUpdateInterval(100);
        yearPicker.setOnValueChangedListener(onChangeListener);

        // hide the selection dividers of the number pickers via reflection
        Field selectionDivider = null;
        try {
            // Looks up NumberPicker's private mSelectionDivider field; if the field is absent, the
            // stack trace is printed and the dividers keep their default look.
            selectionDivider = NumberPicker.class.getDeclaredField("mSelectionDivider");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (selectionDivider != null) {
            try {
                selectionDivider.setAccessible(true);
                // Replaces each picker's divider drawable with a transparent one.
                selectionDivider.set(monthPicker, new ColorDrawable(Color.TRANSPARENT));
                selectionDivider.set(yearPicker, new ColorDrawable(Color.TRANSPARENT));
                selectionDivider.set(dayPicker, new ColorDrawable(Color.TRANSPARENT));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        setSpinnersShown(true);
        setCalendarViewShown(false);

        // initialize state
        tempCalendar.clear();

        // The lower bound comes from the MM/dd/yyyy string; if parsing fails, it falls back to
        // January 1, 1900, and the clear above makes that fallback land at midnight.
        if (!TextUtils.isEmpty("12/30/1970")) {
            if (!parseDate("12/30/1970", tempCalendar)) {
                tempCalendar.set(1900, Calendar.JANUARY, 1);
            }
        } else {
            tempCalendar.set(1900, Calendar.JANUARY, 1);
        }
        setMinDate(tempCalendar.getTimeInMillis());

        tempCalendar.clear();

        // Same pattern for the upper bound, falling back to December 31, 2100.
        if (!TextUtils.isEmpty("12/30/2050")) {
            if (!parseDate("12/30/2050", tempCalendar)) {
                tempCalendar.set(2100, Calendar.DECEMBER, 31);
            }
        } else {
            tempCalendar.set(2100, Calendar.DECEMBER, 31);
        }
        setMaxDate(tempCalendar.getTimeInMillis());

        // Starts at the current time; init then clamps it into the bounds and draws both views.
        currentCalendar.setTimeInMillis(System.currentTimeMillis());

        init(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH),
                currentCalendar.get(Calendar.DAY_OF_MONTH), null);

        // re-order the number pickers to match the current date format
        try {
            // Any exception from reordering is printed and construction continues.
            reorderPickers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        onInitComplete();

        // Only the auto setting is raised to yes, so an explicit importance from the layout is
        // kept.
        if (getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    public void setDayPickerShown(boolean shown) {
        if (shown) {
            dayPicker.setVisibility(View.VISIBLE);
        } else {
            dayPicker.setVisibility(View.GONE);
        }
    }

    public long getMinDate() {
        // The bounds are read back from calendarView, which receives the same millis as
        // minCalendar and maxCalendar in the setters.
        return calendarView.getMinDate();
    }

    /**
     * When the selected date falls before the new lower bound, it is pulled up to the bound
     * without notifying the listener; the spinners are always redrawn because their ranges depend
     * on the bounds.
     */
    public void setMinDate(long minDate) {
        tempCalendar.setTimeInMillis(minDate);
        if (tempCalendar.get(Calendar.YEAR) == minCalendar.get(Calendar.YEAR)
                && tempCalendar.get(Calendar.DAY_OF_YEAR) != minCalendar.get(Calendar.DAY_OF_YEAR)) {
            return;
        }
        minCalendar.setTimeInMillis(minDate);
        calendarView.setMinDate(minDate);
        // Only the calendar needs an explicit refresh here, because the updateSpinners call below
        // covers the spinners.
        if (currentCalendar.before(minCalendar)) {
            currentCalendar.setTimeInMillis(minCalendar.getTimeInMillis());
            updateCalendarView();
        }
        updateSpinners();
    }

    public long getMaxDate() {
        return calendarView.getMaxDate();
    }

    /**
     * Mirror of setMinDate: a selection after the new upper bound is pulled down to it, with no
     * listener call.
     */
    public void setMaxDate(long maxDate) {
        tempCalendar.setTimeInMillis(maxDate);
        if (tempCalendar.get(Calendar.YEAR) == maxCalendar.get(Calendar.YEAR)
                && tempCalendar.get(Calendar.DAY_OF_YEAR) != maxCalendar.get(Calendar.DAY_OF_YEAR)) {
            return;
        }
        maxCalendar.setTimeInMillis(maxDate);
        calendarView.setMaxDate(maxDate);
        if (currentCalendar.after(maxCalendar)) {
            currentCalendar.setTimeInMillis(maxCalendar.getTimeInMillis());
            updateCalendarView();
        }
        updateSpinners();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Pushes the flag to every child picker and the calendar, so none of them accepts input
        // while disabled.
        if (this.enabled == enabled) {
            return;
        }
        super.setEnabled(enabled);
        dayPicker.setEnabled(enabled);
        monthPicker.setEnabled(enabled);
        yearPicker.setEnabled(enabled);
        calendarView.setEnabled(enabled);
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        onPopulateAccessibilityEvent(event);
        return true;
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // The date is formatted with the year, following the device's date settings.
        String selectedDateUtterance = DateUtils.formatDateTime(getContext(),
                currentCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        event.getText().add(selectedDateUtterance);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(DatePicker.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(DatePicker.class.getName());
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the calendars and month names for the new locale; the month spinner shows the
        // new names after the next updateSpinners call.
        setCurrentLocale(newConfig.locale);
    }

    public boolean getCalendarViewShown() {
        // isShown is true only when the view and all its ancestors are visible.
        return calendarView.isShown();
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    public void setCalendarViewShown(boolean shown) {
        calendarView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public boolean getSpinnersShown() {
        return spinnersContainer.isShown();
    }

    public void setSpinnersShown(boolean shown) {
        spinnersContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void setCurrentLocale(Locale locale) {
        // On the first call this.locale is null, so equals is false and everything is built.
        if (locale.equals(this.locale)) {
            return;
        }
        this.locale = locale;
        // Each calendar is replaced by a new one for the locale that carries the old millis; a
        // calendar that is still null starts at the current time.
        tempCalendar = createCalendarForLocale(tempCalendar, locale);
        minCalendar = createCalendarForLocale(minCalendar, locale);
        maxCalendar = createCalendarForLocale(maxCalendar, locale);
        currentCalendar = createCalendarForLocale(currentCalendar, locale);
        // getActualMaximum(MONTH) is zero-based, so 11 gives 12 months.
        monthCount = tempCalendar.getActualMaximum(Calendar.MONTH) + 1;
        displayedMonths = new String[monthCount];
        for (int i = 0; i < monthCount; i++) {
            // Names come from DateUtils at medium length, with index 0 for January.
            displayedMonths[i] = DateUtils.getMonthString(Calendar.JANUARY + i,
                    DateUtils.LENGTH_MEDIUM);
        }
    }

    private Calendar createCalendarForLocale(Calendar oldCalendar, Locale locale) {
        final Calendar newCalendar;
        if (oldCalendar == null) {
            newCalendar = Calendar.getInstance(locale);
        } else {
            final long currentTimeMillis = oldCalendar.getTimeInMillis();
            newCalendar = Calendar.getInstance(locale);
            newCalendar.setTimeInMillis(currentTimeMillis);
        }
        return newCalendar;
    }

    /**
     * Rebuilds spinnersContainer in the order of the user's date format, e.g. an order of M, d, y
     * adds month, day, then year; any other character throws IllegalArgumentException, which the
     * constructor catches.
     */
    private void reorderPickers() {
        spinnersContainer.removeAllViews();

        char[] order = android.text.format.DateFormat.getDateFormatOrder(getContext());
        final int spinnerCount = order.length;

        for (int i = 0; i < spinnerCount; i++) {
            switch (order[i]) {
                case 'd':
                    spinnersContainer.addView(dayPicker);
                    onPickerChanged(dayPicker, spinnerCount, i);
                    break;

                case 'M':
                    spinnersContainer.addView(monthPicker);
                    onPickerChanged(monthPicker, spinnerCount, i);
                    break;

                case 'y':
                    spinnersContainer.addView(yearPicker);
                    onPickerChanged(yearPicker, spinnerCount, i);
                    break;

                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * An unchanged date returns without redrawing or notifying, so repeated calls with the same
     * values do not trigger listener calls.
     */
    public void updateDate(int year, int month, int dayOfMonth) {
        if (!isDifferentDate(year, month, dayOfMonth)) {
            return;
        }
        setDateInternal(year, month, dayOfMonth);
        updateSpinners();
        updateCalendarView();
        notifyDateChanged();
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Restores only this view's own state, so the child pickers cannot overwrite the date that
        // onRestoreInstanceState sets.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, getYear(), getMonth(), getDayOfMonth());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState below.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restores the date without notifying the listener.
        setDateInternal(ss.year, ss.month, ss.dayOfMonth);
        updateSpinners();
        updateCalendarView();
    }


    /**
     * Sets the starting date and then stores the listener, so the listener hears only later
     * changes.
     */
    public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener onDateChangedListener) {
        setDateInternal(year, monthOfYear, dayOfMonth);
        updateSpinners();
        updateCalendarView();
        this.onDateChangedListener = onDateChangedListener;
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        this.onDateChangedListener = onDateChangedListener;
    }

    /**
     * Fills outCal from a MM/dd/yyyy string and returns true, or logs a warning and returns false
     * with outCal left unchanged.
     */
    private boolean parseDate(String date, Calendar outCal) {
        try {
            outCal.setTime(dateFormat.parse(date));
            return true;
        } catch (ParseException e) {
            Log.w(TAG, "Date: " + date + " not in format: " + "MM/dd/yyyy");
            return false;
        }
    }

    private boolean isDifferentDate(int year, int monthOfYear, int dayOfMonth) {
        return currentCalendar.get(Calendar.YEAR) != year
                || currentCalendar.get(Calendar.MONTH) != monthOfYear
                || currentCalendar.get(Calendar.DAY_OF_MONTH) != dayOfMonth;
    }

    private void setDateInternal(int year, int monthOfYear, int dayOfMonth) {
        // Calendar is lenient by default, so an out-of-range day rolls over, e.g. February 31,
        // 2021 becomes March 3, 2021; the previous time of day is kept. Values outside the bounds
        // then take the bound's exact millis.
        currentCalendar.set(year, monthOfYear, dayOfMonth);
        if (currentCalendar.before(minCalendar)) {
            currentCalendar.setTimeInMillis(minCalendar.getTimeInMillis());
        } else if (currentCalendar.after(maxCalendar)) {
            currentCalendar.setTimeInMillis(maxCalendar.getTimeInMillis());
        }
    }

    private void updateSpinners() {
        // Chooses the spinner ranges from where the date sits. On the lower bound, the day and
        // month spinners start at the current values and stop wrapping; on the upper bound, they
        // end there. Otherwise they span the whole month and year and wrap. equals compares the
        // full Calendar state, which matches after a bound's millis has been copied in.
        if (currentCalendar.equals(minCalendar)) {
            dayPicker.setMinValue(currentCalendar.get(Calendar.DAY_OF_MONTH));
            dayPicker.setMaxValue(currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            dayPicker.setWrapSelectorWheel(false);
            // Displayed values are cleared before the range changes, because NumberPicker needs
            // the array to cover the whole range and the old array may be shorter than the new
            // one.
            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(currentCalendar.get(Calendar.MONTH));
            monthPicker.setMaxValue(currentCalendar.getActualMaximum(Calendar.MONTH));
            monthPicker.setWrapSelectorWheel(false);
        } else if (currentCalendar.equals(maxCalendar)) {
            dayPicker.setMinValue(currentCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            dayPicker.setMaxValue(currentCalendar.get(Calendar.DAY_OF_MONTH));
            dayPicker.setWrapSelectorWheel(false);
            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(currentCalendar.getActualMinimum(Calendar.MONTH));
            monthPicker.setMaxValue(currentCalendar.get(Calendar.MONTH));
            monthPicker.setWrapSelectorWheel(false);
        } else {
            dayPicker.setMinValue(1);
            dayPicker.setMaxValue(currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            dayPicker.setWrapSelectorWheel(true);
            monthPicker.setDisplayedValues(null);
            monthPicker.setMinValue(Calendar.JANUARY);
            monthPicker.setMaxValue(Calendar.DECEMBER);
            monthPicker.setWrapSelectorWheel(true);
        }

        // Slices the month names to the current range, e.g. a minimum of 2 and a maximum of 11
        // gives ten names, starting with March's.
        String[] displayedValues = Arrays.copyOfRange(displayedMonths,
                monthPicker.getMinValue(), monthPicker.getMaxValue() + 1);
        monthPicker.setDisplayedValues(displayedValues);

        // The year range runs from the lower bound's year to the upper bound's year, by default
        // 1970 to 2050, without wrapping.
        yearPicker.setMinValue(minCalendar.get(Calendar.YEAR));
        yearPicker.setMaxValue(maxCalendar.get(Calendar.YEAR));
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(currentCalendar.get(Calendar.YEAR));

        // Values are set after all ranges so that they are checked against the new limits.
        monthPicker.setValue(currentCalendar.get(Calendar.MONTH));
        dayPicker.setValue(currentCalendar.get(Calendar.DAY_OF_MONTH));
    }

    private void updateCalendarView() {
        // Moves the calendar to the date without animation and without centering it.
        calendarView.setDate(currentCalendar.getTimeInMillis(), false, false);
    }

    public int getYear() {
        return currentCalendar.get(Calendar.YEAR);
    }

    /**
     * Zero-based, as in Calendar.MONTH.
     */
    public int getMonth() {
        return currentCalendar.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return currentCalendar.get(Calendar.DAY_OF_MONTH);
    }

    private void notifyDateChanged() {
        // The accessibility event is sent before the listener runs.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        if (onDateChangedListener != null) {
            onDateChangedListener.onDateChanged(this, getYear(),
                    getMonth(), getDayOfMonth());
        }
    }

    /**
     * Holds the selected year, zero-based month and day across state saving, written after the
     * parent's state.
     */
    private static class SavedState extends BaseSavedState {
        private final int year;
        private final int month;
        private final int dayOfMonth;
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };

        private SavedState(Parcelable superState, int year, int month, int dayOfMonth) {
            super(superState);
            this.year = year;
            this.month = month;
            this.dayOfMonth = dayOfMonth;
        }

        private SavedState(Parcel in) {
            super(in);
            // The read order must match the write order in writeToParcel.
            year = in.readInt();
            month = in.readInt();
            dayOfMonth = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(year);
            dest.writeInt(month);
            dest.writeInt(dayOfMonth);
        }

    }

    /**
     * Formats day numbers with at least two digits, e.g. 5 as 05, reusing one StringBuilder; the
     * Formatter is rebuilt on every call so that it follows the current default locale.
     */
    private static class DayFormatter implements NumberPicker.Formatter {
        final StringBuilder builder = new StringBuilder();
        final Object[] fmtArgs = new Object[1];
        java.util.Formatter fmt;

        DayFormatter() {
            super();
            updateFormatterLocale(Locale.getDefault());
        }

        private void updateFormatterLocale(Locale locale) {
            fmt = createFormatter(locale);
        }

        public String format(int value) {
            updateFormatterLocale(Locale.getDefault());
            fmtArgs[0] = value;
            builder.delete(0, builder.length());
            fmt.format("%02d", fmtArgs);
            // The Formatter writes into builder, which is emptied before each value, so toString
            // returns only this value.
            return fmt.toString();
        }

        private java.util.Formatter createFormatter(Locale locale) {
            return new java.util.Formatter(builder, locale);
        }
    }

    private void onPickerChanged(NumberPicker picker, int spinnerCount, int i) {

    }

    private void onInitComplete() {

    }

    private void onBeforeValueChange() {

    }

    /**
     * monthOfYear is zero-based, as in Calendar.MONTH.
     */
    public interface OnDateChangedListener {

        void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }
}
