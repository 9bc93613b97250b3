/*
 * Produces cover images and short author/title text for book list cells, from local book files or
 * network addresses, with a disk cache and background loading. loadBitmap registers which path a
 * CoverHolder now shows and uses the in-memory map when it holds data. Otherwise it sets the
 * placeholder, clears the text and calls queueJob. queueJob runs loadCover on a single worker
 * thread and hands the CoverData to a Handler on the calling thread, which fills the holder only
 * if it still maps to the same path. loadCover reads a signed cache file holding a text section
 * and an optional JPEG section, or builds one by scanning the book or fetching a network thumbnail
 * and then downsampling and rescaling the image.
 */
package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrovex.formats.AlBookScan;
import com.obrovex.util.APIWrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum CoverManager {
	INSTANCE;
	/**
	 * Static, so setPlaceholder changes the image used for every holder in later calls.
	 */
	public static int placeholder = R.drawable.bc1;
    /**
     * When true, the holder's color filter is removed before the placeholder is shown.
     */
    static boolean clearOnPlaceholder = true;
    
    /**
     * Values for the show and showtext arguments: NONE leaves the text view untouched, AUTHOR
     * trims freshly loaded text at the bullet, FULL shows all of it.
     */
    public static final int
        SHOW_TEXT_NONE      = 0,
        SHOW_TEXT_FULL      = 1,
        SHOW_TEXT_AUTHOR    = 2;
    
	/**
	 * Latest path for each holder, with weak keys; the handler checks this map so a holder reused
	 * for another book ignores stale results.
	 */
	Map<CoverHolder, String> tags = Collections.synchronizedMap(new WeakHashMap<CoverHolder, String>());
    // signature at the start of every cache file
    private static final byte [] bsign = {65, 108, 97, 110};

    /**
     * Created on the first local scan and then reused; getShortFileAuthorAndTitle and getCover
     * read whatever the last scanFile call produced.
     */
    private AlBookScan mb = null;

    /**
     * Returns the cover data for p, or null in these cases: a network path is asked for without a
     * picture, the cache file is empty, the cache folder can't be made on a low disk, or an
     * exception escapes. b and m only enter the cache file name, so a change in either misses the
     * old entry; text-only requests use a separate folder tree.
     */
    final CoverData loadCover(String p, int b, long m, boolean needpicture) {
    	CoverData res = new CoverData();
        boolean internet = p.contains("://") && !p.startsWith("file://");
    	if (internet && !needpicture) {
    		res = null;
    	} else {
    		try {
    			StringBuilder t = new StringBuilder();
    			
    			t.setLength(0);
    			t.append(PrefManager.getString(R.string.DIR_ROOT) + "OReader/tmp/");

    			int u = 0;
    			int i;
    			for (i = 0; i < p.length(); i++) u += p.charAt(i);

                // The top folder separates network pictures, local pictures and text-only entries,
                // and encodes display settings so a change of setting uses new files: density 320,
                // isCoverShow() 1 and the white theme (+16) give "_d" + "320" + "17" = "_d32017".
                // For network pictures, density and cover setting are included only in the legacy
                // layout.
                if (needpicture && internet) {
                    t.append("_net" + (AlReader3GridNet.legacyLayout ? Integer.toString(AlApp.main_metrics.densityDpi) + Integer.toString(PrefManager.isCoverShow() + (PrefManager.isNeedWhiteTheme() ? 16 : 0)) : Integer.toString((PrefManager.isNeedWhiteTheme() ? 16 : 0)))
                    		+ '/' + Integer.toHexString(u & 255));
                } else if (needpicture) {
    				t.append("_d" + Integer.toString(AlApp.main_metrics.densityDpi) + Integer.toString(PrefManager.isCoverShow() + (PrefManager.isNeedWhiteTheme() ? 16 : 0)) +
                            '/' + Integer.toHexString(u & 255));
    			} else {
                    t.append("_t/" + Integer.toHexString(u & 255));
                }
    			t.append('/');
    			// The second level is (length ^ b) & 255 in hex, e.g. a 30-character path with b =
    			// 1 gives 31 = "1f".
    			t.append(Integer.toHexString((p.length() ^ b) & 255));
    			String dir = t.toString();
    			
    			t.append('/');
    			t.append(p.hashCode());
				int j = 0;
				// i still holds p.length() from the summing loop, so the first indexOf returns -1;
				// "-1" is appended and the loop ends.
				while (true) {
					i = p.indexOf(':', i + 1);
					t.append(i);
					if (i == -1 || j > 5) break;
					j++;
					t.append(p.substring(i).hashCode());
				}
				t.append(p.length());
				
				t.append(m);

    			File ff = new File(t.toString());
    			// An existing empty file is read as a failed earlier attempt and returns null
    			// without retrying.
    			if (ff.exists() && ff.isFile() && ff.canRead()) {
                    if (ff.length() > 0) {
                        try {

                            byte[] b2 = new byte[4];

                            FileInputStream fis = new FileInputStream(ff);
                            fis.read(b2);
                            // With an unrecognised header the file is deleted and the entry is
                            // rebuilt below.
                            if (b2[0] == bsign[0] && b2[1] == bsign[1] && b2[2] == bsign[2] && b2[3] == bsign[3] ) {
                                fis.read(b2);
                                // The length comes from the first three bytes, low byte first; the
                                // fourth byte is written as 0 and not read, so a section holds at
                                // most 16,777,215 bytes.
                                int newl = (b2[0]&255) | ((b2[1]&255) << 8) | ((b2[2]&255) << 16);
                                if (newl > 0) {
                                    byte[] text1 = new byte[newl];
                                    fis.read(text1);
                                    res.text = new String(text1, "UTF-8");
                                }

                                // The text section is always read; in text-only mode the image
                                // section is skipped and res returns with a null bitmap.
                                if (needpicture) {
                                    fis.read(b2);
                                    newl = (b2[0] & 255) | ((b2[1] & 255) << 8) | ((b2[2] & 255) << 16);
                                    if (newl > 0) {
                                        byte[] buffer = new byte[newl];
                                        fis.read(buffer);
                                        res.bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                    }
                                }

                                fis.close();
                                return res;
                            } else {
                                fis.close();
                                ff.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else return null;

                }

    			try {
					File q = new File(dir);
					// mkdirs also returns false when the folder already exists; the method gives
					// up only if APIWrap.getLowFreeSpace reports the root low against 2048 * 1024
					// bytes.
					if (!q.mkdirs()) {
						Log.d("cover", "!mkdir");
						if (APIWrap.getLowFreeSpace(new File(PrefManager.getString(R.string.DIR_ROOT) + "OReader/tmp/"),2048 * 1024)) {
							Log.e("cover", "disk full");
							return null;
						}
					}
				} catch (Exception e1) {
					Log.e("cover", "mkdir");
					e1.printStackTrace();
				}
				try {
					// Creating the empty file first means that a scan ending without a write
					// leaves an empty file, which later calls treat as a failure.
					ff.createNewFile();
					Log.e("cover", "new file");
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
			
				boolean ts = false;
                // For network paths ts equals needpicture, which is true here because text-only
                // network requests returned null earlier; their text is set to empty below.
                if (internet) {
                    ts = needpicture;
                } else {
                    if (mb == null) mb = new AlBookScan();
                    ts = mb.scanFile(p, needpicture);
                }
				if (ts) {
					if (!internet) res.text = mb.getShortFileAuthorAndTitle(); else
						res.text = "";
					if (needpicture) {
						byte [] mmm = null;
						
						if (internet) {
							mmm = OPDSUtility.getThumb(p);
						} else mmm = mb.getCover();

						if (mmm != null) {
                            try {
                                BitmapFactory.Options opBounds = new BitmapFactory.Options();

                                opBounds.inJustDecodeBounds = true;

                                BitmapFactory.decodeByteArray(mmm, 0, mmm.length, opBounds);
                                if (opBounds.outMimeType != null && opBounds.outHeight != -1 && opBounds.outWidth != -1) {
                                    int ww = opBounds.outWidth;
                                    int hh = opBounds.outHeight;
                                    opBounds.inSampleSize = 1;

                                    // z lets the sampled decode stay up to twice the target size
                                    // before the final resize.
                                    int z = AlApp.IS_API >= 7 ? 2 : 1;

                                    int coverW = AlApp.ourInstance.getCoverWidthFull();
                                    int coverH = AlApp.ourInstance.getCoverHeightFull();

                                    // For example, a 1200x1800 cover against 200x300 with z = 2
                                    // halves to 600x900, then 300x450, so inSampleSize becomes 4.
                                    while (ww > coverW * z || hh > coverH * z) {
                                        ww >>= 1;
                                        hh >>= 1;
                                        opBounds.inSampleSize <<= 1;
                                    }

									opBounds.inJustDecodeBounds = false;
									opBounds.inPreferredConfig = Bitmap.Config.RGB_565;
									opBounds.inPurgeable = false;
									opBounds.inInputShareable = false;
									opBounds.inScaled = false;
									opBounds.inDensity = 240;
									opBounds.inTargetDensity = 160;

                                    // outWidth and outHeight still hold the full size from the
                                    // bounds pass, so scale is relative to the original: 1200x1800
                                    // gives min(0.1667, 0.1667) and a target of 200x300.
                                    float ratio = (float) coverW / opBounds.outWidth;
                                    float ratio1 = (float) coverH / opBounds.outHeight;
                                    double scale = Math.min(ratio, ratio1);

                                    int nW = (int) (opBounds.outWidth * scale);
                                    int nH = (int) (opBounds.outHeight * scale);

                                    // close enough to the target size: decode without rescaling
                                    if (nW == opBounds.outWidth && nH == opBounds.outHeight
                                            || (AlApp.IS_API < 11 && scale < 1.4f && scale > 1)
                                            || (AlApp.IS_API >= 11 && scale < 1.1f && scale > 1)) {
                                        // The sampled decode is used as is, so its size can differ
                                        // from nW x nH; on API 11 or later an image 190 wide
                                        // against 200 has scale of about 1.05 and stays 190 wide.
                                        res.bitmap = BitmapFactory.decodeByteArray(mmm, 0, mmm.length, opBounds);

                                    } else {

                                        Bitmap b2 = BitmapFactory.decodeByteArray(mmm, 0, mmm.length, opBounds);
                                        if (b2 != null) {
                                            // The sampled bitmap from the example, 300x450, is
                                            // resized to 200x300 and the intermediate bitmap is
                                            // freed.
                                            res.bitmap = Bitmap.createScaledBitmap(b2, nW, nH, true);
                                            b2.recycle();
                                            System.gc();
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
					}
                    Log.d("saved", p);

                    // cache file: signature, then a 4-byte little-endian length with the UTF-8 text,
                    // then a 4-byte length with the JPEG data
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(ff);
                        // The entry is written even when no picture was obtained; that section is
                        // then stored with length zero.
                        fos.write(bsign);

                        byte[] t2 = new byte[4];

                        // Null or empty text is written as a zero length, which the reader skips.
                        if (res.text != null && res.text.length() > 0) {
                            byte[] text1 = res.text.getBytes("UTF-8");
                            int l = text1.length;

                            t2[0] = (byte) (l&255);
                            t2[1] = (byte) ((l >> 8)&255);
                            t2[2] = (byte) ((l >> 16)&255);
                            t2[3] = 0;

                            fos.write(t2);
                            fos.write(text1);
                        } else {
                            t2[0] = 0;
                            t2[1] = 0;
                            t2[2] = 0;
                            t2[3] = 0;
                            fos.write(t2);
                        }

                        byte[]  buffer = null;
                        if (res.bitmap != null) {
                            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                            // The image is compressed into memory first so that its byte length
                            // can be written ahead of the data.
                            res.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                            buffer = ostream.toByteArray();
                            int l = buffer.length;

                            t2[0] = (byte) (l&255);
                            t2[1] = (byte) ((l >> 8)&255);
                            t2[2] = (byte) ((l >> 16)&255);
                            t2[3] = 0;

                            fos.write(t2);
                            fos.write(buffer);
                        } else {
                            t2[0] = 0;
                            t2[1] = 0;
                            t2[2] = 0;
                            t2[3] = 0;
                            fos.write(t2);
                        }

                        fos.close();
                        fos.flush();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
    			
    		} catch (Exception e) {
    			// Any failure outside the inner handlers yields null, which the handler shows as
    			// the placeholder with the text cleared.
    			e.printStackTrace();
    			res = null;
   		}
    	}

        return res;

    }

    /**
     * Soft references let entries be cleared under memory pressure; a cleared entry reads as a
     * miss.
     */
    private final Map<String, SoftReference<CoverData>> cache = new HashMap<String, SoftReference<CoverData>>();

    /**
     * Single worker, so covers load one at a time in submission order, and the jobs it runs share
     * the one scanner.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null when p is absent or its data has been collected.
     */
    final public CoverData getAllDataFromCache(String p) {
    	if (cache.containsKey(p)) return cache.get(p).get();
    	return null;
    }

    
    /**
     * The holder is registered for p first, so a pending result for an earlier path on the same
     * holder is dropped. A cached entry is shown at once, with the placeholder for a missing or
     * recycled bitmap, and its text is shown in full whenever show isn't NONE.
     */
    final public void loadBitmap(String p, CoverHolder iv, int b, long m, int show, boolean needpicture) {
		tags.put(iv, p);
    	CoverData cached = getAllDataFromCache(p);
        
        if (cached != null) {
        	if (cached.bitmap != null && !cached.bitmap.isRecycled()) {
                iv.imageView.clearColorFilter();
                iv.imageView.setImageBitmap(cached.bitmap);
            } else {
            	if (clearOnPlaceholder) iv.imageView.clearColorFilter();
		    	iv.imageView.setImageResource(placeholder);
            }
            if (show != SHOW_TEXT_NONE) {
            	if (cached.text != null) {
                    iv.textDescription0.setText(cached.text);
				} else
					iv.textDescription0.setText(null);
        	}
		} else {
            if (clearOnPlaceholder) iv.imageView.clearColorFilter();
			iv.imageView.setImageResource(placeholder);
			if (show != SHOW_TEXT_NONE)
				iv.textDescription0.setText(null);

			queueJob(p, iv, b, m, show, needpicture);
		}
    }

    final public void queueJob(final String p, final CoverHolder v, final int b, final long m, final int showtext, final boolean needpicture) {
        // The Handler is built on the calling thread's Looper, so queueJob must be called from a
        // thread that has one, usually the UI thread.
        final Handler handler = new Handler() {
            @Override
    		public void handleMessage(Message message) {
    			
    			String tag = tags.get(v);
    			// Results apply only to holders whose view carries a tag and that still map to p.
    			if (v.imageView.getTag() != null && tag != null && tag.equals(p)) {
                    if (message.obj != null) {
                        if (((CoverData)message.obj).bitmap != null && !((CoverData)message.obj).bitmap.isRecycled()) {
                            v.imageView.clearColorFilter();
                            v.imageView.setImageBitmap(((CoverData)message.obj).bitmap);
                        } else {
                            if (clearOnPlaceholder) v.imageView.clearColorFilter();
                            v.imageView.setImageResource(placeholder);
                        }
                        if (showtext != SHOW_TEXT_NONE) {
                            if (((CoverData)message.obj).text != null) {
                                // author only: the text up to the bullet character
                                if (showtext == CoverManager.SHOW_TEXT_AUTHOR) {
                                    // For example, "A. Author • Book" is cut before the bullet and
                                    // shows "A. Author ".
                                    int x =  ((CoverData)message.obj).text.indexOf(8226);
                                    if (x != -1) {
                                        v.textDescription0.setText(((CoverData)message.obj).text.toCharArray(), 0, x);
                                    } else {
                                        v.textDescription0.setText(((CoverData)message.obj).text);
                                    }
                                } else {
                                    v.textDescription0.setText(((CoverData)message.obj).text);
                                }
                            } else
                                v.textDescription0.setText(null);

                        }
                    } else {
                        // A null result shows the placeholder and clears the text.
                        if (clearOnPlaceholder) v.imageView.clearColorFilter();
                        v.imageView.setImageResource(placeholder);
                        if (showtext != SHOW_TEXT_NONE) {
                            v.textDescription0.setText(null);
                        }
                    }
    			}
    		}
    	};
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Minimum priority keeps scanning, fetching and decoding from slowing the UI
                // thread.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                CoverData data = loadCover(p, b, m, needpicture);
                Message mMessage = Message.obtain();
                mMessage.obj = data;
                handler.sendMessage(mMessage);
            }
        });
    }

    /**
     * Affects later placeholder use for all holders; clear decides whether the color filter is
     * removed first.
     */
    public final void setPlaceholder(int imageRawId, boolean clear) {
        placeholder = imageRawId;
        clearOnPlaceholder = clear;
    }
    
}
