/*
 * Service side of the Toc interface. onTransact maps code 1 to getToc and code 2 to interrupt on a
 * concrete subclass, and asInterface gives clients either the local object or a proxy. Arguments
 * and replies use the same layout as the proxy.
 */
package com.vallezo.android.sdk.reader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public abstract class IDocumentTocService$Stub extends Binder implements IDocumentTocService
{
    private static final String DESCRIPTOR = "com.vallezo.android.sdk.reader.IDocumentTocService";
    
    public IDocumentTocService$Stub() {
        this.attachInterface(this, "com.vallezo.android.sdk.reader.IDocumentTocService");
    }
    
    public static IDocumentTocService asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A local match means the service runs in the caller's process, so it is returned as is
        // and its calls need no parceling.
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.vallezo.android.sdk.reader.IDocumentTocService");
        if (queryLocalInterface != null && queryLocalInterface instanceof IDocumentTocService) {
            return (IDocumentTocService)queryLocalInterface;
        }
        return new IDocumentTocService$Stub$Proxy(binder);
    }
    
    public IBinder asBinder() {
        return this;
    }
    
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
        switch (code) {
            default: {
                // Any other code goes to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
            // interface descriptor query
            case 1598968902: {
                reply.writeString("com.vallezo.android.sdk.reader.IDocumentTocService");
                return true;
            }
            case 1: {
                // Rejects a call whose interface token is not this descriptor by throwing a
                // SecurityException.
                data.enforceInterface("com.vallezo.android.sdk.reader.IDocumentTocService");
                final ParcelFileDescriptor toc = this.getToc(data.readString());
                reply.writeNoException();
                if (toc != null) {
                    reply.writeInt(1);
                    // Written as a return value, so the descriptor held here is closed once sent
                    // and the caller owns the received copy.
                    toc.writeToParcel(reply, 1);
                }
                else {
                    reply.writeInt(0);
                }
                return true;
            }
            case 2: {
                data.enforceInterface("com.vallezo.android.sdk.reader.IDocumentTocService");
                this.interrupt();
                reply.writeNoException();
                return true;
            }
        }
    }
}
