/*
 * Runs the book-reading screen. It builds the page view, status bar, header and button panel, and
 * sends most user commands into onCustomCommand as integer action codes. Keys, menu items, panel
 * buttons, dialog choices and results from other screens all end there. From there the code asks
 * AlView to recalculate through setRecalc, shows a numbered dialog from onCreateDialog, starts
 * another screen, or queues a Task on AsyncTaskManager whose outcome comes back in onTaskComplete.
 * onNewPosition refreshes the status fields from the view's position and skips repeats unless
 * newUpdatePosition is set. Settings and reader state are shared through the static AlApp,
 * PrefManager and ProfileManager; onResume rereads and applies them, and onPause saves them.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;
import com.obrovex.util.MyDictionary;
import com.vallezo.android.sdk.device.DeviceInfo;
import com.vallezo.android.sdk.device.EpdController;
import com.vallezo.android.sdk.ui.dialog.DialogReaderTableMenu;
import com.vallezo.android.sdk.ui.menu.OnyxMenuSuite;

import fi.harism.curl.CurlView;

import java.io.File;
import java.util.ArrayList;

public class AlReader3Activity extends FragmentActivity implements TextToSpeech.OnUtteranceCompletedListener, OnTaskCompleteListener {

	/**
	 * Codes for the first argument of setBrightnessLevel. READINI applies the stored level
	 * unchanged, and VALUEPLUS and VALUEMINUS step it. TOSYSTEM computes the level but then hands
	 * the screen back to system brightness with no shadow.
	 */
	private static final int BRIGHTNESS_READINI = 0;
	private static final int BRIGHTNESS_TOSYSTEM = 4;
	private static final int BRIGHTNESS_VALUEMINUS = 3;
	private static final int BRIGHTNESS_VALUEPLUS = 2;
	/**
	 * Request code for a dictionary result. onActivityResult checks RESULT_OK, 2 and 101 to 105
	 * first, so the added-to-favorites toast for this code appears only for other result codes.
	 */
	public static final int DICTAN_ARTICLE_REQUEST_CODE = 100;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to
	 * decide what the returned extras mean.
	 */
	public static final int REQUEST_BOOKMARK = 9;
	public static final int REQUEST_CATALOG = 12;
	public static final int REQUEST_CHANGECP = 4;
	public static final int REQUEST_CITE = 8;
	public static final int REQUEST_COLORDICT = 5;
	public static final int REQUEST_CONTENT = 3;
	public static final int REQUEST_EDIT = 6;
	public static final int REQUEST_FAVOR = 11;
	public static final int REQUEST_FIND = 1;
	public static final int REQUEST_GOTO = 2;
	public static final int REQUEST_NETLIB = 14;
	public static final int REQUEST_OPENFILE = 0;
	public static final int REQUEST_OPTIONS = 13;
	public static final int REQUEST_RECENTLIST = 7;
	public static final int REQUEST_TABLE = 15;
	public static final int REQUEST_TTSINIT = 20;
	public static final int REQUEST_VIEWBOOKMARK = 10;
	/**
	 * Scan codes read in onKeyDown when a key arrives with key code 0. They are translated into
	 * the matching DPAD key codes so the normal DPAD handling applies.
	 */
	public static final int SONY_DPAD_DOWN_SCANCODE = 106;
	public static final int SONY_DPAD_LEFT_SCANCODE = 125;
	public static final int SONY_DPAD_RIGHT_SCANCODE = 126;
	public static final int SONY_DPAD_UP_SCANCODE = 105;
	/**
	 * Written by batteryReceiver and read by isNeedKeepBacklight. batteryLevel starts at 100, so
	 * before the first battery broadcast the keep-backlight rule treats the battery as above its 5
	 * percent floor.
	 */
	public static boolean batteryCharge;
	public static int batteryLevel = 100;
	static AlFontParameters fontParameters = new AlFontParameters();
	/**
	 * Event time of the last key press accepted by the debounce in onKeyDown. It is static, so
	 * every instance of the activity shares it.
	 */
	private static long lastkeyevent;
	/**
	 * Runs Task objects off the UI thread and delivers them to onTaskComplete. A task still
	 * running when the activity is rebuilt is passed on through
	 * onRetainCustomNonConfigurationInstance.
	 */
	AsyncTaskManager taskManager;
	/**
	 * The page view, created in onCreate and added into vis_background. Calling setRecalc on it is
	 * the common way to redraw, relayout or jump to a position.
	 */
	AlView view;
	/**
	 * Receives the software shadow level from setBrightnessLevel through setBright, and a
	 * background colour or picture from onChangeProfile.
	 */
	BrightLayout vis_all0;

	/**
	 * Holds vis_headerL and vis_status as children. onResume reorders them when the status bar
	 * belongs on top.
	 */
	LinearLayout vis_all1;

	private MyTextView vis_as;

	public ClockFrame vis_background;

	MyTextView vis_battery;

	private LinearLayout vis_bk_progress_0;
	private FrameLayout vis_bk_progress_1;
	private FrameLayout vis_bk_progress_2;

	ImageView vis_btn1;
	ImageView vis_btn2;
	ImageView vis_btn3;
	ImageView vis_btn4;
	ImageView vis_btn5;
	ImageView vis_btn6;
	ImageView vis_btn7;
	ImageView vis_btn8;
	ImageView vis_btn9;

	private LinearLayout vis_button;

	public FrameLayout vis_headerL;

	public MyTextView vis_headerT;

	private MyHorizontallScrollView vis_hsv;
	private MyTextView vis_page;
	private MyTextView vis_percent;
	/**
	 * Built in code in onCreate rather than from the layout. setVisibleElements moves it among the
	 * three vis_bk_progress containers.
	 */
	AlProgressLine vis_progress;
	public AlStatusClick vis_status;
	private MyTextView vis_statuschapter;

	MyTextView vis_time;
	/**
	 * Turns on the intent logging in onCreate, onStart and onNewIntent.
	 */
	private boolean DEBUG = true;
	/**
	 * This class only ever assigns null to it, and each use checks for null first.
	 */
	public CurlView glsfv = null;

	ShutDownReceiver shutdownReceiver = null;

	/**
	 * Position and total shown by the last onNewPosition refresh. The starting -1, together with
	 * newUpdatePosition starting true, makes the first call refresh.
	 */
	private int old_info_pos = -1;
	private int old_info_all = -1;

	/**
	 * When true, the next onNewPosition rewrites the status fields even if position and total are
	 * unchanged. It is set after changes that alter page size or layout, such as fonts, profiles,
	 * configuration changes and returns from other screens.
	 */
	boolean newUpdatePosition = true;

	/**
	 * One Time object shared by the minute receiver and onNewPosition; setToNow refreshes it
	 * before each read.
	 */
	Time statusTime = new Time(Time.getCurrentTimezone());

	/**
	 * Registered for ACTION_BATTERY_CHANGED in onResume and unregistered in onPause. The level is
	 * scaled to a percentage in integer arithmetic, and a zero or negative scale gives 100 instead
	 * of a division by zero.
	 */
	BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int scale = intent.getIntExtra("scale", 100);
			// Example: level 45 with scale 50 gives 45 * 100 / 50 = 90, shown as "90%".
			batteryLevel = scale > 0 ? intent.getIntExtra("level", 100) * 100 / scale : 100;
			// Status value 2 is BatteryManager.BATTERY_STATUS_CHARGING. Any other status,
			// including full, counts as not charging.
			batteryCharge = intent.getIntExtra("status", 0) == 2;

			vis_battery.setText(String.format("%d%%", batteryLevel));

			// The battery figures feed isNeedKeepBacklight, so the keep-screen-on flag is checked
			// again on each battery change.
			setKeepScreen0(isNeedKeepBacklight());
		}
	};

	/**
	 * Registered in onCreate for media mount and unmount broadcasts; it only redraws the page
	 * frame.
	 */
	BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			vis_background.invalidate();
		}
	};

	/**
	 * Fires once a minute while registered, which onResume does only when the white theme is off.
	 * It writes the clock as HH:MM and redraws the frame.
	 */
	BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			statusTime.setToNow();

			String stime = String.format("%02d:%02d", statusTime.hour,
					statusTime.minute);

			vis_time.setText(stime);

			// isNeedKeepBacklight compares the time since the last tap with the keep-backlight
			// minutes. This tick is therefore what clears the keep-screen-on flag once that period
			// has passed.
			AlReader3Activity.this.setKeepScreen0(AlReader3Activity.this
					.isNeedKeepBacklight());

			vis_background.invalidate();
		}
	};
	/**
	 * Mirrors whether FLAG_KEEP_SCREEN_ON is set on the window, so setKeepScreen0 touches the
	 * window flags only when the state flips.
	 */
	private boolean stateWakeLock = false;
	/**
	 * Time of the last user interaction, set in onUserInteraction and onResume. The keep-backlight
	 * countdown starts from it.
	 */
	long lastUserTapTime = 0;
	/**
	 * Menu saved by onCreateOptionsMenu for later recolouring. It is null until the options menu
	 * is first created.
	 */
	private Menu myMenu = null;

	/**
	 * Target text position of goto dialog 5. The seek bar and both edit fields write it, and the
	 * OK button jumps there with setRecalc(6, ...).
	 */
	int gotoCurrentPosition = 0;

	/**
	 * Main-thread handler that action 33 uses to post delayedRunnable 300 ms later.
	 */
	private final Handler handlerRE = new Handler();

	// closes the reader without asking for confirmation
	Runnable delayedRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * Square icon bitmap for launcher shortcuts, created once at button_size and cleared and
	 * redrawn on each addShortcutBook call.
	 */
	private Bitmap shortcutBMP = null;
	private int shortcutWidth = -1;

	/**
	 * Last table menu opened by action 23. When it exists, action 91 refreshes its speech item.
	 */
	DialogReaderTableMenu tableMenu = null;
	/**
	 * Set when onKeyDown consumes a press, so onKeyUp also consumes the matching release instead
	 * of passing it on.
	 */
	private boolean keyDownPresent = false;
	/**
	 * Counts consecutive auto-repeat events on device type 0. The first non-repeat press resets it
	 * to 0.
	 */
	private int repeat_key_count = 0;

	/**
	 * Sends the launcher a request to add a shortcut that reopens the current book. It first asks
	 * main_calc for an image of the book; when one is written, it is scaled into the shared square
	 * bitmap, and otherwise the app icon resource is used. A toast reports whether the broadcast
	 * went out.
	 */
	private void addShortcutBook() {
		boolean is_bitmap = false;

		try {
			String shortcutTitle, shortcutFileName;
			shortcutFileName = AlApp.ourInstance.getOpenFileName();
			shortcutTitle = AlApp.ourInstance.getTitleBook();
			Bitmap tmpShowBitmap = null;

			if (shortcutFileName != null && shortcutTitle != null) {
				boolean justText = false;

				// The decodes below read the image from the path in AlApp.linkPressed.textEdit, so
				// a true result here is taken to mean that file is in place.
				is_bitmap = AlApp.main_calc.saveImage2File0(
						AlApp.main_book.getActiveFormat(), "*", null,
						AlApp.linkPressed);

				if (is_bitmap) {
					if (shortcutBMP == null) {
						shortcutWidth = AlApp.ourInstance.button_size;
						shortcutBMP = Bitmap.createBitmap(shortcutWidth,
								shortcutWidth, Bitmap.Config.ARGB_4444);
					}

					if (shortcutBMP != null) {
						Canvas cnv0 = new Canvas(shortcutBMP);
						cnv0.drawColor(0x0, PorterDuff.Mode.CLEAR);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(AlApp.linkPressed.textEdit,
								options);

						// inSampleSize doubles until both halved dimensions fit within twice the
						// icon width. Example: icon 64, image 600x900. Since 900 > 128, the sample
						// becomes 2 (300x450), then 4 (150x225), then 8 (75x112), where both sides
						// are at most 128.
						options.inSampleSize = 1;
						while ((options.outHeight > shortcutWidth * 2)
								|| (options.outWidth > shortcutWidth * 2)) {
							options.inSampleSize = options.inSampleSize << 1;
							options.outHeight = options.outHeight >> 1;
							options.outWidth = options.outWidth >> 1;
						}

						// justText is false, so this second decode returns pixels. outWidth and
						// outHeight are then replaced by the real size of the decoded bitmap.
						options.inJustDecodeBounds = justText;
						tmpShowBitmap = BitmapFactory.decodeFile(
								AlApp.linkPressed.textEdit, options);
						if (tmpShowBitmap != null) {
							// Scaling by the smaller ratio fits the whole image inside the square
							// and centres it. Example: 64-pixel icon, decoded 75x112. The scale is
							// min(64/112, 64/75) = 0.571, giving a width of 42, so left = (64 -
							// 42) >> 1 = 11 and right = 53, while top and bottom are 0 and 64.
							float scale = Math.min(
									(float) shortcutWidth / options.outHeight,
									(float) shortcutWidth / options.outWidth);
							Rect rct = new Rect();

							rct.left = (shortcutWidth - (int) (options.outWidth * scale)) >> 1;
							rct.right = shortcutWidth - rct.left;
							rct.top = (shortcutWidth - (int) (options.outHeight * scale)) >> 1;
							rct.bottom = shortcutWidth - rct.top;

							cnv0.drawBitmap(tmpShowBitmap, null, rct,
									new Paint(Paint.FILTER_BITMAP_FLAG));
							is_bitmap = (tmpShowBitmap != null)
									&& (shortcutBMP != null);
						} else
							is_bitmap = false;
					} else
						is_bitmap = false;
				}

				Intent shortcutIntent = new Intent();
				shortcutIntent.setClassName(this, getClass().getName());

				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				shortcutIntent.setAction(Intent.ACTION_VIEW);
				shortcutIntent.setData(Uri.parse("file://"
						+ (AlApp.ourInstance.getOpenFileName())));

				Intent addIntent = new Intent();
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutTitle);

				Parcelable icon;
				String tp;

				// A drawn bitmap goes in EXTRA_SHORTCUT_ICON. Otherwise the launcher gets
				// EXTRA_SHORTCUT_ICON_RESOURCE pointing at the app icon.
				if (is_bitmap) {
					tp = Intent.EXTRA_SHORTCUT_ICON;
					icon = shortcutBMP;
				} else {
					tp = Intent.EXTRA_SHORTCUT_ICON_RESOURCE;
					icon = Intent.ShortcutIconResource.fromContext(
							AlApp.main_context, R.drawable.icon);
				}

				addIntent.putExtra(tp, icon);

				// Only the temporary decode is recycled. shortcutBMP stays alive because it sits
				// in the intent extras and is reused on the next call.
				if (tmpShowBitmap != null) {
					tmpShowBitmap.recycle();
					tmpShowBitmap = null;
					System.gc();
				}
				addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

				sendBroadcast(addIntent);

				// From here on, is_bitmap means the broadcast was sent, whichever icon was used.
				// An exception, or a missing file name or title, leaves it false.
				is_bitmap = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			is_bitmap = false;
		}

		Toast.makeText(this, is_bitmap ? R.string.s_okaddshortcut
				: R.string.s_notaddshortcut, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Toggles app-controlled backlight, on device type 0 only. Bit 31 of the stored brightness
	 * marks the app as in control, and the low 16 bits keep the level, so switching off and on
	 * again returns to the same level.
	 */
	final void backlightONOFF() {
		if (AlApp.isDevice0() != 0)
			return;
		try {
			int brigthness = ProfileManager.getBrigthness();
			String s;
			// Example: stored 0x00009600 has bit 31 clear, so it becomes 0x80009600. In slide
			// mode, READINI then applies level 0x96 (150) from bits 8 to 15.
			if ((brigthness & 0x80000000) == 0) {
				ProfileManager.setBrigthness(brigthness & 0xffff | 0x80000000);
				s = AlApp.main_resource.getString(R.string.backlighton);
				setBrightnessLevel(BRIGHTNESS_READINI, 0);
			} else {
				setBrightnessLevel(BRIGHTNESS_TOSYSTEM, 0);
				ProfileManager.setBrigthness(brigthness & 0xffff);
				s = AlApp.main_resource.getString(R.string.backlightoff);
			}
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("brightness on-off", "not set");
		}
	}

	/**
	 * Returns true for any active connected network, whatever its type. When no network is active,
	 * getActiveNetworkInfo returns null and this gives false.
	 */
	private static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Flips the global AlApp.lock_touch and names the new state in a toast.
	 */
	private final void lockTouch() {
		try {
			String s;

			if (AlApp.lock_touch) {
				AlApp.lock_touch = false;
				s = AlApp.main_resource.getString(R.string.c_pref_unlock_touch);
			} else {
				AlApp.lock_touch = true;
				s = AlApp.main_resource.getString(R.string.c_pref_lock_touch);
			}
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("brightness on-off", "not set");
		}
	}

	/**
	 * Called by SyncPositionTask after the network read. A successful read with a position other
	 * than -1 offers the jump through dialog 10. A failed read with error text shows it in a long
	 * toast, and a successful read with -1 does nothing.
	 */
	final void onFindNewPos() {
		if (AlApp.main_sync0.getRes()) {
			if (AlApp.main_sync0.getNewPos() != -1)
				showDialog(10);
		} else if (AlApp.main_sync0.getError() != null)
			Toast.makeText(
					this,
					String.format(
							"%s \"%s\"",
							AlApp.main_resource
									.getString(R.string.errorSync),
							AlApp.main_sync0.getError()), Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * A failure to start the help screen is printed and otherwise ignored.
	 */
	private void openHelp() {
		try {
			startActivity(new Intent(this, AlReader3Help.class));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When offline it shows dialog 27, which offers the wireless settings screen. The dialog is
	 * removed first so it is rebuilt. The caller gets the connection state and decides whether to
	 * go on.
	 */
	private boolean requestWifi() {
		boolean res = isWifiConnected(this);
		if (!res) {
			removeDialog(27);
			showDialog(27);
		}
		return res;
	}

	/**
	 * Dictionary setting 13 needs a connection, so the lookup is dropped when requestWifi reports
	 * none. The lookup hands AlApp.linkPressed.lnk to MyDictionary and then redraws the frame.
	 */
	final void send2Dict(String word, boolean showpopup) {
		if (PrefManager.getInt(R.string.pref_MainDictName0F) == 13
				&& !requestWifi())
			return;
		MyDictionary.showDict1(AlApp.linkPressed.lnk, this, this, showpopup);
		vis_background.invalidate();
	}

	/**
	 * The text becomes the stored search text, and the search goes on from the current page, as
	 * the find dialog does without its "from start" box.
	 */
	final void searchLinkStr(String text) {
		PrefManager.setString(2131624578, text);
		// The result of Task 4 arrives in onTaskComplete, which jumps to AlApp.fMark0.startPos, or
		// reports not found when that is -1.
		taskManager.setupTask(new Task(4), null);
	}

	/**
	 * Called after a change of font face: the status fields are refreshed at the next position,
	 * since the page size changes with the font.
	 */
	final void reinitFontArray() {
		newUpdatePosition = true;
	}

	/**
	 * Applies or steps the screen brightness by device type. It returns false only on device type
	 * 0, when a step is asked while the app-controlled flag is off; actions 20 and 21 answer that
	 * with dialog 3. Device type 6, and devices 3 and 8 with AlApp.is_backlight, hand plus and
	 * minus to APIWrap calls. Other device types change nothing.
	 */
	private boolean setBrightnessLevel(int typeaction, int newval) {
		if (AlApp.isDevice0() == 6) {
			switch (typeaction) {
			case BRIGHTNESS_VALUEPLUS:
			case BRIGHTNESS_VALUEMINUS:
				APIWrap.setTexetBacklight(AlReader3Activity.this,
						typeaction == BRIGHTNESS_VALUEPLUS);
				break;
			}
		} else if (!((AlApp.isDevice0() == 3) || (AlApp.isDevice0() == 8))
				|| !AlApp.is_backlight) {
			// Device type 0 computes its own window brightness and shadow from
			// ProfileManager.getBrigthness. Bit 31 set means the app controls the backlight, and
			// the level lives in bits 8 to 15 in slide mode or in bits 0 to 2 in step mode.
			if (AlApp.isDevice0() == 0) {
				try {
					int res;
					int cur;
					int shadow;
					boolean isNotSlide;
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					int bright = ProfileManager.getBrigthness();
					// isNotSlide is true when bit 0x200000 of this setting is clear. It is passed
					// to the next and previous slide lookups and decides whether slide levels
					// below 100 produce a shadow.
					isNotSlide = (PrefManager.getInt(2131624589) & 0x200000) == 0;
					// With the app flag off, steps are refused with false, and any other action
					// gives the screen back to the system with no shadow.
					if ((bright & 0x80000000) == 0) {
						if (typeaction == BRIGHTNESS_VALUEPLUS) {
							return false;
						} else {
							if (typeaction == BRIGHTNESS_VALUEMINUS) {
								return false;
							} else {
								lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
								getWindow().setAttributes(lp);
								vis_all0.setBright(0);
								if (glsfv != null)
									glsfv.setProgrammShadow(0);
							}
						}
						return true;
					} else {
						boolean isSlide = ProfileManager.isBrightnessSlide();
						if (isSlide) {
							// Slide levels are held within 30 to 200: a level below 30 is read as
							// 150, and one above 200 as 200.
							cur = (bright >> 8) & 0xff;
							if (cur < 30)
								cur = 150;
							if (cur > 200)
								cur = 200;
						} else
							cur = bright & 7;
						switch (typeaction) {
						case BRIGHTNESS_VALUEPLUS:
							if (isSlide)
								res = ProfileManager.getValidNextBackLight(cur,
										isNotSlide);
							else {
								// Step mode moves to the nearest index whose real brightness
								// differs from the current one, skipping indices that share a
								// value. If none differs before the end, the index stays. Example:
								// cur 3, whose real value matches 4 and 5 but not 6, ends at 6.
								res = cur;
								while (res < 7) {
									res++;
									if (PrefManager.getRealBright(cur) != PrefManager.getRealBright(res))
										break;
								}
								if (PrefManager.getRealBright(cur) == PrefManager.getRealBright(res))
									res = cur;
							}
							break;
						case BRIGHTNESS_VALUEMINUS:
							if (isSlide)
								res = ProfileManager.getValidPrevBackLight(cur,
										isNotSlide);
							else {
								res = cur;
								while (res > 0) {
									res--;
									if (PrefManager.getRealBright(cur) != PrefManager.getRealBright(res))
										break;
								}
								if (PrefManager.getRealBright(cur) == PrefManager.getRealBright(res))
									res = cur;
							}
							break;
						default:
							res = cur;
							break;
						}
						// Written back only on change, with bit 31 kept set and the slide level
						// shifted into bits 8 to 15.
						if (res != cur)
							ProfileManager.setBrigthness((isSlide ? res << 8 : res) | 0x80000000);

						// Slide levels below 100 darken with a shadow of 100 minus the level,
						// unless isNotSlide is false. The window brightness is (level - 100) / 100
						// after clamping to 200 and the device minimum. Example: level 180 gives
						// 0.8 with no shadow, and level 70 gives a shadow of 30.
						if (isSlide) {
							if (res < 100)
								shadow = 100 - res;
							else
								shadow = 0;
							if (!isNotSlide)
								shadow = 0;
							int level = res <= 200 ? res : 200;
							if (level < ProfileManager.getMinSlideBacklight())
								level = ProfileManager.getMinSlideBacklight();
							lp.screenBrightness = (level - 100) / 100.0f;
						} else {
							// A real-brightness value packs the shadow in bits 5 to 7 and the
							// brightness in bits 0 to 4. Example: 76 gives shadow 7 & (76 >> 5) =
							// 2 and brightness 76 & 31 = 12.
							int mt = PrefManager.getRealBright(res);
							shadow = 7 & (mt >> 5);
							int vl = mt & 0x1f;

							// Value 29 is kept as its own case; other values are clamped into 1 to
							// 28.
							if (vl != 29) {
								if (vl > 28)
									vl = 28;
								else if (vl == 0)
									vl = 1;
							}

							// Values 1 to 10 map to 0.01 to 0.10, 29 maps to 0.12, and 11 to 28
							// map to (v - 8) / 20. So 12 gives 0.2 and 28 gives 1.0.
							if (vl <= 10)
								lp.screenBrightness = vl / 100.0f;
							else if (vl == 29)
								lp.screenBrightness = 0.12f;
							else
								lp.screenBrightness = (vl - 8) / 20.0f;

						}

						// TOSYSTEM still runs the steps above with res equal to cur, so nothing is
						// stored. It then drops the computed values in favour of system brightness
						// and no shadow.
						if (typeaction == BRIGHTNESS_TOSYSTEM) {
							vis_all0.setBright(0);
							if (glsfv != null)
								glsfv.setProgrammShadow(0);
							lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
						} else {
							vis_all0.setBright(shadow);
							// glsfv gets the shadow on a 0 to 255 scale. Slide shadows, up to 100,
							// are multiplied by 2.55, and step shadows 1 to 7 use the table below.
							if (glsfv != null) {
								int glShadow = 0;
								if (shadow > 0) {
									if (ProfileManager.isBrightnessSlide())
										glShadow = (int) (shadow * 2.55);
									else
										switch (shadow) {
										case 1:
											glShadow = 12;
											break;
										case 2:
											glShadow = 25;
											break;
										case 3:
											glShadow = 43;
											break;
										case 4:
											glShadow = 64;
											break;
										case 5:
											glShadow = 89;
											break;
										case 6:
											glShadow = 128;
											break;
										case 7:
											glShadow = 169;
											break;
										}
								}
								glsfv.setProgrammShadow(glShadow);
							}
						}
						// Button backlight is set through APIWrap only on API 8 or later, on
						// device type 0, with main flag 4.
						if ((AlApp.IS_API >= 8) && AlApp.isDevice0() == 0 && PrefManager.getMainFlag(4)) {
							APIWrap.setBtnBright(lp);
						}
						getWindow().setAttributes(lp);
					}
				} catch (Exception e) {
					Log.e("brightness", "not set");
				}
			}
		} else {
			// Devices 3 and 8 with AlApp.is_backlight pass steps to APIWrap with newval. Action 20
			// takes that value from bits 28 to 31 of its action word, and action 21 from bits 24
			// and 25.
			switch (typeaction) {
			case BRIGHTNESS_VALUEPLUS:
			case BRIGHTNESS_VALUEMINUS:
				APIWrap.setOnyxBacklight(AlReader3Activity.this,
						typeaction == BRIGHTNESS_VALUEPLUS, newval);
				break;
			}
		}
		// Every path other than the refused steps ends here with true, including caught
		// exceptions.
		return true;
	}

	/**
	 * Toggles the button-panel setting of the current mode, fullscreen or windowed, then reapplies
	 * visibility.
	 */
	private void setButtonPanelOnOff() {
		int i = (AlApp.in_fullscreen == 1) ? R.string.pref_ButtonFullScreenF
				: R.string.pref_ButtonOnlyScreenF;
		PrefManager.setBool(i, !PrefManager.getBool(i));
		setVisibleElements();
	}

	/**
	 * Fills the nine panel buttons from the nine pref_ButtonPanel slots. A slot shows the icon of
	 * its action when the action is above 0, below ActionCommand.allAction.length, and has a
	 * non-zero image; otherwise the button is hidden. Returns true when at least one button shows,
	 * so setVisibleElements can hide an empty panel.
	 */
	private boolean setRealButtonPanel() {
		boolean result = false;

		int j = PrefManager.getInt(R.string.pref_ButtonPanel0);
		if (j > 0 && j < ActionCommand.allAction.length
				&& ActionCommand.allImage[j] != 0) {
			vis_btn1.setImageResource(ActionCommand.allImage[j]);
			vis_btn1.setVisibility(View.VISIBLE);
			result = true;
		} else
			vis_btn1.setVisibility(View.GONE);

		j = PrefManager.getInt(R.string.pref_ButtonPanel1);
		if (j > 0 && j < ActionCommand.allAction.length
				&& ActionCommand.allImage[j] != 0) {
			vis_btn2.setImageResource(ActionCommand.allImage[j]);
			vis_btn2.setVisibility(View.VISIBLE);
			result = true;
		} else
			vis_btn2.setVisibility(View.GONE);

		j = PrefManager.getInt(R.string.pref_ButtonPanel2);
		if (j > 0 && j < ActionCommand.allAction.length
				&& ActionCommand.allImage[j] != 0) {
			vis_btn3.setImageResource(ActionCommand.allImage[j]);
			vis_btn3.setVisibility(View.VISIBLE);
			result = true;
		} else
			vis_btn3.setVisibility(View.GONE);

		j = PrefManager.getInt(R.string.pref_ButtonPanel3);
		if (j > 0 && j < ActionCommand.allAction.length
				&& ActionCommand.allImage[j] != 0) {
			vis_btn4.setImageResource(ActionCommand.allImage[j]);
			vis_btn4.setVisibility(View.VISIBLE);
			result = true;
		} else
			vis_btn4.setVisibility(View.GONE);

		j = PrefManager.getInt(R.string.pref_ButtonPanel4);
		if (j > 0 && j < ActionCommand.allAction.length
				&& ActionCommand.allImage[j] != 0) {
			vis_btn5.setImageResource(ActionCommand.allImage[j]);
			vis_btn5.setVisibility(View.VISIBLE);
			result = true;
		} else
			vis_btn5.setVisibility(View.GONE);

		j = PrefManager.getInt(R.string.pref_ButtonPanel5);
		if (j > 0 && j < ActionCommand.allAction.length
				&& ActionCommand.allImage[j] != 0) {
			vis_btn6.setImageResource(ActionCommand.allImage[j]);
			vis_btn6.setVisibility(View.VISIBLE);
			result = true;
		} else
			vis_btn6.setVisibility(View.GONE);

		j = PrefManager.getInt(R.string.pref_ButtonPanel6);
		if (j > 0 && j < ActionCommand.allAction.length
				&& ActionCommand.allImage[j] != 0) {
			vis_btn7.setImageResource(ActionCommand.allImage[j]);
			vis_btn7.setVisibility(View.VISIBLE);
			result = true;
		} else
			vis_btn7.setVisibility(View.GONE);

		j = PrefManager.getInt(R.string.pref_ButtonPanel7);
		if (j > 0 && j < ActionCommand.allAction.length
				&& ActionCommand.allImage[j] != 0) {
			vis_btn8.setImageResource(ActionCommand.allImage[j]);
			vis_btn8.setVisibility(View.VISIBLE);
			result = true;
		} else
			vis_btn8.setVisibility(View.GONE);

		j = PrefManager.getInt(R.string.pref_ButtonPanel8);
		if (j > 0 && j < ActionCommand.allAction.length
				&& ActionCommand.allImage[j] != 0) {
			vis_btn9.setImageResource(ActionCommand.allImage[j]);
			vis_btn9.setVisibility(View.VISIBLE);
			result = true;
		} else
			vis_btn9.setVisibility(View.GONE);

		return result;
	}

	/**
	 * how2rot -2 clears the rotation setting to 0 and leaves orientation to the system, -1 steps
	 * to the next stored rotation, and any other value is applied as is. Returns true on every
	 * path, including when applying throws.
	 */
	private boolean setRotateScreen(int how2rot) {
		try {
			if (how2rot == -2) {
				PrefManager.setInt(R.string.prefgNew_ScreenRotate, 0);
				APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} else {
				int res;
				// Stepping runs two separate cycles: 2 to 3 and back, and 4 to 5 to 6 to 7 and
				// back to 4. A stored 0 or 1 is read as 4, so the first step gives 5.
				if (how2rot == -1) {
					res = PrefManager.getInt(R.string.prefgNew_ScreenRotate);
					if (res < 2)
						res = 4;
					if (res < 0)
						return true;
					if (res > 7)
						return true;
					res++;
					if (res == 4)
						res = 2;
					if (res == 8)
						res = 4;
				} else
					res = how2rot;
				// 2 and 3 follow the sensor within portrait or landscape, 4 and 5 are fixed, and 6
				// and 7 are the reversed forms. Below API 9 the sensor and reverse forms fall back
				// to plain portrait or landscape. Values outside 2 to 7 apply nothing but are
				// still stored.
				switch (res) {
				case 2:
					APIWrap.setRealRotate(this, (AlApp.IS_API < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT));
					break;
				case 3:
					APIWrap.setRealRotate(this, (AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
					break;
				case 4:
					APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 5:
					APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case 6:
					APIWrap.setRealRotate(this, (AlApp.IS_API < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT));
					break;
				case 7:
					APIWrap.setRealRotate(this, (AlApp.IS_API < 9 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE));
					break;
				}
				PrefManager.setInt(R.string.prefgNew_ScreenRotate, res);
			}
		} catch (Exception e) {
			Log.e("rotate", "not set");
		}
		return true;
	}

	/**
	 * Works like setButtonPanelOnOff, but for the status bar setting of the current mode.
	 */
	private void setStatusBarOnOff() {
		int i = (AlApp.in_fullscreen == 1) ? R.string.pref_StatusFullScreenF
				: R.string.pref_StatusOnlyScreenF;
		PrefManager.setBool(i, !PrefManager.getBool(i));
		setVisibleElements();
	}

	/**
	 * Opens AlApp.linkPressed.lnk in an external image viewer. An empty link does nothing, and a
	 * missing viewer is ignored.
	 */
	protected final void openImageLink() {
		if ((AlApp.linkPressed.lnk != null) && (AlApp.linkPressed.lnk.length() > 0)) {
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(AlApp.linkPressed.lnk), "image/*");
			try {
				startActivity(i);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Works like openImageLink but without a MIME type, so any app that views the URI may answer.
	 */
	protected final void openWebLink() {
		if ((AlApp.linkPressed.lnk != null) && (AlApp.linkPressed.lnk.length() > 0)) {
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AlApp.linkPressed.lnk));
			try {
				startActivity(i);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stores the current book position, then opens the linked file as a new book through Task 1.
	 */
	protected final void openFileLink() {
		if ((AlApp.linkPressed.lnk != null) && (AlApp.linkPressed.lnk.length() > 0)) {
			AlApp.ourInstance.setBookPosition(1);

			taskManager.setupTask(new Task(1), AlApp.linkPressed.lnk.substring(7));
		}
	}

	/**
	 * Puts the link into EXTRA_EMAIL, the recipient list, and lets the user pick a mail app. A
	 * failure to start the chooser is ignored.
	 */
	protected final void sendLinkByMail() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { Uri.parse(AlApp.linkPressed.lnk).toString() });
		try {
			startActivity(Intent.createChooser(i, "send mail..."));
		} catch (Exception e) {

		}
	}

	/**
	 * Returns a fresh empty list on each call.
	 */
	public ArrayList<OnyxMenuSuite> getContextMenuSuites() {
		return new ArrayList<OnyxMenuSuite>();
	}

	/**
	 * Text units per page, used for page numbers and the goto dialog. Position modes 9 to 12 fix
	 * it at 512, 1024, 2048 and 4096. Otherwise the calculator's page size is used, or 1024 when
	 * it reports 0 or less, so callers can divide by the result. Example: position 5000 at 1024
	 * per page is page 5000 / 1024 + 1 = 5.
	 */
	public int getPageSize() {
		int n = PrefManager.getInt(R.string.pref_posmode);
		switch (n) {
		case 9:
			n = 0x200;
			break;
		case 10:
			n = 0x400;
			break;
		case 11:
			n = 0x800;
			break;
		case 12:
			n = 0x1000;
			break;
		default:
			n = AlApp.main_calc.getPageSize();
			if (n <= 0)
				n = 1024;
		}

		return n;
	}

	/**
	 * Screen modes 3 and 4 always keep the screen on. Otherwise, with the white theme off, the
	 * screen stays on while three things hold: the battery is charging or above 5 percent, the
	 * keep-backlight setting is non-zero, and fewer than that many minutes have passed since the
	 * last tap.
	 */
	public boolean isNeedKeepBacklight() {
		if (PrefManager.isNeedWhiteTheme()) {
			return AlApp.getScreenMode() == 3
					|| AlApp.getScreenMode() == 4;
		} else {
			// Example: a setting of 5 allows 5 * 60 * 1000 = 300000 ms after lastUserTapTime.
			return (AlApp.getScreenMode() == 3
					|| AlApp.getScreenMode() == 4
					|| ((batteryCharge || batteryLevel > 5)
							&& PrefManager.getKeepBacklight() != 0 && System.currentTimeMillis()
							- lastUserTapTime < (PrefManager.getKeepBacklight() * 60 * 1000)));
		}
	}

	/**
	 * Handles results from the screens started here, by request code first and then by result
	 * code. Results that ask for another screen are turned into the matching action code, so the
	 * choice runs as if picked from the menu.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The table screen answers RESULT_OK with the target position in RETGOTO. Other results
		// from it reach the end of the method without effect.
		if (requestCode == REQUEST_TABLE) {
			Log.e("MAIN", "request table " + resultCode);
			if (resultCode == RESULT_OK) {
				Bundle extra = data.getExtras();
				if (extra != null) {
					// Bundle.getInt returns 0 when RETGOTO is missing, so such a result jumps to
					// the start of the book.
					Integer gotoPosition = extra.getInt("RETGOTO");
					Log.e("MAIN", "request table " + gotoPosition);

					if (gotoPosition != null)
						view.setRecalc(6, gotoPosition, 0);
				}

				return;
			}
		} else if (requestCode == REQUEST_OPTIONS) {
			if (resultCode == 1) {
				removeDialog(0);
				showDialog(0);
				return;
			} else if (resultCode == 2) {
				onCustomCommand(37, 0);
				return;
			} else if (resultCode == 3) {
				removeDialog(20);
				showDialog(20);
				return;
			}
		} else {
			// An edit result is acted on only when compareEditText returns true for the pressed
			// link. Result 1 saves through Task 18 after turning sync off, and anything else asks
			// through dialog 12.
			if (requestCode == REQUEST_EDIT) {
				if (AlApp.ourInstance.compareEditText(AlApp.linkPressed)) {

					if (resultCode == 1) {
						AlApp.main_sync0.setNeed(false);
						taskManager.setupTask(new Task(18),
								null);
					} else
						showDialog(12);
					return;
				}

			} else {
				// Result 2 from the catalog starts Task 27, whose completion reopens the catalog
				// and reports AlApp.TaskResult.
				if (resultCode == 2) {
					switch (requestCode) {
					case REQUEST_CATALOG:
						taskManager.setupTask(new Task(27), null);
						break;
					}
				} else if ((resultCode >= 101) && (resultCode < 106)) {
					if ((requestCode == REQUEST_OPENFILE)
							|| (requestCode == REQUEST_RECENTLIST)
							|| (requestCode == REQUEST_NETLIB)
							|| (requestCode == REQUEST_CATALOG) || (requestCode == REQUEST_FAVOR)) {
						switch (resultCode) {
						case 101:
							onCustomCommand(67, 0);
							break;
						case 102:
							onCustomCommand(68, 0);
							break;
						case 103:
							onCustomCommand(69, 0);
							break;
						case 104:
							onCustomCommand(70, 0);
							break;
						case 105:
							onCustomCommand(59, 0);
							break;
						default:
							onCustomCommand(1, 0);
							break;
						}
					}

				} else if (resultCode == RESULT_OK) {

					// RESULT_OK carries extras whose keys depend on the request code.
					Bundle extra = data.getExtras();
					switch (requestCode) {

					case REQUEST_OPENFILE:
					case REQUEST_RECENTLIST:
					case REQUEST_NETLIB:
					case REQUEST_CATALOG:
					case REQUEST_FAVOR:
						// A chosen file is opened by Task 1, and position sync is turned off for
						// this load.
						String result_file_name = extra.getString("FILE");
						if (result_file_name != null) {
							Log.e("open internal file", "clear intent data");
							// The launch intent's data is cleared because onStart reloads any
							// ACTION_VIEW data it finds, which would replace the chosen book on
							// the next start.
							Intent i = this.getIntent();
							if (i != null) {
								i.setData(null);
							}
							taskManager.setupTask(new Task(1), result_file_name);
							AlApp.main_sync0.setNeed(false);
						}
						Log.e("ActRes", String.valueOf(result_file_name));
						break;

					case REQUEST_CONTENT:
					case REQUEST_VIEWBOOKMARK:
						// The table of contents and the bookmark list answer with POSITION; a
						// negative value means no jump.
						int position = extra.getInt("POSITION");
						if (position >= 0)
							view.setRecalc(6, position, 0);
						break;
					// The file info screen returns OK to ask for a code page change, which is
					// offered only when the book allows it.
					case REQUEST_CHANGECP:
						if (AlApp.ourInstance.canChangeCodePage()) {
							removeDialog(0);
							showDialog(0);

						} else
							Toast.makeText(this,
									R.string.s_emptychangecodepage,
									Toast.LENGTH_SHORT).show();
						break;
					// The quote text is saved by Task 21, and its toast comes from onTaskComplete.
					case REQUEST_CITE:
						taskManager.setupTask(new Task(21),
								extra.getString("text"));
						break;
					// With "mark" set, the pressed word range gets a marker and the page is
					// redrawn before Task 22 saves the bookmark text.
					case REQUEST_BOOKMARK:
						if (extra.getBoolean("mark")) {
							AlApp.addMarker(AlApp.linkPressed.word_start0,
									AlApp.linkPressed.word_end0, true);
							view.setRecalc(1, -1, 0);
						}
						taskManager.setupTask(new Task(22),
								extra.getString("text"));
						break;
					default:
					}

					// The FILE extra is removed from the returned data; failures are ignored.
					try {
						data.removeExtra("FILE");
					} catch (Exception e) {
					}
				} else if (requestCode == DICTAN_ARTICLE_REQUEST_CODE) {
					Toast.makeText(
							getApplicationContext(),
							R.string.s_addedtofavorites,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reapplies the current profile to the whole screen. Fonts are rebuilt, colour 7 goes to the
	 * status texts, and colour 21 goes behind the button bar. The low byte of the background type
	 * decides how colour 1 and the background pictures are spread over vis_all0, vis_all1, the
	 * page frame, the header and the status bar. It ends with a full relayout through setRecalc(8,
	 * ...).
	 */
	public void onChangeProfile() {
		AlFont.reCreateAll();

		int curColor = ProfileManager.getColor(7, true);

		vis_headerT.setTextColor(curColor);

		vis_page.setTextColor(curColor);

		vis_percent.setTextColor(curColor);

		vis_as.setTextColor(curColor);

		vis_battery.setTextColor(curColor);

		vis_time.setTextColor(curColor);

		vis_statuschapter.setTextColor(curColor);
		setStatusSize();

		int curColor2 = ProfileManager.getColor(1, false);
		vis_hsv.setBackgroundColor(ProfileManager.getColor(21, false));

		vis_button.setBackgroundColor(ProfileManager.getColor(21, false));
		APIWrap.setFilterToolbar(vis_btn1);
		APIWrap.setFilterToolbar(vis_btn2);
		APIWrap.setFilterToolbar(vis_btn3);
		APIWrap.setFilterToolbar(vis_btn4);
		APIWrap.setFilterToolbar(vis_btn5);
		APIWrap.setFilterToolbar(vis_btn6);
		APIWrap.setFilterToolbar(vis_btn7);
		APIWrap.setFilterToolbar(vis_btn8);
		APIWrap.setFilterToolbar(vis_btn9);

		vis_all0.setBackgroundColor(curColor2);

		// Low byte 0 gives plain colour, 4 and 5 put one picture behind everything, and 6 and 7
		// use separate back, page, header and status pictures. Other values depend on the high
		// byte.
		int bgType = ProfileManager.useBackgroundType0();
		// only some background types reset the paddings
		boolean needPadding = false;

		switch (bgType & 0xff) {
		case 0:
			vis_all1.setBackgroundDrawable(null);
			view.setBackgroundDrawable(null);
			vis_headerL.setBackgroundDrawable(null);
			vis_status.setBackgroundDrawable(null);
			vis_headerL.setBackgroundColor(0);
			vis_status.setBackgroundColor(0);
			vis_background.setBackgroundColor(0);
			vis_all1.setBackgroundColor(curColor2);
			break;
		case 4:
		case 5:
			vis_headerL.setBackgroundColor(0);
			vis_status.setBackgroundColor(0);
			vis_background.setBackgroundColor(0);
			vis_all1.setBackgroundColor(0);
			vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
			view.setBackgroundDrawable(null);
			vis_headerL.setBackgroundDrawable(null);
			vis_status.setBackgroundDrawable(null);
			break;
		case 6:
		case 7: {
			vis_all1.setBackgroundDrawable(null);
			vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundBackPicture());
			vis_headerL.setBackgroundColor(0);
			vis_status.setBackgroundColor(0);
			vis_background.setBackgroundColor(0);
			if (ProfileManager.getBackgroundPicture() != null)
				vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());

			Drawable dTmp = ProfileManager.getBackgroundHeaderPicture();

			if (dTmp != null)
				vis_headerL.setBackgroundDrawable(dTmp);

			dTmp = ProfileManager.getBackgroundStatusPicture();
			if (dTmp != null)
				vis_status.setBackgroundDrawable(dTmp);
			needPadding = true;
			break;
		}
		default: {
			// High byte 1 (0x100) clears the pictures and sets colour 1 on vis_all1. It then puts
			// the page picture on vis_all1 and the back picture on vis_all0; without a page
			// picture, the back picture goes on vis_all1.
			if ((bgType & 0xff00) == 256) {
				vis_all1.setBackgroundDrawable(null);
				view.setBackgroundDrawable(null);
				vis_headerL.setBackgroundDrawable(null);
				vis_status.setBackgroundDrawable(null);
				vis_headerL.setBackgroundColor(0);
				vis_status.setBackgroundColor(0);
				vis_background.setBackgroundColor(0);
				vis_all1.setBackgroundColor(curColor2);

				if (ProfileManager.getBackgroundPicture() != null) {
					vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
					Drawable dTmp2 = ProfileManager.getBackgroundBackPicture();
					if (dTmp2 != null)
						vis_all0.setBackgroundDrawable(dTmp2);
					break;
				}
				Drawable dTmp2 = ProfileManager.getBackgroundBackPicture();
				if (dTmp2 != null)
					vis_all1.setBackgroundDrawable(dTmp2);
				break;
			}

			// Any other type works like 6 and 7. The back picture goes on vis_all1, or colour 1
			// when there is none, and the page, header and status pictures go on their own views.
			boolean isSet;
			Drawable dTmp2 = ProfileManager.getBackgroundBackPicture();
			isSet = dTmp2 != null;
			if (isSet) {
				vis_all1.setBackgroundDrawable(dTmp2);
			}
			if (!isSet)
				vis_all1.setBackgroundDrawable(null);
			vis_headerL.setBackgroundColor(0);
			vis_status.setBackgroundColor(0);
			vis_background.setBackgroundColor(0);
			if (!isSet)
				vis_all1.setBackgroundColor(curColor2);
			if (ProfileManager.getBackgroundPicture() != null)
				vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());

			Drawable dTmp = ProfileManager.getBackgroundHeaderPicture();

			if (dTmp != null)
				vis_headerL.setBackgroundDrawable(dTmp);

			dTmp = ProfileManager.getBackgroundStatusPicture();
			if (dTmp != null)
				vis_status.setBackgroundDrawable(dTmp);
			needPadding = true;
			break;
		}
		}

		// Picture layouts clear the paddings of the frame, status bar, header and button bar.
		if (needPadding) {
			vis_background.setPadding(0, 0, 0, 0);
			vis_status.setPadding(0, 0, 0, 0);
			vis_headerL.setPadding(0, 0, 0, 0);
			vis_button.setPadding(0, 0, 0, 0);
		}

		System.gc();

		// The text buffer is reset and the frame, progress line and header are redrawn before the
		// relayout.
		AlApp.ourInstance.resetTextBuffer();
		vis_background.invalidate();
		vis_progress.invalidate();
		vis_headerL.invalidate();

		view.setRecalc(8, -1, 0);
	}

	/**
	 * After rotation or another configuration change, refreshes the shared display metrics and the
	 * two-page setting, recolours the menu, and forces the next status refresh.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(AlApp.main_metrics);

		ProfileManager.reloadTwoPage();

		APIWrap.setMenuColor(myMenu);
		APIWrap.invalidateMenu(this);

		newUpdatePosition = true;

	}

	/**
	 * Builds the screen from the main layout, wires the panel buttons, creates the page view and
	 * progress line, and registers the activity with AlApp. It also recovers a retained task and
	 * registers the media and shutdown receivers. The last book is queued here only when the book
	 * state is 255 and the launch is not ACTION_VIEW; ACTION_VIEW data is opened in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setOldMenu(this);

		// The metrics are shared through AlApp and measured here only the first time. onResume and
		// onConfigurationChanged refresh them.
		if (AlApp.main_metrics == null) {
			AlApp.main_metrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay()
					.getMetrics(AlApp.main_metrics);
		}

		// Sets the content to the main layout, so the findViewById calls below must come after it.
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.main, false);

		vis_background = (ClockFrame) findViewById(R.id.back_f);
		vis_headerL = (FrameLayout) findViewById(R.id.header_layout);
		vis_headerT = (MyTextView) findViewById(R.id.header_text);
		vis_status = (AlStatusClick) findViewById(R.id.status_l);
		vis_button = (LinearLayout) findViewById(R.id.vis_button);
		vis_page = (MyTextView) findViewById(R.id.vis_page);
		vis_percent = (MyTextView) findViewById(R.id.vis_percent);
		vis_as = (MyTextView) findViewById(R.id.vis_as);
		vis_time = (MyTextView) findViewById(R.id.vis_time);
		vis_battery = (MyTextView) findViewById(R.id.vis_battery);
		vis_statuschapter = (MyTextView) findViewById(R.id.vis_statuschapter);

		vis_bk_progress_2 = (FrameLayout) findViewById(R.id.vis_bk_progress_right);
		vis_bk_progress_1 = (FrameLayout) findViewById(R.id.vis_bk_progress_left);
		vis_bk_progress_0 = (LinearLayout) findViewById(R.id.vis_bk_progress);

		vis_all0 = (BrightLayout) findViewById(R.id.background_layout);
		vis_all1 = (LinearLayout) findViewById(R.id.background_lay1);

		// Field vis_btnN is the view with id vis_btn(N-1) and shows panel slot N-1.
		vis_btn1 = (ImageView) findViewById(R.id.vis_btn0);
		vis_btn2 = (ImageView) findViewById(R.id.vis_btn1);
		vis_btn3 = (ImageView) findViewById(R.id.vis_btn2);
		vis_btn4 = (ImageView) findViewById(R.id.vis_btn3);
		vis_btn5 = (ImageView) findViewById(R.id.vis_btn4);
		vis_btn6 = (ImageView) findViewById(R.id.vis_btn5);
		vis_btn7 = (ImageView) findViewById(R.id.vis_btn6);
		vis_btn8 = (ImageView) findViewById(R.id.vis_btn7);
		vis_btn9 = (ImageView) findViewById(R.id.vis_btn8);
		vis_hsv = (MyHorizontallScrollView) findViewById(R.id.vis_horizontalsv);

		// A long press on any panel button opens the table menu (action 23).
		View.OnLongClickListener click_btn_l = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				onCustomCommand(23, 0);
				return true;
			}
		};

		// A click runs the action stored in the button's panel slot; a slot of 0 or less shows the
		// not-used toast.
		View.OnClickListener click_btn = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int w;
				switch (arg0.getId()) {
				case R.id.vis_btn0:
					w = PrefManager.getInt(R.string.pref_ButtonPanel0);
					break;
				case R.id.vis_btn1:
					w = PrefManager.getInt(R.string.pref_ButtonPanel1);
					break;
				case R.id.vis_btn2:
					w = PrefManager.getInt(R.string.pref_ButtonPanel2);
					break;
				case R.id.vis_btn3:
					w = PrefManager.getInt(R.string.pref_ButtonPanel3);
					break;
				case R.id.vis_btn4:
					w = PrefManager.getInt(R.string.pref_ButtonPanel4);
					break;
				case R.id.vis_btn5:
					w = PrefManager.getInt(R.string.pref_ButtonPanel5);
					break;
				case R.id.vis_btn6:
					w = PrefManager.getInt(R.string.pref_ButtonPanel6);
					break;
				case R.id.vis_btn7:
					w = PrefManager.getInt(R.string.pref_ButtonPanel7);
					break;
				case R.id.vis_btn8:
					w = PrefManager.getInt(R.string.pref_ButtonPanel8);
					break;
				default:
					return;
				}
				if (w > 0)
					onCustomCommand(w, 0);
				else
					Toast.makeText(AlReader3Activity.this,
							R.string.s_Not_Used, Toast.LENGTH_SHORT)
							.show();
			}
		};
		vis_btn1.setOnClickListener(click_btn);
		vis_btn2.setOnClickListener(click_btn);
		vis_btn3.setOnClickListener(click_btn);
		vis_btn4.setOnClickListener(click_btn);
		vis_btn5.setOnClickListener(click_btn);
		vis_btn6.setOnClickListener(click_btn);
		vis_btn7.setOnClickListener(click_btn);
		vis_btn8.setOnClickListener(click_btn);
		vis_btn9.setOnClickListener(click_btn);

		vis_btn1.setOnLongClickListener(click_btn_l);
		vis_btn2.setOnLongClickListener(click_btn_l);
		vis_btn3.setOnLongClickListener(click_btn_l);
		vis_btn4.setOnLongClickListener(click_btn_l);
		vis_btn5.setOnLongClickListener(click_btn_l);
		vis_btn6.setOnLongClickListener(click_btn_l);
		vis_btn7.setOnLongClickListener(click_btn_l);
		vis_btn8.setOnLongClickListener(click_btn_l);
		vis_btn9.setOnLongClickListener(click_btn_l);

		// Devices other than type 0 give the status fields fixed pattern strings through
		// setPattern.
		if (AlApp.isDevice0() != 0) {
			vis_percent.setPattern("8888888");
			vis_time.setPattern("88888");
			vis_page.setPattern("88888/88888");
			vis_battery.setPattern("8888888");
		}

		// The progress line gets its parent later, in setVisibleElements.
		vis_progress = new AlProgressLine(this);

		view = new AlView(this);
		vis_background.addView(view);

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);

		if ((AlApp.isDevice0() == 0)
				&& ((AlApp.IS_API >= 14) && !PrefManager.isNeedWhiteTheme()))
			glsfv = null;

		// Paired with AlApp.unregisterActivity in onDestroy.
		AlApp.registerActivity(this);

		taskManager = new AsyncTaskManager(this, this);
		// Picks up a task that was still running when the previous instance went away, as handed
		// over by onRetainCustomNonConfigurationInstance.
		taskManager.handleRetainedTask(getLastCustomNonConfigurationInstance());

		Intent startIntent = getIntent();
		if (DEBUG) {
			if (startIntent != null) {
				Log.w("create - intent", startIntent.toString());
				Log.w("create - intent action",
						startIntent.getAction() != null ? startIntent
								.getAction() : "null");
				Log.w("create - intent flags",
						String.valueOf(startIntent.getFlags()));
				Log.w("create - intent data",
						startIntent.getDataString() != null ? startIntent
								.getDataString() : "null");
			}
		}

		String startAction = (startIntent != null) ? startIntent.getAction()
				: null;

		// Task 2 loads the last book when isBookOpened returns 255 and the launch action is not
		// ACTION_VIEW. A null action is compared as the string "null", so it also counts as not
		// ACTION_VIEW.
		if (!"android.intent.action.VIEW"
				.equals(startAction != null ? startAction : "null")
				&& AlApp.ourInstance.isBookOpened() == 255) {
			AlApp.main_book.setBookOpened(0);
			Log.d("activity load last book", AlApp.shtampTime());
			taskManager.setupTask(new Task(2), null);
		}

		// Devices 3 and 8 redraw vis_all0 after every layout pass; a failure to add the listener
		// is ignored.
		if ((AlApp.isDevice0() == 3) || AlApp.isDevice0() == 8) {
			try {
				vis_all0.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								vis_all0.invalidate();
							}
						});
			} catch (Exception e) {
			}
		}

		IntentFilter filter;

		// Media broadcasts carry file: URIs, so the filter names the "file" scheme in order to
		// match them.
		filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		registerReceiver(mediaReceiver, filter);

		// Registered here and unregistered in onDestroy, unlike the battery and time receivers,
		// which follow onResume and onPause.
		IntentFilter shutdownFilter = new IntentFilter(
				Intent.ACTION_SHUTDOWN);
		shutdownReceiver = new ShutDownReceiver();

		registerReceiver(shutdownReceiver, shutdownFilter);

	}

	/**
	 * Builds the numbered dialogs. Callers show them with showDialog, often after removeDialog so
	 * the content is built fresh. An unknown id returns null. A shared builder gives each dialog
	 * the same icon and dismiss listener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With the white theme, the dialog background is forced to its inverted form.
		if (PrefManager.isNeedWhiteTheme())
			builder.setInverseBackgroundForced(true);

		final Resources rs = AlApp.main_resource;
		builder.setIcon(2131230951);

		// After a dismissal the page is relaid out. In fullscreen, the fullscreen flags are set
		// again first and the relayout is posted 300 ms later.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (view == null)
					return;

				if ((AlApp.in_fullscreen == 1) && !PrefManager.isNeedWhiteTheme()) {
					setFullScreen(true, true);

					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (view != null)
								view.setRecalc(8, -1, 0);
						}
					}, 300);
				} else
					view.setRecalc(8, -1, 0);
			}

		});

		switch (id) {
		// Code page list with the book's current code page checked; picking one reopens the book
		// through Task 6.
		case 0:
			builder.setTitle(2131625296);

			builder.setCancelable(true);

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			builder.setSingleChoiceItems(AlSymbols.changeCP, AlSymbols
					.getActiveByCP(AlApp.ourInstance.getCodePage()),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The book is opened again in the code page picked.
							taskManager.setupTask(new Task(6), Integer.toString(AlSymbols.getCPByActive(which)));
							dialog.dismiss();
						}
					});

			return builder.create();

		// Cases 1, 2 and 26 confirm a link shown in the message and then open it as a web page, an
		// image or a book file.
		case 1:
			builder.setTitle(2131624761);
			builder.setMessage(rs.getString(2131624877) + "\r\n"
					+ AlApp.linkPressed.lnk);
			builder.setCancelable(true);
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}

					});
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openWebLink();
						}

					});

			return builder.create();

		// Confirms mailing the link through sendLinkByMail.
		case 17:
			builder.setTitle(2131624761);
			builder.setMessage(rs.getString(2131624876));
			builder.setCancelable(true);
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}

					});
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendLinkByMail();
						}
					});

			return builder.create();

		// Shown when a brightness step was refused; OK turns app-controlled backlight on.
		case 3:
			builder.setTitle(2131624761);
			builder.setMessage(rs.getString(2131624156));
			builder.setCancelable(true);
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}

					});
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							backlightONOFF();
							dialog.cancel();
						}
					});

			return builder.create();

		// A message with only an OK button, which closes it.
		case 4:
			builder.setTitle(2131624762);
			builder.setMessage(2131624157);
			builder.setCancelable(true);

			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();

		// Goto dialog with a percent seek bar and edit fields for percent and page. Each control
		// updates the others and gotoCurrentPosition. Action 31 shows it only while a book is
		// open.
		case 5: {
			builder.setTitle(2131623990);
			builder.setCancelable(true);

			final View gotoView = getLayoutInflater().inflate(
					AlApp.isDevice0() != 8 ? 2131427434 : 2131427435,
					(ViewGroup) findViewById(2131296410));

			((TextView) gotoView.findViewById(2131296846)).setText(rs.getString(2131624136) + " "
					+ Integer.toString(AlApp.main_book.book_size / getPageSize() + 1));

			final EditText inputPercent = (EditText) gotoView.findViewById(2131296434);
			inputPercent.setSelectAllOnFocus(true);
			final EditText inputPage = (EditText) gotoView.findViewById(2131296435);
			inputPage.setSelectAllOnFocus(true);

			gotoCurrentPosition = AlApp.main_book.book_position;

			final SeekBar progress_value = (SeekBar) gotoView.findViewById(2131296801);
			// With a zero book size the divisor becomes position * 100 + 1, so the bar starts at 0
			// instead of dividing by zero. Example: position 3000 of 12000 starts the bar at 25.
			progress_value.setProgress(AlApp.main_book.book_position * 100 / (AlApp.main_book.book_size > 0
					? AlApp.main_book.book_size : AlApp.main_book.book_position * 100 + 1));
			progress_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
					// Only moves by the user count, so setProgress calls from the edit fields do
					// not feed back here.
					if (!arg2)
						return;
					// The product is taken as a long to stay in range for large books; 30,000,000
					// * 100 would exceed the int range.
					gotoCurrentPosition = (int) ((long) AlApp.main_book.book_size * arg1 / 100);
					inputPercent.setText(Integer.toString(arg1));
					inputPage.setText(Integer.toString(gotoCurrentPosition / getPageSize() + 1));
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});

			// Both fields are limited to five characters.
			InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(5);
			// page number: digits only
			InputFilter pageFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
						int dend) {
					// Returning "" drops the whole inserted text when any character in it is not a
					// digit, and null keeps the input as typed.
					for (int i = start; i < end; i++)
						if (!Character.isDigit(source.charAt(i)))
							return "";
					return null;
				}
			};
			// percent: digits and decimal point
			InputFilter percentFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
						int dend) {
					for (int i = start; i < end; i++)
						if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.')
							return "";
					return null;
				}
			};
			inputPercent.setFilters(new InputFilter[] { percentFilter, lengthFilter });
			inputPage.setFilters(new InputFilter[] { pageFilter, lengthFilter });

			// The percent field starts with the exact position as a float; for example, 3000 of
			// 12000 shows "25.0".
			inputPercent.setText(Float.toString(AlApp.main_book.book_position * 100.0f / AlApp.main_book.book_size));
			inputPage.setText(Integer.toString(AlApp.main_book.book_position / getPageSize() + 1));

			// Each watcher acts only while its own field has focus, so text set from the other
			// field does not start a loop.
			inputPercent.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (!inputPercent.hasFocus())
						return;
					try {
						// Example: "12.5" on a 40000-unit book gives position 5000 and a bar value
						// of 12. Text that does not parse is ignored.
						float percent = Float.parseFloat(s.toString());
						gotoCurrentPosition = (int) (AlApp.main_book.book_size * percent / 100.0f);
						progress_value.setProgress((int) percent);
						inputPage.setText(Integer.toString(gotoCurrentPosition / getPageSize() + 1));
					} catch (NumberFormatException e) {
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			inputPage.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (!inputPage.hasFocus())
						return;
					try {
						// Pages count from 1, so page 1 is position 0, and negative results are
						// clamped to 0. Example: page 3 at 1024 per page gives 2048.
						int page = Integer.parseInt(s.toString());
						gotoCurrentPosition = (page - 1) * getPageSize();
						if (gotoCurrentPosition < 0)
							gotoCurrentPosition = 0;
						int size = AlApp.main_book.book_size;
						progress_value.setProgress(size > 0 ? (int) ((long) gotoCurrentPosition * 100 / size) : 0);
						inputPercent.setText(Float.toString(size > 0 ? gotoCurrentPosition * 100.0f / size : 0.0f));
					} catch (NumberFormatException e) {
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			builder.setView(gotoView);
			builder.setCancelable(true);

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							view.setRecalc(6, gotoCurrentPosition, 0);
						}
					});

			AlertDialog dialog = builder.create();
			WindowManager.LayoutParams wmlp5 = dialog.getWindow()
					.getAttributes();

			// The dialog sits at the bottom. It is raised by 12 percent of the screen height when
			// the button panel shows, and by 7 percent otherwise.
			wmlp5.gravity = Gravity.BOTTOM;

			wmlp5.verticalMargin = vis_button.getVisibility() == View.VISIBLE ? 0.12f
					: 0.07f;

			dialog.getWindow().setAttributes(wmlp5);

			return dialog;
		}

		// Confirms deleting the open book; the toast reports the result of deleteBook.
		case 6:
			builder.setTitle(2131624761);
			builder.setMessage(rs.getString(2131624127) + "\r\n"
					+ AlApp.ourInstance.getOpenFileName());
			builder.setCancelable(true);

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
						}

					});
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(AlReader3Activity.this, AlApp.ourInstance.deleteBook() ? 2131624834
									: 2131624830, Toast.LENGTH_SHORT).show();
							dialog.cancel();
						}

					});

			return builder.create();

		// Back-key menu with five choices, mapped in order to actions 27, 26, 1, 30 and 33.
		case 7:
			builder.setTitle(2131624745);
			builder.setCancelable(true);
			builder.setItems(new String[] {
					rs.getString(2131624004),
					rs.getString(2131623999),
					rs.getString(2131624082),
					rs.getString(2131623985),
					rs.getString(2131624005) },

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								onCustomCommand(27, 0);
								break;
							case 1:
								onCustomCommand(26, 0);
								break;
							case 2:
								onCustomCommand(1, 0);
								break;
							case 3:
								onCustomCommand(30, 0);
								break;
							case 4:
								onCustomCommand(33, 0);
								break;
							}
						}
					});

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();
		// Shorter back-key menu shown under back setting 1 when there is no backward step.
		case 8:
			builder.setTitle(2131624745);
			builder.setCancelable(true);
			builder.setItems(new String[] {
					rs.getString(2131624082),
					rs.getString(2131623985),
					rs.getString(2131624005) },

					new AlReader3Activity$36(this));

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();
		// Search dialog, prefilled with the stored search text that searchLinkStr also writes.
		case 9: {
			builder.setTitle(2131624752);
			final View selectionView = getLayoutInflater().inflate(
					AlApp.isDevice0() != 8 ? 2131427431 : 2131427433,
					(ViewGroup) findViewById(2131296408));
			final EditText userInput = (EditText) selectionView
					.findViewById(2131296434);
			final CheckBox mark_end = (CheckBox) selectionView.findViewById(2131296373);

			builder.setView(selectionView);
			builder.setCancelable(true);

			userInput.setText(PrefManager.getString(2131624578));
			userInput.setSelectAllOnFocus(true);

			builder.setPositiveButton(rs.getString(2131624752),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			final AlertDialog alertdialog = builder.create();

			WindowManager.LayoutParams wmlp = alertdialog.getWindow()
					.getAttributes();

			wmlp.gravity = Gravity.BOTTOM;

			wmlp.verticalMargin = (vis_button.getVisibility() == View.VISIBLE ? 0.12f
					: 0.07f);

			alertdialog.getWindow().setAttributes(wmlp);

			// AlertDialog.getButton returns the button only after show, which is why this case
			// shows the dialog itself before it replaces the positive listener.
			alertdialog.show();

			// The positive button keeps the dialog open, so the same text can be found again.
			alertdialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setOnClickListener(new AlReader3Activity$22(this, userInput, mark_end));

			return alertdialog;
		}

		// Offers to jump to the synced position held by AlApp.main_sync0.
		case 10:
			builder.setTitle(2131624761);

			builder.setMessage(rs.getString(2131624194));

			builder.setCancelable(true);

			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							view.setRecalc(6, AlApp.main_sync0.getNewPos(), 0);
							dialog.cancel();
						}
					});
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}

					});

			return builder.create();
		// Confirms closing the reader.
		case 11:
			builder.setTitle(2131624761);
			builder.setMessage(rs.getString(2131624835));
			builder.setCancelable(true);
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();

		// Asks whether to save the edited text; OK turns sync off and runs Task 18.
		case 12:
			builder.setTitle(2131624761);
			builder.setMessage(rs.getString(2131624816));
			builder.setCancelable(true);
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

							AlApp.main_sync0.setNeed(false);
							taskManager.setupTask(new Task(18), null);

						}
					});
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();

		// Seven-item menu for a text selection, opened by the DPAD center key in selection mode 2.
		case 14:

			builder.setCancelable(true);
			builder.setTitle(2131624745);

			builder.setItems(new String[] {
					rs.getString(2131625289),
					rs.getString(2131625288),
					rs.getString(2131625292),
					rs.getString(2131625291),
					rs.getString(2131625293),
					rs.getString(2131625290),
					rs.getString(2131624067) },

			new AlReader3Activity$25(this));

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new AlReader3Activity$17(this));

			return builder.create();

		// Five-item open menu. It shows icons on API 14 or later when the white theme is off and
		// bit 0x2000000 of a_large is clear.
		case 15: {
			builder.setCancelable(true);
			builder.setTitle(2131624082);

			String partnames[] = new String[5];

			partnames[0] = rs.getString(2131624138);
			partnames[1] = rs.getString(2131624137);
			partnames[2] = rs.getString(2131624139);
			partnames[3] = rs.getString(2131624140);
			partnames[4] = rs.getString(2131624086);

			DialogInterface.OnClickListener mDialogClickListener = new AlReader3Activity$23(this);

			if ((AlApp.IS_API >= 14) && !PrefManager.isNeedWhiteTheme()
					&& ((PrefManager.getInt(R.string.a_large) & 0x2000000) == 0)) {
				Integer[] imgid = new Integer[5];
				imgid[0] = R.drawable.ic_menu_list_1;
				imgid[1] = R.drawable.ic_menu_list_2;
				imgid[2] = R.drawable.ic_menu_list_3;
				imgid[3] = R.drawable.ic_menu_list_4;
				imgid[4] = R.drawable.ic_menu_delete;
				builder.setAdapter(new ArrayAdapterWithIcon2(this, partnames, imgid), mDialogClickListener);
			} else
				builder.setItems(partnames, mDialogClickListener);

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();
		}

		// Five-item menu that action 72 shows while a book is open.
		case 16: {
			builder.setCancelable(true);
			builder.setTitle(2131624049);

			String[] partnames2 = new String[5];
			partnames2[0] = rs.getString(2131625248);
			partnames2[1] = rs.getString(2131624883);
			partnames2[2] = rs.getString(2131624099);
			partnames2[3] = rs.getString(2131624067);
			partnames2[4] = rs.getString(2131624738);

			DialogInterface.OnClickListener myDialogClickListener = new AlReader3Activity$16(this);

			builder.setItems(partnames2, myDialogClickListener);

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();
		}

		// Confirms opening an image link.
		case 2:
			builder.setTitle(2131624761);
			builder.setMessage(rs.getString(2131624877) + "\r\n"
					+ AlApp.linkPressed.lnk);
			builder.setCancelable(true);
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}

					});
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openImageLink();
						}

					});

			return builder.create();

		// onResume shows this when a changed root or cache folder is missing or unusable.
		case 18:
			builder.setTitle(2131624762);
			builder.setMessage(2131624839);
			builder.setCancelable(true);
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();

		// Bottom panel for switching profiles. The text buttons run actions 5 and 40 and update
		// the three profile titles. The image buttons run the same actions, and the menu button
		// opens AlReader3Top.
		case 19: {
			final View selectionView4 = getLayoutInflater().inflate(
					2131427498,
					(ViewGroup) findViewById(2131296412));

			final ImageButton btn_prof_close = (ImageButton) selectionView4
					.findViewById(2131296751);
			final ImageButton btn_prof_menu = (ImageButton) selectionView4
					.findViewById(2131296746);
			final ImageButton btn_prof_prev = (ImageButton) selectionView4
					.findViewById(2131296750);
			final ImageButton btn_prof_next = (ImageButton) selectionView4
					.findViewById(2131296752);

			final Button prof_next = (Button) selectionView4
					.findViewById(2131296753);
			final Button prof_prev = (Button) selectionView4
					.findViewById(2131296747);
			final TextView prof_cur = (TextView) selectionView4
					.findViewById(2131296745);

			APIWrap.setFilterToolbar(btn_prof_close);
			APIWrap.setFilterToolbar(btn_prof_menu);
			APIWrap.setFilterToolbar(btn_prof_prev);
			APIWrap.setFilterToolbar(btn_prof_next);

			prof_next.setText(QuickOptions.getNextTitle());
			prof_cur.setText(QuickOptions.getTitle());
			prof_prev.setText(QuickOptions.getPrevTitle());

			builder.setView(selectionView4);
			builder.setCancelable(true);

			final AlertDialog scrolldialog = builder.create();

			btn_prof_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrolldialog.cancel();
				}
			});

			btn_prof_menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrolldialog.cancel();
					Intent lp = new Intent(AlReader3Activity.this,
							AlReader3Top.class);

					lp.putExtra("LAST", true);
					startActivity(lp);
				}
			});

			prof_next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCustomCommand(5, 0);
					prof_next.setText(QuickOptions.getNextTitle());
					prof_cur.setText(QuickOptions.getTitle());
					prof_prev.setText(QuickOptions.getPrevTitle());
				}

			});

			prof_prev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCustomCommand(40, 0);
					prof_next.setText(QuickOptions.getNextTitle());
					prof_cur.setText(QuickOptions.getTitle());
					prof_prev.setText(QuickOptions.getPrevTitle());
				}

			});

			btn_prof_prev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCustomCommand(40, 0);
				}
			});

			btn_prof_next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCustomCommand(5, 0);
				}

			});

			WindowManager.LayoutParams wmlp4 = scrolldialog.getWindow()
					.getAttributes();

			wmlp4.gravity = Gravity.BOTTOM;

			scrolldialog.getWindow().setAttributes(wmlp4);

			return scrolldialog;
		}

		// Tune options shown as check boxes. Clicks change tvals in place, and only OK passes it
		// to setTuneCheckArray and relays out the page.
		case 20: {
			builder.setTitle(2131624378);
			builder.setCancelable(true);

			final boolean[] tvals = AlApp.ourInstance.getTuneCheckArray();

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
							AlApp.ourInstance.setTuneCheckArray(tvals);

							view.setRecalc(8, -1, 0);
						}
					});

			builder.setMultiChoiceItems(AlApp.ourInstance.getTuneStringArray(),
					tvals, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1,
								boolean arg2) {
							tvals[arg1] = arg2;
						}
					});

			return builder.create();
		}

		// Font list for the main text. OK rebuilds the fonts and relays out the page, while the
		// cancel handler receives the font name read when the dialog opened.
		case 21: {
			final View selectionView8 = getLayoutInflater().inflate(2131427364,
					(ViewGroup) findViewById(2131296405));
			final ListView listone = (ListView) selectionView8
					.findViewById(2131296653);

			builder.setView(selectionView8);
			builder.setTitle(2131624958);
			builder.setCancelable(true);

			final String[] varr = AlFont.getAllFont();

			final String curValue = ProfileManager.getFontName(0);

			final ArrayAdapterSingleChoice adapter_array = new ArrayAdapterSingleChoice(
					this, varr,
					AlFont.getFontNumber(ProfileManager.getFontName(0)));

			listone.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listone.setAdapter(adapter_array);

			listone.setSelection(AlFont.getFontNumber(ProfileManager.getFontName(0)));

			listone.setOnItemClickListener(new AlReader3Activity$31(this, adapter_array));

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new AlReader3Activity$32(this, curValue));
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							AlFont.reCreateAll();

							view.setRecalc(8, -1, 0);
						}
					});

			AlertDialog adialog = builder.create();

			WindowManager.LayoutParams wmlp8 = adialog.getWindow()
					.getAttributes();

			wmlp8.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

			// The window is 65 percent by 75 percent of the shorter screen side; on a 1080x1920
			// screen that is 702 by 810 pixels.
			wmlp8.width = (int) (Math.min(AlApp.main_metrics.heightPixels,
					AlApp.main_metrics.widthPixels) * 0.65f);
			wmlp8.height = (int) (Math.min(AlApp.main_metrics.heightPixels,
					AlApp.main_metrics.widthPixels) * 0.75f);

			adialog.getWindow().setAttributes(wmlp8);

			return adialog;
		}
		// E-ink setting list. Labels and stored values come from two parallel string arrays. The
		// checked row is the one whose value equals PrefManager.getEINKMax as text, or the first
		// row when none does.
		case 22: {

			builder.setTitle(2131624999);
			builder.setCancelable(true);

			String[] s_eink = rs.getStringArray(2130903069);
			final String[] s_eink_values = rs.getStringArray(2130903070);
			int ccur_item = 0;

			for (int i = 0; i < s_eink_values.length; i++)
				if (Integer.toString(PrefManager.getEINKMax()).contentEquals(s_eink_values[i])) {
					ccur_item = i;
					break;
				}

			// Picking a row stores its value as an int in pref_eink_max and closes the dialog.
			DialogInterface.OnClickListener fss_ = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					PrefManager.setInt(R.string.pref_eink_max, Integer
							.parseInt(s_eink_values[item]));

					dialog.cancel();
				}
			};

			builder.setSingleChoiceItems(s_eink, ccur_item, fss_);

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
						}
					});
			return builder.create();
		}

		// Three-item menu shown by action 92.
		case 23: {
			builder.setCancelable(true);
			builder.setTitle(2131624048);

			String partnames1[] = new String[3];

			partnames1[0] = rs.getString(2131625288);
			partnames1[1] = rs.getString(2131624050);
			partnames1[2] = rs.getString(2131624106);

			DialogInterface.OnClickListener mDialogClickListener1 = new AlReader3Activity$18(this);

			builder.setItems(partnames1, mDialogClickListener1);

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();
		}

		// Two-choice dialog for action 98. Back and outside touches do not close it; only its
		// cancel button does.
		case 25:
			builder.setCancelable(false);
			builder.setTitle(2131624077);
			builder.setItems(new String[] { rs.getString(2131624078), rs.getString(2131624079) },

			new AlReader3Activity$27(this));
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			return builder.create();

		case 26:
			builder.setTitle(2131624761);
			builder.setMessage(rs.getString(2131624877) + "\r\n"
					+ AlApp.linkPressed.lnk);
			builder.setCancelable(true);

			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}

					});

			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

							openFileLink();
						}

					});

			return builder.create();

		// Shown by requestWifi. OK opens the wireless settings screen when one exists.
		case 27:
			builder.setTitle(2131624761);
			builder.setMessage(rs.getString(2131624838));
			builder.setCancelable(true);
			builder.setPositiveButton(rs.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								AlReader3Activity.this
										.startActivity(new Intent(
												Settings.ACTION_WIRELESS_SETTINGS));
							} catch (ActivityNotFoundException e) {
							}
							dialog.cancel();
						}
					});
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();

		// Eleven-item menu shown by action 71.
		case 28: {
			String partnames2[] = new String[11];
			partnames2[0] = rs.getString(2131624747);
			partnames2[1] = rs.getString(2131624744);
			partnames2[2] = rs.getString(2131624739);
			partnames2[3] = rs.getString(2131624740);
			partnames2[4] = rs.getString(2131624737);
			partnames2[5] = rs.getString(2131624746);
			partnames2[6] = rs.getString(2131624102);
			partnames2[7] = rs.getString(2131625288);
			partnames2[8] = rs.getString(2131625289);
			partnames2[9] = rs.getString(2131624743);
			partnames2[10] = rs.getString(2131624080);

			builder.setTitle(2131624745);
			builder.setCancelable(true);
			builder.setItems(partnames2, new AlReader3Activity$34(this));
			builder.setNegativeButton(rs.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			return builder.create();
		}

		}
		return null;
	}

	/**
	 * Inflates the menu and pins items 4 and 5 to the action bar, so the menu resource needs at
	 * least six items. Without touch, the submenu of item 3 is rebuilt with ten items whose ids
	 * onOptionsItemSelected maps to actions.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.e("MENU_ACTION", "30 STEP");
		super.onCreateOptionsMenu(menu);
		Log.e("MENU_ACTION", "31 STEP");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		Log.e("MENU_ACTION", "32 STEP" + (menu != null ? "1" : "0"));

		APIWrap.showAsAction((menu.getItem(4)),
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		Log.e("MENU_ACTION", "33 STEP");
		APIWrap.showAsAction((menu.getItem(5)),
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		Log.e("MENU_ACTION", "34 STEP");

		myMenu = menu;

		if (!AlApp.is_touch) {
			Log.e("MENU_ACTION", "35 STEP");
			MenuItem amiItem = menu.getItem(3);

			SubMenu amenu = amiItem.getSubMenu();

			if (amenu != null) {
				Log.e("MENU_ACTION", "36 STEP");
				amenu.clear();
				amenu.add(Menu.NONE, 2131296674,
						Menu.NONE, 2131624747);
				amenu.add(Menu.NONE, 2131296671,
						Menu.NONE, 2131624744);
				amenu.add(Menu.NONE, 2131296678,
						Menu.NONE, 2131624750);
				amenu.add(Menu.NONE, 2131296667,
						Menu.NONE, 2131624739);
				amenu.add(Menu.NONE, 2131296668,
						Menu.NONE, 2131624740);
				amenu.add(Menu.NONE, 2131296665,
						Menu.NONE, 2131624737);
				amenu.add(Menu.NONE, 2131296673,
						Menu.NONE, 2131624746);
				amenu.add(Menu.NONE, 2131296384,
						Menu.NONE, 2131625289);
				amenu.add(Menu.NONE, 2131296383,
						Menu.NONE, 2131625288);
				amenu.add(Menu.NONE, 2131296670,
						Menu.NONE, 2131624743);

			}

		}

		Log.e("MENU_ACTION", "37 STEP" + ((myMenu != null) ? "1" : "0"));

		APIWrap.setMenuColor(myMenu);

		Log.e("MENU_ACTION", "38 STEP");

		return true;
	}

	/**
	 * Runs one action code. Bits 28 to 31 (ext) and 24 to 27 (ext2) of the word carry values for
	 * brightness and page-turn recalcs, and the low 24 bits are the action. keyCode 3 or 4 remaps
	 * actions 1 to 9 to the actions stored for two sets of external buttons. Always returns true.
	 */
	public boolean onCustomCommand(int action, int keyCode) {

		// Example: 0x02000011 gives ext2 0x02000000 and action 17, which turns the page with
		// setRecalc(2, -1, ext2).
		int ext = action & 0xf0000000;
		int ext2 = action & 0xf000000;
		action &= 0xffffff;

		// keyCode 3 and 4 select one of two sets of configurable external buttons
		switch (keyCode) {
		case 3:
			switch (action) {
			case 1:
				action = PrefManager.getInt(2131624687);
				break;
			case 2:
				action = PrefManager.getInt(2131624688);
				break;
			case 3:
				action = PrefManager.getInt(2131624689);
				break;
			case 4:
				action = PrefManager.getInt(2131624690);
				break;
			case 5:
				action = PrefManager.getInt(2131624691);
				break;
			case 6:
				action = PrefManager.getInt(2131624692);
				break;
			case 7:
				action = PrefManager.getInt(2131624693);
				break;
			case 8:
				action = PrefManager.getInt(2131624694);
				break;
			case 9:
				action = PrefManager.getInt(2131624695);
				break;
			}
			break;
		case 4:
			switch (action) {
			case 1:
				action = PrefManager.getInt(2131624678);
				break;
			case 2:
				action = PrefManager.getInt(2131624679);
				break;
			case 3:
				action = PrefManager.getInt(2131624680);
				break;
			case 4:
				action = PrefManager.getInt(2131624681);
				break;
			case 5:
				action = PrefManager.getInt(2131624682);
				break;
			case 6:
				action = PrefManager.getInt(2131624683);
				break;
			case 7:
				action = PrefManager.getInt(2131624684);
				break;
			case 8:
				action = PrefManager.getInt(2131624685);
				break;
			case 9:
				action = PrefManager.getInt(2131624686);
				break;
			}
			break;
		}

		// Screen mode 3 is the CustomAnimate mode. Its pause, speed and stop actions act on
		// CustomAnimate and are then dropped, 16 and 18 only stop the next shift, and 20, 21, 23
		// and 71 pass through. Other actions stop CustomAnimate and run when bit 0x200 of the
		// setting is set; otherwise they are refused with a toast.
		if (AlApp.getScreenMode() == 3) {
			switch (action) {
			case 7:
				CustomAnimate.pauseAS();
				action = 0;
				break;
			case 17:
				CustomAnimate.incASSpeed();
				view.setPaintTuneValue(3);
				action = 0;
				break;
			case 19:
				CustomAnimate.decASSpeed();
				view.setPaintTuneValue(3);
				action = 0;
				break;
			case 16:
			case 18:
				view.disableNextShift();
				action = 0;
				break;
			case 45:
				Toast.makeText(AlReader3Activity.this, R.string.s_Not_Used,
						Toast.LENGTH_SHORT).show();
				action = 0;
				break;
			case 54:
				CustomAnimate.stopAS0();
				setKeepScreen0(isNeedKeepBacklight());
				view.setRecalc(1, -1, ext2);
				action = 0;
				break;
			case 20:
			case 21:
			case 23:
			case 71:
				break;
			default:
				if ((PrefManager.getInt(2131624588) & 0x200) != 0) {
					CustomAnimate.stopAS0();
					setKeepScreen0(isNeedKeepBacklight());
				} else {
					view.disableNextShift();
					Toast.makeText(AlReader3Activity.this,
							R.string.s_Not_Used, Toast.LENGTH_SHORT).show();
					action = 0;
				}

				break;
			}
		} else if (AlApp.getScreenMode() == 4) {
			// Screen mode 4 is speech and follows the same pattern with TTSData. Action 91 stops
			// speech and jumps to the calculator's start point. Other actions either stop speech
			// first or are refused, decided by the same 0x200 bit.
			switch (action) {
			case 7:
				TTSData.pauseTTS();
				action = 0;
				break;
			case 17:
				TTSData.incSpeed();
				action = 0;
				break;
			case 19:
				TTSData.decSpeed();
				action = 0;
				break;
			case 16:
			case 18:
				action = 0;
				break;
			case 45:
				Toast.makeText(AlReader3Activity.this, R.string.s_Not_Used,
						Toast.LENGTH_SHORT).show();
				action = 0;
				break;
			case 91:
				TTSData.stopTTS();
				setKeepScreen0(isNeedKeepBacklight());
				view.setRecalc(1, AlApp.main_calc.getStartPoint(), 0);
				action = 0;
				break;
			case 20:
			case 21:
			case 23:
			case 71:
				break;
			default:
				if ((PrefManager.getInt(2131624588) & 0x200) != 0) {
					TTSData.stopTTS();
					setKeepScreen0(isNeedKeepBacklight());
					view.setRecalc(1, -1, ext2);
				} else {
					Toast.makeText(AlReader3Activity.this,
							R.string.s_Not_Used, Toast.LENGTH_SHORT).show();
					action = 0;
				}

				break;
			}
		}
		// Action 0, or any code not listed, does nothing.
		switch (action) {
		// Opens the five-item open menu, dialog 15.
		case 1:
			newUpdatePosition = true;
			removeDialog(15);
			showDialog(15);
			break;
		// Opening options clears the back stack and sets PrefManager.needRead for the return.
		case 2:
		case 76:
			AlStack.clearPrevPosition();
			startActivityForResult(new Intent(this, AlReader3Options.class),
					AlReader3Activity.REQUEST_OPTIONS);
			PrefManager.needRead = true;
			break;
		case 3:
		case 41:
			removeDialog(9);
			showDialog(9);
			break;
		// Screen mode 2 uses recalc code 11, and other modes use code 10.
		case 4:
			view.setRecalc(
					(AlApp.getScreenMode() != 2 ? 10
							: 11), -1, 0);
			break;
		// A profile step reapplies brightness from the new profile. The tune overlay appears only
		// with more than two profiles.
		case 5:

			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			ProfileManager.changeProfileNext0();
			setBrightnessLevel(BRIGHTNESS_READINI, 0);

			if (PrefManager.getCountProfiles() > 2) {
				view.setPaintTuneValue(7);
			}
			break;
		// Touch devices get the tree view of the contents. Without contents, a toast is shown
		// instead.
		case 6:
			if (AlApp.ourInstance.isContentPresent()) {
				newUpdatePosition = true;
				startActivityForResult((AlApp.is_touch
						? new Intent(this, AlReader3TreeContent.class)
						: new Intent(this, AlReader3Content.class)).putExtra("LAST", true),
						REQUEST_CONTENT);
			} else
				Toast.makeText(this, 2131624827,
						Toast.LENGTH_SHORT).show();
			break;
		case 7:
			newUpdatePosition = true;
			setFullScreen(((AlApp.in_fullscreen == 0) ? true : false), true);
			break;
		// The file info screen is started with REQUEST_CHANGECP, so its OK result leads to the
		// code page dialog.
		case 8:
			startActivityForResult(new Intent(this, AlReader3FileInfo.class), REQUEST_CHANGECP);
			break;
		// Action 9 jumps to position 0 with recalc code 6, the same jump code that goto results
		// use. Action 10 uses recalc code 9.
		case 9:
			view.setRecalc(6, 0, 0);
			break;
		case 10:
			view.setRecalc(9, 0, 0);
			break;
		case 11:
			AlApp.ourInstance.goNextContent();
			break;
		case 12:
			AlApp.ourInstance.goPrevContent();
			break;
		case 13:
			if (AlApp.ourInstance.canViewSource()) {
				startActivity(new Intent(this, AlSrcView.class));
			} else
				Toast.makeText(this, R.string.s_emptychangecodepage,
						Toast.LENGTH_SHORT).show();
			break;
		// Font, line spacing and width changes share one pattern. A refused change only shows the
		// tune overlay. An accepted one clears the back stack, forces a status refresh, rebuilds
		// the fonts where sizes change, and relays out with setRecalc(8, ...).
		case 14:
			if (!ProfileManager.incFont())
				view.setPaintTuneValue(2);
			else {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				view.setRecalc(8, -1, 0);
				view.setPaintTuneValue(2);
			}
			break;
		case 15:
			if (!ProfileManager.decFont())
				view.setPaintTuneValue(2);
			else {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				view.setRecalc(8, -1, 0);
				view.setPaintTuneValue(2);
			}
			break;
		// Page moves 16 to 19 use recalc codes 3, 2, 5 and 4; 17 and 19 also pass ext2 along.
		case 16:
			view.setRecalc(3, -1, 0);
			break;
		case 17:
			view.setRecalc(2, -1, ext2);
			break;
		case 18:
			view.setRecalc(5, -1, 0);
			break;
		case 19:
			view.setRecalc(4, -1, ext2);
			break;
		// A refused step leads to dialog 3, which offers to turn on app-controlled backlight.
		case 20:
			if (!setBrightnessLevel(BRIGHTNESS_VALUEPLUS, (ext >> 28)))
				showDialog(3);
			else
				view.setPaintTuneValue(1);
			break;
		// The value passed with the minus step comes from bits 24 and 25 of the action word, so it
		// is 0 to 3.
		case 21:
			if (!setBrightnessLevel(BRIGHTNESS_VALUEMINUS, ((ext2 & 0x3000000) >> 24)))
				showDialog(3);
			else
				view.setPaintTuneValue(1);
			break;
		// Steps through the rotation cycles described at setRotateScreen.
		case 22:
			newUpdatePosition = true;
			if (!setRotateScreen(-1))
				showDialog(4);
			break;
		// Builds a new table menu on each call and keeps it in tableMenu.
		case 23:

			tableMenu = DialogReaderTableMenu.create(this, DeviceInfo.currentDevice.IsSmallScreen() ? new OnyxMenuNew()
	               : new OnyxMenuNew());

			tableMenu.show();

			break;
		case 24:
			view.setRecalc(12, -1, 0);
			break;
		case 25:
			view.setRecalc(13, -1, 0);
			break;
		case 26:
			view.setRecalc(14, -1, 0);
			break;
		case 27:
			view.setRecalc(15, -1, 0);
			break;
		case 28:
			if (!ProfileManager.incInterline(true))
				view.setPaintTuneValue(6);
			else {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				view.setRecalc(8, -1, 0);
				view.setPaintTuneValue(6);
			}
			break;
		case 29:
			if (!ProfileManager.incInterline(false))
				view.setPaintTuneValue(6);
			else {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				view.setRecalc(8, -1, 0);
				view.setPaintTuneValue(6);
			}
			break;
		// Sends the task to the background without finishing the activity.
		case 30:
			moveTaskToBack(false);
			break;
		// Actions 31 and 32 act only when isBookOpened returns 2, the state this class treats as a
		// loaded book.
		case 31:
			if (AlApp.ourInstance.isBookOpened() == 2) {
				removeDialog(5);
				showDialog(5);
			}
			break;
		case 32:
			if (AlApp.ourInstance.isBookOpened() == 2) {
				removeDialog(6);
				showDialog(6);
			}
			break;
		case 33:
			// With bit 0x200000 of a_large set, the reader closes after 300 ms without
			// asking. Otherwise dialog 11 asks first.
			if ((PrefManager.getInt(R.string.a_large) & 0x200000) != 0) {
				handlerRE.postDelayed(delayedRunnable, 300L);
			} else {
				showDialog(11);
			}
			break;
		case 37:
			startActivity(new Intent(this, AlReader3Backup.class));

			PrefManager.needRead = true;
			break;
		case 38:
			backlightONOFF();
			break;
		case 39:
			lockTouch();
			break;
		case 40:
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			ProfileManager.changeProfilePrev0();
			setBrightnessLevel(BRIGHTNESS_READINI, 0);

			if (PrefManager.getCountProfiles() > 2)
				view.setPaintTuneValue(7);
			break;
		case 42:
			taskManager.setupTask(new Task(16),
					null);
			break;
		case 43:
			taskManager.setupTask(new Task(17),
					null);
			break;
		case 44:
			if (AlApp.ourInstance.canEditable()) {
				AlApp.ourInstance.getSourceText(AlApp.linkPressed);
				AlApp.ourInstance.prepareForEdit(AlApp.linkPressed);

				startActivityForResult(new Intent(this,
						AlReader3Edit.class), REQUEST_EDIT);
			} else
				Toast.makeText(this, R.string.s_emptychangecodepage,
						Toast.LENGTH_SHORT).show();
			break;
		// The pressed word range is copied into fMark0 before the dictionary lookup, and the page
		// is redrawn afterwards.
		case 45:
			AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
			AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			send2Dict(AlApp.linkPressed.lnk, false);
			view.setRecalc(1, -1, 0);
			break;
		// Toggles word-selection mode 1. Without touch, the first word is preselected so the DPAD
		// keys have a starting point.
		case 46:
			AlApp.setScreenMode(AlApp.getScreenMode() != 1 ? 1 : 0);
			if (!AlApp.is_touch) {
				AlApp.main_calc.selectFirstWord();
				view.setRecalc(1, -1, 0);
			}
			vis_background.invalidate();
			break;
		// Gamma and weight changes redraw with code 1 only, with no relayout.
		case 49:
			if (!ProfileManager.incGamma())
				view.setPaintTuneValue(5);
			else {
				view.setRecalc(1, -1, 0);
				view.setPaintTuneValue(5);
			}
			break;
		case 50:
			if (!ProfileManager.decGamma())
				view.setPaintTuneValue(5);
			else {
				view.setRecalc(1, -1, 0);
				view.setPaintTuneValue(5);
			}
			break;
		case 51:
			if (!ProfileManager.incWeight())
				view.setPaintTuneValue(4);
			else {
				view.setRecalc(1, -1, 0);
				view.setPaintTuneValue(4);
			}
			break;
		case 52:
			if (!ProfileManager.decWeight())
				view.setPaintTuneValue(4);
			else {
				view.setRecalc(1, -1, 0);
				view.setPaintTuneValue(4);
			}
			break;
		// Task 19 runs only when the current book is an archive.
		case 53:
			if (AlApp.ourInstance.currentBookIsArchive()) {
				taskManager.setupTask(new Task(19),
						null);
			} else
				Toast.makeText(this, R.string.s_emptychangecodepage,
						Toast.LENGTH_SHORT).show();
			break;
		// Starts screen mode 3 with CustomAnimate and keeps the screen on. It ends through the
		// mode 3 handling above or the back key.
		case 54:
			AlApp.setScreenMode(3);
			setKeepScreen0(true);
			view.setRecalc(2, -1, ext2);
			break;
		case 55:
			setStatusBarOnOff();
			view.setRecalc(1, -1, 0);
			break;
		case 56:
			if (!ProfileManager.incWidth())
				view.setPaintTuneValue(8);
			else {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				view.setRecalc(8, -1, 0);
				view.setPaintTuneValue(8);
			}
			break;
		case 57:
			if (!ProfileManager.decWidth())
				view.setPaintTuneValue(8);
			else {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				view.setRecalc(8, -1, 0);
				view.setPaintTuneValue(8);
			}
			break;
		// Actions 59 and 67 to 70 open the recent, file, favorites, catalog and network screens.
		// Each is started for a result that onActivityResult handles.
		case 59:
			newUpdatePosition = true;
			startActivityForResult(
					new Intent(this, AlReader3GridRecent.class)
							.putExtra("LAST", true), REQUEST_RECENTLIST);
			break;
		// Opens the quote screen with the current work text; its result is saved through Task 21.
		case 60:
			if (AlApp.ourInstance.isBookOpened() == 2) {
				Intent cite = new Intent(this, AlReader3Cite.class);
				cite.putExtra("text",
						AlApp.ourInstance.getWorkText(AlApp.linkPressed));
				startActivityForResult(cite, REQUEST_CITE);
			}
			break;
		// Action 61 also copies the pressed word range into fMark0 before the bookmark screen
		// opens.
		case 64:
		case 61:

			if (AlApp.ourInstance.isBookOpened() == 2) {
				Intent cite = new Intent(this, AlReader3Bookmark.class);
				cite.putExtra("text",
						AlApp.ourInstance.getWorkText(AlApp.linkPressed));

				if (action == 61) {
					AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
					AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
				}

				startActivityForResult(cite, REQUEST_BOOKMARK);
			}
			break;
		case 62:
			addShortcutBook();
			break;
		case 63:
			if ((AlApp.ourInstance.isBookOpened() == 2)
					&& (AlApp.ourInstance.getCountBookmark() > 0)) {
				newUpdatePosition = true;
				startActivityForResult(new Intent(this,
						AlReader3ReadBookmark.class), REQUEST_VIEWBOOKMARK);
			} else
				Toast.makeText(this, R.string.s_Not_Bookmark,
						Toast.LENGTH_SHORT).show();
			break;
		// Quick bookmark with no screen: the work text is saved through Task 22.
		case 65:
			if (AlApp.ourInstance.isBookOpened() == 2) {
				String text = AlApp.ourInstance.getWorkText(AlApp.linkPressed);

				if (text != null) {

					// Example: a 200-character text keeps its first 128 characters plus an
					// ellipsis, 129 characters in all.
					if (text.length() > 128) {
						text = text.substring(0, 128) + "\u2026";
					}

					// When bit 0x800000 is set, the pressed word range is also marked on the page.
					if ((PrefManager.getInt(2131624588) & 0x800000) != 0) {
						AlApp.addMarker(AlApp.linkPressed.word_start0,
								AlApp.linkPressed.word_end0, true);
						view.setRecalc(1, -1, 0);
					}
					taskManager.setupTask(new Task(22),
							text);

				}
			}
			break;
		case 66:
			setButtonPanelOnOff();
			view.setRecalc(1, -1, 0);
			break;
		case 67:
			newUpdatePosition = true;
			startActivityForResult(new Intent(this, AlReader3GridOpenFile.class)
					.putExtra("LAST", true), REQUEST_OPENFILE);
			break;
		case 68:
			if (AlApp.ourInstance.getCountFavor() > 0) {
				newUpdatePosition = true;
				startActivityForResult(new Intent(this, AlReader3GridFavor.class)
						.putExtra("LAST", true), REQUEST_FAVOR);
			} else
				Toast.makeText(this, R.string.s_notfavors, Toast.LENGTH_SHORT)
						.show();
			break;
		case 69:
			newUpdatePosition = true;
			startActivityForResult(
					new Intent(this, AlReader3GridCatalog.class).putExtra("LAST", true),
					REQUEST_CATALOG);
			break;
		case 70:
			newUpdatePosition = true;
			startActivityForResult(new Intent(this, AlReader3GridNet.class).putExtra("LAST", true),
					REQUEST_NETLIB);
			break;
		case 71:
			removeDialog(28);
			showDialog(28);
			break;
		case 72:
			if (AlApp.ourInstance.isBookOpened() == 2)
				showDialog(16);
			break;
		case 73:
			if (AlApp.ourInstance.canChangeCodePage()) {
				AlApp.ourInstance.setBookPosition(1);
				removeDialog(0);
				showDialog(0);
			} else
				Toast.makeText(this, R.string.s_emptychangecodepage,
						Toast.LENGTH_SHORT).show();
			break;
		// Adds the book to favorites through Task 30 with its favorite name and file name; nothing
		// happens if either is null.
		case 74:

			if (AlApp.ourInstance.isBookOpened() == 2) {
				String data[] = new String[2];
				data[0] = AlApp.ourInstance.getFavorName();
				data[1] = AlApp.ourInstance.getOpenFileName();
				if ((data[0] != null) && (data[1] != null))
					taskManager.setupTaskArr(new Task(30), data);
			}
			break;
		// Switches the low two bits of this setting between 2 and 0. onResume and onTaskComplete
		// read these bits as the sync mode: 1 reads a sync file and 2 reads from the network.
		// Example: 5 (bits 01) becomes 6, and 6 becomes 4.
		case 75:
			int v = PrefManager.getInt(2131624589);

			if ((v & 0x3) == 2)
				v &= ~0x3;
			else
				v = v & ~0x3 | 2;

			PrefManager.setInt(2131624589, v);
			view.setPaintTuneValue(9);

			break;
		case 77:
			if (AlApp.ourInstance.isBookOpened() == 2) {
				String f = AlApp.ourInstance.getOpenFileName();
				Intent booksinfo = new Intent(this, AlReader3Properties.class);
				booksinfo.putExtra("LAST", f);
				booksinfo.putExtra("NA", true);

				startActivity(booksinfo);
			}
			break;
		// The tune dialog opens only when the format allows tuning.
		case 78:
			if (AlApp.ourInstance.canChangeTune()) {
				AlApp.ourInstance.setBookPosition(1);
				removeDialog(20);
				showDialog(20);
			} else
				Toast.makeText(this, R.string.s_emptychangecodepage,
						Toast.LENGTH_SHORT).show();
			break;
		// Actions 79 to 82 set the fixed rotations 4 to 7: portrait, landscape, and their reversed
		// forms.
		case 79:
			setRotateScreen(4);
			break;
		case 80:
			setRotateScreen(5);
			break;
		case 81:
			setRotateScreen(6);
			break;
		case 82:
			setRotateScreen(7);
			break;
		// Actions 83 to 85 set line spacing values 4, 6 and 12 directly and relay out the page.
		case 83:

			ProfileManager.setInterline(4);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			view.setRecalc(8, -1, 0);
			view.setPaintTuneValue(6);
			break;
		case 84:

			ProfileManager.setInterline(6);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			view.setRecalc(8, -1, 0);
			view.setPaintTuneValue(6);
			break;
		case 85:

			ProfileManager.setInterline(12);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			view.setRecalc(8, -1, 0);
			view.setPaintTuneValue(6);
			break;
		case 86:

			ProfileManager.toggleBold();
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			view.setRecalc(8, -1, 0);
			break;
		case 87:
			removeDialog(21);
			showDialog(21);
			break;
		// Action 88 turns two-page layout off and 89 turns it on; then the fonts are rebuilt and
		// the page is relaid out.
		case 88:
		case 89:
			ProfileManager.setTwoPage(action == 89);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			view.setRecalc(8, -1, 0);
			break;
		case 90:
			removeDialog(22);
			showDialog(22);
			break;
		// The screen is kept on only when speech actually started.
		case 91:
			if (TTSData.startTTS(this)) {
				setKeepScreen0(true);
				if (tableMenu != null)
					tableMenu.updateTtsPlayMenu();
			}
			break;
		case 92:
			removeDialog(23);
			showDialog(23);
			break;
		// Toggles a bookmark on the current page. If the calculator reports a bookmark here, it is
		// deleted from favorites; otherwise a quick bookmark is added as in action 65.
		case 93:
			if (AlApp.ourInstance.isBookOpened() == 2) {
				int isBookmark = AlApp.main_calc.getIsBookmark();
				if (isBookmark != -1) {
					String openFileName = AlApp.ourInstance.getOpenFileName();
					if (openFileName != null) {
						if (AlApp.getMainFavor().BookmarkdelDeletedNum(isBookmark, openFileName))
							view.setRecalc(1, -1, 0);
						else
							Toast.makeText(this, AlApp.main_resource.getString(2131624152),
									Toast.LENGTH_SHORT).show();
					}
					break;
				}

				String text = AlApp.ourInstance.getWorkText(AlApp.linkPressed);

				if (text != null) {

					if (text.length() > 128) {
						text = text.substring(0, 128) + "\u2026";
					}

					if ((PrefManager.getInt(2131624588) & 0x800000) != 0) {
						AlApp.addMarker(AlApp.linkPressed.word_start0,
								AlApp.linkPressed.word_end0, true);
						view.setRecalc(1, -1, 0);
					}
					taskManager.setupTask(new Task(22),
							text);

				}
			}
			break;
		case 94:
			setRotateScreen(-2);
			break;
		// Actions 95 to 97 toggle margin groups 1 to 3 and relay out the page.
		case 95:
			ProfileManager.toggleMargins(1);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			view.setRecalc(8, -1, 0);
			break;
		case 96:
			ProfileManager.toggleMargins(2);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			view.setRecalc(8, -1, 0);
			break;
		case 97:
			ProfileManager.toggleMargins(3);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			view.setRecalc(8, -1, 0);
			break;
		case 98:
			removeDialog(25);
			showDialog(25);
			break;
		case 99:
			ProfileManager.toggleIndent();
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			view.setRecalc(8, -1, 0);
			break;
		// Actions 100 and 101 rebuild the fonts and relay out the page; 101 also shows the
		// font-size overlay.
		case 100:
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			view.setRecalc(8, -1, 0);
			break;
		case 101:
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			view.setRecalc(8, -1, 0);
			view.setPaintTuneValue(2);
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Releases what onCreate set up. The battery and time receivers were already released in
	 * onPause.
	 */
	@Override
	public void onDestroy() {
		EpdController.setForcePartialUpdate(view, false);
		AlApp.unregisterActivity();
		taskManager.dismissAllDialog();
		unregisterReceiver(shutdownReceiver);
		unregisterReceiver(mediaReceiver);

		super.onDestroy();
	}

	/**
	 * Turns key presses into action codes. The menu key and key code 187 open the table menu, and
	 * back first leaves special screen modes. Other keys look up their stored action; without a
	 * touch screen, the DPAD keys first move selections or links. A consumed press sets
	 * keyDownPresent so onKeyUp swallows the release.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While glsfv has taps disabled, every key press is swallowed.
		if ((glsfv != null)&& (!glsfv.isTapsEnable())) {
			keyDownPresent = true;
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			onCustomCommand(23, 0);
			keyDownPresent = true;
			return true;
		}

		long curtime = event.getEventTime();

		boolean correct_key = true;

		// Debounce: a fresh press counts only when more than 100 ms have passed since the last
		// accepted press. A repeat counts only after 150 ms on device type 0, or 1000 ms on other
		// devices. Example: repeats every 50 ms on device type 0 let about every fourth one
		// through.
		if (event.getRepeatCount() == 0) {
			if (curtime - lastkeyevent > 100)
				correct_key = true;
			else
				correct_key = false;
			if (correct_key) {
				lastkeyevent = curtime;
			}
		} else {
			if (curtime - lastkeyevent > (AlApp.isDevice0() == 0 ? 150 : 1000))
				correct_key = true;
			else
				correct_key = false;
			if (correct_key) {
				lastkeyevent = curtime;
			}
		}

		// Key code 187 also opens the table menu, after the debounce bookkeeping above.
		if (keyCode == 187) {
			onCustomCommand(23, 0);
			keyDownPresent = true;
			return true;
		}

		int nnewact = 0;

		// Back first ends the CustomAnimate mode, speech, word selection or text selection. The
		// back setting applies only when no action is assigned to back, and only on the first
		// press; otherwise the stored action runs below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (AlApp.getScreenMode() == 3) {
				CustomAnimate.stopAS0();
				setKeepScreen0(isNeedKeepBacklight());

				AlApp.setScreenMode(0);
				vis_background.invalidate();

				return true;
			} else if (AlApp.getScreenMode() == 4) {
				TTSData.stopTTS();

				vis_background.invalidate();

				return true;
			} else if (AlApp.getScreenMode() == 1) {
				AlApp.setScreenMode(0);
				vis_background.invalidate();
				return true;
			} else if (AlApp.getScreenMode() == 2) {
				view.clearSelect();
				return true;
			} else if (PrefManager.getInt(2131624546) == 0) {
				if (event.getRepeatCount() == 0) {
					// Back setting 1 steps back, or shows dialog 8 when it cannot. Setting 2 steps
					// back when possible and otherwise falls to the default. Setting 3 always
					// falls to the default, and other values show dialog 7.
					switch (PrefManager.getInt(R.string.pref_BackPressFlag0)) {
					case 1:
						if (AlStack.backwardEnable())
							onCustomCommand(27, 0);
						else
							showDialog(8);
						keyDownPresent = true;
						return true;
					case 2:
						if (AlStack.backwardEnable()) {
							onCustomCommand(27, 0);
							keyDownPresent = true;
							return true;
						}
						break;
					case 3:
						break;
					default:
						showDialog(7);
						keyDownPresent = true;
						return true;
					}
				}

				return super.onKeyDown(keyCode, event);
			}
		}

		// A key arriving with key code 0 is mapped by its DPAD scan code; other key-0 events go to
		// the default handling.
		if (keyCode == 0) {
			switch (event.getScanCode()) {
			case SONY_DPAD_UP_SCANCODE:
				keyCode = KeyEvent.KEYCODE_DPAD_UP;
				break;
			case SONY_DPAD_DOWN_SCANCODE:
				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case SONY_DPAD_LEFT_SCANCODE:
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case SONY_DPAD_RIGHT_SCANCODE:
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			nnewact = PrefManager.getInt(2131624546);
			break;
		case KeyEvent.KEYCODE_SPACE:
			nnewact = PrefManager.getInt(2131624564);
			break;
		case KeyEvent.KEYCODE_ENTER:
			nnewact = PrefManager.getInt(2131624550);
			break;
		case KeyEvent.KEYCODE_MENU:
			if ((AlApp.in_fullscreen != 0) && APIWrap.togleActionBar(this)) {
				keyDownPresent = true;
				return true;
			}
			nnewact = 0;
			break;
		case KeyEvent.KEYCODE_SEARCH:
			nnewact = PrefManager.getInt(2131624551);
			break;
		case 151:
			if (AlApp.isDevice0() != 4)
				return super.onKeyDown(keyCode, event);
			nnewact = PrefManager.getInt(2131624543);
			break;
		case KeyEvent.KEYCODE_0:
			nnewact = PrefManager.getInt(2131624536);
			break;
		case KeyEvent.KEYCODE_1:
			nnewact = PrefManager.getInt(2131624537);
			break;
		case KeyEvent.KEYCODE_2:
			nnewact = PrefManager.getInt(2131624538);
			break;
		case KeyEvent.KEYCODE_3:
			nnewact = PrefManager.getInt(2131624539);
			break;
		case KeyEvent.KEYCODE_4:
			nnewact = PrefManager.getInt(2131624540);
			break;
		case KeyEvent.KEYCODE_5:
			nnewact = PrefManager.getInt(2131624541);
			break;
		case KeyEvent.KEYCODE_6:
			nnewact = PrefManager.getInt(2131624542);
			break;
		case KeyEvent.KEYCODE_7:
			nnewact = PrefManager.getInt(2131624543);
			break;
		case KeyEvent.KEYCODE_8:
			nnewact = PrefManager.getInt(2131624544);
			break;
		case KeyEvent.KEYCODE_9:
			nnewact = PrefManager.getInt(2131624545);
			break;
		// Without touch, left and right move the selection start in mode 2 or the selected word in
		// mode 1, and otherwise move to the previous or next link. Only when there is no link is
		// the marker cleared and the stored action used.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (!AlApp.is_touch) {
				if (AlApp.getScreenMode() == 2) {
					keyDownPresent = true;
					AlApp.main_calc.selTextStartDec();
					view.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.getScreenMode() == 1) {
					keyDownPresent = true;
					AlApp.main_calc.selectPrevWord(false);
					view.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.main_calc.isPrevLinkPresent()) {
					view.setRecalc(1, -1, 0);
					return true;
				}
				AlMarker.clear(AlApp.fMark0);
			}
			nnewact = PrefManager.getInt(2131624552);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (!AlApp.is_touch) {
				if (AlApp.getScreenMode() == 2) {
					keyDownPresent = true;
					AlApp.main_calc.selTextStartInc(true);
					view.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.getScreenMode() == 1) {
					keyDownPresent = true;
					AlApp.main_calc.selectNextWord(false);
					view.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.main_calc.isNextLinkPresent()) {
					view.setRecalc(1, -1, 0);
					return true;
				}
				AlMarker.clear(AlApp.fMark0);
			}
			nnewact = PrefManager.getInt(2131624557);
			break;
		// Without touch, center opens the selection menu in mode 2, looks up the word in mode 1
		// (action 45), or presses the selected link.
		case KeyEvent.KEYCODE_DPAD_CENTER:

			if (!AlApp.is_touch) {
				if (AlApp.getScreenMode() == 2) {
					keyDownPresent = true;
					showDialog(14);
					return true;
				}

				if (AlApp.getScreenMode() == 1) {
					nnewact = 45;
					break;
				}

				if (AlApp.main_calc.isSelectedLinkPresent()) {
					keyDownPresent = true;

					// When the link at fMark0.startPos resolves, the marker is cleared and the
					// link opened; otherwise the marker is cleared and the page redrawn.
					if (AlApp.main_calc.getPosLink(AlApp.linkPressed, AlApp.fMark0.startPos)) {
						AlMarker.clear(AlApp.fMark0);

						view.linkPress(AlApp.linkPressed);
					} else {
						AlMarker.clear(AlApp.fMark0);

						view.setRecalc(1, -1, 0);
					}

					return true;
				} else {
					AlMarker.clear(AlApp.fMark0);
				}
			}

			nnewact = PrefManager.getInt(2131624548);

			break;
		// Without touch, up and down move the selection end in mode 2, or select the previous or
		// next word in mode 1.
		case KeyEvent.KEYCODE_DPAD_UP:
		case 94:
			if (!AlApp.is_touch) {
				if (AlApp.getScreenMode() == 2) {
					keyDownPresent = true;
					AlApp.main_calc.selTextEndDec();
					view.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.getScreenMode() == 1) {
					keyDownPresent = true;
					AlApp.main_calc.selectPrevWord(true);
					view.setRecalc(1, -1, 0);
					return true;
				}
			}
			nnewact = PrefManager.getInt(2131624565);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case 95:
			if (!AlApp.is_touch) {
				if (AlApp.getScreenMode() == 2) {
					keyDownPresent = true;
					AlApp.main_calc.selTextEndInc();
					view.setRecalc(1, -1, 0);
					return true;
				}
				if (AlApp.getScreenMode() == 1) {
					keyDownPresent = true;
					AlApp.main_calc.selectNextWord(true);
					view.setRecalc(1, -1, 0);
					return true;
				}
			}
			nnewact = PrefManager.getInt(2131624549);
			break;
		// Without touch, the volume and page keys are fixed to page moves 19 and 17; touch devices
		// use the stored actions.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_PAGE_UP:
		case 143:
			if (!AlApp.is_touch)
				nnewact = 19;
			else
				nnewact = PrefManager.getInt(2131624567);
			keyDownPresent = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case 144:
			if (!AlApp.is_touch)
				nnewact = 17;
			else
				nnewact = PrefManager.getInt(2131624566);
			keyDownPresent = true;
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		// Keys with no action assigned keep their default system behaviour.
		if (nnewact == 0)
			return super.onKeyDown(keyCode, event);

		// Actions outside the table are swallowed without running.
		if ((nnewact > 0) && (nnewact < ActionCommand.allAction.length)) {
			if (event.getRepeatCount() > 0) {
				// Repeats run only for actions whose ActionCommand.allAction entry has bit 0x400;
				// for other actions the repeat is swallowed.
				if ((ActionCommand.allAction[nnewact] & 0x400) == 0) {
					keyDownPresent = true;
					return true;
				} else if (AlApp.isDevice0() != 0) {
					// On devices other than type 0, a repeated 17 or 19 becomes 24 or 25, and
					// other repeatable actions are swallowed.
					switch (nnewact) {
					case 17:
						nnewact = 24;
						break;
					case 19:
						nnewact = 25;
						break;
					default:
						keyDownPresent = true;
						return true;
					}
				} else {
					// On device type 0, the eleventh and later repeats of 17 or 19 become action 0
					// and do nothing, until a fresh press resets the count.
					repeat_key_count++;
					if (repeat_key_count > 10)
						switch (nnewact) {
						case 17:
							nnewact = 0;
							break;
						case 19:
							nnewact = 0;
							break;
						}
				}
			} else
				repeat_key_count = 0;

			// A press rejected by the debounce is still consumed.
			if (correct_key)
				onCustomCommand(nnewact, 0);
			keyDownPresent = true;
			return true;
		}

		keyDownPresent = true;
		return true;
	}

	/**
	 * Swallows the release of a press that onKeyDown consumed and clears the flag for the next
	 * press.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyDownPresent) {
			keyDownPresent = false;
			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}

	/**
	 * Devices other than 3 and 8 ask to leave fullscreen while the menu is open; setFullScreen
	 * changes nothing unless forced.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		int awt = AlApp.isDevice0();

		if ((awt != 3) && (awt != 8))
			setFullScreen(false, false);

		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Opens a book passed with ACTION_VIEW to the running activity, unless it is the book already
	 * open. Any exception is logged, and the intent still goes to the superclass.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		try {

			String action;
			String data;
			String data1;
			if (DEBUG) {
				if (intent != null) {
					Log.w("newint - intent", intent.toString());
					Log.w("newint - intent action",
							intent.getAction() != null ? intent.getAction()
									: "null");
					Log.w("newint - intent flags",
							String.valueOf(intent.getFlags()));
					Log.w("newint - intent data",
							intent.getDataString() != null ? intent
									.getDataString() : "null");
				}
			}

			action = (intent != null) ? intent.getAction() : null;
			if (Intent.ACTION_VIEW.equals(action != null ? action : "null")) {
				Uri url = intent.getData();
				if (url != null) {
					data = !url.equals(Uri.parse("file:///")) ? url.getPath()
							: null;

					if (data != null) {

						data1 = url.getEncodedPath();

						Log.w("newint - int data (0)", data);
						Log.w("newint - int data (1)", data1);
					}

					if (data != null) {
						String fileName = AlApp.ourInstance.getOpenFileName();

						// The book counts as already open on a case-insensitive match with the
						// open file name, or when that name begins with the path plus ":/".
						// Example: an open "/sd/a.zip:/b.txt" and a path "/sd/a.zip" count as the
						// same book.
						boolean loadedNewBook = !(fileName != null
								&& (fileName.equalsIgnoreCase(data)
										|| fileName.startsWith(data + ":/")));

						if (loadedNewBook) {
							AlApp.main_book.setBookOpened(0);

							taskManager.setupTask(
									new Task(1),
									data);
						}
					}
				}
				// The data is cleared from the handled intent.
				intent.setData(null);
			}
		} catch (Exception e) {
			Log.w("newint - int except", "*");

			e.printStackTrace();
		}

		super.onNewIntent(intent);
	}

	/**
	 * Refreshes the status bar and header from a text position and total. The clock is set on
	 * every call, except when PrefManager.isEink0 is true; then it changes only together with the
	 * other fields. The rest is skipped when both values match the last refresh and no update is
	 * forced.
	 */
	public void onNewPosition(int old_info_pos, int old_info_all) {

		if (!PrefManager.isEink0()) {
			statusTime.setToNow();
			String stime = String.format("%02d:%02d", statusTime.hour,
					statusTime.minute);
			vis_time.setText(stime);
		}

		if ((this.old_info_pos == old_info_pos)
				&& (this.old_info_all == old_info_all) && !newUpdatePosition)
			return;
		this.old_info_pos = old_info_pos;
		this.old_info_all = old_info_all;
		newUpdatePosition = false;

		if (PrefManager.isEink0()) {
			statusTime.setToNow();
			String stime = String.format("%02d:%02d", statusTime.hour,
					statusTime.minute);
			vis_time.setText(stime);
		}

		float percentValue;
		// Example: position 2500 of 10000 shows "25.00%", and a total of 0 shows 0.
		percentValue = old_info_all > 0 ? old_info_pos * 100.0f / old_info_all
				: 0.0f;
		vis_percent.setText(String.format("%.2f%%", percentValue));
		vis_progress.setProgress(old_info_pos, old_info_all);

		int pages, curpage;
		pages = getPageSize();
		// Example: position 5000 of 20000 at 1024 per page shows "5/20".
		curpage = old_info_pos / pages;

		vis_page.setText(String.format("%d/%d", curpage + 1, old_info_all
				/ pages + 1));

		// Bit 0x40 is added to the header flags. Bit 128 is added on odd zero-based pages, so even
		// displayed pages (2, 4, ...) get it.
		String n1 = AlApp.ourInstance.getHeaderInfo(old_info_pos, pages,
				(PrefManager.getInt(R.string.pref_chapter_toc) | 0x40)
				| ((curpage & 1) != 0 ? 128 : 0));

		if (n1 == null) {
			vis_headerT.setText(null);
		} else {
			vis_headerT.setText(n1);
		}

		n1 = AlApp.ourInstance.getHeaderInfo(old_info_pos, pages,
				PrefManager.getInt(R.string.pref_status_chapter_parameters)
				| ((curpage & 1) != 0 ? 128 : 0));

		if (n1 == null) {
			vis_statuschapter.setText(null);
		} else {
			vis_statuschapter.setText(n1);
		}
	}

	/**
	 * Maps menu item ids to action codes; help and the top screen are started directly. Unknown
	 * ids return false so the system handles them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2131296383:
			return onCustomCommand(64, 0);
		case 2131296384:
			return onCustomCommand(60, 0);
		case 2131296662:
			return onCustomCommand(30, 0);
		case 2131296663:
			return onCustomCommand(37, 0);
		case 2131296664:
			return onCustomCommand(73, 0);
		case 2131296665:
			return onCustomCommand(15, 0);
		case 2131296667:
			return onCustomCommand(7, 0);
		case 2131296668:
			return onCustomCommand(14, 0);
		case 2131296669:
			return onCustomCommand(33, 0);
		case 2131296670:
			return onCustomCommand(22, 0);
		case 2131296671:
			return onCustomCommand(4, 0);
		case 2131296673:
			return onCustomCommand(54, 0);
		case 2131296674:
			return onCustomCommand(46, 0);
		case 2131296677:
			return onCustomCommand(63, 0);
		case 2131296678:
			return onCustomCommand(6, 0);
		case 2131296679:
			return onCustomCommand(10, 0);
		case 2131296680:
			return onCustomCommand(3, 0);
		case 2131296682:
			return onCustomCommand(24, 0);
		case 2131296683:
			return onCustomCommand(11, 0);
		case 2131296684:
			return onCustomCommand(26, 0);
		case 2131296685:
			return onCustomCommand(31, 0);
		case 2131296686:
			return onCustomCommand(25, 0);
		case 2131296687:
			return onCustomCommand(12, 0);
		case 2131296688:
			return onCustomCommand(27, 0);
		case 2131296689:
			return onCustomCommand(9, 0);
		case 2131296690:
			try {
				this.startActivity(new Intent(this, AlReader3Help.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		case 2131296691:
			return onCustomCommand(8, 0);
		case 2131296692:
			return onCustomCommand(5, 0);
		case 2131296693:
			return onCustomCommand(1, 0);
		case 2131296694:
			return onCustomCommand(2, 0);
		case 2131296695:
			return onCustomCommand(40, 0);
		case 2131296696:
			startActivity(new Intent(this, AlReader3Top.class).putExtra("LAST", true));
			return true;
		case 2131296697:
			return onCustomCommand(91, 0);
		default:
			return false;
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		setFullScreen((AlApp.in_fullscreen == 1), false);
		super.onOptionsMenuClosed(menu);
	}

	/**
	 * Saves state before the activity leaves the screen. It stores the book position, stops speech
	 * and CustomAnimate, releases keep-screen-on and writes all settings, and then releases the
	 * receivers registered in onResume.
	 */
	@Override
	public void onPause() {
		AlApp.incUseRegal();

		AlApp.ourInstance.setBookPosition(1);

		TTSData.stopTTS();
		CustomAnimate.stopAS0();

		setKeepScreen0(false);

		PrefManager.write_all();

		// unregisterReceiver throws for a receiver that is not registered, so each call is wrapped
		// and the exception only printed.
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (!PrefManager.isNeedWhiteTheme())
				unregisterReceiver(timeTickReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		vis_progress.resetProgress();

		AlApp.main_sync0.setNeedTrue();

		// Device type 8 shows the system status bar again when leaving.
		if (AlApp.isDevice0() == 8) {
			DeviceInfo.singleton();
			DeviceInfo.currentDevice.showSystemStatusBar(this);
		}
		super.onPause();

		if (glsfv != null)
			glsfv.onPause();

		System.gc();
	}

	/**
	 * Counts the dialog through AlApp.incUseRegal, as onPause does, before the default
	 * preparation.
	 */
	@Deprecated
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		AlApp.incUseRegal();

		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		APIWrap.setMenuColor(menu);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Rereads the settings and reapplies everything that depends on them: receivers, fullscreen,
	 * visible elements, brightness, layout and sync. Screen mode returns to 0 and marks are
	 * cleared, so CustomAnimate and speech modes do not outlast a pause.
	 */
	@Override
	public void onResume() {
		super.onResume();

		AlApp.decUseRegal();

		APIWrap.verifyLocale(this);

		AlMarker.clear(AlApp.fMark0);

		AlApp.setScreenMode(0);

		// Sync is wanted only when a book is loaded (state 2). State 255 instead loads the last
		// book through Task 2.
		AlApp.main_sync0.setNeed(AlApp.ourInstance.isBookOpened() == 2);

		if (AlApp.ourInstance.isBookOpened() == 255) {
			Log.e("onResume load last book", AlApp.shtampTime());
			taskManager.setupTask(new Task(2), null);
		}

		newUpdatePosition = true;

		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(AlApp.main_metrics);

		// The root and cache folders are read before and after read_all, so a change can be
		// checked further down.
		String oldDirH = PrefManager.getString(R.string.DIR_ROOT);
		String oldDirC = PrefManager.getString(R.string.pref_path_cache);
		PrefManager.read_all();

		String newDirH = PrefManager.getString(R.string.DIR_ROOT);
		String newDirC = PrefManager.getString(R.string.pref_path_cache);

		// status bar on top, header at the bottom
		if (PrefManager.getScreenFlag(33554432)) {
			// Both children are removed and added back in the right order: the status bar first
			// when bit 33554432 is set, the header first otherwise. The check on child 0 skips
			// this when the order is already right.
			if (vis_all1.getChildCount() > 0) {
				if (vis_all1.getChildAt(0) != vis_status) {
					vis_all1.removeView(vis_status);
					vis_all1.removeView(vis_headerL);
					vis_all1.addView(vis_status, 0);
					vis_all1.addView(vis_headerL);
				}
			}
		} else {
			if (vis_all1.getChildCount() > 0) {
				if (vis_all1.getChildAt(0) != vis_headerL) {
					vis_all1.removeView(vis_status);
					vis_all1.removeView(vis_headerL);
					vis_all1.addView(vis_headerL, 0);
					vis_all1.addView(vis_status);
				}
			}
		}

		// On API 11 or later, the hardware-acceleration flag follows APIWrap.isHardware0.
		if (AlApp.IS_API >= 11)
			getWindow()
					.setFlags(
							(APIWrap.isHardware0) ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
									: 0,
							WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		ProfileManager.reinit0();

		if ((PrefManager.getInt(R.string.a_large) & 0x400) != 0)
			vis_headerT.setLine(true);
		else
			vis_headerT.setLine(false);

		// Resuming counts as a tap, so the keep-backlight period starts again.
		lastUserTapTime = System.currentTimeMillis();
		setKeepScreen0(isNeedKeepBacklight());

		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		if ((!PrefManager.isNeedWhiteTheme())) {
			registerReceiver(timeTickReceiver, new IntentFilter(
					Intent.ACTION_TIME_TICK));
		}

		AlApp.ourInstance.resetTextBuffer();

		// in_fullscreen -1 means not yet decided, in which case main flag 1 decides; otherwise the
		// current state is forced again.
		setFullScreen(
				(AlApp.in_fullscreen == -1) ? PrefManager.getMainFlag(1)
						: (AlApp.in_fullscreen == 1), true);
		setVisibleElements();

		APIWrap.setMenuColor(myMenu);
		APIWrap.invalidateMenu(this);

		view.updateEink();

		// The page is relaid out after the settings and visibility have been applied.
		view.setRecalc(8, -1, 0);

		setBrightnessLevel(BRIGHTNESS_READINI, 0);

		APIWrap.setOnResume(this, false);

		// Sets buttonBrightness to 0 by reflection; a field missing on the platform is ignored.
		if (AlApp.isDevice0() == 0 && PrefManager.getMainFlag(4)) {
			WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
			try {
				localLayoutParams.getClass().getField("buttonBrightness")
						.set(localLayoutParams, 0);
			} catch (Exception localException) {
			}

			getWindow().setAttributes(localLayoutParams);
		}

		// Sync mode 1 reads a sync file and may offer dialog 10 at once; mode 2 reads from the
		// network in SyncPositionTask.
		if (AlApp.main_sync0.isNeed()) {
			switch (PrefManager.getInt(2131624589) & 3) {
			case 1:
				AlApp.ourInstance.readSyncFile();
				if (AlApp.main_sync0.getNewPos() != -1) {
					showDialog(10);
				}
				break;
			case 2:
				Log.e("SYNC READ", "OnResume");
				new SyncPositionTask(this, (byte) 0).execute("");
				break;
			}
		}

		if (AlApp.isDevice0() == 8)
			EpdController.invalidate(view, EpdController.UpdateMode.GC);

		// When either folder changed, dialog 18 warns if the new root is missing, unwritable or
		// not a folder, or if the new cache is missing or not a folder.
		if (((oldDirH != null) && (newDirH != null) && (!oldDirH
				.contentEquals(newDirH)))
				|| ((oldDirC != null) && (newDirC != null) && (!oldDirC
						.contentEquals(newDirC)))) {
			File file = new File(newDirH);

			File file2 = new File(newDirC);

			if (!file.exists() || !file.canWrite() || !file.isDirectory()
					|| !file2.exists() || !file2.isDirectory()) {
				showDialog(18);
			}
		}

		// glsfv is shown only when bits 4 to 7 of the animator setting equal 8 (0x80).
		if (glsfv != null) {
			glsfv.onResume();
			glsfv.setTapsEnable(true);
			glsfv.setVisibility((PrefManager.getAnimator() & 0xf0) == 128 ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * A task still running when the activity is rebuilt is handed to the next instance; onCreate
	 * picks it up.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return taskManager.retainTask();
	}

	/**
	 * Opens a book passed with ACTION_VIEW in the launch intent. Unlike onNewIntent, it does not
	 * compare it with the open book.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		try {
			String action;
			String data;
			String data0;
			Intent intent0 = this.getIntent();
			if (DEBUG) {
				if (intent0 != null) {
					Log.w("start - intent", intent0.toString());
					Log.w("start - intent action",
							intent0.getAction() != null ? intent0.getAction()
									: "null");
					Log.w("start - intent flags",
							String.valueOf(intent0.getFlags()));
					Log.w("start - intent data",
							intent0.getDataString() != null ? intent0
									.getDataString() : "null");
				}
			}

			action = (intent0 != null) ? intent0.getAction() : null;
			if (Intent.ACTION_VIEW.equals(action != null ? action : "null")) {

				Uri url = intent0.getData();
				if (url != null) {

					data = !url.equals(Uri.parse("file:///")) ? url.getPath()
							: null;
					if (data != null) {

						data0 = url.getEncodedPath();
						Log.w("start - intent data (0)", data);
						Log.w("start - intent data (1)", data0);
					}

					if (data != null) {
						Log.e("onstart", "load 1");
						AlApp.main_book.setBookOpened(0);

						Log.e("onstart", "load 2");
						taskManager
								.setupTask(new Task(1),
										data);
					}
				}
				// Clearing the data on getIntent keeps later onStart calls, such as on return from
				// another screen, from loading the book again.
				intent0.setData(null);
			}
		} catch (Exception e) {
			Log.w("start - int except", "*");

			e.printStackTrace();
		}

	}

	@Override
	protected void onStop() {
		Log.d("onStop", "ok");

		super.onStop();
	}

	/**
	 * Reacts to a finished Task by its mState code. Several result toasts are skipped after
	 * success when bit 0x10000 of the setting is set, while failures always show one. Remaining
	 * results end as a book load does: a failed load is reported, the page is drawn at the stored
	 * position, and position sync runs by mode.
	 */
	@Override
	public void onTaskComplete(Task result) {

		// A null result only refreshes the e-ink state and redraws.
		if (result == null) {
			view.updateEink();
			view.setRecalc(1, -1, 0);
			return;
		}

		// Task 27 reopens the catalog and reports AlApp.TaskResult.
		if (result.mState == 27) {

			newUpdatePosition = true;
			startActivityForResult(
					new Intent(this, AlReader3GridCatalog.class).putExtra("LAST", true),
					REQUEST_CATALOG);

			if (AlApp.isDevice0() != 0) {
				Toast.makeText(this, AlApp.TaskResult, Toast.LENGTH_LONG)
						.show();
			} else {

				// The notification uses id 0 and auto-cancel, so a new one replaces the last.
				// Tapping it reopens this activity and removes it.
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				Intent notificationIntent = new Intent(getApplicationContext(), getClass());
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setContentIntent(contentIntent)
						.setSmallIcon(2131230951)
						.setTicker(
								AlApp.main_resource.getString(2131625269))
						.setWhen(2).setAutoCancel(true)
						.setContentTitle((AlApp.main_resource.getString(2131625269))).setContentText(AlApp.TaskResult);
				mNotificationManager.notify(0, builder.build());
			}
			return;
		}

		if ((result.mState == 16)
				|| (result.mState == 17)
				|| (result.mState == 30)
				|| (result.mState == 21)) {
			if (((PrefManager.getInt(2131624589)
					& 0x10000) == 0)
					|| (!result.getResult()))
				Toast.makeText(
						this,
						!result.getResult() ? 2131624830
								: 2131624834,
						Toast.LENGTH_SHORT).show();
			return;
		}

		if (result.mState == 22) {
			if (((PrefManager.getInt(2131624589)
					& 0x10000) == 0)
					|| (!result.getResult()))
				Toast.makeText(
						this,
						!result.getResult() ? 2131624830
								: 2131624834, Toast.LENGTH_SHORT).show();

			view.setRecalc(1, -1, 0);
			return;
		}

		// Task 18 shows its toast and then, without returning, continues to the book-load handling
		// below.
		if ((result.mState == 18)
				&& (((PrefManager.getInt(2131624589) & 0x10000) == 0)
						|| (!result.getResult())))
			Toast.makeText(this,
					result.getResult() ? 2131624833
							: 2131624830,
					Toast.LENGTH_SHORT).show();

		// Find results: a start position of -1 in fMark0 means not found; otherwise recalc code 16
		// moves to the match.
		if ((result.mState == 3)
				|| (result.mState == 4)) {
			if (AlApp.fMark0.startPos == -1) {
				Toast.makeText(this, 2131624829, Toast.LENGTH_SHORT).show();
				view.setRecalc(1, -1, 0);

				return;
			} else {
				view.setRecalc(16, AlApp.fMark0.startPos, 0);
				return;
			}
		}

		// Sync result: the error toast shows AlApp.TaskResult, where onFindNewPos shows the sync
		// error text.
		if (result.mState == 33) {
			if (AlApp.main_sync0.getRes()) {
				if (AlApp.main_sync0.getNewPos() != -1)
					showDialog(10);
			} else if (AlApp.main_sync0.getError() != null)
				Toast.makeText(
						this,
						String.format("%s \"%s\"",
								AlApp.main_resource.getString(R.string.errorSync),
								AlApp.TaskResult), Toast.LENGTH_SHORT).show();
			return;
		}

		// A book state other than 2 after the task is reported as an unreadable format.
		if (AlApp.ourInstance.isBookOpened() != 2)
			Toast.makeText(this, R.string.s_incorrectformat, Toast.LENGTH_SHORT).show();

		view.updateEink();
		view.setRecalc(1, AlApp.ourInstance.getBookPosition(), 0);

		// Sync mode 0 stores the position after a load by Task 1 or Task 2; mode 1 reads the sync
		// file, and mode 2 starts a network read.
		switch (PrefManager.getInt(2131624589) & 3) {
		case 0:
			if ((AlApp.ourInstance.isBookOpened() == 2 && result.mState == 1)
					|| (result.mState == 2))
				AlApp.ourInstance.setBookPosition(1);
			break;
		case 1:
			AlApp.ourInstance.readSyncFile();
			if (AlApp.main_sync0.getNewPos() != -1)
				showDialog(10);
			break;
		case 2:
			Log.e("SYNC READ", "onTask");
			new SyncPositionTask(this, (byte) 0).execute("");
			break;
		default:
			break;
		}
	}

	/**
	 * Restarts the keep-backlight period on each touch or key.
	 */
	@Override
	public void onUserInteraction() {
		lastUserTapTime = System.currentTimeMillis();
	}

	/**
	 * TextToSpeech does not call this on the UI thread, so view work is posted there. An "END
	 * MESSAGE" utterance moves speech on with continueTTS: a next point of -1 ends speech and
	 * redraws, and any other value jumps there. Other utterances only redraw the frame.
	 */
	@Override
	public void onUtteranceCompleted(String uttId) {
		if (uttId.contentEquals("END MESSAGE")) {
			final TTSPoint t = TTSData.continueTTS();
			if (t.currentVisual == -1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						TTSData.stopTTS();

						setKeepScreen0(isNeedKeepBacklight());
						view.setRecalc(1, -1, 0);
					}
				});
			} else
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setRecalc(1, t.currentVisual, 0);
					}
				});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					vis_background.invalidate();
				}
			});
		}
	}

	/**
	 * On regaining focus, the next status refresh is forced. setFullScreen is called without
	 * force, which changes nothing.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			newUpdatePosition = true;
			setFullScreen((AlApp.in_fullscreen == 1), false);
		}
	}

	/**
	 * Back handling for menus. It ends special modes as the back key does, then applies the back
	 * setting only when no action is assigned to back. Setting 2 with no backward step, and
	 * setting 3, still run action 27. Returns true on every path.
	 */
	public boolean pressBackMenu() {
		if (AlApp.getScreenMode() == 3) {
			CustomAnimate.stopAS0();
			setKeepScreen0(isNeedKeepBacklight());

			AlApp.setScreenMode(0);
			vis_background.invalidate();

			return true;
		} else if (AlApp.getScreenMode() == 4) {
			TTSData.stopTTS();

			vis_background.invalidate();

			return true;
		} else if (AlApp.getScreenMode() == 1) {
			AlApp.setScreenMode(0);
			vis_background.invalidate();
			return true;
		} else if (AlApp.getScreenMode() == 2) {
			view.clearSelect();
			return true;
		} else if (PrefManager.getInt(2131624546) == 0) {

			switch (PrefManager.getInt(R.string.pref_BackPressFlag0)) {
			case 1:
				if (AlStack.backwardEnable())
					onCustomCommand(27, 0);
				else
					showDialog(8);
				return true;
			case 2:
				if (AlStack.backwardEnable()) {
					onCustomCommand(27, 0);
					return true;
				}
				break;
			case 3:
				break;
			default:
				showDialog(7);
				return true;
			}

			onCustomCommand(27, 0);
			return true;
		}

		return true;
	}

	/**
	 * Only a forced call changes anything. It sets or clears the fullscreen window flags, records
	 * the state in AlApp.in_fullscreen, and reapplies the element visibility that depends on it.
	 */
	public void setFullScreen(boolean mode, boolean force) {
		if (force) {

			if (mode) {
				APIWrap.setWrapFullScreen(this, true, true);
				// With screen flag 16384, fullscreen mode keeps FLAG_FORCE_NOT_FULLSCREEN instead,
				// while AlApp.in_fullscreen still becomes 1 and the fullscreen element settings
				// apply.
				getWindow().setFlags(PrefManager.getScreenFlag(16384) ?
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN : WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);

				AlApp.in_fullscreen = 1;
			} else {
				APIWrap.setWrapFullScreen(this, false, true);
				getWindow().setFlags(	WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);

				AlApp.in_fullscreen = 0;
			}

			setVisibleElements();
		}

	}

	/**
	 * Pads the header and status bar to the page margins, replacing a non-zero top or bottom by
	 * the header text size. With bit 33554432, the header's gap moves to its bottom padding and
	 * the status bar's gap to its top. Example: mt 1 with text size 24 gives the header a top
	 * padding of 24.
	 */
	public void setHeaderMargins(int ml, int mt, int mr, int mb) {
		if (mt != 0)
			mt = (int) vis_headerT.getTextSize();
		if (mb != 0)
			mb = (int) vis_headerT.getTextSize();

		// With the white theme, each padding is set only when it differs; otherwise the header
		// gets 2 extra pixels on each side.
		if (PrefManager.isNeedWhiteTheme()) {
			int ml0 = vis_headerL.getPaddingLeft();
			int mr0 = vis_headerL.getPaddingRight();
			int mt0 = vis_headerL.getPaddingTop();
			int mb0 = vis_headerL.getPaddingBottom();

			if ((ml0 != ml) || (mt0 != mt) || (mr0 != mr)
					|| (mb0 != mb)) {

				if (PrefManager.getScreenFlag(33554432)) {
					vis_headerL.setPadding(ml, 0, mr, mt);
				} else {
					vis_headerL.setPadding(ml, mt, mr, 0);
				}
			}

			ml0 = vis_status.getPaddingLeft();
			mr0 = vis_status.getPaddingRight();
			mt0 = vis_status.getPaddingTop();
			mb0 = vis_status.getPaddingBottom();

			if ((ml0 != ml) || (mt0 != 0) || (mr0 != mr)
					|| (mb0 != mb)) {

				if (PrefManager.getScreenFlag(33554432)) {
					vis_status.setPadding(ml, mb, mr, 0);
				} else {
					vis_status.setPadding(ml, 0, mr, mb);
				}
			}

		} else {
			if (PrefManager.getScreenFlag(33554432)) {
				vis_headerL.setPadding(ml + 2, 0, mr + 2, mt);
				vis_status.setPadding(ml, mb, mr, 0);
			} else {
				vis_headerL.setPadding(ml + 2, mt, mr + 2, 0);
				vis_status.setPadding(ml, 0, mr, mb);
			}
		}

	}

	/**
	 * Sets or clears FLAG_KEEP_SCREEN_ON only when the wanted state differs from stateWakeLock.
	 */
	public void setKeepScreen0(boolean mode) {
		if (mode) {
			if (!stateWakeLock) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stateWakeLock = true;
			}
		} else {
			if (stateWakeLock) {
				getWindow()
						.clearFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stateWakeLock = false;
			}
		}
	}

	/**
	 * Applies the status font to the header and five status fields: font size index 3 in pixels,
	 * the status typeface, anti-aliasing from clear type, and a horizontal scale from the width
	 * percent. The header is centred when bit 0x10 of a_large is set, and right-aligned otherwise.
	 */
	public void setStatusSize() {

		int u = ProfileManager.getFontSize(3);

		Typeface tp = AlFont.getStatusTPF();

		vis_headerT
				.setGravity((PrefManager.getInt(R.string.a_large) & 0x10) != 0 ? Gravity.CENTER
						: Gravity.RIGHT);

		vis_headerT.setTypeface(tp);
		vis_page.setTypeface(tp);
		vis_percent.setTypeface(tp);
		vis_time.setTypeface(tp);
		vis_battery.setTypeface(tp);
		vis_statuschapter.setTypeface(tp);

		vis_headerT.setTextSize(TypedValue.COMPLEX_UNIT_PX, u);
		vis_page.setTextSize(TypedValue.COMPLEX_UNIT_PX, u);
		vis_percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, u);
		vis_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, u);
		vis_battery.setTextSize(TypedValue.COMPLEX_UNIT_PX, u);
		vis_statuschapter.setTextSize(TypedValue.COMPLEX_UNIT_PX, u);

		if (ProfileManager.isClearType()) {
			vis_headerT.setPaintFlags(vis_headerT.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_page.setPaintFlags(vis_page.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_percent.setPaintFlags(vis_percent.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_time.setPaintFlags(vis_time.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_battery.setPaintFlags(vis_battery.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags()| Paint.ANTI_ALIAS_FLAG);
		} else {
			vis_headerT.setPaintFlags(vis_headerT.getPaintFlags()& ~Paint.ANTI_ALIAS_FLAG);
			vis_page.setPaintFlags(vis_page.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
			vis_percent.setPaintFlags(vis_percent.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
			vis_time.setPaintFlags(vis_time.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
			vis_battery.setPaintFlags(vis_battery.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
			vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
		}

		// Example: a width of 90 gives a scale of 0.9.
		float p = ProfileManager.getFontWidth(3) / 100.0f;

		vis_headerT.setTextScaleX(p);
		vis_page.setTextScaleX(p);
		vis_percent.setTextScaleX(p);
		vis_time.setTextScaleX(p);
		vis_battery.setTextScaleX(p);
		vis_statuschapter.setTextScaleX(p);
	}

	/**
	 * Shows or hides the button panel, header, status bar and status fields from two parallel sets
	 * of settings, one for fullscreen and one for windowed, and places the progress line. Both
	 * halves work the same way with different keys. Fullscreen uses bits 256 to 2048 for page,
	 * percent, time and battery, 4096 for side progress and 8192 for progress; windowed uses 1 to
	 * 8, 16 and 32.
	 */
	public void setVisibleElements() {
		boolean showbottomprogress = PrefManager.getScreenFlag(1048576);
		if (AlApp.in_fullscreen == 1) {
			setStatusSize();
			if (PrefManager.getBool(R.string.pref_ButtonFullScreenF))
				vis_button.setVisibility(setRealButtonPanel() ? View.VISIBLE
						: View.GONE);
			else
				vis_button.setVisibility(View.GONE);

			// The scroll view around the buttons follows the panel's visibility.
			vis_hsv.setVisibility(vis_button.getVisibility());

			vis_headerL
					.setVisibility((PrefManager
							.getBool(R.string.pref_HeaderFullScreenF)) ? View.VISIBLE
							: View.GONE);
			vis_status
					.setVisibility((PrefManager
							.getBool(R.string.pref_StatusFullScreenF)) ? View.VISIBLE
							: View.GONE);

			// Side progress goes in the right container when bit 33554432 is set, and in the left
			// one otherwise, and it also shows the chapter line.
			if (PrefManager.getScreenFlag(4096)) {
				vis_bk_progress_0.setVisibility(View.GONE);
				if (PrefManager.getScreenFlag(33554432)) {
					vis_bk_progress_2.setVisibility(View.VISIBLE);
					vis_bk_progress_1.setVisibility(View.GONE);
				} else {
					vis_bk_progress_1.setVisibility(View.VISIBLE);
					vis_bk_progress_2.setVisibility(View.GONE);
				}
				vis_statuschapter.setVisibility(View.VISIBLE);

				// A view can only have one parent, so the line is detached from whichever
				// container holds it before it is added to the chosen one.
				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					if (PrefManager.getScreenFlag(33554432)) {
						vis_bk_progress_2.addView(vis_progress);
					} else {
						vis_bk_progress_1.addView(vis_progress);
					}
				}
			} else {
				vis_bk_progress_0.setVisibility(View.VISIBLE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);

				vis_statuschapter.setVisibility(View.GONE);

				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					vis_bk_progress_0.addView(vis_progress);
				}
			}

			// With progress off, the line and both side containers are hidden.
			if (!PrefManager.getScreenFlag(8192)) {
				vis_progress.setVisibility(View.GONE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);
			} else {
				vis_progress.setVisibility(View.VISIBLE);
			}

			vis_page.setVisibility((PrefManager
					.getScreenFlag(256)) ? View.VISIBLE
					: View.GONE);

			vis_percent
					.setVisibility((PrefManager
							.getScreenFlag(512)) ? View.VISIBLE
							: View.GONE);

			vis_time
					.setVisibility((PrefManager
							.getScreenFlag(1024)) ? View.VISIBLE
							: View.GONE);

			vis_battery
					.setVisibility((PrefManager
							.getScreenFlag(2048)) ? View.VISIBLE
							: View.GONE);
			// 7936 is 256 + 512 + 1024 + 2048 + 4096, the page, percent, time, battery and
			// side-progress bits; this result is passed to setMode0 together with flag 1048576.
			showbottomprogress = showbottomprogress
					&& !PrefManager.getScreenFlag(7936);
		} else {
			setStatusSize();
			if (PrefManager.getBool(R.string.pref_ButtonOnlyScreenF))
				vis_button.setVisibility(setRealButtonPanel() ? View.VISIBLE
						: View.GONE);
			else
				vis_button.setVisibility(View.GONE);

			vis_hsv.setVisibility(vis_button.getVisibility());

			vis_headerL
					.setVisibility((PrefManager
							.getBool(R.string.pref_HeaderOnlyScreenF)) ? View.VISIBLE
							: View.GONE);
			vis_status
					.setVisibility((PrefManager
							.getBool(R.string.pref_StatusOnlyScreenF)) ? View.VISIBLE
							: View.GONE);

			if (PrefManager.getScreenFlag(16)) {
				vis_bk_progress_0.setVisibility(View.GONE);
				if (PrefManager.getScreenFlag(33554432)) {
					vis_bk_progress_2.setVisibility(View.VISIBLE);
					vis_bk_progress_1.setVisibility(View.GONE);
				} else {
					vis_bk_progress_1.setVisibility(View.VISIBLE);
					vis_bk_progress_2.setVisibility(View.GONE);
				}
				vis_statuschapter.setVisibility(View.VISIBLE);

				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					if (PrefManager.getScreenFlag(33554432)) {
						vis_bk_progress_2.addView(vis_progress);
					} else {
						vis_bk_progress_1.addView(vis_progress);
					}
				}
			} else {
				vis_bk_progress_0.setVisibility(View.VISIBLE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);

				vis_statuschapter.setVisibility(View.GONE);

				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					vis_bk_progress_0.addView(vis_progress);
				}
			}

			if (!PrefManager.getScreenFlag(32)) {
				vis_progress.setVisibility(View.GONE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);
			} else {
				vis_progress.setVisibility(View.VISIBLE);
			}

			vis_page
					.setVisibility((PrefManager
							.getScreenFlag(1)) ? View.VISIBLE
							: View.GONE);
			vis_percent
					.setVisibility((PrefManager
							.getScreenFlag(2)) ? View.VISIBLE
							: View.GONE);

			vis_time
					.setVisibility((PrefManager
							.getScreenFlag(4)) ? View.VISIBLE
							: View.GONE);

			vis_battery
					.setVisibility((PrefManager
							.getScreenFlag(8)) ? View.VISIBLE
							: View.GONE);
			// 31 is 1 + 2 + 4 + 8 + 16, the windowed counterparts of the bits summed above.
			showbottomprogress = showbottomprogress
					&& !PrefManager.getScreenFlag(31);
		}
		vis_progress.setMode0(showbottomprogress);
	}

	/**
	 * Reads the synced position from the network without a progress dialog. onFindNewPos then
	 * offers the jump through dialog 10, or shows the sync error.
	 */
	static class SyncPositionTask extends AsyncTask<String, Void, Void> {
		/**
		 * Reference to the activity that started the task, used in onPostExecute.
		 */
		private final AlReader3Activity activity;

		SyncPositionTask(AlReader3Activity activity, byte mode) {
			this.activity = activity;
		}

		/**
		 * Runs on a worker thread. onFindNewPos reads the outcome back from AlApp.main_sync0.
		 */
		@Override
		protected Void doInBackground(String... params) {
			AlApp.ourInstance.readSyncNet();
			return null;
		}

		/**
		 * Runs on the UI thread, where onFindNewPos may show a dialog.
		 */
		@Override
		protected void onPostExecute(Void result) {
			activity.onFindNewPos();
		}
	}
}
