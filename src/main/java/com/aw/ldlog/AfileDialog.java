/*
 * Runs a folder picker as a list screen and returns the chosen path to the caller as the
 * RESULT_PATH extra on the launching intent; it can also limit the files it shows to given
 * suffixes. onCreate reads the intent extras and asks findRemovableStorage for a readable
 * removable volume. It then sets the shared rootPath to "/" when such a volume exists, or to the
 * primary storage path when none does. navigateTo wraps loadDirectory, which rebuilds the row data
 * and the parallel paths list. Row clicks and the back key move between folders using paths and
 * parentPath, while the Select, Reset and Cancel buttons end the activity.
 */
package com.aw.ldlog;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import android.support.v4.content.ContextCompat;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Folder picker that shows the storage devices instead of the root folder
 * when more than one is available, and can filter files by suffix.
 */
public class AfileDialog extends ListActivity {


	private InputMethodManager inputMethodManager;

	/**
	 * parentPath is where the back key goes; loadDirectory sets it to rootPath at a volume root or
	 * at the top level.
	 */
	private String parentPath;
	private String currentPath;

	/**
	 * A null filter lists every file; otherwise a file is shown only if its name ends with one of
	 * these suffixes.
	 */
	private String[] formatFilter = null;
	private boolean canSelectDir = false;

	/**
	 * Set only when canSelectDir is true; it follows the last folder opened and is what
	 * BclickSelect returns.
	 */
	private File selectedFile;
	/**
	 * Maps a folder path to the row index clicked in it, so going back up can scroll to that row
	 * again.
	 */
	private HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

	private TextView pathView;


	/**
	 * Index i holds the full path for list row i, so this list must be filled in the same order as
	 * the rows.
	 */
	private List<String> paths = null;

	/**
	 * Static, so every picker in the process shares this value; onCreate sets it before the first
	 * load.
	 */
	private static String rootPath = "/";
	File primaryStorage = Environment.getExternalStorageDirectory();
	/**
	 * When null, only the primary storage is browsable and rootPath is that storage's own path.
	 */
	File secondaryStorage;

	ArrayList<HashMap<String, Object>> entries;

	public AfileDialog() {
		currentPath = parentPath = rootPath;
	}

	private void loadDirectory(String path) {
	    try {
	        currentPath = path;
	        final List<String> items = new ArrayList<String>();
	        paths = new ArrayList<String>();
	        entries = new ArrayList<HashMap<String, Object>>();
	        File f = new File(currentPath);

	        File[] files = null;
	        if (f.exists() && f.canRead()) {
	            files = f.listFiles();
	        }

	        // An unreadable folder or the root falls back to the top level. With a removable
	        // volume, the top level lists just the two volume roots; without one, it lists the
	        // primary storage's contents.
	        if (files == null || path.equals(rootPath)) {
	            files = secondaryStorage != null ? new File[] {primaryStorage, secondaryStorage}
	                                            : primaryStorage.listFiles();
	            currentPath = rootPath;
	        }

	        pathView.setText(getText(R.string.FP_location) + ": " + currentPath);

	        // Below the top level, row 0 is always "/", which leads back to rootPath.
	        if (!currentPath.equals(rootPath)) {
	            items.add("/");
	            addRow("/", R.drawable.folder);
	            paths.add(rootPath);

	            // A "../" row is added only inside a volume; at a volume root the parent is the
	            // top level. For example, at primary/Maps/x the row points to primary/Maps, but at
	            // primary/Maps the parent is the root, so no row is added.
	            if (!f.getParent().equals(rootPath) && !currentPath.equals(primaryStorage.getAbsolutePath())
	                    && !(secondaryStorage != null && currentPath.equals(secondaryStorage.getAbsolutePath()))) {
	                items.add("../");
	                addRow("../", R.drawable.folder);
	                paths.add(f.getParent());
	                parentPath = f.getParent();
	            } else {
	                parentPath = rootPath;
	            }
	        } else {
	            parentPath = rootPath;
	        }

	        // TreeMaps sort entries by display name in case-sensitive String order, so "Zeta"
	        // comes before "alpha"; the name maps and the path maps share the same keys, so their
	        // values line up.
	        TreeMap<String, String> dirsMap = new TreeMap<String, String>();
	        TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
	        TreeMap<String, String> filesMap = new TreeMap<String, String>();
	        TreeMap<String, String> filesPathMap = new TreeMap<String, String>();

	        if (files != null) {
	            for (int i = 0; i < files.length; i++) {
	                if (files[i].isDirectory()) {
	                    String dirName = files[i].getName();
	                    // At the top level with two volumes, index 0 is the primary storage, so
	                    // the two rows get fixed labels instead of folder names.
	                    if (currentPath.equals(rootPath) && secondaryStorage != null) {
	                        dirName = i == 0 ? getString(R.string.FP_primary_storage) : getString(R.string.FP_secondary_storage);
	                    }
	                    dirsMap.put(dirName, dirName);
	                    dirsPathMap.put(dirName, files[i].getPath());
	                } else {
	                    String fileName = files[i].getName();
	                    String fileNameLower = fileName.toLowerCase();

	                    if (formatFilter != null) {
	                        boolean contains = false;
	                        for (int j = 0; j < formatFilter.length; j++) {
	                            // Suffixes match without regard to case, so a filter of ".MAP"
	                            // keeps "city.map".
	                            if (fileNameLower.endsWith(formatFilter[j].toLowerCase())) {
	                                contains = true;
	                                break;
	                            }
	                        }

	                        if (contains) {
	                            filesMap.put(fileName, fileName);
	                            filesPathMap.put(fileName, files[i].getPath());
	                        }
	                    } else {
	                        filesMap.put(fileName, fileName);
	                        filesPathMap.put(fileName, files[i].getPath());
	                    }
	                }
	            }

	            // tailMap("") yields every entry, because the empty string sorts first. Folders
	            // come before files in both items and paths, matching the order addRow uses below,
	            // so a row position indexes paths directly.
	            items.addAll(dirsMap.tailMap("").values());
	            items.addAll(filesMap.tailMap("").values());
	            paths.addAll(dirsPathMap.tailMap("").values());
	            paths.addAll(filesPathMap.tailMap("").values());

	            // The adapter keeps a reference to the entries list, so rows added after it is
	            // built still show.
	            SimpleAdapter fileList = new SimpleAdapter(this, entries, R.layout.file_dialog_row,
	                    new String[] {"key", "image"}, new int[] {R.id.fdrowtext, R.id.fdrowimage});

	            for (String dir : dirsMap.tailMap("").values()) {
	                addRow(dir, R.drawable.folder);
	            }

	            for (String file : filesMap.tailMap("").values()) {
	                addRow(file, R.drawable.file);
	            }

	            fileList.notifyDataSetChanged();
	            setListAdapter(fileList);
	        } else {
	            // When nothing can be listed, the user sees an alert and the previous adapter
	            // stays in place.
	            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	            dialog.setTitle(getText(R.string.FP_T_cant_read_folder)).setMessage(getText(R.string.FP_M_cant_read_folder))
	                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                })
	                .show();
	        }
	    } catch (Exception e) {
	        showToast(getString(R.string.FP_T_cant_read_folder));
	    }
	}


	/**
	 * Collects roots of secondary volumes. It first derives them from the app's per-volume files
	 * directories and falls back to reflective calls on the mount service when fewer than two
	 * volumes are found. Reflection failures are thrown to the caller.
	 */
	private List<File> findStorageVolumes() throws PackageManager.NameNotFoundException, ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		ArrayList<File> storageRoots = new ArrayList<File>();
		ArrayList<File> volumes = new ArrayList<File>();

		final String DEVICE_PREFIX = Environment.getExternalStorageDirectory().getAbsolutePath();

		File[] pathsToVolumes = ContextCompat.getExternalFilesDirs(this, null);

		// part of the app's files dir below the primary storage root
		String filesDirSuffix = null;
		for (File pathToVolume : pathsToVolumes) {
			String volumePath = pathToVolume.getAbsolutePath();
			// The first files directory under the primary storage gives the suffix. For example, a
			// primary root of /storage/emulated/0 and /storage/emulated/0/Android/data/pkg/files
			// gives /Android/data/pkg/files.
			if (volumePath.startsWith(DEVICE_PREFIX)) {
				filesDirSuffix = volumePath.substring(DEVICE_PREFIX.length());
				break;
			}
		}

		if (filesDirSuffix != null) {
			// strip the suffix to get the volume roots
			for (File pathToVolume : pathsToVolumes) {
				String volumePath = pathToVolume.getAbsolutePath();
				// Cutting that same suffix off each path gives its volume root, so
				// /storage/sdcard1/Android/data/pkg/files becomes /storage/sdcard1.
				int suffixIndex = volumePath.lastIndexOf(filesDirSuffix);
				if (suffixIndex > -1) {
					volumes.add(new File(volumePath.substring(0, suffixIndex)));
				}
			}
		}

		if (volumes.size()<2) {
	        // try to extract secondary storage using a undocumented, reflective API
			Method serviceManager = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService",
					new Class[] { String.class });

			if (!serviceManager.isAccessible()) {
				serviceManager.setAccessible(true);
			}

			IBinder service = (IBinder) serviceManager.invoke(null, new Object[] { "mount" });
			Method storageVolumesMethod = Class.forName("android.os.storage.IMountService$Stub")
					.getDeclaredMethod("asInterface", new Class[] { IBinder.class });

			if (!storageVolumesMethod.isAccessible()) {
				storageVolumesMethod.setAccessible(true);
			}

			Object mountService = storageVolumesMethod.invoke(null, new Object[] { service });
			
			Object[] storageVolumes = null;

			// From API 23, getVolumeList takes the app uid, the package name and a flags value;
			// earlier releases take no arguments.
			if (Build.VERSION.SDK_INT >= 23) {
				String packageName = this.getPackageName();
				int uid = getPackageManager().getPackageInfo(packageName, 0).applicationInfo.uid;

				Method storageVolumesMethod2 = mountService.getClass()
						.getDeclaredMethod("getVolumeList", new Class[] { int.class, String.class, int.class });

				if (!storageVolumesMethod2.isAccessible()) {
					storageVolumesMethod2.setAccessible(true);}
				
				storageVolumes = (Object[]) storageVolumesMethod2.invoke(mountService, new Object[] { uid, packageName,0 });
			} else {
				// call with no parameter for prior SDK
				Method storageVolumesMethod2 = mountService.getClass()
						.getDeclaredMethod("getVolumeList");
				if (!storageVolumesMethod2.isAccessible()) {
					storageVolumesMethod2.setAccessible(true);}
				
				storageVolumes = (Object[]) storageVolumesMethod2.invoke(mountService, new Object[] {});
			}	
			
			// process storage volumes info
			for (Object volume : storageVolumes) {
				Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
				if (!isRemovable.isAccessible()) {
					isRemovable.setAccessible(true);
				}
				boolean removable = (Boolean) isRemovable.invoke(volume);
				// Only volumes that report removable and whose state is MEDIA_MOUNTED add their
				// path to the result.
				if (removable) {
					// state of removable volume
					Method getStateMethod = volume.getClass().getDeclaredMethod("getState");

					if (!getStateMethod.isAccessible()) {
						getStateMethod.setAccessible(true);
					}

					String state = (String) getStateMethod.invoke(volume);
			
					if (state.equals(Environment.MEDIA_MOUNTED)) {
						// removable and mounted volume
						Method getPath = volume.getClass().getDeclaredMethod("getPath");
						if (!getPath.isAccessible()) {
							getPath.setAccessible(true);
						}
						String path = (String) getPath.invoke(volume);
						storageRoots.add(new File(path));
					}
				}
			}
	
		} else {
			// more than one volume: all but the primary one

			int i;
			// Starts at 1 to leave out the first volume found, which was the one under the primary
			// storage prefix.
			for (i = 1; i < volumes.size(); i++) {
				storageRoots.add(volumes.get(i));
			}	

		}

		return storageRoots;
	}

	/**
	 * Shows a one-time hint whose checkbox writes the "do not show again" choice straight to
	 * preferences.
	 */
	private void showStartHintDialog() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		View checkBoxLayout = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);
		CheckBox checkBox = (CheckBox) checkBoxLayout.findViewById(R.id.AdCheckbox);
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference changes on every toggle, not when the dialog closes.
				saveStartHintPreference(isChecked);

			}
		};
		checkBox.setOnCheckedChangeListener(listener);
		((TextView) checkBoxLayout.findViewById(R.id.AdCheckboxText)).setText(R.string.Do_not_show_again);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog;
		builder.setTitle(R.string.D_T_MapFolderPicker_Start_Hint);
		builder.setMessage(R.string.D_M_MapFolderPicker_Start_Hint);
		
		// A null listener means OK only dismisses the dialog.
		builder.setPositiveButton(R.string.OK, null);

		builder.setView(checkBoxLayout);
		dialog = builder.create();
		dialog.show();
		// Resizes the container two levels above the checkbox layout to full width; any exception
		// is ignored, so a different dialog layout only loses the resize.
		try {
			// avoid label text to be too small
			View view2 = (View) dialog.findViewById(R.id.AdLayout).getParent().getParent(); 
			if (null != view2) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view2.setLayoutParams(params);
			}
		} catch (Exception ex) {
			// ignore
		};
	}

	
	// buttons
	public void BclickCancel(View view) {

		finish();
	}

	
	/**
	 * Returns RESULT_OK with an empty RESULT_PATH, which is how the caller is told the choice was
	 * cleared.
	 */
	public void BclickReset(View view) {
		getIntent().putExtra("RESULT_PATH", "");
		setResult(RESULT_OK, getIntent());
		finish();
	}
		
	/**
	 * The top level can't be returned, nor can an unreadable path. A null selectedFile, which
	 * happens when directory selection is off, throws and is caught here, so it also ends in the
	 * toast.
	 */
	public void BclickSelect(View view) {
		try {
			File sel = new File(selectedFile.getPath());
			if (!currentPath.equals(rootPath) && sel.canRead()) {
				getIntent().putExtra("RESULT_PATH", selectedFile.getPath());
				setResult(RESULT_OK, getIntent());
				finish();
			} else {
				showToast(getString(R.string.T_folder_can_not_be_selected));
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_folder_can_not_be_selected));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// RESULT_CANCELED is set first, so finishing through Cancel or the back key reports a
		// cancel.
		setResult(RESULT_CANCELED, getIntent());

		setContentView(R.layout.file_dialog_main);
		((TextView) findViewById(R.id.TVtitle))
				.setText(getString(R.string.Ti_Pick_MapFolder, getString(R.string.app_name_titlebar)));

		pathView = (TextView) findViewById(R.id.path);
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Button selectButton = (Button) findViewById(R.id.Bselect);
		
		getIntent().getIntExtra("SELECTION_MODE", 0);

		formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
		canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);

		// This choice decides whether the top level is "/" with two volume rows or the primary
		// storage itself.
		secondaryStorage = findRemovableStorage();
		if (secondaryStorage == null) {
			// rootPath is static, so it is set again by every instance in the same process.
			rootPath = primaryStorage.getAbsolutePath();
		} else {
			rootPath = "/";
		}
	
		// An empty or missing START_PATH, or one that doesn't exist, falls back to rootPath.
		String startPath = getIntent().getStringExtra("START_PATH");
		if (null != startPath) {
			if (startPath.equals(""))
				startPath = null;
		}
		if (null != startPath) {
			File f = new File(startPath);
			if (!f.exists()) {
				startPath = null;
			}
		}
		if (null == startPath) {
			startPath = rootPath;
		}
		if (canSelectDir) {
			selectedFile = new File(startPath);
		}
		navigateTo(startPath);
		// Reads the preference written by the hint's checkbox; it is shown by default until the
		// user opts out.
		if (shouldShowStartHint()) {
			showStartHintDialog();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back moves up one level until the top level is reached; only then does the default
			// action close the picker.
			if (!currentPath.equals(rootPath)) {
				navigateTo(parentPath);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The "/" row jumps straight to the top level. Clicking a file row does nothing, since
			// only folders are handled.
			if (!paths.get(position).equals(rootPath)) {
				File file = new File(paths.get(position));
				hideKeyboard(v);
				if (file.isDirectory()) {
					if (file.canRead()) {
						// Saves the clicked row under the folder being left, before navigateTo
						// changes currentPath.
						scrollPositions.put(currentPath, position);
						navigateTo(paths.get(position));
						// With directory selection on, the opened folder becomes the selection, so
						// Select returns the folder now shown.
						if (canSelectDir) {
							selectedFile = file;
							v.setSelected(true);
						}
					} else {
						new AlertDialog.Builder(this).setTitle(getText(R.string.FP_T_cant_read_folder))
								.setMessage(getText(R.string.FP_M_cant_read_folder))
								.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
					}
				}
			} else {
				navigateTo(rootPath);
			}
		} catch (Exception e) {
			showToast(getString(R.string.FP_T_cant_read_folder));
		}
	}

	private void navigateTo(String path) {
		// A shorter path counts as going up. The position saved under the target path is
		// restored. For example: open /a/b from row 5 of /a, and going back to /a restores
		// row 5.
		boolean up = path.length() < currentPath.length();
		// Both up and lastPosition must be read before loadDirectory, because it overwrites
		// currentPath.
		Integer lastPosition = scrollPositions.get(path);
		loadDirectory(path);
		if (lastPosition != null && up) {
			getListView().setSelection(lastPosition);
		}
	}

	/**
	 * The "key" and "image" names must match the from-array given to the SimpleAdapter in
	 * loadDirectory.
	 */
	private void addRow(String key, int id) {
		HashMap<String, Object> entry = new HashMap<String, Object>();
		entry.put("key", key);
		entry.put("image", Integer.valueOf(id));
		entries.add(entry);
	}

	private void hideKeyboard(View view) {
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private boolean shouldShowStartHint() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference counts as "yes", so the hint appears on first use.
		String showHint = sharedPref.getString("showMapFolderPickerStartHint", "yes");
		if (showHint.equals("yes")) {
			return true;
		} else {
			return false;
		}

	}

	private void saveStartHintPreference(boolean dontShowAnymore) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();

		if (dontShowAnymore) {
			editor.putString("showMapFolderPickerStartHint", "no");

		} else {
			editor.putString("showMapFolderPickerStartHint", "yes");
		}
		// commit() writes synchronously, so the next shouldShowStartHint call sees the new value.
		editor.commit();
	}

	// Util

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the first secondary volume that exists and is readable, or null. It tries
	 * findStorageVolumes first and then the SECONDARY_STORAGE environment variable; a null result
	 * makes the primary storage the root.
	 */
	private File findRemovableStorage() {

		List<File> files = null;
		try {
			files = findStorageVolumes();

			if (!files.isEmpty()) {
				for (int i = 0; i < files.size(); i++) {
					// check if path exists and can be read
					if (files.get(i).exists()) {
						
						if (files.get(i).canRead()) {
							return files.get(i);
						}
					}
				}
			}
		} catch (Exception ex) {
			// reflection attempt failed, fall back to the environment
		}

		String secondaryStorageEV = System.getenv("SECONDARY_STORAGE");
		if ((secondaryStorageEV != null) && (!TextUtils.isEmpty(secondaryStorageEV))) {
			// The variable may list several paths separated by ":"; the first readable one is
			// used.
			if (secondaryStorageEV.contains(":")) {
				String[] secondaryStorageArray = secondaryStorageEV.split(":");
				for (String storage : secondaryStorageArray) {
					File file = new File(storage);
					if (file.exists() && file.canRead())
						return file;
				}
			} else {
				File secondaryStorage = new File(secondaryStorageEV);
				if (secondaryStorage.exists() && secondaryStorage.canRead())
					return secondaryStorage;
			}
		}
		return null;
	}

}
