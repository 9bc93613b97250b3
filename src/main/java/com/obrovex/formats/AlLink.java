package com.obrovex.formats;

/**
 * A link target in the text. iType 0 is an anchor, 1 a note; for notes positionE ends the note
 * text (-1 while open). counter is kept by the layout.
 */
public class AlLink {
	public String name = null;
	public int positionS = -1;
	public int positionE = -1;
	public int iType = 0;
	public int counter = 0;

	public static AlLink addLink(String name, int positionS, int iType) {
		AlLink res = new AlLink();

		res.name = name;
		res.positionS = positionS;
		res.positionE = -1;
		res.iType = iType;

		return res;
	}

	@Override
	public String toString() {
		return iType + "/" + name + "/" + positionS + "-" + positionE;
	}
}
