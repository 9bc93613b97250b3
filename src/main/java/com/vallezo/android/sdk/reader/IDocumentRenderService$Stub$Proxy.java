/*
 * Client side of the render service. Each method writes the interface token and its arguments into
 * a pooled Parcel, sends it to the remote binder under a fixed code, rethrows any exception the
 * service reported, and then unpacks the reply. The codes and field order must match what the
 * stub's onTransact reads and writes: 1 opens, 2 closes, 3 renders and 4 queries the content area.
 * Parcels are recycled in finally blocks, so they go back to the pool even when transact throws.
 */
package com.vallezo.android.sdk.reader;

import android.graphics.Rect;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

class IDocumentRenderService$Stub$Proxy implements IDocumentRenderService {
    /**
     * Binder of the service object, often in another process; every call on this proxy goes
     * through its transact.
     */
    private IBinder mRemote;
    
    IDocumentRenderService$Stub$Proxy(final IBinder mRemote) {
        super();
        this.mRemote = mRemote;
    }
    
    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }
    
    @Override
    public void close() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.vallezo.android.sdk.reader.IDocumentRenderService");
            // Flag 0 makes the call synchronous, so reply is filled before transact returns.
            this.mRemote.transact(2, data, reply, 0);
            // Rethrows an exception the service recorded in the reply. It must be the first read,
            // because the reply starts with that header.
            reply.readException();
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * Returns the same descriptor the stub registers under and checks with enforceInterface.
     */
    public String getInterfaceDescriptor() {
        return "com.vallezo.android.sdk.reader.IDocumentRenderService";
    }
    
    @Override
    public Rect getPageContentArea(final double pageNumber) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.vallezo.android.sdk.reader.IDocumentRenderService");
            data.writeDouble(pageNumber);
            this.mRemote.transact(4, data, reply, 0);
            reply.readException();
            Rect rect;
            // A nonzero int means a Rect follows. Zero means the service returned null, so nothing
            // more is read.
            if (reply.readInt() != 0) {
                rect = Rect.CREATOR.createFromParcel(reply);
            }
            else {
                rect = null;
            }
            return rect;
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    @Override
    public boolean openFile(final String fileName, final String cacheRootPath, final String fontDir, final String fontCachePrefix, final String passWord) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        boolean result;
        try {
            data.writeInterfaceToken("com.vallezo.android.sdk.reader.IDocumentRenderService");
            data.writeString(fileName);
            data.writeString(cacheRootPath);
            data.writeString(fontDir);
            data.writeString(fontCachePrefix);
            data.writeString(passWord);
            this.mRemote.transact(1, data, reply, 0);
            reply.readException();
            // Booleans travel as ints: any nonzero value, such as 1, maps to true, and 0 maps to
            // false.
            final int resultCode = reply.readInt();
            result = false;
            if (resultCode != 0) {
                result = true;
            }
        }
        finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }
    
    @Override
    public ParcelFileDescriptor renderPage(final PagingMode pagingMode, final RenderParameter renderParameter, final boolean fastThumbnail, final RenderParameter resultParameter) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.vallezo.android.sdk.reader.IDocumentRenderService");
            // Each nullable parcelable is preceded by a presence int: 1 followed by its fields, or
            // 0 alone. The stub reads these back in the same order.
            if (pagingMode != null) {
                data.writeInt(1);
                pagingMode.writeToParcel(data, 0);
            }
            else {
                data.writeInt(0);
            }
            if (renderParameter != null) {
                data.writeInt(1);
                renderParameter.writeToParcel(data, 0);
            }
            else {
                data.writeInt(0);
            }
            // The boolean is sent as 1 or 0 after both parcelables, which is where the stub reads
            // it.
            data.writeInt(fastThumbnail ? 1 : 0);
            this.mRemote.transact(3, data, reply, 0);
            reply.readException();
            ParcelFileDescriptor parcelFileDescriptor;
            if (reply.readInt() != 0) {
                parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
            }
            else {
                parcelFileDescriptor = null;
            }
            // The second presence flag covers resultParameter. The service fills it, and its
            // fields are read into the caller's object in place rather than returned.
            if (reply.readInt() != 0) {
                resultParameter.readFromParcel(reply);
            }
            return parcelFileDescriptor;
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
}
