/*
 * Holds a long style value and an int tag, both zeroed on creation, together with the AlFormats
 * instance passed to the constructor.
 */
package com.obrovex.formats;

class AlFormats$OneStyleStack {
	private AlFormats$OneStyleStack(AlFormats formats) {
		super();
		this.parentFormats = formats;
		this.real_style = 0L;
		this.tag = 0;
	}

	AlFormats$OneStyleStack(AlFormats formats, byte marker) {
		this(formats);
	}

	final AlFormats parentFormats;
	public long real_style;
	public int tag;
}
