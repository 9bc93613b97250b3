/*
 * Binder operations of the render service: open a document with cache, font and password settings,
 * render pages into a file descriptor, query a page's content area, and close.
 */
package com.vallezo.android.sdk.reader;

import android.graphics.Rect;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IDocumentRenderService extends IInterface {
    boolean openFile(String fileName, String cacheRootPath, String fontDir, String fontCachePrefix, String passWord) throws RemoteException;

    void close() throws RemoteException;

    ParcelFileDescriptor renderPage(PagingMode pagingMode, RenderParameter renderParameter, boolean fastThumbnail, RenderParameter newRenderParameter) throws RemoteException;

    Rect getPageContentArea(double pageNumber) throws RemoteException;
}
