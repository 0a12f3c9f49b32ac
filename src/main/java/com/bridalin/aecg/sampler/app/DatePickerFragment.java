package com.bridalin.aecg.sampler.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Picks a date of birth. On OK the date goes to the activity's DatePickerListener when the
 * listener flag is set, else to the target fragment's onActivityResult as the long extra
 * "patient.dob".
 */
public class DatePickerFragment extends DialogFragment {
    private static final String ARG_DATE = "date";
    private boolean implistener;

    public interface DatePickerListener {
        void onDatePicker(Date date);
    }

    public static DatePickerFragment newInstance(Date date) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATE, date);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setImplistener(boolean implistener) {
        this.implistener = implistener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) getArguments().getSerializable(ARG_DATE));
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date, null);
        final DatePicker datePicker = view.findViewById(R.id.dialog_date_datePicker);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.date_picker_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Date date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth()).getTime();
                        if (implistener) {
                            ((DatePickerListener) getActivity()).onDatePicker(date);
                        } else {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                    new Intent().putExtra("patient.dob", date.getTime()));
                        }
                    }
                })
                .create();
    }
}
