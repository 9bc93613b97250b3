/*
 * Client side of the Toc service. getToc sends a file name under code 1 and returns the descriptor
 * the service sends back, or null. interrupt sends only the interface token under code 2. Both
 * calls are synchronous, rethrow remote exceptions through readException, and recycle their
 * parcels in finally blocks.
 */
package com.vallezo.android.sdk.reader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

class IDocumentTocService$Stub$Proxy implements IDocumentTocService {
    private IBinder mRemote;
    
    IDocumentTocService$Stub$Proxy(final IBinder mRemote) {
        super();
        this.mRemote = mRemote;
    }
    
    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }
    
    public String getInterfaceDescriptor() {
        return "com.vallezo.android.sdk.reader.IDocumentTocService";
    }
    
    @Override
    public ParcelFileDescriptor getToc(final String fileName) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.vallezo.android.sdk.reader.IDocumentTocService");
            data.writeString(fileName);
            this.mRemote.transact(1, data, reply, 0);
            reply.readException();
            ParcelFileDescriptor parcelFileDescriptor;
            // Zero means the service returned no descriptor, so the method returns null without
            // reading further.
            if (reply.readInt() != 0) {
                parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
            }
            else {
                parcelFileDescriptor = null;
            }
            return parcelFileDescriptor;
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    @Override
    public void interrupt() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.vallezo.android.sdk.reader.IDocumentTocService");
            this.mRemote.transact(2, data, reply, 0);
            // The call still waits for the reply even though it carries no value, so a remote
            // exception reaches the caller.
            reply.readException();
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
}
