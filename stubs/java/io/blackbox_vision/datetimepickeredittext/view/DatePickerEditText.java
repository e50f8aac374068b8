// Stand-in for DatePickerEditText (io.blackbox_vision.datetimepickeredittext): an EditText that
// opens a DatePickerDialog on a tap and writes the picked date as dd/MM/yyyy; not the real library.
package io.blackbox_vision.datetimepickeredittext.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerEditText extends EditText {

    private FragmentManager manager;

    public DatePickerEditText(Context context) {
        this(context, null);
    }

    public DatePickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar picked = Calendar.getInstance();
                        picked.set(year, month, day);
                        setText(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(picked.getTime()));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    /**
     * Only kept, never read; the library shows its date picker through this manager, while this
     * stub opens a plain DatePickerDialog.
     */
    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }
}
