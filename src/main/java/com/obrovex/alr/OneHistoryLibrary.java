package com.obrovex.alr;

/**
 * One step of the path inside a network library (AlReader3GridNet.arrHistory): the entry that was
 * opened, the grid row it was opened from (selected again when the step is left), and its logical
 * level. A next-page step keeps the level of the page before it, so going up leaves all the pages
 * of one level at once.
 */
public class OneHistoryLibrary {
	public OneLibraries parent = null;
	public int positionOrder = -1;
	public int logicalLevel = 0;

	public static OneHistoryLibrary add(OneLibraries parent, int positionOrder, int logicalLevel) {
		OneHistoryLibrary n = new OneHistoryLibrary();

		n.parent = parent;
		n.positionOrder = positionOrder;
		n.logicalLevel = logicalLevel;

		return n;
	}
}
