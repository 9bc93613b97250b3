/*
 * Holds one kept attribute slot: its name hash and a reusable value buffer.
 */
package com.obrovex.formats;

public class SXML$UXMLTag {
   public int aName;
   final    SXML        owner;
   public StringBuilder aValue;

   public SXML$UXMLTag(SXML sxml) {
      owner = sxml;
      aName = 0;
      aValue = new StringBuilder(512);
   }
}
