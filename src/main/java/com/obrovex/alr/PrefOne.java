/*
 * Holds one preference value of a declared type, with a default kept as a string. The low four
 * bits of the type code select boolean, string, int, list-int or long handling; the bits above
 * carry flags such as PREF_STYLE or the profile bits. Every constructor stores the default as text
 * and calls setDefault, so the typed fields are filled from construction on. setRestoreValue
 * parses saved text with the same rules as setDefault, and the typed getters return raw fields
 * without checking the type.
 */
package com.obrovex.alr;

public class PrefOne {
    public static final int PREF_VERSION = 0x2000;
    public static final int PREF_NOT_RESTORE = 0x8000;
    public static final int PREF_STYLE = 0x1000;
    public static final int PREF_PROFILE_0 = 0x0010;
    public static final int PREF_PROFILE_1 = 0x0020;
    public static final int PREF_PROFILE_2 = 0x0040;
    public static final int PREF_PROFILE_3 = 0x0080;

    public static final int PREF_TYPE_BOOLEAN = 0x0000;
    public static final int PREF_TYPE_STRING = 0x0001;
    public static final int PREF_TYPE_INTEGER = 0x0002;
    public static final int PREF_TYPE_LISTINT = 0x0003;
    public static final int PREF_TYPE_LONG = 0x0004;
    /**
     * Splits a type code: for PREF_TYPE_INTEGER | PREF_PROFILE_1 = 0x0022, getType returns 2 and
     * getTypeExt returns 0x0020.
     */
    public static final int PREF_TYPE_MASK = 0x000F;

    private final int type0;
    private final String defValue;
    /**
     * Only stored and returned by getExtName; nothing in this class reads it.
     */
    private final String ext_name;

    /**
     * Only the field matching the type holds a meaningful value; the parsers set the others to
     * false, 0 or null, except for the cases noted at their lines.
     */
    private boolean bvalue;
    private int ivalue;
    private long lvalue;
    private String svalue;

    /**
     * Numeric defaults are stored as decimal text (for example -3 becomes "-3"), so setDefault
     * parses them back; the hex form is reached only through the String constructors.
     */
    public PrefOne(final int type, final int value) {
        ext_name = null;
        type0 = type;
        defValue = Integer.toString(value);

        setDefault();
    }

    public PrefOne(final int type, final int value, final String ex) {
        ext_name = ex;
        type0 = type;
        defValue = Integer.toString(value);

        setDefault();
    }

    public PrefOne(final int type, final long value) {
        ext_name = null;
        type0 = type;
        defValue = Long.toString(value);

        setDefault();
    }

    public PrefOne(final int type, final long value, final String ex) {
        ext_name = ex;
        type0 = type;
        defValue = Long.toString(value);

        setDefault();
    }

    public PrefOne(final int type, final String defValue) {
        ext_name = null;
        type0 = type;
        this.defValue = defValue;

        setDefault();
    }

    public PrefOne(final int type, final String defValue, final String ex) {
        ext_name = ex;
        type0 = type;
        this.defValue = defValue;

        setDefault();
    }

    public static PrefOne getPrefOne(final int type, int defaultValue) {
        return new PrefOne(type, defaultValue);
    }

    public static PrefOne getPrefOne(final int type, int defaultValue, final String ex) {
        return new PrefOne(type, defaultValue, ex);
    }

    public static PrefOne getPrefOne(final int type, long defaultValue) {
        return new PrefOne(type, defaultValue);
    }

    public static PrefOne getPrefOne(final int type, long defaultValue, final String ex) {
        return new PrefOne(type, defaultValue, ex);
    }

    public static PrefOne getPrefOne(final int type, final String defaultValue) {
        return new PrefOne(type, defaultValue);
    }

    public static PrefOne getPrefOne(final int type, final String defaultValue, final String ex) {
        return new PrefOne(type, defaultValue, ex);
    }

    public boolean getBool() {
        return bvalue;
    }

    public String getExtName() {
        return ext_name;
    }

    public int getInt() {
        return ivalue;
    }

    public long getLong() {
        return lvalue;
    }

    public String getString() {
        return svalue;
    }

    public int getType() {
        return type0 & PREF_TYPE_MASK;
    }

    public int getTypeExt() {
        return type0 & ~PREF_TYPE_MASK;
    }

    public void setBool(boolean value) {
        bvalue = value;
    }

    /**
     * Can be called again at any time to reset the value, since defValue is final.
     */
    public void setDefault() {

        switch (type0 & PREF_TYPE_MASK) {
            case PrefOne.PREF_TYPE_BOOLEAN:
                // Only a case-insensitive "true" gives true; "1", "yes" or an empty string all
                // give false.
                bvalue = defValue.equalsIgnoreCase("true");
                ivalue = 0;
                lvalue = 0;
                svalue = null;
                break;

            case PrefOne.PREF_TYPE_INTEGER:
                bvalue = false;
                // A lowercase "0x" prefix followed by at least one character is parsed as base 16,
                // so "0x1F" gives 31; anything else goes to decimal parsing. Integer.parseInt
                // throws NumberFormatException on text it cannot read, including "0x" alone or an
                // uppercase "0X1F".
                if (defValue.length() > 2 && defValue.charAt(0) == '0' && defValue.charAt(1) == 'x') {
                    if (ivalue != Integer.parseInt(defValue.substring(2), 16))
                        ivalue = Integer.parseInt(defValue.substring(2), 16);
                } else if (ivalue != Integer.parseInt(defValue))
                    ivalue = Integer.parseInt(defValue);
                lvalue = 0;
                svalue = null;
                break;

            case PrefOne.PREF_TYPE_LISTINT:
                bvalue = false;
                // List-int defaults accept decimal only; a "0x" prefix reaches Integer.parseInt
                // and throws.
                if (ivalue !=  Integer.parseInt(defValue))
                    ivalue = Integer.parseInt(defValue);
                lvalue = 0;
                svalue = null;
                break;

            case PrefOne.PREF_TYPE_LONG:
                bvalue = false;
                // Long defaults follow the same prefix rule as integers, using Long.parseLong.
                if (defValue.length() > 2 && defValue.charAt(0) == '0' && defValue.charAt(1) == 'x')
                    lvalue = Long.parseLong(defValue.substring(2), 16);
                else
                    lvalue = Long.parseLong(defValue);
                ivalue = 0;
                svalue = null;
                break;

            case PrefOne.PREF_TYPE_STRING:
                bvalue = false;
                ivalue = 0;
                lvalue = 0;
                // The match is case-sensitive, so a current value that differs from the default
                // only in case takes the default's casing.
                if (svalue != null && svalue.equals(defValue)) break;
                svalue = defValue;
                break;
        }
    }

    public void setInt(int value) {
        ivalue = value;
    }

    public void setLong(long value) {
        lvalue = value;
    }
    
    public void setRestoreValue(final String rest_value) {
        String s0 = rest_value;
        // A null saved value becomes "", which gives false for booleans and the empty string for
        // strings, but makes the numeric parsers throw NumberFormatException.
        if (s0 == null) s0 = "";

        switch (type0 & PREF_TYPE_MASK) {
            case PrefOne.PREF_TYPE_BOOLEAN:
                // Unlike setDefault, this case leaves lvalue and svalue for the common reset after
                // the switch.
                bvalue = s0.equalsIgnoreCase("true");
                ivalue = 0;
                break;

            case PrefOne.PREF_TYPE_INTEGER:
                bvalue = false;
                if (s0.length() > 2 && s0.charAt(0) == '0' && s0.charAt(1) == 'x') {
                    if (ivalue != Integer.parseInt(s0.substring(2), 16))
                        ivalue = Integer.parseInt(s0.substring(2), 16);
                } else if (ivalue != Integer.parseInt(s0))
                    ivalue =  Integer.parseInt(s0);
                break;

            case PrefOne.PREF_TYPE_LISTINT:
                bvalue = false;
                if (ivalue != Integer.parseInt(s0))
                    ivalue =  Integer.parseInt(s0);
                break;

            case PrefOne.PREF_TYPE_LONG:
                bvalue = false;
                if (s0.length() > 2 && s0.charAt(0) == '0' && s0.charAt(1) == 'x')
                    lvalue = Long.parseLong(s0.substring(2), 16);
                else
                    lvalue = Long.parseLong(s0);
                ivalue = 0;
                svalue = null;
                // The long and string cases return early and clear their own unused fields; only
                // the boolean, integer and list-int cases fall through to the reset at the end.
                return;

            case PrefOne.PREF_TYPE_STRING:
                bvalue = false;
                ivalue = 0;
                lvalue = 0;
                if (svalue != null && svalue.equals(s0)) return;
                svalue = s0;
                return;

            default:
                // A type code whose low bits match no known type leaves every field untouched.
                return;
        }
        // In the integer and list-int cases bvalue is cleared above and lvalue and svalue here,
        // but ivalue keeps whatever the parse produced.
        lvalue = 0;
        svalue = null;
    }

    public void setString(String value) {
        svalue = value;
    }
}
