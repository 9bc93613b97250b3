package com.obrovex.alr;

/**
 * One row of the recent-books table as WorkDB.getBookInfo1 reads it.
 */
public class DBBookInfo {
	public String fullName;
	public int position;
	public int code_page;
	public int tm;
}
