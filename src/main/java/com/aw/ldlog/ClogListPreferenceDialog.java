/*
 * Extends a list preference with an Info button and puts a gate in front of the list for two
 * alarm-fix keys. Below API 21, showDialog shows a version warning for those keys. For the
 * 10-second fix it can show a notice that leads back into showDialog when confirmed; otherwise it
 * opens the normal list. skipNotice carries that choice across the reentry and is cleared once the
 * list opens.
 */
package com.aw.ldlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.aw.ldlogFree.R;

public class ClogListPreferenceDialog extends ListPreference {
	Context context;
	private String infoMessage = null;
	/**
	 * Set just before showDialog is called again from a closed alert, so the reentry skips the
	 * notice; the final branch of showDialog clears it.
	 */
	private boolean skipNotice = false;

	public ClogListPreferenceDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadAttributes(context, attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		this.context = context;
		
		try {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.logPreference);
			// Index 0 of the shared logPreference styleable; stays null if reading fails.
			infoMessage = a.getString(0);
			a.recycle();
		}
		catch (Exception e) {};
	}
	
	@Override
	protected void onBindDialogView(View view) {
	    super.onBindDialogView(view);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			AlertDialog.Builder infoDialog = new AlertDialog.Builder(context);
			infoDialog.setTitle(getTitle());
			infoDialog.setMessage(infoMessage);
			infoDialog.setPositiveButton(R.string.OK, null);
			
			AlertDialog infoDialogDialog = infoDialog.create();
			// Pressing Info closes the list dialog; this dismiss listener reopens it.
			infoDialogDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					skipNotice = true; //do not show warning dialog, if there is any on any list pref.
					showDialog(null);
				}
			});
			infoDialogDialog.show();

		}
			
		super.onClick(dialog, which);
	}

	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setNeutralButton("Info", this);
	}
	
	
	@Override
	 protected void showDialog(Bundle state) {
		// On API levels below 21 the two fix keys show only this warning, and the list never
		// opens.
		if (Build.VERSION.SDK_INT < 21 && (getKey().equals("use_alarm_clock_fix") || getKey().equals("use_alarm_10sec_fix"))) { 
			AlertDialog.Builder altWarning = new AlertDialog.Builder(context);
			altWarning.setTitle(R.string.D_T_Alarm_Clock_Fix_Android_Version_too_low);
			altWarning.setMessage(R.string.D_M_Alarm_Clock_Fix_Android_Version_too_low);
			altWarning.setPositiveButton(R.string.OK, null);
			altWarning.show();
		}
		else if (getKey().equals("use_alarm_10sec_fix") && getValue().equals("0") && ! skipNotice) {
			//if 10sec fix is selected show notice dialog, which must be confirmed once to enable it
			AlertDialog.Builder altWarning = new AlertDialog.Builder(context);
			altWarning.setTitle(R.string.D_T_Alarm_10sec_Fix_Notice);
			altWarning.setMessage(context.getString(R.string.D_M_Alarm_10sec_Fix_Notice, context.getString(R.string.app_name_dialogs)));
			// Confirming reenters showDialog with skipNotice true, which falls through to the
			// final branch and opens the list; Cancel just closes the notice.
			altWarning.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					skipNotice = true; //do not show warning dialog, if there is any on any list pref.
					showDialog(null);
				}
			});
			altWarning.setNegativeButton(R.string.Cancel, null);
			altWarning.show();	
		}
		else
		 {
			// Cleared here so the next opening while the value is "0" shows the notice again.
			skipNotice = false;
			super.showDialog(state);
		 }

	}
	
	
	
}
