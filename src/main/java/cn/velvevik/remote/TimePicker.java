/*
 * Lays out hour, colon, minute, colon and second pickers in one centred row, each labelled with
 * two-digit text from 0 to its maximum. The getters and setters pass the pickers' raw values, so
 * the hour is always 0-23 whatever labels setIs24HourView chose. Typing is blocked, so values
 * change only by scrolling or through the setters.
 */
package cn.velvevik.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A time picker with seconds: three NumberPickers (hour 0-23, minute, second) built in code.
 * It starts at the current hour and minute and 0 seconds.
 */
public class TimePicker extends LinearLayout {
	
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondPicker;
	
	public TimePicker(Context context) {
		this(context, null);
	}
	
	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		
		// Views appear in the order they are added, which gives the hour : minute : second layout.
		hourPicker = addPicker(context, 23);
		addSeparator(context);
		minutePicker = addPicker(context, 59);
		addSeparator(context);
		secondPicker = addPicker(context, 59);
		
		Calendar ca = Calendar.getInstance();
		hourPicker.setValue(ca.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(ca.get(Calendar.MINUTE));
	}
	
	private NumberPicker addPicker(Context context, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		// One label per value from 0 to max, so the array length matches the picker's range.
		picker.setDisplayedValues(twoDigits(max + 1));
		// Values are picked by scrolling only, so no soft keyboard opens over the dialog.
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		addView(picker);
		return picker;
	}
	
	private void addSeparator(Context context) {
		TextView text = new TextView(context);
		text.setText(":");
		// Padding is in pixels.
		text.setPadding(8, 0, 8, 0);
		addView(text);
	}
	
	/**
	 * "00", "01" ... for the values 0 to count - 1.
	 */
	private static String[] twoDigits(int count) {
		String[] values = new String[count];
		for (int i = 0; i < count; i++)
			values[i] = String.format("%02d", i);
		return values;
	}
	
	/**
	 * The value stays 0-23 either way; the 12-hour view only labels it 上午/下午 12, 01 ... 11.
	 */
	public void setIs24HourView(Boolean is24HourView) {
		String[] values = twoDigits(24);
		if (!is24HourView) {
			for (int i = 0; i < 24; i++)
				values[i] = (i < 12 ? "上午" : "下午") + String.format("%02d", i % 12 == 0 ? 12 : i % 12);
		}
		hourPicker.setDisplayedValues(values);
	}
	
	public Integer getCurrentHour() {
		return hourPicker.getValue();
	}
	
	public Integer getCurrentMinute() {
		return minutePicker.getValue();
	}
	
	public Integer getCurrentSeconds() {
		return secondPicker.getValue();
	}
	
	public void setCurrentHour(Integer hour) {
		hourPicker.setValue(hour);
	}
	
	public void setCurrentMinute(Integer minute) {
		minutePicker.setValue(minute);
	}
	
	public void setCurrentSeconds(Integer second) {
		secondPicker.setValue(second);
	}
}
