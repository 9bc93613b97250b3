/*
 * Declares a public class in this package with no fields or methods.
 */
package com.obrovex.formats;

public class AlPartition {
}
