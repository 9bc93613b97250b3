/*
 * Service side of the render interface. A concrete subclass implements the four operations, and
 * onTransact decodes each incoming call by code, runs the matching method and writes its result
 * back. Clients use asInterface to turn a received IBinder into a usable object, getting either a
 * direct reference or a proxy. Each case must read arguments in the order the proxy wrote them and
 * write the reply in the order the proxy reads it.
 */
package com.vallezo.android.sdk.reader;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public abstract class IDocumentRenderService$Stub extends Binder implements IDocumentRenderService
{
    private static final String DESCRIPTOR = "com.vallezo.android.sdk.reader.IDocumentRenderService";
    
    public IDocumentRenderService$Stub() {
        // Registers this object under the descriptor, so queryLocalInterface on it returns this
        // object within the same process.
        this.attachInterface(this, "com.vallezo.android.sdk.reader.IDocumentRenderService");
    }
    
    /**
     * A null binder yields null rather than a proxy.
     */
    public static IDocumentRenderService asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        // This is non-null only when the binder lives in this process and was registered under
        // this descriptor. In that case calls skip parceling entirely.
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.vallezo.android.sdk.reader.IDocumentRenderService");
        if (queryLocalInterface != null && queryLocalInterface instanceof IDocumentRenderService) {
            return (IDocumentRenderService)queryLocalInterface;
        }
        // A binder from another process gets wrapped in a proxy that marshals each call.
        return new IDocumentRenderService$Stub$Proxy(binder);
    }
    
    public IBinder asBinder() {
        return this;
    }
    
    public boolean onTransact(int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
        switch (code) {
            default: {
                // Codes not handled here fall through to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
            // interface descriptor query
            case 1598968902: {
                reply.writeString("com.vallezo.android.sdk.reader.IDocumentRenderService");
                return true;
            }
            case 1: {
                // Throws SecurityException if the caller's interface token differs from the
                // descriptor, so a mismatched client is rejected before any argument is read.
                data.enforceInterface("com.vallezo.android.sdk.reader.IDocumentRenderService");
                // Java evaluates arguments left to right, so the five strings are read in the
                // order the proxy wrote them.
                final boolean openFile = this.openFile(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                // Writes the no-exception header that the proxy's readException expects at the
                // start of the reply.
                reply.writeNoException();
                int i;
                if (openFile) {
                    i = 1;
                }
                else {
                    i = 0;
                }
                reply.writeInt(i);
                return true;
            }
            case 2: {
                data.enforceInterface("com.vallezo.android.sdk.reader.IDocumentRenderService");
                this.close();
                reply.writeNoException();
                return true;
            }
            case 3: {
                data.enforceInterface("com.vallezo.android.sdk.reader.IDocumentRenderService");
                PagingMode pagingMode;
                if (data.readInt() != 0) {
                    pagingMode = PagingMode.CREATOR.createFromParcel(data);
                }
                else {
                    pagingMode = null;
                }
                RenderParameter renderParameter;
                if (data.readInt() != 0) {
                    renderParameter = RenderParameter.CREATOR.createFromParcel(data);
                }
                else {
                    renderParameter = null;
                }
                // The out parameter starts fresh here and is filled by renderPage. It is always
                // sent back with a presence flag of 1, after the descriptor.
                final RenderParameter resultParameter = new RenderParameter();
                // The fastThumbnail int is read last, after both parcelables, which matches the
                // proxy's write order.
                final ParcelFileDescriptor renderPage = this.renderPage(pagingMode, renderParameter, data.readInt() != 0, resultParameter);
                reply.writeNoException();
                if (renderPage != null) {
                    reply.writeInt(1);
                    // Flag 1 marks a return value. For a ParcelFileDescriptor this closes the
                    // local descriptor once it is written, passing ownership to the caller.
                    renderPage.writeToParcel(reply, 1);
                }
                else {
                    reply.writeInt(0);
                }
                reply.writeInt(1);
                resultParameter.writeToParcel(reply, 1);
                return true;
            }
            case 4: {
                data.enforceInterface("com.vallezo.android.sdk.reader.IDocumentRenderService");
                final Rect pageContentArea = this.getPageContentArea(data.readDouble());
                reply.writeNoException();
                if (pageContentArea != null) {
                    reply.writeInt(1);
                    // Zero is written instead when there is no Rect, which the proxy turns back
                    // into null.
                    pageContentArea.writeToParcel(reply, 1);
                }
                else {
                    reply.writeInt(0);
                }
                return true;
            }
        }
    }
}
