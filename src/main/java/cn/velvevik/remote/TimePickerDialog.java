/*
 * Builds an AlertDialog around a new TimePicker preset to the given time and hour labels. Nothing
 * is reported until 确定 is pressed; the listener then gets the picker and its three values.
 */
package cn.velvevik.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A time dialog with seconds, holding the package's own TimePicker. 确定 hands the picked time to
 * the listener; 取消 only closes the dialog.
 */
public class TimePickerDialog extends AlertDialog {
	
	public interface TimeSetListener {
		void onTimeSet(TimePicker view, int hourOfDay, int minute, int second);
	}
	
	public TimePickerDialog(Context context, final TimeSetListener listener,
							int hour, int minute, int second, boolean is24Hour) {
		super(context);
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(is24Hour);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setCurrentSeconds(second);
		
		setTitle("设定时间");
		setView(timePicker);
		// listener must not be null, since 确定 calls it without a check.
		setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The values are read at click time, so the listener gets what the user scrolled
				// to in the dialog.
				listener.onTimeSet(timePicker, timePicker.getCurrentHour(), 
									timePicker.getCurrentMinute(), timePicker.getCurrentSeconds());
			}
		});
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener)null);
	}
}
