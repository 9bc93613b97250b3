/*
 * Four constants naming a file scan scope; they carry no fields or behavior.
 */
package com.vallezo.android.sdk.data;

public enum FileScanRange {
    INTERNAL_STORAGE_BOOKS, EXTERNAL_SDCARD_BOOKS, ALL_BOOKS,ALL_FOLDER
}
