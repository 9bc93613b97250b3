/*
 * Activity screen that saves, restores or resets reader settings in three groups (all settings, a
 * profile and styles), each driven by its own row of buttons. Every button opens a numbered
 * dialog: save dialogs ask for a name limited to letters and digits, load dialogs list matching
 * files from the backup folder, and default dialogs ask for confirmation. Each confirmed choice
 * goes to AsyncTaskManager as a Task with a numeric code and an optional string, and the manager
 * calls back onTaskComplete, which shows a success or failure toast. The running task is kept
 * across configuration changes through onRetainNonConfigurationInstance and handleRetainedTask in
 * onCreate.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;

import java.io.File;
import java.io.FilenameFilter;

public class AlReader3Backup extends Activity implements OnTaskCompleteListener {
	/**
	 * Always placed as the first item of the style load list, and passed to task 14 like any file
	 * name when picked.
	 */
	public static final String STYLE_SIMPLE = "#Simple Text";
	
	private Button btnAllSave;
	private Button btnAllLoad;
	private Button btnAllDefault;
	private Button btnProfileSave;
	private Button btnProfileLoad;
	private Button btnProfileDefault;

	private Button btnStyleSave;
	private Button btnStyleLoad;
	private Button btnStyleDefault;

	private TextView txtStyle;

	/**
	 * Items of the most recently built load dialog; fillListValue rebuilds it, and the click
	 * handlers of dialogs 1, 4 and 7 index into it by position, so it must match the dialog being
	 * shown.
	 */
	String[] listValue = null;
	/**
	 * True when the list holds only the placeholder text, so a click on that item must not start a
	 * task.
	 */
	boolean not_list = true;
	AsyncTaskManager mAsyncTaskManager;

	/**
	 * Builds listValue from the backup folder: filetype 0 picks .alrbackup, 1 .alrprofile and 2
	 * .alrstyle, and each name loses its extension. If the folder does not exist, listValue is
	 * left null.
	 */
	private void fillListValue(final int filetype) {
		if (listValue != null)
			listValue = null;
		// The root string is joined directly with the subfolder, so it is expected to end with a
		// path separator.
		String ss = PrefManager.getString(R.string.DIR_ROOT);
		File f_dir = new File(ss + "OReader/backup/");
		if (f_dir.isDirectory() && f_dir.exists()) {
			File[] f_files = new File(ss + "OReader/backup/")
					.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							// Matching lower-cases the name first, so "X.ALRBACKUP" also counts;
							// any other filetype matches nothing.
							switch (filetype) {
							case 0:
								return name.toLowerCase().endsWith(
										".alrbackup");
							case 1:
								return name.toLowerCase().endsWith(
										".alrprofile");
							case 2:
								return name.toLowerCase().endsWith(
										".alrstyle");
							}
							return false;
						}
					});
			not_list = true;

			// listFiles returns null when the folder cannot be read, which is treated like an
			// empty folder.
			if (f_files != null && f_files.length > 0) {
				// Style lists reserve slot 0 for STYLE_SIMPLE, so two style files give an array of
				// length 3.
				if (filetype == 2) {
					listValue = new String[f_files.length + 1];
					listValue[0] = STYLE_SIMPLE;
				} else
					listValue = new String[f_files.length];

				String tmp;
				int dotPos;
				for (int i = 0; i < f_files.length; i++) {
					tmp = f_files[i].getName();
					// The filter guarantees an extension suffix, so dotPos is never -1. For example,
					// "pref.alrbackup" becomes "pref".
					dotPos = tmp.lastIndexOf('.');

					// Files shift down one slot for styles: with filetype 2, "night.alrstyle" at i
					// = 0 is stored as listValue[1] = "night".
					listValue[i + (filetype == 2?1:0)] = f_files[i].getName().substring(
							0, dotPos);
					not_list = false;
				}
			}else if (filetype == 2) {
				listValue = new String[1];
				listValue[0] = STYLE_SIMPLE;
				not_list = false;
			}

			// A single text item stands in for the empty list; not_list stops it from being
			// loaded.
			if (not_list) {
				listValue = new String[1];
				listValue[0] = "not saved files!";
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before the layout is set, so the views
		// are inflated with it.
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.backup, true);

		// The manager needs both the context and this listener to report finished tasks back to
		// onTaskComplete.
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Reattaches a task still running from before a configuration change; the object comes
		// from onRetainNonConfigurationInstance.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		btnAllSave = (Button) findViewById(R.id.btnAllSave);
		btnAllSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
			}
		});
		btnAllLoad = (Button) findViewById(R.id.btnAllLoad);
		btnAllLoad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Activity caches a dialog after its first showDialog, so removing it first forces
				// onCreateDialog to run again and list the folder's current files.
				removeDialog(1);
				showDialog(1);
			}
		});
		btnAllDefault = (Button) findViewById(R.id.btnAllDefault);
		btnAllDefault.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(2);
			}
		});

		btnProfileSave = (Button) findViewById(R.id.btnProfileSave);
		btnProfileSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(3);
			}
		});
		btnProfileLoad = (Button) findViewById(R.id.btnProfileLoad);
		btnProfileLoad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeDialog(4);
				showDialog(4);
			}
		});
		btnProfileDefault = (Button) findViewById(R.id.btnProfileDefault);
		btnProfileDefault.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(5);
			}
		});

		btnStyleSave = (Button) findViewById(R.id.btnStyleSave);
		btnStyleLoad = (Button) findViewById(R.id.btnStyleLoad);
		btnStyleDefault = (Button) findViewById(R.id.btnStyleDefault);

		txtStyle = (TextView) findViewById(R.id.txtStyle);

		// Style buttons only work when isSimple() returns 2; otherwise the whole style row and its
		// label are hidden.
		if (PrefManager.isSimple() == 2) {
			btnStyleSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(6);
				}
			});
			btnStyleLoad.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(7);
					showDialog(7);
				}
			});
			btnStyleDefault.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(8);
				}
			});
		} else {
			txtStyle.setVisibility(View.GONE);
			btnStyleSave.setVisibility(View.GONE);
			btnStyleLoad.setVisibility(View.GONE);
			btnStyleDefault.setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// builder stays null for any id outside 0 to 8, and the method then returns null.
		AlertDialog.Builder builder = null;
		Dialog dialog = null;

		switch (id) {
		case 0: // all save
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.bkp_name);
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_edittext,
					(ViewGroup) findViewById(R.id.dialog_root));
			final EditText nameInput = (EditText) layout
					.findViewById(R.id.dialog_edittext);
			builder.setView(layout);
			builder.setCancelable(true);
			// The first filter rejects a whole inserted chunk if any character in it is not a
			// letter or digit: pasting "my pref" inserts nothing, while returning null keeps the
			// input. The second caps the name at 15 characters.
			InputFilter[] inputF = new InputFilter[2];
			inputF[0] = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						if (!AlSymbols.isLetterOrDigit(source.charAt(i))) {
							return "";
						}
					}
					return null;
				}
			};
			inputF[1] = new InputFilter.LengthFilter(15);
			nameInput.setFilters(inputF);
			// Default backup name offered to the user.
			nameInput.setText("pref");
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The typed name is passed as entered, with no check here for an empty
							// string; code 7 is the full save.
							mAsyncTaskManager.setupTask(new Task(
									7), nameInput
									.getText().toString());
							dialog.cancel();
						}
					});
			break;
		case 1: // all load
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			fillListValue(0);
			builder.setItems(listValue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// When only the placeholder is listed, a click just closes the dialog.
					if (!not_list) {
						mAsyncTaskManager.setupTask(new Task(
								8),
								listValue[which]);
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			break;
		case 2: // all default
			builder = new AlertDialog.Builder(this);
			builder.setMessage(AlApp.main_resource.getString(R.string.default_all_question));
			builder.setCancelable(true);
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Reset tasks take no name, so null is passed as the argument.
							mAsyncTaskManager.setupTask(new Task(
									9), null);
							dialog.cancel();
						}
					});
			break;
		case 3: // profile save
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.bkp_name);
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.dialog_edittext,
					(ViewGroup) findViewById(R.id.dialog_root));
			final EditText nameInput2 = (EditText) layout
					.findViewById(R.id.dialog_edittext);
			builder.setView(layout);
			builder.setCancelable(true);
			inputF = new InputFilter[2];
			inputF[0] = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						if (!AlSymbols.isLetterOrDigit(source.charAt(i))) {
							return "";
						}
					}
					return null;
				}
			};
			inputF[1] = new InputFilter.LengthFilter(15);
			nameInput2.setFilters(inputF);
			// Suggests the next profile number as the name: a stored profile key of 2 gives "3".
			nameInput2.setText(Integer.toString(PrefManager
					.getInt(R.string.pref_profile_key) + 1));
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Code 10 saves the profile under the typed name.
							mAsyncTaskManager.setupTask(new Task(
									10), nameInput2
									.getText().toString());
							dialog.cancel();
						}
					});
			break;
		case 4: // profile load
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			fillListValue(1);
			builder.setItems(listValue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!not_list) {
						// Code 11 loads the chosen profile file by its name without extension.
						mAsyncTaskManager.setupTask(new Task(
								11),
								listValue[which]);
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			break;
		case 5: // profile default
			builder = new AlertDialog.Builder(this);
			builder.setMessage(AlApp.main_resource.getString(R.string.default_profile_question));
			builder.setCancelable(true);
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mAsyncTaskManager.setupTask(new Task(
									12),
									null);
							dialog.cancel();
						}
					});
			break;
		case 6: // style save
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.bkp_name);
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.dialog_edittext,
					(ViewGroup) findViewById(R.id.dialog_root));
			final EditText nameInput3 = (EditText) layout
					.findViewById(R.id.dialog_edittext);
			builder.setView(layout);
			builder.setCancelable(true);
			inputF = new InputFilter[2];
			inputF[0] = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						if (!AlSymbols.isLetterOrDigit(source.charAt(i))) {
							return "";
						}
					}
					return null;
				}
			};
			inputF[1] = new InputFilter.LengthFilter(15);
			nameInput3.setFilters(inputF);
			// Default style name offered to the user.
			nameInput3.setText("style");
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Code 13 saves the style under the typed name.
							mAsyncTaskManager.setupTask(new Task(
									13), nameInput3
									.getText().toString());
							dialog.cancel();
						}
					});
			break;
		case 7: // style load
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			fillListValue(2);
			builder.setItems(listValue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!not_list) {
						// Code 14 receives the chosen entry, which may be STYLE_SIMPLE rather than
						// a file name.
						mAsyncTaskManager.setupTask(new Task(
								14),
								listValue[which]);
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			break;
		case 8: // style default
			builder = new AlertDialog.Builder(this);
			builder.setMessage(AlApp.main_resource.getString(R.string.default_style_question));
			builder.setCancelable(true);
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Code 15 resets the style, with no name argument.
							mAsyncTaskManager.setupTask(new Task(
									15), null);
							dialog.cancel();
						}
					});
			break;
		}

		// Building the dialog here lets Activity manage it and show it again for the same id until
		// removeDialog is called.
		if (builder != null) {
			dialog = builder.create();
			return dialog;
		}

		return null;
	}

	@Override
	public void onResume() {
		super.onResume();

		APIWrap.setOnResume(this, true);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The returned object is what handleRetainedTask receives in onCreate after the activity
		// is recreated.
		return mAsyncTaskManager.retainTask();
	}

	@Override
	public void onTaskComplete(Task task) {
		// task.get() gives the boolean outcome of the finished task; any exception it throws is
		// caught and no toast is shown.
		if (task != null)
			try {
				if (task.get())
					Toast.makeText(this, getString(R.string.msg_SuccessOp), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, getString(R.string.msg_FailOp), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
	}

}
