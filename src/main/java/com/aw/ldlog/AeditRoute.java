/*
 * Edits one row of the routes table, or creates one, with fuel, water and checks settings that
 * apply only in sailing mode. onCreate reads the route id and the sailing flag from the intent. Id
 * 0 starts a new route with a default name; any other id is filled in by loadRoute. The sailing
 * values live in fields shared by the dialogs, loadRoute, loadTemplate and saveRoute, and the OK
 * button writes them through saveRoute and sets the result. Templates are text files of
 * "#key:value" lines, written by saveTemplate and read by loadTemplate through ExportFiles, each
 * behind a storage permission check whose request code lets onRequestPermissionsResult resume the
 * action.
 */
package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AeditRoute extends Activity {
	private EditText nameEdit;
	private EditText descriptionEdit;
	private Button fuelButton;
	private Button waterButton;
	private Button checksButton;
	private TextView titleView;
	private TableLayout sailingSettingsTable;
	private TableLayout templateOptionsTable;
	/**
	 * One flag per entry of route_s_DB_Checks. It is rebuilt each time the checks dialog opens and
	 * is read by applyChecksSelection when that dialog's OK is pressed.
	 */
	private boolean[] checkedFlags;

	/**
	 * Id of the route being edited; 0 means a new route, and onCreate, BclickOk and saveRoute all
	 * branch on it.
	 */
	private int routeId = 0;
	private boolean sailingMode = false;
	/**
	 * An empty value means not set, which the buttons show as the not-applicable label; these
	 * values are saved only in sailing mode.
	 */
	private String fuelValue = "";
	private String waterValue = "";
	/**
	 * Database keys of the selected checks, joined with ", " in array order, for example "a, c".
	 * checksDisplay holds the matching labels joined the same way, and selectedChecks holds the
	 * keys as a list used to pre-tick the dialog.
	 */
	private String checksValue = "";
	private String checksDisplay = "";
	private ArrayList<String> selectedChecks = new ArrayList<String>();

	/**
	 * Counts storage denials for the life of this activity. From the second one on, the denial
	 * dialog shows the longer message and a button to the app settings.
	 */
	private int permissionDenials = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key falls back to 0 or false, which means a new route outside sailing
			// mode.
			routeId = extras.getInt("route", 0);
			sailingMode = extras.getBoolean("sailing_mode", false);
		}
		// Keeps the soft keyboard closed when the screen opens; the text dialogs later force it
		// open on focus.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.editroute);
		setResult(RESULT_CANCELED, null);
		nameEdit = (EditText) findViewById(R.id.ETname);
		descriptionEdit = (EditText) findViewById(R.id.ETdescription);
		titleView = (TextView) findViewById(R.id.TVtitle);
		Button okButton = (Button) findViewById(R.id.Bok);
		fuelButton = (Button) findViewById(R.id.BsFuel);
		waterButton = (Button) findViewById(R.id.BsWater);
		checksButton = (Button) findViewById(R.id.BsChecks);
		templateOptionsTable = (TableLayout) findViewById(R.id.tlTemplateOptions);
		templateOptionsTable.setVisibility(View.VISIBLE);
		sailingSettingsTable = (TableLayout) findViewById(R.id.tlSailingSettings);
		// The sailing table is only ever made visible here; otherwise it keeps the visibility the
		// layout gives it.
		if (sailingMode)
			sailingSettingsTable.setVisibility(View.VISIBLE);
		
		long trip_id;
		// A new route gets no row yet. The default name adds one to getMaxRouteId's result, so a
		// result of 4 gives the Route label followed by " #5". saveRoute creates the row on OK.
		if (routeId == 0) {
			trip_id = TripDatabase
					.getMaxRouteId(((App) this.getApplication()).getDatabase()
							.getReadableDatabase()) + 1;
			titleView.setText(R.string.Ti_new_Route);
			nameEdit.setText(getString(R.string.Route) + " #"
					+ String.valueOf(trip_id));
			descriptionEdit.setText(R.string.routeDefDesc);
		} else {
			titleView.setText(R.string.Ti_Edit_Route);
			loadRoute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void BclickCancel(View v) {
		hideKeyboard(v);
		finish();
	}

	public void BclickOk(View v) {
		hideKeyboard(v);
		// Result 1 reports an edited route and 2 a new one. Leaving by cancel, back or a failed
		// save keeps the RESULT_CANCELED set in onCreate.
		if (!saveRoute()) {
			finish();
			return;
		}
		if (routeId > 0)
			setResult(1, null);
		else
			setResult(2, null);
		finish();
	}

	public void BclickLoadTemplate(View v) {
		showLoadTemplateDialog();
	}

	public void BclickSaveAsTemplate(View v) {
		exportTemplate();
	}

	/**
	 * Returns true when the write-storage permission is held, and always below API 23, where
	 * runtime requests don't exist. Otherwise it starts the system request and returns false, so
	 * the caller stops here and the same requestCode comes back in onRequestPermissionsResult.
	 */
	@TargetApi(23)
	public boolean requestStoragePermission(final int requestCode) {
		boolean granted = false;
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				requestPermissions(
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			} else
				granted = true;
		} else
			granted = true;
		return granted;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the first result is read, as each request asks for a single permission. On a grant,
		// 101 reopens the template list and 102 the export menu, while 100 or any other code just
		// asks the user to choose again.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 100) {
				showToast(getString(R.string.T_Permission_granted_choose_again));
			} else if (requestCode == 101) {
				showLoadTemplateDialog();
			} else if (requestCode == 102) {
				exportTemplate();
			} else {
				showToast(getString(R.string.T_Permission_granted_choose_again));
			}
		} else {
			// The OK button re-requests with the same code, so a later grant still resumes the
			// action that was first asked for.
			permissionDenials++;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Permission_Storage);
			if (permissionDenials > 1)
				builder.setMessage(getString(R.string.D_M_Permission_Storage_long,
						getString(R.string.app_name_dialogs)));
			else
				builder.setMessage(getString(R.string.D_M_Permission_Storage,
						getString(R.string.app_name_dialogs)));
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							requestStoragePermission(requestCode);
						}
					});
			// From the second denial on, a neutral button opens this app's system details page; a
			// failure to start that screen is ignored.
			if (permissionDenials > 1) {
				final String packageName = getPackageName();
				builder.setNeutralButton(R.string.B_App_Settings,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Intent intent = new Intent(
											android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.setData(Uri.parse("package:"
											+ packageName));
									startActivity(intent);
								} catch (Exception e) {
								}
							}
						});
			}
			builder.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showToast(getString(R.string.T_Permission_Storage_denied));
						}
					});
			builder.show();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Copies the routes row with id routeId into the fields. If no row matches, the activity
	 * finishes; finish only schedules the close, so the transaction still completes below. An
	 * exception in the read is swallowed and leaves the fields as they were, and finally closes
	 * the cursor and ends the transaction on every path.
	 */
	private void loadRoute() {
		SQLiteDatabase db = ((App) this.getApplication()).getDatabase().getReadableDatabase();
		if (db != null) {
			Cursor C = null;
			db.beginTransaction();
			try {
				C = db.rawQuery(
						"SELECT name, desc, s_fuel, s_water, s_checked FROM routes" +
						" WHERE id="
								+ String.valueOf(routeId) + " LIMIT 1", null);
				if (C.moveToFirst()) {
					nameEdit.setText(C.getString(C.getColumnIndex("name")));
					descriptionEdit.setText(C.getString(C
							.getColumnIndex("desc")));
					// Outside sailing mode the sailing columns are not read, and saveRoute doesn't
					// write them either, so their stored values survive an edit.
					if (sailingMode) {
						fuelValue = C.getString(C
								.getColumnIndex("s_fuel"));
						updateFuelButton(fuelValue);
						waterValue = C.getString(C
								.getColumnIndex("s_water"));
						updateWaterButton(waterValue);
						checksValue = C.getString(C
								.getColumnIndex("s_checked"));
						// The stored text is a ", " list of database keys.
						// NavFormat.mapOrderedNames builds the button text from it and the two
						// resource arrays. Splitting on commas with any surrounding spaces turns
						// "a, c" into [a, c], so the dialog opens with those items ticked.
						if (!checksValue.equals("")) {
							String[] checksDB = getResources()
									.getStringArray(R.array.route_s_DB_Checks);
							String[] checksR = getResources()
									.getStringArray(R.array.route_s_R_Checks);
							checksDisplay = NavFormat.mapOrderedNames(checksValue, checksDB, checksR);
							selectedChecks = new ArrayList<String>(
									Arrays.asList(checksValue.split("\\s*,\\s*")));
						}
						updateChecksButton();
					}
				} else {
					finish();
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				if (C != null) C.close();
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns true once the update commits. It returns false when the database is null or the
	 * write throws, and in that case the exception message is shown. For a new route,
	 * TripDatabase.addRouteOrZero supplies the row id before the transaction starts; the same
	 * update then fills in the fields in either case.
	 */
	private boolean saveRoute() {
		boolean saved = false;
		final SQLiteDatabase db = ((App) this.getApplication()).getDatabase().getWritableDatabase();
		if (db != null) {
			int id = 0;
			if (routeId == 0)
				id = TripDatabase.addRouteOrZero(db);
			else
				id = routeId;
			db.beginTransaction();
			try {
				ContentValues content = new ContentValues();
				content.put("name", String.valueOf(nameEdit.getText()));
				content.put("desc",
						String.valueOf(descriptionEdit.getText()));
				if (sailingMode) {
					content.put("s_fuel", fuelValue);
					content.put("s_water", waterValue);
					content.put("s_checked", checksValue);
				}
				db.update("routes", content, "id=?",
						new String[] { String.valueOf(id) });
				db.setTransactionSuccessful();
				saved = true;
			} catch (Exception e) {
				// A null message shows as the text "null" rather than throwing.
				showToast(String.valueOf(e.getMessage()));
			} finally {
				db.endTransaction();
			}
		}
		return saved;
	}

	/**
	 * An empty path from findPresetFile goes straight to the failure toast. Otherwise the file is
	 * deleted only after the user confirms.
	 */
	private void deleteTemplate(String tplId) {
		final String path = ExportFiles.findPresetFile(tplId, 1);
		if (!path.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle(R.string.D_T_Delete_Template_File);
			builder.setMessage(R.string.D_M_Delete_Template_File);
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								File f = new File(path);
								// A failed delete shows the failure toast. After a success,
								// reopening the load dialog lists what remains.
								if (f.delete()) {
									showToast(getString(R.string.T_template_deleted));
									showLoadTemplateDialog();
								} else
									showToast(getString(R.string.T_could_not_delete_template));
							} catch (Exception e) {
								showToast(getString(R.string.T_could_not_delete_template));
							}
						}
					});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
		} else
			showToast(getString(R.string.T_could_not_delete_template));
	}

	/**
	 * Applies the template's recognised "#key:" lines to the fields and ignores the rest,
	 * including the #tpl and #name headers. Only keys that are present change anything, so a
	 * template without #routeName keeps the current name. The sailing keys are applied only in
	 * sailing mode, and any read error gives the failure toast.
	 */
	private void loadTemplate(String tplId) {
		final String path = ExportFiles.findPresetFile(tplId, 1);
		if (!path.equals("")) {
			try {
				InputStream tplInputStream = new FileInputStream(path);
				InputStreamReader tplInputStreamReader = new InputStreamReader(
						tplInputStream);
				BufferedReader tplReader = new BufferedReader(
						tplInputStreamReader, 8192);
				String line;
				do {
					line = tplReader.readLine();
					if (line != null) {
						if (line.startsWith("#routeName:"))
							nameEdit.setText(line.replace("#routeName:", ""));
						if (sailingMode) {
							if (line.startsWith("#sFuel:")) {
								fuelValue = line.replace("#sFuel:", "");
								updateFuelButton(fuelValue);
							}
							if (line.startsWith("#sWater:")) {
								waterValue = line.replace("#sWater:", "");
								updateWaterButton(waterValue);
							}
							if (line.startsWith("#sChecks:")) {
								checksValue = line.replace("#sChecks:", "");
								checksDisplay = "";
								// Clearing the selection first means an empty "#sChecks:" line
								// unticks everything.
								selectedChecks = new ArrayList<String>();
								if (!checksValue.equals("")) {
									String[] checksDB = getResources()
											.getStringArray(R.array.route_s_DB_Checks);
									String[] checksR = getResources()
											.getStringArray(R.array.route_s_R_Checks);
									checksDisplay = NavFormat.mapOrderedNames(checksValue, checksDB, checksR);
									selectedChecks = new ArrayList<String>(
											Arrays.asList(checksValue.split("\\s*,\\s*")));
								}
								updateChecksButton();
							}
						}
						// the description takes the rest of the file
						if (line.startsWith("#description:")) {
							// The lines after it are joined with newlines, so a multi-line
							// description written by saveTemplate comes back intact. Once this
							// loop ends, line is null and the outer loop stops too.
							String desc = line.replace("#description:", "");
							do {
								line = tplReader.readLine();
								if (line != null)
									desc = desc + "\n" + line;
							} while (line != null);
							descriptionEdit.setText(desc);
						}
					}
				} while (line != null);
				tplReader.close();
				tplInputStreamReader.close();
				tplInputStream.close();
				showToast(getString(R.string.T_template_loaded_successfully));
			} catch (Exception e) {
				showToast(getString(R.string.T_could_not_load_template));
			}
		} else
			showToast(getString(R.string.T_could_not_load_template));
	}

	/**
	 * Builds one "#key:value" line per field after the #tpl:route and #name headers, with the
	 * template name in #name. The description goes last because loadTemplate reads everything
	 * after its key as description. Outside sailing mode, mode 2 gives just the two headers and
	 * #description. The sailing values are written in every mode.
	 */
	private void saveTemplate(String tplId, int exportMode) {
		String tplData = "#tpl:route" + "\n";
		tplData += "#name:" + tplId;
		// exportMode is the export menu position plus one. 1 writes everything, 2 leaves out the
		// route name, and 3 also leaves out the description.
		if (exportMode < 2)
			tplData += ("\n") + "#routeName:"
					+ String.valueOf(nameEdit.getText());
		if (sailingMode) {
			tplData += ("\n") + "#sFuel:" + fuelValue;
			tplData += ("\n") + "#sWater:" + waterValue;
			tplData += ("\n") + "#sChecks:" + checksValue;
		}
		if (exportMode < 3)
			tplData += ("\n") + "#description:"
					+ String.valueOf(descriptionEdit.getText());
		final String data = tplData;
		// A result of 1 opens a confirm dialog that calls writeTemplate again with the last
		// argument true. Only 2 counts as saved, and any other value gives the failure toast.
		final int retVal = ExportFiles.writeTemplate("route", 1, tplId, data, false);
		if (retVal == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle(R.string.D_T_Template_already_exists);
			builder.setMessage(R.string.D_M_Template_already_exists);
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int retVal2 = ExportFiles.writeTemplate("route", 1, tplId, data, true);
							if (retVal2 == 2)
								showToast(getString(R.string.T_template_saved_successfully));
							else
								showToast(getString(R.string.T_could_not_save_template));
						}
					});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
		} else if (retVal == 2)
			showToast(getString(R.string.T_template_saved_successfully));
		else
			showToast(getString(R.string.T_could_not_save_template));
	}

	/**
	 * While the permission is still pending, nothing is shown now, and a grant for code 102 calls
	 * this again. The menu has two choices, or three in sailing mode, so exportMode 3 is only
	 * reached there.
	 */
	private void exportTemplate() {
		if (requestStoragePermission(102)) {
		    final CharSequence[] items = {
		    		    getString(R.string.CM_Template_Export_All),
						getString(R.string.CM_Template_Export_Without_Name) };
			CharSequence[] itemsSail = {
					getString(R.string.CM_Template_Export_All_Sail),
					getString(R.string.CM_Template_Export_Without_Name_Sail),
					getString(R.string.CM_Template_Export_Logbook_Only) };
			CharSequence[] it = items;
			if (sailingMode)
				it = itemsSail;
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.D_T_Template_Export_Options).setItems(it,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	showTemplateNameDialog(which + 1);
	                        dialog.dismiss();
	                    }
	                });
		    builder.setNegativeButton(R.string.Cancel, null);
	        builder.show();
		}
	}

	/**
	 * Edits waterValue in a centred box capped at 20 characters, prefilled with the current value
	 * and with the cursor at its end. Focusing the box forces the soft keyboard open, because the
	 * window keeps it hidden. OK stores the text even when it is empty, which clears the value;
	 * Cancel leaves it unchanged.
	 */
	private void showWaterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Route_S_Water_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		input.setGravity(Gravity.CENTER);
		input.setText(waterValue);
		input.setSelection(input.getText().length());
		builder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean isFocused) {
				if (isFocused) {
					InputMethodManager lManager = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
				}
			}
		});
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setWater(input.getText().toString());
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	private void setWater(String water) {
		waterValue = water;
		updateWaterButton(waterValue);
	}

	/**
	 * An empty value shows the not-applicable label on the plain background; any other value
	 * becomes the button text on the active background. The fuel and checks buttons follow the
	 * same rule.
	 */
	private void updateWaterButton(String water) {
		if (water.equals("")) {
			waterButton.setText(getString(R.string.WP_S_not_applicable));
			waterButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			waterButton.setText(water);
			waterButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	/**
	 * Works like the water dialog, but reads and writes fuelValue.
	 */
	private void showFuelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Route_S_Fuel_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		input.setGravity(Gravity.CENTER);
		input.setText(fuelValue);
		input.setSelection(input.getText().length());
		builder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean isFocused) {
				if (isFocused) {
					InputMethodManager lManager = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
				}
			}
		});
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setFuel(input.getText().toString());
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	private void setFuel(String fuel) {
		fuelValue = fuel;
		updateFuelButton(fuelValue);
	}

	private void updateFuelButton(String fuel) {
		if (fuel.equals("")) {
			fuelButton.setText(getString(R.string.WP_S_not_applicable));
			fuelButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			fuelButton.setText(fuel);
			fuelButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	public void BclickSFuel(View v) {
		nameEdit.clearFocus();
		descriptionEdit.clearFocus();
		showFuelDialog();
	}

	public void BclickSWater(View v) {
		nameEdit.clearFocus();
		descriptionEdit.clearFocus();
		showWaterDialog();
	}

	public void BclickSChecks(View v) {
		showChecksDialog();
	}

	/**
	 * Ticks each item whose key is already in selectedChecks. Taps change only checkedFlags, so
	 * Cancel discards them and only OK applies them. The two arrays are used in parallel: label i
	 * of route_s_R_Checks stands for key i of route_s_DB_Checks.
	 */
	private void showChecksDialog() {
		final String[] checksDB = getResources().getStringArray(R.array.route_s_DB_Checks);
		final String[] checksR = getResources().getStringArray(R.array.route_s_R_Checks);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Route_S_Checks_T));
		checkedFlags = new boolean[checksDB.length];
		for (int i = 0; i < checksDB.length; i++) {
			if (selectedChecks.contains(checksDB[i])) {
				checkedFlags[i] = true;
			} else {
				checkedFlags[i] = false;
			}
		}
		builder.setMultiChoiceItems(checksR, checkedFlags,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						checkedFlags[which] = isChecked;
					}
				});
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						applyChecksSelection();
					}
				});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	/**
	 * Rebuilds all three checks fields from checkedFlags in array order, so the stored order
	 * follows the array, not the tap order. Flags [true, false, true] over keys a, b, c give
	 * checksValue "a, c", selectedChecks [a, c], and the two matching labels joined the same way.
	 * The ", " separator is what loadRoute and loadTemplate split on.
	 */
	private void applyChecksSelection() {
		final String[] checksDB = getResources().getStringArray(R.array.route_s_DB_Checks);
		final String[] checksR = getResources().getStringArray(R.array.route_s_R_Checks);
		selectedChecks = new ArrayList<String>();
		checksValue = "";
		checksDisplay = "";
		for (int i = 0; i < checkedFlags.length; i++) {
			if (checkedFlags[i]) {
				selectedChecks.add(checksDB[i]);
				if (!checksValue.equals(""))
					checksValue += ", ";
				checksValue += checksDB[i];
				if (!checksDisplay.equals(""))
					checksDisplay += ", ";
				checksDisplay += checksR[i];
			}
		}
		updateChecksButton();
	}

	private void updateChecksButton() {
		if (checksDisplay.equals("")) {
			checksButton.setText(getString(R.string.WP_S_not_applicable));
			checksButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			checksButton.setText(checksDisplay);
			checksButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	/**
	 * Lists the route templates once storage permission is held. A first entry of "false" counts
	 * as a failed listing, and an empty array as no templates. Files with an empty
	 * readTemplateName are skipped, and idList is filled in step with tplList, so a tapped label
	 * maps to its file id. The Clean button switches to the delete dialog.
	 */
	private void showLoadTemplateDialog() {
		if (requestStoragePermission(101)) {
			String[] files = ExportFiles.listTemplateNames("route", 1);
			if (files.length > 0) {
				if (!files[0].equals("false")) {
					String[] tplNames = new String[files.length];
					List<String> tplList = new ArrayList<String>();
					List<String> idList = new ArrayList<String>();
					for (int i = 0; i < files.length; i++) {
						String tplName = ExportFiles.readTemplateName("route", 1, files[i]);
						if (!tplName.equals("")) {
							tplList.add(tplName);
							idList.add(files[i]);
						}
					}
					if (tplList.size() > 0) {
						tplNames = tplList.toArray(new String[tplList.size()]);
						final String[] tplId = idList.toArray(new String[idList.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.D_T_Load_Logbook_Template));

						builder.setItems(tplNames,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int index) {
										loadTemplate(tplId[index]);
										dialog.dismiss();
									}
								});
						builder.setNegativeButton(R.string.Cancel, null);
						builder.setNeutralButton(R.string.Clean,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int index) {
										dialog.dismiss();
										showDeleteTemplateDialog();
									}
								});
						builder.show();
					} else
						showToast(getString(R.string.T_no_templates_available));
				} else
					showToast(getString(R.string.T_getting_templates_list_failed));
			} else
				showToast(getString(R.string.T_no_templates_available));
		}
	}

	/**
	 * Uses the same listing and filtering as the load dialog, but a tap hands the id to
	 * deleteTemplate, which asks again before deleting. No permission check is made here, because
	 * its only caller is the load dialog, which has already passed it.
	 */
	private void showDeleteTemplateDialog() {
		String[] files = ExportFiles.listTemplateNames("route", 1);
		if (files.length > 0) {
			if (!files[0].equals("false")) {
				String[] tplNames = new String[files.length];
				List<String> tplList = new ArrayList<String>();
				List<String> idList = new ArrayList<String>();
				for (int i = 0; i < files.length; i++) {
					String tplName = ExportFiles.readTemplateName("route", 1, files[i]);
					if (!tplName.equals("")) {
						tplList.add(tplName);
						idList.add(files[i]);
					}
				}
				if (tplList.size() > 0) {
					tplNames = tplList.toArray(new String[tplList.size()]);
					final String[] tplId = idList.toArray(new String[idList.size()]);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.D_T_Delete_Logbook_Template));
					builder.setItems(tplNames,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int index) {
									deleteTemplate(tplId[index]);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(R.string.Cancel, null);
					builder.show();
				} else
					showToast(getString(R.string.T_no_templates_available));
			} else
				showToast(getString(R.string.T_getting_templates_list_failed));
		} else
			showToast(getString(R.string.T_no_templates_available));
	}

	/**
	 * Asks for the template name, prefilled with the route name and capped at 30 characters. The
	 * text is passed to saveTemplate as the template id, together with the export mode chosen in
	 * the menu.
	 */
	private void showTemplateNameDialog(int exportMode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.D_T_Logbook_Template_Name));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		input.setGravity(Gravity.CENTER);
		input.setText(nameEdit.getText());
		input.setSelection(input.getText().length());
		builder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean isFocused) {
				if (isFocused) {
					InputMethodManager lManager = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
				}
			}
		});
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveTemplate(input.getText().toString(), exportMode);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	/**
	 * Uses the tapped view's window token, so the keyboard closes before the activity finishes.
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	private void showToast(String message) {
	    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
