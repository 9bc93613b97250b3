/*
 * Defines the reader's command codes and describes each one through parallel tables: allAction
 * packs the code with IS_* flags that decide which action lists it joins, allName holds its label
 * string resource and allImage its icon resource. isNeedAPI filters out commands the current
 * device cannot use. getCount and getCountWithImage count the entries that pass that filter, so a
 * caller can size an array before filling it with the same test, as AlActionPreference does.
 */
package com.obrovex.alr;

public class ActionCommand {
	/**
	 * Command codes must fit in the low byte (0 to 255) because every lookup masks with 0xFF. In
	 * allAction the entry at index n carries code n in its low byte, e.g. index 3 holds 10755 =
	 * 10240 + 512 + 3, i.e. IS_SLIDE | IS_KEY | IS_GOTO with code 3.
	 */
	public static final int COMMAND_UNKNOWN = 0;
	public static final int COMMAND_OPENBOOK = 1;
	public static final int COMMAND_OPTIONS = 2;
	public static final int COMMAND_GOTO_FIND = 3;
	public static final int COMMAND_SELECT = 4;
	public static final int COMMAND_NEXTPROFILE = 5;
	public static final int COMMAND_GOTO_CONTENT = 6;	
	public static final int COMMAND_FULLSCREEN = 7;
	public static final int COMMAND_FILEINFO = 8;
	public static final int COMMAND_GOTO_START = 9;
	public static final int COMMAND_GOTO_END = 10;
	public static final int COMMAND_NEXTCONTENT = 11;
	public static final int COMMAND_PREVCONTENT = 12;
	public static final int COMMAND_SRCVIEW = 13;
	public static final int COMMAND_INCFONT = 14;
	public static final int COMMAND_DECFONT = 15;
	public static final int COMMAND_NEXTLINE = 16;
	public static final int COMMAND_NEXTPAGE = 17;
	public static final int COMMAND_PREVLINE = 18;
	public static final int COMMAND_PREVPAGE = 19;
	public static final int COMMAND_INCBRIGHT = 20;
	public static final int COMMAND_DECBRIGHT = 21;	
	public static final int COMMAND_ROTATE = 22;
	public static final int COMMAND_OPENMENU = 23;
	public static final int COMMAND_NEXT10PAGE = 24;
	public static final int COMMAND_PREV10PAGE = 25;
	public static final int COMMAND_NEXTPOSITION = 26; 
	public static final int COMMAND_PREVPOSITION = 27;
	public static final int COMMAND_INCINTERLINE = 28;
	public static final int COMMAND_DECINTERLINE = 29;
	
	
	public static final int COMMAND_BACKAPPLICATION = 30;
	
	
	public static final int COMMAND_GOTO_PERCENT = 31;
	public static final int COMMAND_DEL_FILES = 32;
	public static final int COMMAND_QUIT = 33;
	public static final int COMMAND_BORDER_BACKLIGHT = 34;
	public static final int COMMAND_BORDER_FONT = 35;
	public static final int COMMAND_BORDER_LINE = 36;
	public static final int COMMAND_BACKUP = 37;
	public static final int COMMAND_BACKLIGHT_ONOFF = 38;
	public static final int COMMAND_LOCKTOUCH = 39;
	public static final int COMMAND_PREVPROFILE = 40;
	public static final int COMMAND_GOTO_FINDNEXT0 = 41;
	public static final int COMMAND_SAVETXT = 42;
	public static final int COMMAND_SAVEHTML = 43;
	public static final int COMMAND_EDIT = 44;
	public static final int COMMAND_EXTERNALDICT = 45;
	public static final int COMMAND_DICTIONARY = 46;
	public static final int COMMAND_BORDER_GAMMA = 47;
	public static final int COMMAND_BORDER_WEIGHT = 48;
	public static final int COMMAND_INCGAMMA = 49;
	public static final int COMMAND_DECGAMMA = 50;
	public static final int COMMAND_INCWEIGHT = 51;
	public static final int COMMAND_DECWEIGHT = 52;
	public static final int COMMAND_UNPACK = 53;
	
	public static final int COMMAND_AS = 54;
	
	
	
	public static final int COMMAND_STATUSONOFF = 55;
	public static final int COMMAND_INCWIDTH = 56;
	public static final int COMMAND_DECWIDTH = 57;
	public static final int COMMAND_BORDER_WIDTH = 58;
	public static final int COMMAND_RECENTFILES = 59;
	public static final int COMMAND_ADDCITE = 60;
	public static final int COMMAND_ADDBOOKMARK0 = 61;
	public static final int COMMAND_ADDCHORTCUT = 62;
	public static final int COMMAND_VIEWBOOKMARK = 63;
	public static final int COMMAND_ADDBOOKMARK1 = 64;	
	public static final int COMMAND_ADDQUICKBOOKMARK0 = 65;
	public static final int COMMAND_BUTTONONOFF = 66;
	public static final int COMMAND_OPENNEWFILE = 67;
	public static final int COMMAND_OPENFAVOR = 68;
	
	public static final int COMMAND_OPENLIBRARY = 69;
	public static final int COMMAND_OPENNETWORK = 70;
	
	
	public static final int COMMAND_OPENMENUACTION = 71;
	public static final int COMMAND_FILESACTIONADDON = 72;
	public static final int COMMAND_CHANGECODEPAGE = 73;
	public static final int COMMAND_ADDFAVOR = 74;
	public static final int COMMAND_NETSYNCONOFF = 75;
	public static final int COMMAND_FULLOPTIONS = 76;
	public static final int COMMAND_BOOKPROPERTY = 77;
	public static final int COMMAND_CHANGETUNE = 78;
	
	public static final int COMMAND_ROTATE_0 = 79;
	public static final int COMMAND_ROTATE_90 = 80;
	public static final int COMMAND_ROTATE_180 = 81;
	public static final int COMMAND_ROTATE_270 = 82;
	
	public static final int COMMAND_INTERLINE_NORMAL = 83;
	public static final int COMMAND_INTERLINE_BIG = 84;
	public static final int COMMAND_INTERLINE_SMALL = 85;
	
	public static final int COMMAND_TOGGLEBOLD = 86;
	public static final int COMMAND_CHANGEFONT = 87;
	public static final int COMMAND_SET_ONEPAGE = 88;
	public static final int COMMAND_SET_TWOPAGE = 89;
	
	public static final int COMMAND_SETEINKREFRESH = 90;
	
	public static final int COMMAND_TTS = 91;
	public static final int COMMAND_TOGGLEBOOKMARK = 92;
	public static final int COMMAND_REVERSEBOOKMARK = 93;
	
	public static final int COMMAND_ROTATE_SYSTEM = 94;
	
	public static final int COMMAND_MARGINSMALL = 95;
	public static final int COMMAND_MARGINNORMAL = 96;
	public static final int COMMAND_MARGINBIG = 97;
	
	public static final int COMMAND_MANUALSYNC = 98;
	
	public static final int COMMAND_TOGGLEINDENT = 99;
	
	public static final int COMMAND_REDRAWAFTERCHANGE = 100;
	public static final int COMMAND_REDRAWAFTERCHANGE_FONTSIZE = 101;
	
	
	// low byte is the command code, the upper bits are IS_* flags
	public static final int allAction[] = {
		26624, 10241, 10242, 10755, 10500, 10245, 10246, 10247, 2056, 10249, 10250,
		10251, 10252, 13, 14350, 14351, 48144, 11281, 48146, 11283, 14356, 14357, 10262, 10263, 10264, 10265, 10266,
		10267, 14364, 14365, 10270, 10271, 32, 10273, 20514, 20515, 20516, 37, 10278, 10279, 10280, 41, 10282,
		10283, 10284, 45, 10286, 20527, 20528, 14385, 14386, 14387, 14388, 53, 10294, 10295, 14392, 14393, 20538,
		10299, 10300, 10301, 10302, 10303, 64, 10305, 10306, 10307, 10308, 10309, 10310, 2119, 72, 73, 10314, 10315,
		76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 10331, 10332, 93, 94, 95, 96, 97, 10338
    };
	
	/**
	 * Looks up the flags of the command whose code is payload and returns true only if every bit
	 * of mask is set, so a multi-bit mask demands all of those flags; a payload outside the table
	 * throws ArrayIndexOutOfBoundsException. E.g. entry 16 is 48144 = IS_HEIGHT | IS_SLIDE |
	 * IS_SLIDE_REPEAT | IS_KEY | IS_PEREAT | 16, so getCommandFlag(16, IS_KEY) is true.
	 */
	public static final boolean getCommandFlag(int payload, int mask) {
		return (allAction[payload] & mask) == mask;
	}
	
	static final public int MODE_DEFAULT = 0;
	static final public int MODE_LONGTAPZONE = 4;
	static final public int MODE_SHORTCUT = 2;
	static final public int MODE_SHORTTAPZONE = 3;


	
	/**
	 * Flag bits start at 256, above the low byte, so they never collide with a command code. E.g.
	 * 10241 = IS_SLIDE (8192) + IS_KEY (2048) + 1 is COMMAND_OPENBOOK, and it appears in both the
	 * IS_SLIDE and IS_KEY lists built by AlActionPreference.
	 */
	static final public int IS_PEREAT = 1024;
	static final public int IS_GOTO = 512;
	static final public int IS_ACTION = 256;
	static final public int IS_KEY = 2048;	
	static final public int IS_SLIDE_REPEAT = 4096;
	static final public int IS_SLIDE = 8192;
	static final public int IS_BORDER = 16384;
	static final public int IS_HEIGHT = 32768;
	
	/**
	 * Label string resource for each command, read by allAction position (AlActionPreference
	 * passes allName[i] for allAction[i]), so adding a command means appending to both arrays in
	 * the same order.
	 */
	public static final int[] allName = {
		2131624741, 2131624082, 2131624757, 2131624752, 2131624744, 2131624080,
		2131624750, 2131624739, 2131624072, 2131624756, 2131624751, 2131624754, 2131624755, 2131624099, 2131624740,
		2131624737, 2131623997, 2131623998, 2131624002, 2131624003, 2131623992, 2131623986, 2131624743, 2131624000,
		2131623996, 2131624001, 2131623999, 2131624004, 2131623994, 2131623988, 2131623985, 2131623990, 2131624738,
		2131624742, 2131624055, 2131624056, 2131624057, 2131624026, 2131624054, 2131624073, 2131624085, 2131624753,
		2131624095, 2131624094, 2131624067, 2131624741, 2131624747, 2131625182, 2131624959, 2131623993, 2131623987,
		2131623995, 2131623989, 2131624103, 2131624746, 2131624100, 2131624071, 2131624066, 2131624058, 2131624086,
		2131625289, 2131625288, 2131624051, 2131624106, 2131625288, 2131624050, 2131624059, 2131624138, 2131624137,
		2131624139, 2131624140, 2131624083, 2131624049, 2131624377, 2131625248, 2131624101, 2131624151, 2131624151,
		2131624151, 2131624151, 2131624151, 2131624151, 2131624151, 2131624151, 2131624151, 2131624151, 2131624151,
		2131624151, 2131624151, 2131624151, 2131624151, 2131624102, 2131624048, 2131624151, 2131624151, 2131624151,
		2131624151, 2131624151, 2131624077
	};		
	
	/**
	 * Icon resource per command in the same order, where 0 means no icon and getCountWithImage
	 * skips that entry. getCountWithImage reads up to allAction.length entries, so this array must
	 * be at least that long.
	 */
	public static final int allImage[] = {
		-1, 2131231203, 2131231204, 2131231205, 2131231206, 2131231207, 2131231208,
		2131231209, 0, 0, 0, 2131231210, 2131231211, 0, 2131231212, 2131231213, 0, 2131231214, 0, 2131231215, 0, 0,
		2131231216, 2131231217, 0, 0, 2131231218, 2131231219, 0, 0, 2131231220, 2131231221, 0, 2131231222,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2131231224, 0, 2131231225, 0, 0, 0, 0, 0, 0, 0, 2131231226, 0, 0, 0, 0, 2131231227,
		2131231228, 2131231229, 0, 2131231230, 0, 0, 0, 2131231231, 2131231232, 2131231233, 2131231234, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2131230969
	};	
	
	/**
	 * Decides whether a command is offered on the current device. id is masked with 0xFF, so
	 * either a bare code or a full allAction entry works. On device type 0 every command passes
	 * except COMMAND_LOCKTOUCH when is_touch is false. On other types the backlight commands
	 * depend on device type and is_backlight, and COMMAND_BACKLIGHT_ONOFF and COMMAND_ADDCHORTCUT
	 * are refused.
	 */
	public static final boolean isNeedAPI(int id) {
		if (AlApp.isDevice0() == 0)
			return AlApp.is_touch || ((id & 0xFF) != COMMAND_LOCKTOUCH);
		else
		switch (id & 0xFF) {
		case COMMAND_INCBRIGHT:
		case COMMAND_DECBRIGHT:
		case COMMAND_BORDER_BACKLIGHT:
			// backlight commands are only offered on device types 3 and 8
			return (AlApp.isDevice0() == 3 || (AlApp.isDevice0() == 8))?AlApp.is_backlight:false;
		case COMMAND_BACKLIGHT_ONOFF:
		case COMMAND_ADDCHORTCUT:
			return false;
		}		
		
		// All other commands get the same touch rule as device type 0.
		return AlApp.is_touch || ((id & 0xFF) != COMMAND_LOCKTOUCH);
	}
	
	/**
	 * Counts entries sharing at least one bit with id (any flag, not all, unlike getCommandFlag)
	 * that also pass isNeedAPI. AlActionPreference sizes its arrays with this count and then
	 * repeats the same test while filling them, so the two conditions must stay identical or the
	 * fill runs past the end or leaves null slots. Entry 0 (26624 = IS_BORDER | IS_SLIDE | IS_KEY)
	 * is counted for any of those three flags.
	 */
	public static final int getCount(int id) {
		int i = 0;
        int r = 0;
		for (i = 0; i < allAction.length; i++)
			if (((allAction[i] & id) != 0) && isNeedAPI(allAction[i]))
				++r;
		
		return r;
	}
	
	public static final int getCountWithImage() {
		// Index and count both start at 1, so index 0 (COMMAND_UNKNOWN, whose image is -1) is
		// counted without any test. Each later entry counts only when it has a nonzero icon and
		// passes isNeedAPI.
		int i = 1;
        int r = 1;
		for (i = 1; i < allAction.length; i++)
			if (allImage[i] != 0 && isNeedAPI(allAction[i]))
				++r;
		
		return r;
	}	
}
