package com.fenvetra.jmdns;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.remoteservices.io.IoHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DebuggingHelper that each responder starts dumps its cache on command. */
class DebuggingHelperTest
{
	@Test
	void dumpsTheCacheForAllAndForItsOwnIdOnly(@TempDir Path dir) throws Exception
	{
		String base = dir.resolve("jmdns-debug").toString();
		// The property must be set before the JmDNS is built. It is cleared at once so that it
		// does not reach instances built by other code.
		System.setProperty("com.fenvetra.jmdns.DebuggingHelper.dir", base);
		JmDNS jmdns;
		try {
			jmdns = new JmDNS();
		}
		finally {
			System.clearProperty("com.fenvetra.jmdns.DebuggingHelper.dir");
		}
		Path in = Paths.get(base + "-in.txt");
		Path out = Paths.get(base + "-out.txt");
		try {
			// "all" and this instance's identity hash must each produce a dump. "1" is another
			// instance's id and must not.
			String[] targets = { "all", String.valueOf(System.identityHashCode(jmdns)), "1" };
			for (int i = 0; i < targets.length; i++) {
				// Deleted first, so each round's wait sees only that round's output.
				Files.deleteIfExists(out);
				Files.writeString(in, targets[i] + ":cache\n");
				// The helper reads its input file every half second.
				for (long end = System.currentTimeMillis() + (i < 2 ? 3000 : 1500); System.currentTimeMillis() < end && !Files.exists(out); ) {
					Thread.sleep(100);
				}
				// The last target waits only 1.5 seconds, three reads of the input file, before
				// checking that no output appeared.
				if (i < 2) {
					// The engine's dump of its cache starts "---- cache ----".
					assertTrue(Files.exists(out) && Files.readString(out).contains("---- cache ----"), targets[i]);
				}
				else {
					assertFalse(Files.exists(out), "another instance's id");
				}
			}
			// The helper reads its input file with IoHelper each time the file changes; the
			// file is closed again, so no descriptor of this process is left on it.
			IoHelper.loadFileAsString(in.toFile());
			// This lists the descriptors this process holds open; /proc/self/fd exists only on
			// Linux.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				assertFalse(fd.getCanonicalPath().equals(in.toRealPath().toString()), "input file left open");
			}
		}
		finally {
			jmdns.close();
		}
	}
}
