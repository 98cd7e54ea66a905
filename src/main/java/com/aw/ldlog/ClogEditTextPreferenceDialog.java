/*
 * Wraps a text preference in a custom dialog layout that shows a unit label beside a
 * length-limited field and adds an Info button. The constructors read the unit, maximum length and
 * info text from layout attributes, and showDialog fills the dialog once the framework has built
 * it. On OK, onClick keeps the typed text in pendingText and onDialogClosed then stores it.
 * Pressing Info opens a second alert, and the preference dialog reopens when that alert is
 * dismissed.
 */
package com.aw.ldlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aw.ldlogFree.R;

public class ClogEditTextPreferenceDialog extends EditTextPreference {
	/**
	 * Label placed in the R.id.unit view each time the dialog opens.
	 */
	private String unitText = "";
	/**
	 * Text read from the field when OK is pressed, held until onDialogClosed writes it with
	 * setText.
	 */
	private String pendingText = "";
	private String infoMessage = null;
	/**
	 * Character limit for the field's LengthFilter; stays 6 unless the attribute parses.
	 */
	private int maxLength = 6;
	/**
	 * Stored by loadAttributes and used to build the Info alert and to reach the input method
	 * service.
	 */
	Context context;
	
	public ClogEditTextPreferenceDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadAttributes(context, attrs);
	}

	public ClogEditTextPreferenceDialog(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		loadAttributes(context, attrs);
	}




	/**
	 * Reads indices 0 to 2 of R.styleable.logPreference. A missing or non-numeric maxLength makes
	 * parseInt throw, leaving maxLength at 6 and infoMessage null.
	 */
	private void loadAttributes(Context context, AttributeSet attrs) {
		this.context = context;
		setDialogLayoutResource(R.layout.preflogdialogedittext);
		
		try {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.logPreference);
			unitText = a.getString(2);
			maxLength = Integer.parseInt(a.getString(1));
			infoMessage = a.getString(0);
			a.recycle();
		}
		catch (Exception e) {};

	}
	
	@Override
	protected void onBindDialogView(View view) {
	    super.onBindDialogView(view);
	}
	
	// The preference's own field, which the framework's showDialog focuses, stands where the layout's edit field stands.
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		View field = dialogView.findViewById(R.id.edit);
		ViewGroup row = (ViewGroup) field.getParent();
		editText.setId(R.id.edit);
		row.addView(editText, row.indexOfChild(field), field.getLayoutParams());
		row.removeView(field);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Reads the field here, before the dialog closes, because onDialogClosed receives only
			// a boolean.
			pendingText = ((EditText) getDialog().findViewById(R.id.edit)).getText().toString();
			super.onClick(dialog, which);
		}
		
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			// Toggles the keyboard that the focus listener in showDialog shows, before the info
			// alert appears on top.
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			
			AlertDialog.Builder infoDialog = new AlertDialog.Builder(context);
			infoDialog.setTitle(getTitle());
			infoDialog.setMessage(infoMessage);
			infoDialog.setPositiveButton(R.string.OK, null);
			
			AlertDialog infoDialogDialog = infoDialog.create();
			// Pressing Info closes the preference dialog, so dismissing the alert calls
			// showDialog(null) to reopen it; the field is then refilled from the stored value, so
			// unsaved typing is not kept.
			infoDialogDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showDialog(null);
				}
			});
			infoDialogDialog.show();
			
		}
			
		super.onClick(dialog, which);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
	    // Saves only on OK; super is not called, so pendingText, captured in onClick, is the value
	    // that gets stored.
	    if (positiveResult) {
	    	setText(pendingText);
	    }
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// The Info button uses this preference as its listener, so its clicks reach onClick as
		// BUTTON_NEUTRAL.
		builder.setNeutralButton("Info", this);
	}
	

	
	 @Override
	 protected void showDialog(Bundle state) {
		// The dialog exists only after super.showDialog, so the view lookups below must follow
		// this call.
		super.showDialog(state);
	
		//set active field, so that user doesn't have to click
		TextView unitTextView = (TextView) getDialog().findViewById(R.id.unit);
		unitTextView.setText(unitText);
		final EditText editText = (EditText) getDialog().findViewById(R.id.edit);
		editText.setText(getText()); //use once, needed after orientation change
		// Example: with maxLength 6, a seventh typed character is dropped by the filter.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		// Puts the cursor after the last character so typing appends to the current value.
		Selection.setSelection(editText.getText(), editText.getText().length());
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v,boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager inputMethodManager = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

	 }



}
