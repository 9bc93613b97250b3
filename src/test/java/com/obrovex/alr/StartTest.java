/*
 * Drives the reader from its start through ReaderStart: start launches AlReader3Activity with an
 * optional book path, shows gives what is on screen as text, and step sends an input named by a
 * string. Both cases run on a fixed 360 by 640 dp mdpi screen.
 */
package com.obrovex.alr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The program's start: with no book it shows its readme; a book given by intent opens and its pages turn. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startsWithTheReadmeWhenNoBookWasRead() {
		// A null path stands for no book given.
		AlReader3Activity a = ReaderStart.start(null);
		assertTrue(ReaderStart.shows(a).contains("This little book opens because no other book has been read yet."));
	}

	@Test
	public void opensABookGivenByIntentAndTurnsAPage() throws Exception {
		AlReader3Activity a = ReaderStart.start("src/test/resources/books/sample.fb2");
		String first = ReaderStart.shows(a);
		assertTrue(first, first.contains("The Lighthouse Keeper") && first.contains("Every evening at six the keeper"));
		// Volume-down turns one page forward, so the new page holds later text and no longer the
		// first page's opening line.
		ReaderStart.step(a, "key:VOLUME_DOWN");
		String next = ReaderStart.shows(a);
		assertTrue(next, next.contains("The lamp turned slowly."));
		assertFalse(next, next.contains("Every evening at six"));
	}
}
