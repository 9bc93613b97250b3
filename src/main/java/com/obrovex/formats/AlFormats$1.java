/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.obrovex.formats;

class AlFormats$1 {
}
