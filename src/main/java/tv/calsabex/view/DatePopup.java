/*
 * Dialog fragment that shows a date picker opened on today and limited to two weeks either side of
 * now. The chosen date goes to the listener given through setDateSetListener.
 */
package tv.calsabex.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePopup extends DialogFragment {

    private DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * Call this before the dialog is shown: the listener is read only when onCreateDialog builds
     * the picker.
     */
    public void setDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog drp = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
        // 14*24*3600*1000 is 1,209,600,000 ms, fourteen days, which still fits in an int, so
        // neither bound overflows.
        drp.getDatePicker().setMinDate(System.currentTimeMillis()-(14*24*3600*1000));
        drp.getDatePicker().setMaxDate(System.currentTimeMillis()+(14*24*3600*1000));
        return drp;
    }


}
