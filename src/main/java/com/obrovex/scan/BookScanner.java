package com.obrovex.scan;

import com.obrovex.formats.AlBookScan;

/**
 * The scanner the cover screens use: one book file read for its title, authors and cover, as
 * AlBookScan does it.
 */
public class BookScanner extends AlBookScan {
}
