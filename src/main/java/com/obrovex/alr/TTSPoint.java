/*
 * Mutable holder for one spoken passage's span and text.
 */
package com.obrovex.alr;

public class TTSPoint {
	public int currentVisual;
	public int speakStart;
	public int speakEnd;
	public String text;
	
	public TTSPoint() {
		currentVisual = -1;
		speakStart = 0;
		speakEnd = 0;
		text = null;
	}
}
