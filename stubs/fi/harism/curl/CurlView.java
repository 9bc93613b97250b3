// Stand-in for fi.harism.curl.CurlView (android-pagecurl's OpenGL page-curl view with this program's
// own additions; not served): a plain view with the members the program calls. It keeps the page
// provider and the taps switch it is given; it draws no curl, so no shadow either.
package fi.harism.curl;

import android.content.Context;
import android.view.View;

public class CurlView extends View {

    public interface PageProvider {
    }

    private PageProvider mPageProvider = null;
    private boolean mTapsEnable = true;

    public CurlView(Context context) {
        super(context);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public boolean isPageProvider() {
        return mPageProvider != null;
    }

    public void setPageProvider0(PageProvider pageProvider) {
        mPageProvider = pageProvider;
    }

    public boolean isTapsEnable() {
        return mTapsEnable;
    }

    public void setTapsEnable(boolean enable) {
        mTapsEnable = enable;
    }

    /**
     * alpha 0-255 of the shadow drawn over the page.
     */
    public void setProgrammShadow(int alpha) {
    }
}
