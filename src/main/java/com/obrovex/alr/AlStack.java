/*
 * Keeps a 32-slot back/forward history of integer positions in static state shared by every
 * caller, plus a separate map from a position to a saved destination. gotoPosition pushes an entry
 * and drops any forward entries, gotoPrev and gotoNext walk between entries, and fixPosition
 * rewrites the current entry in place.
 */
package com.obrovex.alr;

import java.util.HashMap;

public class AlStack
{
	private static final int STACK_COUNT = 32;

	private static final int [] posList = new int[STACK_COUNT];
	private static int currentPos = 0;
	private static int livePos = 0;
	
	public static final int INCORRECT_POSITION = -1;


	private static final HashMap<Integer, Integer> prevPosition = new HashMap<>();

	/**
	 * Returns INCORRECT_POSITION (-1) when nothing was saved for pos.
	 */
	public static final int getPrevPosition(int pos) {
		Integer val =  prevPosition.get(Integer.valueOf(pos));
		if (val == null) {
			return INCORRECT_POSITION;
		}

		return val.intValue();
	}

	public static final void savePrevPosition(int pos, int destPos) {
		prevPosition.put(Integer.valueOf(pos), Integer.valueOf(destPos)); 
	}
	
	public static final void clearPrevPosition() {
		prevPosition.clear();
	}	
	
	
	public static void clearStack() {
		posList[0] = 0;
		livePos = currentPos = 0;
	}
	
	/**
	 * When the slots are full, every entry moves down one, the oldest is lost and currentPos stays
	 * at 31. Setting livePos drops forward history: after 0, 100, 200, going back to 100 and then
	 * to 300 overwrites slot 2, so gotoNext can no longer reach 200.
	 */
	public static void gotoPosition(int newPos) {
		if (currentPos < STACK_COUNT - 1) {
			currentPos ++;
		} else {
			for (int i = 1; i < STACK_COUNT; i++)
				posList[i - 1] = posList[i];
		}
		
		posList[currentPos] = newPos;
		livePos = currentPos;
	}

	public static void fixPosition(int newPos) {
		posList[currentPos] = newPos;
	}

	public static boolean backwardEnable() {
		return (currentPos > 0);
	}
	
	public static int gotoPrev() {
		if (currentPos > 0) {
			currentPos --;
			return posList[currentPos];
		} else {
			return INCORRECT_POSITION;
		}
	}

	public static int gotoNext() {
		if (currentPos < livePos) {
			currentPos ++;
			return posList[currentPos];
		} else {
			return INCORRECT_POSITION;
		}
	}
}
