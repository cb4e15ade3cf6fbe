/*
 * Shows a dialog with two date pickers and reports the chosen span of whole months to whoever
 * asked for it. newInstance requires a listener fragment as target. onAttach stores the context
 * that onCreateDialog and createContentView inflate with. createContentView builds the pickers and
 * links them so the start month never passes the end month. The positive button's handler is
 * attached in onShow; it widens the picks to month boundaries, orders them, delivers them to the
 * host activity or else the target fragment, and then dismisses.
 */
package com.bridaren.mood.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.bridaren.mood.R;
import com.bridaren.mood.custom.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class TimeRangePickerDialogFragment extends DialogFragment {

    /**
     * Fails fast with a RuntimeException when the fragment cannot receive the result, so no dialog
     * is ever shown without a listener. The request code is 0 because only the target reference is
     * read back later.
     */
    public static TimeRangePickerDialogFragment newInstance(Fragment fragment){
        TimeRangePickerDialogFragment instance = createInstance();
        if(fragment instanceof OnTimeRangePickedListener){
            instance.setTargetFragment(fragment,0);
            return instance;
        } else{
            throw new RuntimeException("Fragment must implement OnAlertDialogActionClickListener");
        }
    }

    private static TimeRangePickerDialogFragment createInstance(){
        Bundle args = new Bundle();

        TimeRangePickerDialogFragment fragment = new TimeRangePickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The click handler delivers start and end already ordered, so start is never after end.
     */
    public interface OnTimeRangePickedListener {
        void onTimeRangePicked(Date startTime, Date endTime);
    }

    private DatePicker startPicker, endPicker;
    private Button confirmButton;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateDialog needs it for the
     * builder and the inflater.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.time_range_pick)
                .setView(createContentView())
                .setPositiveButton(R.string.next_next,null)
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                confirmButton = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_POSITIVE);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar startTime = Calendar.getInstance();
                        Calendar endTime = Calendar.getInstance();
                        startTime.set(Calendar.YEAR,startPicker.getYear());
                        startTime.set(Calendar.MONTH,startPicker.getMonth());
                        // The start is taken from the start picker's year and month only: its day
                        // becomes the month's actual minimum and its time becomes midnight, so the
                        // day chosen in the picker is ignored.
                        startTime.set(Calendar.DAY_OF_MONTH,startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
                        startTime.set(Calendar.HOUR_OF_DAY,0);
                        startTime.set(Calendar.MINUTE,0);
                        startTime.set(Calendar.SECOND,0);
                        startTime.set(Calendar.MILLISECOND,0);

                        // Day 1 first, so today's day cannot roll a shorter end month over.
                        endTime.set(Calendar.DAY_OF_MONTH,1);
                        endTime.set(Calendar.YEAR,endPicker.getYear());
                        endTime.set(Calendar.MONTH,endPicker.getMonth());
                        // The end is pushed to the last millisecond of the end picker's month. For
                        // a 28-day February this gives day 28 at 23:59:59.999.
                        endTime.set(Calendar.DAY_OF_MONTH,endTime.getActualMaximum(Calendar.DAY_OF_MONTH));
                        endTime.set(Calendar.HOUR_OF_DAY,endTime.getActualMaximum(Calendar.HOUR_OF_DAY));
                        endTime.set(Calendar.MINUTE,endTime.getActualMaximum(Calendar.MINUTE));
                        endTime.set(Calendar.SECOND,endTime.getActualMaximum(Calendar.SECOND));
                        endTime.set(Calendar.MILLISECOND,endTime.getActualMaximum(Calendar.MILLISECOND));
                        // Comparing milliseconds keeps start no later than end even if the pickers
                        // ended up out of order. When both are equal, both values come from
                        // endTime.
                        Date start = (startTime.getTimeInMillis() < endTime.getTimeInMillis())?startTime.getTime():endTime.getTime();
                        Date end = (startTime.getTimeInMillis() > endTime.getTimeInMillis())?startTime.getTime():endTime.getTime();

                        // The host activity takes precedence over the target fragment. If neither
                        // implements the listener, nothing is delivered but the dialog still
                        // closes. dismissAllowingStateLoss avoids an exception if the host's state
                        // was already saved.
                        if(getActivity()!=null && getActivity() instanceof OnTimeRangePickedListener){
                            ((OnTimeRangePickedListener) getActivity()).onTimeRangePicked(start,end);
                        } else if(getTargetFragment()!=null && getTargetFragment() instanceof OnTimeRangePickedListener){
                            ((OnTimeRangePickedListener) getTargetFragment()).onTimeRangePicked(start,end);
                        }
                        dismissAllowingStateLoss();
                    }
                });
            }
        });
        return dialog;
    }

    private View createContentView(){
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_time_picker,null);
        startPicker = (DatePicker) content.findViewById(R.id.datePicker1);
        startPicker.setCalendarViewShown(false);
        startPicker.setDayPickerShown(false);
        endPicker = (DatePicker) content.findViewById(R.id.datePicker2);
        endPicker.setCalendarViewShown(false);
        endPicker.setDayPickerShown(false);
        startPicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // Only year and month are compared, so a start later in the same month as the end
                // is allowed. Example: end at month 3 and start moved to month 5 of the same year,
                // so end is moved to start's date. If that update fires end's listener, its check
                // sees the same month and leaves start alone.
                if(year > endPicker.getYear() || (year == endPicker.getYear() && month > endPicker.getMonth())){
                    endPicker.updateDate(year,month,dayOfMonth);
                }
            }
        });
        endPicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // This mirrors the start listener: moving end before start's month pulls start
                // back to end's date.
                if(year < startPicker.getYear() || (year == startPicker.getYear() && month < startPicker.getMonth())){
                    startPicker.updateDate(year,month,dayOfMonth);
                }
            }
        });
        return content;
    }
}
