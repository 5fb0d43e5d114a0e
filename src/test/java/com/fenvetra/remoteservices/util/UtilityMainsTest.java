/*
 * Runs the utility classes' main methods with System.out captured and checks the printed lines. It
 * also generates delegator source for java.util.Properties and compiles it with the system Java
 * compiler to prove the output is valid Java.
 */
package com.fenvetra.remoteservices.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilityMainsTest
{
	@Test
	void mainsPrintWhatTheyCompute()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Restoring System.out in finally keeps later output normal even if a main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			OperatingSystemConfiguration.main(new String[0]);
			UserBaseDirectories.main(new String[0]);
			FileHelper.main(new String[0]);
			DelegatorMaker.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = bytes.toString();
		assertTrue(text.contains("Platform:\tLinux"), text);
		// The expected directory is built from user.home, so the result depends on the running
		// user's home.
		assertTrue(text.contains("UserBaseDirectory: \"" + System.getProperty("user.home") + File.separator + ".Mathematica\""), text);
		// No such program exists here, so the path takes in the whole command.
		assertTrue(text.contains("[C:\\Program Files\\Example Vendor\\Mathematica\\5.2\\math.exe -foo -mathlink]"), text);
		assertTrue(text.contains("public class DelegatorMaker_v23 implements LegacyDelegator"), text);
		assertTrue(text.contains("private DelegatorMaker m_target = new DelegatorMaker();"), text);
		assertTrue(text.contains("m_target.run();"), text);
	}

	@Test
	void delegatorOfMethodsWithCheckedExceptionsAndTypesOfOtherPackagesCompiles(@TempDir Path dir) throws Exception
	{
		StringWriter source = new StringWriter();
		// The renamer changes only Properties' name, so the class is declared in package
		// delegators and the file is written to the matching directory.
		new DelegatorMaker(Properties.class, new Renamer(){
			public String newNameOf(String originalName)
			{
				return originalName.equals(Properties.class.getName()) ? "delegators.PropertiesDelegator" : originalName;
			}}, source).run();
		Path file = Files.createDirectories(dir.resolve("delegators")).resolve("PropertiesDelegator.java");
		Files.writeString(file, source.toString());
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// The compiler gets the test class path so the generated class can resolve its
		// dependencies; its errors are buffered and printed with the source if the status is not
		// 0.
		int status = ToolProvider.getSystemJavaCompiler().run(null, null, errors,
			"-cp", System.getProperty("java.class.path"), "-d", dir.toString(), file.toString());
		assertEquals(0, status, errors + "\n" + source);
	}
}
