/*
 * Exercises the static helpers: splitting a command into program and options, escaping for HTML,
 * JavaScript and URLs, checking URL syntax, allocating prefixed ids from a counter that threads
 * share, and truncating with an ellipsis. Null, empty, unreadable-program and too-small-limit
 * cases are asserted beside the normal results.
 */
package com.fenvetra.remoteservices.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest
{
	@Test
	void commandPathKeepsSpacesUntilTheProgramIsReadable(@TempDir Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("dir with space"));
		String prog = Files.createFile(dir.resolve("dir with space/my prog")).toString();
		// The program file exists and is readable, so the spaces in its path are kept; only what
		// follows is split, and repeated and trailing spaces yield no empty words.
		assertArrayEquals(new String[] { prog, "-mathlink", "-linkname", "x" },
			FileHelper.parseMathlinkStyleCommand(prog + " -mathlink  -linkname   x "));
		// Quotes do not group words: options split on every run of spaces.
		assertArrayEquals(new String[] { prog, "-linkname", "\"a", "b\"" },
			FileHelper.parseMathlinkStyleCommand(prog + " -linkname \"a b\""));
		// A program that cannot be read takes in the whole command, options and all.
		String missing = dir + File.separator + "no such" + File.separator + "prog -mathlink";
		assertArrayEquals(new String[] { missing }, FileHelper.parseMathlinkStyleCommand(missing));
	}

	@Test
	void shortCommandsAreTheProgramAlone()
	{
		assertArrayEquals(new String[] { "x" }, FileHelper.parseMathlinkStyleCommand("x"));
		// An empty command gives a one-element array holding that empty string, while null gives
		// null.
		assertArrayEquals(new String[] { "" }, FileHelper.parseMathlinkStyleCommand(""));
		assertNull(FileHelper.parseMathlinkStyleCommand(null));
	}

	@Test
	void htmlEscapesOnlyWhatEachContextNeeds()
	{
		String raw = "<a href=\"x\">&'";
		// Text context escapes < and & but leaves > and both quotes; attribute context escapes &
		// and double quotes but leaves < and the single quote.
		assertEquals("&lt;a href=\"x\">&amp;'", HtmlHelper.escapeForHtmlText(raw));
		assertEquals("<a href=&quot;x&quot;>&amp;'", HtmlHelper.escapeForHtmlAttribute(raw));
		// The general form escapes both quote kinds and the backslash; the single-quote-string
		// form leaves double quotes alone.
		assertEquals("a\\\"b\\'c\\\\d", HtmlHelper.escapeForJavascript("a\"b'c\\d"));
		assertEquals("a\"b\\'c\\\\d", HtmlHelper.escapeForJavascriptSingleQuoteString("a\"b'c\\d"));
	}

	@Test
	void urlEscapingRoundTripsAndBadUrlsGiveNull()
	{
		String raw = "a b&c=d/\u00e9?+%";
		String escaped = HtmlHelper.escapeForURL(raw);
		// A space becomes +, reserved characters are percent-encoded, and é becomes its two UTF-8
		// bytes %C3%A9.
		assertEquals("a+b%26c%3Dd%2F%C3%A9%3F%2B%25", escaped);
		assertEquals(raw, HtmlHelper.unescapeFromURL(escaped));
		assertNull(HtmlHelper.escapeForURL(null));
		assertEquals("http://127.0.0.1:3737/x", HtmlHelper.checkUrlFormat("http://127.0.0.1:3737/x").toString());
		// A string with no scheme is rejected with null rather than an exception.
		assertNull(HtmlHelper.checkUrlFormat("127.0.0.1:3737"));
		assertNull(HtmlHelper.checkUrlFormat(null));
	}

	@Test
	void idsArePrefixedCountsFromZero()
	{
		IdGenerator ids = new IdGenerator("kernel-");
		assertEquals("kernel-0", ids.allocId());
		assertEquals("kernel-1", ids.allocId());
		assertEquals(2, ids.getNextId());
		// A class prefix is its fully qualified name; a null class gives no prefix.
		assertEquals("java.lang.String0", new IdGenerator(String.class).allocId());
		assertEquals("0", new IdGenerator((Class) null).allocId());
	}

	@Test
	void idsStayUniqueAcrossThreads() throws Exception
	{
		IdGenerator ids = new IdGenerator("k");
		Set<String> seen = ConcurrentHashMap.newKeySet();
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			// 8 threads times 2000 allocations is 16000, so any duplicate id or lost increment
			// would leave the set or the counter short.
			threads[t] = new Thread(() -> { for (int i = 0; i < 2000; i++) seen.add(ids.allocId()); });
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		assertEquals(16000, seen.size());
		assertEquals(16000, ids.getNextId());
	}

	@Test
	void truncationEndsInEllipsesWithinTheLimit()
	{
		// The result never exceeds the limit: 7 characters plus ... make 10. A string already at
		// the limit comes back unchanged, and a limit below 3 cannot hold the ellipsis and throws.
		assertEquals("abcdefg...", TextHelper.truncateWithEllipses("abcdefghijkl", 10));
		assertEquals("abcdefghij", TextHelper.truncateWithEllipses("abcdefghij", 10));
		assertEquals("...", TextHelper.truncateWithEllipses("abcd", 3));
		assertNull(TextHelper.truncateWithEllipses(null, 3));
		assertThrows(IllegalArgumentException.class, () -> TextHelper.truncateWithEllipses("abc", 2));
	}
}
