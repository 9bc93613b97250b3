/*
 * Holds a font's Name and an integer Type, which default to null and 0.
 */
package com.obrovex.alr;

public class TTFInfo {
    public String Name = null;
    public int Type = 0;
}
