package com.quavenix.robinmanage.viewpart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Needed because the fragment takes its listener and start time through a constructor with
 * arguments.
 */
@ SuppressLint("ValidFragment")
public class TimePickerFragment extends DialogFragment implements
		OnTimeSetListener {
	
	OnTimeSetListener mOnTimeSetListener;
	private int hour;
	private int minute;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		// The chosen time goes to mOnTimeSetListener, not to this fragment's onTimeSet. The dialog
		// opens at the given hour and minute in 24-hour mode.
		TimePickerDialog tp = new TimePickerDialog(getActivity(), mOnTimeSetListener, hour, minute, true );
		return tp;
	}
	
	/**
	 * Used by the system when it re-creates the fragment, for example on rotation; the dialog then
	 * restores its own time, and no listener takes it.
	 */
	public TimePickerFragment() {
	}
	
	public TimePickerFragment(OnTimeSetListener mTimeSetListener , int hour , int minute) {
		this.mOnTimeSetListener = mTimeSetListener;
		this.hour = hour;
		this.minute = minute;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
	}
}
