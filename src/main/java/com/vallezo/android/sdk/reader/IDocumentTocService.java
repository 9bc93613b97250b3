/*
 * Binder operations: getToc returns a file descriptor for a named file, and interrupt takes no
 * arguments.
 */
package com.vallezo.android.sdk.reader;

import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IDocumentTocService extends IInterface {
    ParcelFileDescriptor getToc(String fileName) throws RemoteException;

    void interrupt() throws RemoteException;
}
