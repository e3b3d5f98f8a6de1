/*
 * Shows a birthday picker in an AlertDialog and, when the positive button is pressed, hands the
 * chosen year, month and day to a listener. The constructors only store the optional sub text,
 * initial date and listener. onCreateDialog inflates the layout, sets the picker's default date,
 * bounds and initial date, tints the NumberPicker dividers inside the DatePicker, and wires the
 * two buttons. The picker is kept in a field so that the positive button can read its values when
 * clicked.
 */
package jp.lanmezo.coordisnap.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.lanmezo.coordisnap.R;

import org.joda.time.DateTime;

public class BirthDayFragmentDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear,
                       int dayOfMonth);
    }

    /**
     * Shown under the title when non-empty; an empty string hides the view instead.
     */
    private final String subText;

    private final BirthDayFragmentDialog.OnDateSetListener listener;

    private final Date date;

    private DatePicker mDatePicker;

    private String title;



    public BirthDayFragmentDialog() {
        this("", null, null);
    }

    public BirthDayFragmentDialog(BirthDayFragmentDialog.OnDateSetListener listener) {
        this("", null, listener);
    }

    public BirthDayFragmentDialog(Date date, BirthDayFragmentDialog.OnDateSetListener listener) {
        this("", date, listener);
    }

    public BirthDayFragmentDialog(String subText, Date date, BirthDayFragmentDialog.OnDateSetListener listener) {
        this.subText = subText;
        this.date = date;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.birthday_dialog, null, false);

        TextView subTextView = (TextView) content.findViewById(R.id.sub_text);

        final Date now_date = new Date(System.currentTimeMillis());
        // Holds the current year; the picker's default date and lower bound are both computed from
        // it.
        int currentMonth = new DateTime(now_date).getYear();
        mDatePicker = (DatePicker) content.findViewById(R.id.birthday_picker);

        // With current year Y, the default is year Y-25, month 0, day 1, which is January 1 since
        // months are 0-based; a non-null date replaces it below.
        mDatePicker.updateDate(currentMonth - 25, 0, 1);
        // GregorianCalendar months are 0-based, so month 1 makes the earliest selectable date
        // February 1 of year Y-70; the latest is the current moment.
        mDatePicker.setMinDate(new GregorianCalendar((currentMonth - 70), 1, 1).getTime().getTime());
        mDatePicker.setMaxDate(now_date.getTime());

        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            mDatePicker.updateDate(year, month, day);
        }

        changeDividerColor(mDatePicker);

        AlertDialog.Builder builder;
        // API levels above 19 get the BirthdayDialog theme; older levels use the activity's
        // default dialog theme.
        if (Build.VERSION.SDK_INT > 19) {
            builder = new AlertDialog.Builder(getActivity(), R.style.BirthdayDialog);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setView(content);
        builder.setTitle(getString(R.string.set_user_birth_day));

        if (subText.length() > 0) {
            subTextView.setText(subText);
        } else {
            subTextView.setVisibility(View.GONE);
        }

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.setup), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The month is passed on as the picker gives it, 0-based; with no listener the
                // button only dismisses.
                if (listener != null) {
                    listener.onDateSet(mDatePicker,
                            mDatePicker.getYear(),
                            mDatePicker.getMonth(),
                            mDatePicker.getDayOfMonth());
                }
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Walks the picker's view tree depth first, so NumberPickers nested at any depth are
     * recolored.
     */
    private void changeDividerColor(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof NumberPicker) {
                changeDividerColor((NumberPicker) child);
            } else if (child instanceof ViewGroup) {
                changeDividerColor((ViewGroup) child);
            }
        }
    }


    /**
     * Replaces NumberPicker's private mSelectionDivider drawable, through reflection, with a solid
     * shocking_pink ColorDrawable; if the field is missing or inaccessible, the stack trace is
     * printed and the stock divider stays.
     */
    private void changeDividerColor(NumberPicker picker) {
        try {
            Field f = NumberPicker.class.getDeclaredField("mSelectionDivider");

            f.setAccessible(true);
            f.set(picker, new ColorDrawable(ViewUtils.getColor(picker.getContext(), R.color.shocking_pink)));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
