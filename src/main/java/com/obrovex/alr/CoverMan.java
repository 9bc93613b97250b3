/*
 * Loads book cover thumbnails into ImageViews off the UI thread and keeps each one as a JPEG file
 * on disk. loadBitmap records which path each view now expects. It shows a bitmap from the
 * in-memory map if one is there, and otherwise sets the placeholder and calls queueJob. queueJob
 * runs loadThumb on a single background thread and posts the result to a Handler built on the
 * calling thread, which applies it only if the view still maps to the same path. loadThumb reads
 * the cached JPEG when present; otherwise it scans the book, downsamples its cover, writes the
 * file and returns the bitmap.
 */
package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.obrovex.oreader.R;
import com.obrovex.scan.BookScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum CoverMan {
    INSTANCE;
    /**
     * Drawable shown while a thumbnail is loading and when loading yields no bitmap.
     */
    static int placeholder = R.drawable.il003;
    /**
     * Latest path requested for each view; weak keys let discarded views be collected, and the
     * handler checks this map so a view rebound to another book ignores an older result.
     */
    Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Soft references let the collector clear bitmaps under memory pressure; a cleared entry reads
     * as a miss.
     */
    private final Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * One worker thread, so thumbnails are produced one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns the thumbnail for a book file, or null when the cached file is empty, the cover
     * can't be decoded or an exception occurs; b and m only enter the cache path, so a change in
     * either misses the old file.
     */
    static Bitmap loadThumb(String file, int b, long m) {
        Bitmap result = null;
        try {
            byte[] d = null;
            Bitmap b3 = null;
            StringBuilder t = new StringBuilder();

            t.setLength(0);
            t.append(AppPrefs.getString(R.string.DIR_ROOT) + "OReader/tmp/");

            // The sum of the character codes picks the first folder level: for "ab", 97 + 98 = 195
            // gives "c3".
            int u = 0;
            int i;
            for (i = 0; i < file.length(); i++)
                u += file.charAt(i);

            t.append(Integer.toHexString(u & 255));
            t.append('/');
            // The second level mixes the path length with b: length 2 and b = 0 give "2", so "ab"
            // lands in tmp/c3/2.
            t.append(Integer.toHexString((file.length() ^ b) & 255));
            String dir = t.toString();

            t.append('/');
            t.append('q');
            t.append(file.hashCode());
            int j = 0;
            // i still holds file.length() from the summing loop, so indexOf starts past the end
            // and returns -1 on the first pass; "-1" is appended and the loop stops.
            while (true) {
                i = file.indexOf(':', i + 1);
                t.append(i);
                if (i == -1 || j > 5)
                    break;
                j++;
                t.append(file.substring(i).hashCode());
            }
            t.append(file.length());

            t.append(m);
            File ff = new File(t.toString());
            // An existing empty file marks an earlier attempt that produced no thumbnail, so null
            // is returned without scanning again.
            if (ff.exists() && ff.isFile() && ff.canRead()) {
                Log.d(null, "Item loaded from file: " + t.toString());
                if (ff.length() > 0)
                    result = BitmapFactory.decodeFile(t.toString());
                else {
                    Log.d("0 loaded", file);
                    return null;
                }
            } else {
                try {
                    File q = new File(dir);
                    q.mkdirs();
                } catch (Exception e) {

                }

                // The empty file is created before scanning, so if scanning or decoding fails it
                // stays empty and later calls give up at once.
                ff.createNewFile();
                BookScanner mb = new BookScanner();
                if (mb.scanFile(file, true)) {
                    d = mb.getCover();
                    if (d != null) {
                        try {
                            {
                                BitmapFactory.Options opBounds = new BitmapFactory.Options();

                                // The bounds-only pass reads the size without allocating pixels; a
                                // missing MIME type or a size of -1 means the bytes aren't a
                                // decodable image.
                                opBounds.inJustDecodeBounds = true;

                                BitmapFactory.decodeByteArray(d, 0, d.length, opBounds);
                                if (opBounds.outMimeType == null || opBounds.outHeight == -1 || opBounds.outWidth == -1)
                                    return null;

                                int ww = opBounds.outWidth;
                                int hh = opBounds.outHeight;
                                opBounds.inSampleSize = 1;


                                int z = AlApp.apiLevel >= 14 ? 2 : 1;


                                int coverW = AlApp.sizes.coverWidth;
                                // Target height is 1.5 times the width, e.g. 200 wide gives 300
                                // high.
                                int coverH = coverW + (coverW >> 1);

                                // Halves until the image fits within z times the target: 1200x1800
                                // against 200x300 with z = 2 goes to 600x900, then 300x450, giving
                                // inSampleSize 4.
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

                                Bitmap b2 = BitmapFactory.decodeByteArray(d, 0, d.length, opBounds);
                                if (b2 == null) return null;
                                // outWidth and outHeight now hold the sampled size, so the 300x450
                                // decode gets scale min(0.667, 0.667) and is resized to 200x300,
                                // keeping the aspect ratio.
                                float ratio = (float) coverW / opBounds.outWidth;
                                float ratio1 = (float) coverH / opBounds.outHeight;
                                double scale = Math.min(ratio, ratio1);

                                b3 = Bitmap.createScaledBitmap(b2, (int) (opBounds.outWidth * scale), (int) (opBounds.outHeight * scale), true);
                                // createScaledBitmap can return the same object when the size is
                                // unchanged, so the source is recycled only when a new bitmap was
                                // made.
                                if (b3 != b2)
                                    b2.recycle();
                                System.gc();
                                Log.d("saved", file);
                            }

                            try {
                                FileOutputStream fos = new FileOutputStream(ff);
                                // A failure while writing is only logged; the bitmap is still
                                // returned.
                                b3.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();
                                fos.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            result = b3;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the bitmap still held by the soft reference, or null if the path is absent or its
     * bitmap was collected.
     */
    public final Bitmap getBitmapFromCache(String p) {
        if (bitmapCache.containsKey(p))
            return ((Bitmap) bitmapCache.get(p).get());
        return null;
    }

    /**
     * The view is registered for p before anything else, so the handler discards a result from an
     * earlier request on the same view.
     */
    public final void loadBitmap(String p, ImageView iv, int b, long m) {
        views.put(iv, p);
        Bitmap bitmap = getBitmapFromCache(p);
        if (bitmap != null) {
            Log.d(null, "Item loaded from cache: " + p);
            iv.clearColorFilter();
            iv.setImageBitmap(bitmap);
        } else {
            iv.setImageResource(placeholder);
            queueJob(p, iv, b, m);
        }
    }

    final public void queueJob(final String p, final ImageView v, final int b, final long m) {
        // The Handler binds to the calling thread's Looper, so queueJob must run on a thread that
        // has one, normally the UI thread that owns the view.
        final Handler handler = new Handler() {
            @Override
    		public void handleMessage(Message message) {
    			String tag = views.get(v);
    			// Views without a tag are left as they are; otherwise the result is applied only
    			// while the view still maps to p, with the placeholder standing in for a null
    			// bitmap.
    			if (v.getTag() != null) {
                    if (tag != null && tag.equals(p)) {
                        if (message.obj != null) {
    				        v.clearColorFilter();
    				        v.setImageBitmap((Bitmap)message.obj);
    			        }
                        else {
                            v.setImageResource(placeholder);
                            Log.d(null, "fail " + p);
                        }
                    } else if (tag == null) {
                        Log.e("null", "y" + p);
                    } else Log.e("x" + tag, "y" + p);
                }
    		}
    	};
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Minimum priority keeps scanning and decoding from competing with the UI thread.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                Bitmap bitmap = loadThumb(p, b, m);
                Message mMessage = Message.obtain();
                mMessage.obj = bitmap;
                Log.d(null, "Item downloaded: " + p);
                handler.sendMessage(mMessage);
            }
        });
    }
}
