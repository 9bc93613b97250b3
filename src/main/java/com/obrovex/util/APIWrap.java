/*
 * Adapts UI, touch, clipboard, screen and backlight calls to the running API level in AlApp.IS_API
 * and to the device code from AlApp.isDevice0(), handing newer-API work to APIWrap5/9/11/14. The
 * static block fixes modeActionBar once, and every action bar and full-screen helper branches on
 * it. Activities call setWrapOnCreate0 while being created and setOnResume on resume; the latter
 * applies the rotation preference and can apply window backlight. The icon tint helpers share one
 * rule set driven by PrefManager and ProfileManager. The front-light helpers step brightness or
 * cold/warm light through FrontLightController.
 */
package com.obrovex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.ProfileManager;
import com.obrovex.alr.R;
import com.vallezo.android.sdk.device.DeviceInfo;
import com.vallezo.android.sdk.device.FrontLightController;

import java.io.File;
import java.util.List;

public class APIWrap {
	/**
	 * Starts true and is cleared by the static block, so the API-level branch in setWrapOnCreate0
	 * runs only if this is still set.
	 */
	private static boolean needInit = true;
	
	/**
	 * True when action bar behaviour is in use; fullscreen, toggle and show-action-bar helpers
	 * only delegate to APIWrap11 while it is true.
	 */
	public static boolean modeActionBar;
	
	/**
	 * Cache for the tiled dialog background; filled only after a successful decode, so a missing
	 * or unreadable file is checked again on every call.
	 */
	private static Drawable dialogDrawable;

	
	public static boolean isHardware0 = false;

	static {
		if (needInit) {
			// API 11 to 13 always use the action bar, API 14 and up use it unless the device has a
			// menu key or isDevice0() is 8, and older APIs never do.
			if (AlApp.IS_API >= 11 && AlApp.IS_API < 14)
				modeActionBar = true;
			else
				if (AlApp.IS_API >= 14)
					modeActionBar = !(APIWrap14.isHasMenuKey() || AlApp.isDevice0() == 8);
				else
					modeActionBar = false;
			
			needInit = false;
		}
	}

	public static void copy2Clipboard(String text) {
		if (AlApp.IS_API < 11) {
			// Below API 11 only the android.text clipboard service is available; newer levels go
			// through APIWrap11.
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)AlApp.ourInstance.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			APIWrap11.copy2Clipboard(text);
		}
	}

	public static boolean getActionBarMode() {
		return modeActionBar;
	}

	public final static Drawable getDialogDrawable() {
		// Returns null, so that no custom background is set, when isDevice0() is non-zero, when
		// the white theme is on or below API 14.
		if ((AlApp.isDevice0() != 0) || (PrefManager.isNeedWhiteTheme())) return null;
		
		if (AlApp.IS_API < 14) return null;
		
		if (dialogDrawable != null) return dialogDrawable;
		
		String path = PrefManager.getString(R.string.DIR_ROOT) + 
	   		    	"OReader/dialog_texture.jpg";
		File file = new File(path);
		if ((!file.exists()) || (!file.canRead())) return null;
		
		Bitmap b = BitmapFactory.decodeFile(path);
		if (b == null) return null;
		
		// The texture is tiled in both directions, so an image of any size fills the dialog.
		dialogDrawable = new BitmapDrawable(AlApp.main_resource, b);
		((BitmapDrawable) dialogDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		dialogDrawable.setBounds(0, 0, 0, 0);
		
		return dialogDrawable;
	}
	
	/**
	 * Returns the index of the first entry that is greater than or equal to value, or the last
	 * index if none is; e.g. list [0,10,20] with 15 gives 2, and 25 also gives 2. An empty list
	 * gives -1.
	 */
	private static int getListNumFromValue(List<Integer> list, int value) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) >= value)
				return i;
		}
		
		return list.size() - 1;
	}
	
	public static boolean getLowFreeSpace(File path, int rozmer) {
		if (AlApp.IS_API >= 11)
			return APIWrap11.getLowFreeSpace(path, rozmer);
		else return false;
	}
	
	public final static String getNormalizeUnicode(String val) {
		if (AlApp.IS_API >= 9) 
			return APIWrap9.getNormalizeUnicode(val);
		else return val;
	}

	public static int getNumColumns(GridView gridview) {
		if (AlApp.IS_API >= 11)
			return APIWrap11.getNumColumns(gridview);
		else return 0;
	}

	public final static int getPointerCount(final MotionEvent event) {
		// Multi-touch counts need API above 5; older levels report a single pointer.
		if (AlApp.IS_API > 5) return APIWrap5.getPointerCount(event);
		else return 1;
	}
	
	public static int getRealRotate(final Activity aa) {
		return aa.getRequestedOrientation();
	}
	
	public final static float getX(final MotionEvent event, int pointerIndex) {
		// Below API 6 pointerIndex is ignored and the primary pointer's coordinate is returned;
		// getY does the same.
		if (AlApp.IS_API > 5) return APIWrap5.getPointerX(event, pointerIndex);
		else return event.getX();
	}

	public final static float getY(final MotionEvent event, int pointerIndex) {
		if (AlApp.IS_API > 5) return APIWrap5.getPointerY(event, pointerIndex);
		else return event.getY();
	}
	
	public final static Object initCookies() {
		// Callers get an Object: whatever APIWrap11 returns from API 9 up, otherwise an Integer.
		if (AlApp.IS_API >= 9)
			return APIWrap11.initCookies();
		else return new Integer(1);
	}
	
	public static void invalidateMenu(Activity aa) {
		if (AlApp.IS_API >= 11)
			APIWrap11.invalidateMenu(aa);
	}
	
	public final static void setAddonTrueFullScreen(final Activity aa, boolean sdk14) {
		if (sdk14) {
			setWrapFullScreen(aa, true, true);
			// The mask covers both FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN, so exactly one
			// of them ends up set: screen flag 16384 chooses forced non-fullscreen, otherwise
			// fullscreen.
			if (PrefManager.getScreenFlag(16384))
				aa.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			else
				aa.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);			

		}
	}
	
	public static void setBtnBright(WindowManager.LayoutParams lp) {
		if (AlApp.IS_API >= 8) 
			APIWrap11.setBtnBright(lp);
	}
	
	/**
	 * Under the white theme the drawable gets an opaque black tint, except for device codes 3, 4,
	 * 6 and 8, where its filter is left untouched. Otherwise bit 0x10000000 of the colordevice
	 * preference applies the toolbar icon colour made opaque by OR with 0xff000000, and clearing
	 * that bit removes any filter.
	 */
	public static void setFilterDrawable(Drawable drawable) {
		if (drawable != null) {
			if (PrefManager.isNeedWhiteTheme()) {
				switch (AlApp.isDevice0()) {
				case 3:
				case 4:
				case 6:
				case 8:
					break;
				default: 
					drawable.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
					break;
				}
			} else 
				if ((PrefManager.getInt(R.string.sets_int_colordevice) & 0x10000000) != 0)
					drawable.setColorFilter(PrefManager.getInt(R.string.sets_int_color_icons_toolbar) | 0xff000000, PorterDuff.Mode.SRC_ATOP);
				else
					drawable.clearColorFilter();				
		}
	}
	
	/**
	 * Same rule as setFilterDrawable, applied to an ImageView.
	 */
	public static void setFilterImageView(ImageView imageview) {
		if (imageview != null) {
			if (PrefManager.isNeedWhiteTheme()) {
				switch (AlApp.isDevice0()) {
				case 3:
				case 4:
				case 6: 
				case 8:
					break;
				default: 
					imageview.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
					break;
				}
			} else 
			if ((PrefManager.getInt(R.string.sets_int_colordevice) & 0x10000000) != 0)
				imageview.setColorFilter(PrefManager.getInt(R.string.sets_int_color_icons_toolbar) | 0xff000000, PorterDuff.Mode.SRC_ATOP);
			else		
				imageview.clearColorFilter();				
		}
			
	}
	
	/**
	 * Same white-theme rule, but the custom colour is controlled by bit 0x8000000 and taken from
	 * the menu icon colour preference.
	 */
	public static void setFilterMenuButton(ImageButton btn) {
		if (btn != null) {
			if (PrefManager.isNeedWhiteTheme()) {
				switch (AlApp.isDevice0()) {
				case 3:
				case 4:
				case 6: 
				case 8:
					break;
				default: 
					btn.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
					break;
				}
			} else 
			if ((PrefManager.getInt(R.string.sets_int_colordevice) & 0x8000000) != 0) 
				btn.setColorFilter(PrefManager.getInt(R.string.sets_int_color_menu_icons) | 0xff000000, PorterDuff.Mode.SRC_ATOP);
			else
				btn.clearColorFilter();				
		}
	}

	/**
	 * Outside the white theme, the tint is profile colour 22 made opaque; when that colour equals
	 * -16737844 the filter is cleared instead.
	 */
	public static void setFilterToolbar(ImageView image) {
		if (image != null) {
			if (PrefManager.isNeedWhiteTheme()) {
				switch (AlApp.isDevice0()) {
				case 3:
				case 4:
				case 6: 
				case 8:
					break;
				default: 
					image.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
					break;
				}
			} else 
			if (ProfileManager.getColor(22, false) != -16737844)
				image.setColorFilter(ProfileManager.getColor(22, false) | 0xff000000, PorterDuff.Mode.SRC_ATOP);
			else	
				image.clearColorFilter();				
		}
	}
	
	public static void setHardBacklight(final Activity aa) {
		// Window brightness is overridden only when isDevice0() is 0.
		if (AlApp.isDevice0() != 0) 
			return;
		
		try {
			android.view.WindowManager.LayoutParams layout = aa.getWindow().getAttributes();
			int RealBright;
			int iBrigth = ProfileManager.getBrigthness();
			// With the top bit of the profile brightness clear, the window follows the system
			// brightness.
			if ((iBrigth & 0x80000000) == 0)
				layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;//-1f;
			else 
				if (ProfileManager.isBrightnessSlide()) {
					// Slide mode keeps the second byte, caps it at 200, raises it to the minimum
					// slide value, then subtracts 100; e.g. 150 gives 50 and brightness 0.5, and
					// 200 gives 1.0.
					int v = (iBrigth & 0xff00) >> 8;
					if (v > 200)
						v = 200;
					
					if (v < ProfileManager.getMinSlideBacklight())
						v = ProfileManager.getMinSlideBacklight();
					
					v -= 100;
					
					layout.screenBrightness = (float)v / 100f;
				}
				else {
					// Stepped mode maps the low three bits to a level masked to 0..31. Level 29 is
					// kept, 30 and 31 become 28, and 0 becomes 1.
					RealBright = PrefManager.getRealBright(iBrigth & 0x7);
					
					RealBright &= 0x1f;
					if (RealBright != 29) {
						if (RealBright > 28)
							RealBright = 28;
						else
							if (RealBright == 0)
								RealBright++;
					}
					// Levels 1..10 become 0.01..0.10 and 29 becomes 0.12. Levels 11..28 become
					// (level - 8) / 20, so 11 gives 0.15 and 28 gives 1.0.
					if (RealBright <= 10)
						layout.screenBrightness = (float)RealBright / 100f;
					else {
						if (RealBright == 29)
							layout.screenBrightness = 12f/100f;
						else {
							RealBright -= 8;
							layout.screenBrightness = (float)RealBright / 20f;
						}
					}
				}	
						
			aa.getWindow().setAttributes(layout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public static void setMenuColor(Menu m) {
		if (m == null) return;
		
		// Uses the same tint rule as setFilterMenuButton; items or icons that are null are
		// skipped.
		for (int i = 0; i < m.size(); i++) {
			MenuItem mi = m.getItem(i);
			if (mi == null) continue;
			
			Drawable drawable = mi.getIcon();
			if (drawable == null) continue;
					
			if (PrefManager.isNeedWhiteTheme()) {
				switch (AlApp.isDevice0()) {
				case 3:
				case 4:
				case 6: 
				case 8:
					break;
				default:
					drawable.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
					break;
				}
			}
			else 
				if ((PrefManager.getInt(R.string.sets_int_colordevice) & 0x8000000) != 0) 
					drawable.setColorFilter(PrefManager.getInt(R.string.sets_int_color_menu_icons) | 0xff000000, PorterDuff.Mode.SRC_ATOP);
				else
					drawable.clearColorFilter();				
		}
	}

	public static void setOldMenu(Activity aa) {
		if (AlApp.IS_API < 14) return;
		
		// From API 14 on, bit 0x2000000 of the a_large preference switches the activity to a dark
		// or white styled theme.
		if ((PrefManager.getInt(R.string.a_large) & 0x2000000) != 0) {
			if (!PrefManager.isNeedWhiteTheme())
				aa.setTheme(R.style.StyledIndicatorsDefault);
			else
				aa.setTheme(R.style.Theme_White);
		}		
	}

	public static void setOnResume(final Activity activity, boolean hard) {
		if (AlApp.IS_API >= 14) {
			APIWrap14.addBACKButton(activity);
		}
		
		// Preference values 0 to 7 choose an orientation, and any other value leaves the current
		// one unchanged. The sensor-portrait, sensor-landscape and reverse variants need API 9, so
		// older levels fall back to the fixed portrait or landscape constant.
		int or = PrefManager.getInt(R.string.prefgNew_ScreenRotate);
		try  {
			switch (or) {
			case 0:
				setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			case 1:
				setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 2:
				setRealRotate(activity, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 3:
				setRealRotate(activity, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 4:
				setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 5:
				setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 6:
				setRealRotate(activity, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 7:
				setRealRotate(activity, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Window backlight is applied only on request, after rotation.
		if (hard)
			setHardBacklight(activity);
	}
	
	public static void setOnyxBacklight(Activity activity, boolean up, int alg) {
		try {
			// Returns early only when both checks succeed and report no light. If either throws,
			// the exception is swallowed and the adjustment is still tried below.
			if ((!DeviceInfo.currentDevice.hasFrontLight(activity)) && (!DeviceInfo.currentDevice.hasNaturalLight(activity)))
				return;
		} catch (Exception e) {
			
		}
		
		try {
			 // A plain front light takes priority; otherwise the natural-light pair is adjusted.
			 if (DeviceInfo.currentDevice.hasFrontLight(activity))
				 setOnyxFrontLight(activity, up);
			 else
				 setOnyxNaturalPair(activity, up);
		} catch (Exception e) {
			
		}
	}
		
	private static void setOnyxFrontLight(Activity activity, boolean up) {
		// Lowering never switches the light on, only raising does.
		if (!FrontLightController.isLightOn(activity) && up)
			FrontLightController.turnOn(activity);
		
		int bright = FrontLightController.getBrightness(activity);
		
		// Steps are 10 at 80 and above, 5 from 5, otherwise 1. Going down uses strict comparisons,
		// so 80 drops by 5 to 75 and 5 drops by 1 to 4. For example 90 up gives 100 and 3 down
		// gives 2.
		if (up) {
			if (bright >= 80)
				bright += 10;
			else
				if (bright >= 5)
					bright += 5;
				else
					bright += 1;
		} else {
			if (bright > 80)
				bright -= 10;
			else
				if (bright > 5)
					bright -= 5;
				else
					bright -= 1;
		}
		
		// Reaching zero or below stores 0 and turns the light off; positive values are capped at
		// the device maximum.
		if (bright <= 0) {
			FrontLightController.setBrightness(activity, 0);
			FrontLightController.turnOff(activity);
		} else {
			if (bright > FrontLightController.getBrightnessMaximum(activity))
				bright = FrontLightController.getBrightnessMaximum(activity);
			FrontLightController.setBrightness(activity, bright);
		}
	}
	
	private static void setOnyxNaturalCold(Activity activity, boolean up) {
		if (!FrontLightController.isNaturalLightOn(activity) && up)
			FrontLightController.turnOnNaturalLight(activity);
		
		List<Integer> list = FrontLightController.getNaturalLightValueList(activity);
		int conf = FrontLightController.getColdLightConfigValue(activity);
		// Moves one entry up or down the allowed value list from the nearest entry at or above the
		// current cold setting, clamped to the first and last entries.
		conf = getListNumFromValue(list, conf);
		conf = up ? conf+1 : conf-1;
		if (conf <= 0)
			conf = 0;
		
		if (conf >= list.size())
			conf = list.size()-1;
		
		FrontLightController.setColdLightConfigValue(activity, list.get(conf));
	}
	
	private static void setOnyxNaturalPair(Activity activity, boolean up) {
		if (!FrontLightController.isNaturalLightOn(activity) && up)
			FrontLightController.turnOnNaturalLight(activity);
	
		// Starts min high and max low so the loop leaves the smallest and largest allowed values.
		int min = 65535, max = 0;
		
		List<Integer> list = FrontLightController.getNaturalLightValueList(activity);

		for (Integer val : list) {
			if (min > val)
				min = val;
			if (max < val)
				max = val;
		}
		Log.e("NATURAL MIN", Integer.toString(min));
		Log.e("NATURAL MAX", Integer.toString(max));
		
		int coldCFG = FrontLightController.getColdLightConfigValue(activity);
		Log.e("CONFIG COLD IN", Integer.toString(coldCFG));
		int warmCFG = FrontLightController.getWarmLightConfigValue(activity);		
		Log.e("CONFIG WARM IN", Integer.toString(warmCFG));

		// Config and device values are clamped into [min, max] before comparison, so an
		// out-of-range reading cannot choose the wrong branch.
		if (coldCFG <= min)
			coldCFG = min;
		if (warmCFG <= min)
			warmCFG = min;
		
		if (coldCFG >= max)
			coldCFG = max;
		if (warmCFG >= max)
			warmCFG = max;
		
		// Positive delta means cold is configured higher than warm. The combined branch steps the
		// larger side and keeps this gap.
		int delta = coldCFG - warmCFG;
		
		int coldDEF = FrontLightController.getColdLightDeviceValue(activity);
		Log.e("DEVICE COLD IN", Integer.toString(coldDEF));
		int warmDEF = FrontLightController.getWarmLightDeviceValue(activity);
		Log.e("DEVICE WARM IN", Integer.toString(warmDEF));

		if (coldDEF <= min)
			coldDEF = min;
		if (warmDEF <= min)
			warmDEF = min;
		
		if (coldDEF >= max)
			coldDEF = max;
		if (warmDEF >= max)
			warmDEF = max;
		
		// Only cold configured above min: step the cold device value by one and pin warm to min.
		// The next branch mirrors this for warm only.
		if ((coldCFG != min) && (warmCFG == min)) {
			if (up)
				coldDEF = coldDEF >= max ? max : coldDEF+1;
			else
				coldDEF = coldDEF <= min ? min : coldDEF-1;
			warmDEF = min;
		} else 
			if ((coldCFG == min) && (warmCFG != min)) {
				if (up)
					warmDEF = warmDEF >= max ? max : warmDEF+1;
				else
					warmDEF = warmDEF <= min ? min : warmDEF-1;
				coldDEF = min;
			}
			else {
				// Example: min 0, max 255, config cold 100 and warm 60 give delta 40. Device cold
				// 120 stepped up becomes 121, and warm becomes 81.
				if (delta > 0) {
					if (up)
						coldDEF = coldDEF >= max ? max : coldDEF+1;
					else
						coldDEF = coldDEF <= min ? min : coldDEF-1;				
					warmDEF = coldDEF - delta;
				} else {
					if (up)
						warmDEF = warmDEF >= max ? max : warmDEF+1;
					else
						warmDEF = warmDEF <= min ? min : warmDEF-1;				
					coldDEF = warmDEF + delta;
				}
			}
		
		// The gap arithmetic can push a value outside the range, so both are clamped again before
		// being written.
		coldDEF = coldDEF <= min ? min : coldDEF;
		warmDEF = warmDEF <= min ? min : warmDEF;
		
		coldDEF = coldDEF >= max ? max : coldDEF;
		warmDEF = warmDEF >= max ? max : warmDEF;
		
		Log.e("DEVICE COLD OUT", Integer.toString(coldDEF));
		Log.e("DEVICE WARM OUT", Integer.toString(warmDEF));
		
		FrontLightController.setColdLightDeviceValue(activity, coldDEF);
		FrontLightController.setWarmLightDeviceValue(activity, warmDEF);
	}

	private static void setOnyxNaturalWarm(Activity activity, boolean up) {
		if (!FrontLightController.isNaturalLightOn(activity) && up)
			FrontLightController.turnOnNaturalLight(activity);
		
		List<Integer> list = FrontLightController.getNaturalLightValueList(activity);
		// Mirror of setOnyxNaturalCold for the warm config value.
		int conf = FrontLightController.getWarmLightConfigValue(activity);
		conf = getListNumFromValue(list, conf);
		conf = up ? conf+1 : conf-1;
		if (conf <= 0)
			conf = 0;
		
		if (conf >= list.size())
			conf = list.size()-1;
		
		FrontLightController.setWarmLightConfigValue(activity, list.get(conf));
	}
	
	public static void setRealRotate(Activity aa, int or) {
		// Sets both the requested orientation and the window layout parameter.
		aa.setRequestedOrientation(or);
		WindowManager.LayoutParams layout = aa.getWindow().getAttributes();
		layout.screenOrientation = or;
		aa.getWindow().setAttributes(layout);
	}
	
	public static void setTexetBacklight(final Activity aa, boolean up) {
		try {
			// Reads system brightness, steps it by 10 and clamps it to 0..255, so 250 raised gives
			// 255. A read or write failure, such as the setting being absent, is only printed.
			int val = Settings.System.getInt(aa.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) + (up?10:-10);
			
			if (val < 0) 
				val = 0;
			
			if (val > 255) 
				val = 255;
			
			Settings.System.putInt(aa.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, val);
			Settings.System.putInt(aa.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setWhiteTheme(Activity aa) {
		if (PrefManager.isNeedWhiteTheme())
			aa.setTheme(R.style.Theme_White); 
	}
	
	public static void setWrapFastScrollAlwaysVisible(GridView gridview) {
		if (AlApp.IS_API >= 11)
			APIWrap11.setWrapFastScrollAlwaysVisible(gridview);
	}
	
	public static void setWrapFastScrollAlwaysVisible(ListView listview) {
		if (AlApp.IS_API >= 11)
			APIWrap11.setWrapFastScrollAlwaysVisible(listview);
	}

	public static void setWrapFullScreen(Activity aa, boolean fullscreen, boolean sdk14) {
		if (AlApp.IS_API >= 11 && modeActionBar) 
			APIWrap11.setWrapFullScreen(aa, fullscreen, sdk14);
		else
			if (AlApp.IS_API >= 14 && !modeActionBar)
				APIWrap14.setWrapFullScreenHardKey(aa, fullscreen);
	}
	
	public static void setWrapOnCreate0(final Activity aa, Window win, final int resource, boolean withTitle) {
		APIWrap.verifyLocale(aa); 
		
		if (AlApp.IS_API >= 11) {
			// Passing 0 as the value with the hardware flag as mask clears hardware acceleration
			// unless isHardware0 is set.
			aa.getWindow().setFlags(isHardware0 ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		// Same API-level selection as the static block, guarded by needInit so it runs at most
		// once.
		if (needInit) {
			if (AlApp.IS_API >= 11 && AlApp.IS_API < 14)
				modeActionBar = true;
			else
				if (AlApp.IS_API >= 14)
					modeActionBar = !APIWrap14.isHasMenuKey(); 
				else
					modeActionBar = false; // for API below 11
			
			needInit = false;
		}

		if (modeActionBar || (withTitle && (AlApp.IS_API >= 11))) {
			APIWrap11.setWrapOnCreate0(aa, withTitle);
		} 
		else {
			// Window features must be requested before setContentView, which is why this precedes
			// the content being set.
			if (!withTitle)
				aa.requestWindowFeature(Window.FEATURE_NO_TITLE);
			else {
				aa.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			}
		}
		
		if (AlApp.in_fullscreen == 1)
			setAddonTrueFullScreen(aa, true);
			
		aa.setContentView(resource);
		
		// Below API 11 the left title icon can only be set after the content view exists.
		if (withTitle && AlApp.IS_API < 11) {
			win.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		}
		
		Drawable dd = getDialogDrawable();
		if (dd != null)
			win.setBackgroundDrawable(dd);
	}
	
	public static void showAsAction(final MenuItem item, int itemType) {
		if (AlApp.IS_API < 11) return;
		
		// Uses the shorter screen side in pixels. Each density threshold is 384 times the density
		// (0.75 needs 288, 2.0 needs 768), so the item is placed on the action bar only on screens
		// at least about 384 density-independent pixels across.
		float dens = Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels);
		
		boolean ok = true;
		if ((AlApp.IS_API >= 14)) {
			if (AlApp.main_metrics.density <= 0.75) 
				ok = dens >= 288;
			else
				if (AlApp.main_metrics.density <= 1.0) 
					ok = dens >= 384;
				else
					if (AlApp.main_metrics.density <= 1.5) 
						ok = dens >= 576;
					else
						if (AlApp.main_metrics.density <= 2.0) 
							ok = dens >= 768;
						else
							if (AlApp.main_metrics.density <= 3.0) 
								ok = dens >= 1152;
							else
								ok = AlApp.main_metrics.density <= 4.0 && dens >= 1536;
		}
		
		if (ok) {
			APIWrap11.showAsAction(item, itemType);
		}
	}
		
	public static boolean showIfHideActionBar(Activity aa) {
		if (AlApp.IS_API >= 11 && modeActionBar)
			return APIWrap11.showIfHideActionBar(aa);
		else return false;
	}
	
	
	public static boolean togleActionBar(final Activity aa) {
		// Returns true when the toggle was delegated, and false when no action bar mode is active.
		if (AlApp.IS_API >= 11 && modeActionBar) {
			APIWrap11.togleActionBar(aa);
			return true;
		} else return false;
	}
	
	public static void verifyLocale(Activity aa) {
		AlApp.ourInstance.verifyAndSetLocale(aa);		
	}
}
