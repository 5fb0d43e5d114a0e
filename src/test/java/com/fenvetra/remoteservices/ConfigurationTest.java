/*
 * Tests the two configuration classes through their command-line mains and through their APIs.
 * runMain points System.out and System.err at one capturing stream so that a test can search what
 * a main printed, and write puts property files in the per-test directory m_dir. The tests cover
 * listing, editing and refusing properties, renaming and copying service files that are named
 * after their service, listener events, older property names, parsers that give null for bad text,
 * the Port, ContactURL and IPFilter validators, and IPMask's format check. Saved edits are checked
 * by loading the file again into a new object, which proves what reached the file and not just
 * what is held in memory.
 */
package com.fenvetra.remoteservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.remoteservices.net.IPMask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest
{
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards, so the files these tests
	 * write and rename never meet another test's files.
	 */
	@TempDir
	Path m_dir;

	/** Runs a configuration main, giving what it printed to standard output and error. */
	private static String
	runMain(boolean manager, String... args)
	{
		// The real streams are kept so that the finally block can restore them even when main
		// throws; otherwise later tests would print into this buffer.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer at once, and both streams share it, so
		// messages from stdout and stderr keep the order they were printed in; the tests only
		// search the combined text.
		PrintStream capture = new PrintStream(bytes, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			if (manager){
				ManagerConfiguration.main(args);
			} else {
				ServiceConfiguration.main(args);
			}
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	private File
	write(String name, String text) throws IOException
	{
		File file = m_dir.resolve(name).toFile();
		// The text is written as ISO-8859-1, one byte per character; every file the tests write
		// here is plain ASCII.
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
		return file;
	}

	@Test
	void managerDriverPrintsEditsAndRefuses() throws IOException
	{
		String path = write("manager.properties", "Port=3737\n").getPath();
		// With only a path, the main lists each property with its value and its description, so
		// both the stored Port and its help text appear.
		String listing = runMain(true, path);
		assertTrue(listing.contains("Port=3737"), listing);
		assertTrue(listing.contains("The HTTP port number"), listing);

		// With Name=value arguments the main applies the edits and saves them; changing Port
		// prints the restart notice, and a fresh load shows that both values were stored.
		String edit = runMain(true, path, "Port=8080", "IPFilter=10.10.20.0/24");
		assertTrue(edit.contains("You must restart the web server"), edit);
		ManagerConfiguration saved = new ManagerConfiguration(path);
		assertEquals(8080, saved.getPort());
		assertEquals("10.10.20.0/24", saved.getIPFilter());

		// Each argument is refused for a reason of its own: a negative port, a URL that is not
		// well formed, a mask of 33 bits, an unknown name, and an argument with no '='.
		String refused = runMain(true, path, "Port=-1", "ContactURL=htp:/nowhere", "IPFilter=10.10.20.0/33",
			"NoSuchName=1", "Port");
		assertTrue(refused.contains("Negative numbers not allowed."), refused);
		assertTrue(refused.contains("Not a properly formatted URL"), refused);
		assertTrue(refused.contains("Not a comma-separated list of masks"), refused);
		assertTrue(refused.contains("Unknown property: NoSuchName"), refused);
		assertTrue(refused.contains("Not of the form Name=value: Port"), refused);
		// No refused edit reaches the file: Port keeps 8080 from the earlier edit, and ContactURL
		// stays the empty string.
		saved = new ManagerConfiguration(path);
		assertEquals(8080, saved.getPort());
		assertEquals("", saved.getContactURL());
		assertEquals("10.10.20.0/24", saved.getIPFilter());
	}

	@Test
	void serviceDriverRefusesInitOnlyProperty() throws IOException
	{
		// MathId may not be changed from the command line, so 999 is refused, and -3 is refused as
		// negative; KernelTimeout is still applied, so one refusal does not stop the remaining
		// arguments.
		File file = write("Math.cfg", "MathId=1234\nKernelNumber=2\n");
		String out = runMain(false, file.getPath(), "MathId=999", "KernelNumber=-3", "KernelTimeout=60000");
		assertTrue(out.contains("Read-only property: MathId"), out);
		assertTrue(out.contains("Negative numbers not allowed."), out);
		ServiceConfiguration saved = new ServiceConfiguration(file.getPath());
		// The service name comes from the file name, Math.cfg giving Math, and not from a property
		// in the file.
		assertEquals("Math", saved.getName());
		assertEquals("1234", saved.getMathId());
		assertEquals(2, saved.getKernelNumber());
		assertEquals(60000, saved.getKernelTimeout());
	}

	@Test
	void serviceConfigurationRenamesCopiesAndNotifies() throws IOException
	{
		File file = write("Alpha.cfg", "KernelNumber=3\nLicenseState=valid\nEnabled=false\n");
		ServiceConfiguration config = new ServiceConfiguration(file.getPath());
		assertEquals("Alpha", config.getName());
		assertEquals(3, config.getKernelNumber());
		assertEquals("valid", config.getLicenseState());
		assertFalse(config.getEnabled());

		final List events = new ArrayList();
		// Each event is recorded as name:old->new, so one toString comparison checks the count,
		// the order and the values.
		config.addNameListener(new ConfigurationPropertyListener(){
			public void propertyChanged(PropertyChangedEvent event)
			{
				events.add(event.getPropertyName() + ":" + event.getOldValue() + "->" + event.getNewValue());
			}
		});
		// setName moves the file from Alpha.cfg to Beta.cfg in the same directory, points
		// getFilename at the new path and fires exactly one Name event.
		config.setName("Beta");
		File renamed = m_dir.resolve("Beta.cfg").toFile();
		assertFalse(file.exists());
		assertTrue(renamed.exists());
		assertEquals(renamed.getPath(), config.getFilename());
		assertEquals("[Name:Alpha->Beta]", events.toString());
		// deriveConfigPath gives the path a service of that name would have beside the current
		// file; it does not create the file.
		assertEquals(m_dir.resolve("Gamma.cfg").toString(), config.deriveConfigPath("Gamma"));

		ServiceConfiguration copy = config.copyAs("Gamma");
		assertEquals("Gamma", copy.getName());
		assertEquals(3, copy.getKernelNumber());
		assertEquals("valid", copy.getLicenseState());
		assertFalse(copy.getEnabled());

		// Delta.cfg does not exist yet; copy brings over the values but keeps the name Delta that
		// comes from other's own path, and save creates the file, which loads back with
		// KernelNumber 3.
		ServiceConfiguration other = new ServiceConfiguration(m_dir.resolve("Delta.cfg").toString());
		assertTrue(config.copy(other));
		assertEquals("Delta", other.getName());
		assertEquals(3, other.getKernelNumber());
		assertTrue(other.save());
		assertEquals(3, new ServiceConfiguration(other.getFilename()).getKernelNumber());
	}

	@Test
	void renameNeverReplacesAnotherServicesFileAndBareNamesStayBare() throws IOException
	{
		File alpha = write("Alpha.cfg", "KernelNumber=3\n");
		File beta = write("Beta.cfg", "KernelNumber=5\n");
		ServiceConfiguration config = new ServiceConfiguration(alpha.getPath());
		// Beta.cfg already exists, so the rename is refused: the name, the path and Alpha's file
		// stay as they were, and Beta's file still holds 5.
		config.setName("Beta");
		assertEquals("Alpha", config.getName());
		assertEquals(alpha.getPath(), config.getFilename());
		assertTrue(alpha.exists());
		assertEquals(5, new ServiceConfiguration(beta.getPath()).getKernelNumber());

		// A file name with no directory: the new names stay beside it (none of these files exists).
		ServiceConfiguration bare = new ServiceConfiguration("Zeta.cfg");
		// For a path with no directory part, the derived name is just the service name plus .cfg
		// and is not made absolute.
		assertEquals("Theta.cfg", bare.deriveConfigPath("Theta"));
		assertEquals("Theta.cfg", bare.copyAs("Theta").getFilename());
		bare.setName("Eta");
		assertEquals("Eta.cfg", bare.getFilename());
	}

	@Test
	void managerSubclassKeepsIsPropertiesAndTellsHardwareMonitorListeners()
	{
		// The instance initializer registers the subclass's own field and then calls
		// finishedRegistration; the inherited field behind isDNSSDRegistrationEnabled must still
		// be found by its property name.
		ManagerConfiguration config = new ManagerConfiguration(){
			{
				addField("m_hardwareMonitorEnabled");
				finishedRegistration();
			}
		};
		assertNotNull(config.getField("DNSSDRegistrationEnabled"));
		final List events = new ArrayList();
		config.addHardwareMonitorEnabledListener(new ConfigurationPropertyListener(){
			public void propertyChanged(PropertyChangedEvent event)
			{
				events.add(event.getPropertyName() + ":" + event.getOldValue() + "->" + event.getNewValue());
			}
		});
		// Going from false to true fires one event, named after the field without its m_ prefix.
		config.setHardwareMonitorEnabled(true);
		assertEquals("[HardwareMonitorEnabled:false->true]", events.toString());
	}

	@Test
	void movedServiceFileKeepsItsNewNameWhenLoaded() throws IOException
	{
		File saved = m_dir.resolve("General.cfg").toFile();
		// General.cfg does not exist beforehand; running the main with an edit creates it with
		// KernelNumber 4.
		runMain(false, saved.getPath(), "KernelNumber=4");
		File moved = m_dir.resolve("Moved.cfg").toFile();
		assertTrue(saved.renameTo(moved));
		// Loading the moved file takes the name Moved from the new file name and leaves the file
		// where it is instead of moving it back to General.cfg.
		String listing = runMain(false, moved.getPath());
		assertTrue(listing.contains("Name=Moved"), listing);
		assertTrue(moved.exists());
		assertFalse(saved.exists());
		ServiceConfiguration config = new ServiceConfiguration(moved.getPath());
		assertEquals("Moved", config.getName());
		assertEquals(4, config.getKernelNumber());
		assertTrue(moved.exists());
	}

	@Test
	void oldNamesAreReadAndCurrentNamesWin() throws IOException
	{
		// Three older spellings sit next to one current name; the older names are read, and where
		// both forms are present the current ContactURL wins.
		File file = write("old.properties", "IpFilter=10.0.0.0/8\nDnssdRegistrationEnabled=false\n"
			+ "ContactUrl=http://old.example/\nContactURL=http://new.example/\n");
		ManagerConfiguration config = new ManagerConfiguration(file.getPath());
		assertEquals("10.0.0.0/8", config.getIPFilter());
		assertFalse(config.isDNSSDRegistrationEnabled());
		assertEquals("http://new.example/", config.getContactURL());
		// setProperty also accepts the older name and stores the value under the current property.
		assertTrue(config.setProperty("IpFilter", "192.168.0.0/16"));
		assertEquals("192.168.0.0/16", config.getIPFilter());
	}

	@Test
	void badTextIsNotApplied() throws IOException
	{
		// The numeric parsers give null for text they cannot read: trailing letters, a value too
		// large for a long, a comma as the decimal mark, empty text, and 40000, which is beyond a
		// short's 32767; BooleanParser instead gives FALSE for "yes".
		assertNull(new IntParser().fromString("80x"));
		assertNull(new LongParser().fromString("99999999999999999999"));
		assertNull(new FloatParser().fromString("1,5"));
		assertNull(new DoubleParser().fromString(""));
		assertNull(new ShortParser().fromString("40000"));
		assertEquals(Boolean.FALSE, new BooleanParser().fromString("yes"));

		File file = write("bad.properties", "Port=eighty\nLaunchEnabled=false\n");
		// Port=eighty leaves Port at its default of 0, and the next line of the file still loads.
		ManagerConfiguration config = new ManagerConfiguration(file.getPath());
		assertEquals(0, config.getPort());
		assertFalse(config.getLaunchEnabled());
		// Both a null value and an unknown property name are refused with false rather than an
		// exception.
		assertFalse(config.setProperty("Port", null));
		assertFalse(config.setProperty("Port", "80"));
		assertFalse(config.setProperty("NoSuchName", "x"));
	}

	private static List
	messages(String property, String value)
	{
		// Each message is recorded as "Level: text", so one comparison checks both how serious it
		// is and what it says.
		final List texts = new ArrayList();
		MessageAccumulator acc = new MessageAccumulator(){
			public void addMessage(MessageToUser msg)
			{
				texts.add(msg.getLevel() + ": " + msg);
			}
		};
		ManagerConfiguration config = new ManagerConfiguration();
		// Any property name other than Port or ContactURL is sent to validateIPFilter.
		if (property.equals("Port")){
			config.validatePort(acc, value);
		} else if (property.equals("ContactURL")){
			config.validateContactURL(acc, value);
		} else {
			config.validateIPFilter(acc, value);
		}
		return texts;
	}

	@Test
	void validatorsOfPortContactUrlAndIPFilter()
	{
		// Port gets the negative-number message for -1 and the range message for both 65536 and
		// non-numeric text; the top value 65535 passes and only yields the restart notice.
		assertEquals("[Error: Negative numbers not allowed.]", messages("Port", "-1").toString());
		assertEquals("[Error: Not an integer in the range 0 to 65535]", messages("Port", "65536").toString());
		assertEquals("[Error: Not an integer in the range 0 to 65535]", messages("Port", "port").toString());
		assertEquals("[Information: You must restart the web server for this change to take effect.]",
			messages("Port", "65535").toString());
		// A URL without a scheme is an Error, while both the empty string and a full URL yield
		// Information.
		assertEquals("[Error: Not a properly formatted URL]", messages("ContactURL", "host:8080/x").toString());
		assertTrue(messages("ContactURL", "").get(0).toString().startsWith("Information"));
		assertTrue(messages("ContactURL", "http://127.0.0.1:3737/x").get(0).toString().startsWith("Information"));
		// Spaces around the list and after the commas are accepted; with one bad mask among two,
		// exactly one message is produced.
		assertTrue(messages("IPFilter", " 10.10.20.0/24, 127.0.0.1/32 ").isEmpty());
		assertEquals(1, messages("IPFilter", "10.10.20.0/24,10.10.20.0/33").size());
	}

	@Test
	void ipMaskFormat()
	{
		// Both upper bounds, 255 and 32, are valid; for 10.10.20/24 the split on dots gives three
		// octets, and for two slashes the split on slash gives three parts, so both fail.
		assertTrue(IPMask.isMaskFormatValid("10.10.20.0/24"));
		assertTrue(IPMask.isMaskFormatValid("255.255.255.255/32"));
		assertFalse(IPMask.isMaskFormatValid("10.10.20.0/33"));
		assertFalse(IPMask.isMaskFormatValid("10.10.20.256/24"));
		assertFalse(IPMask.isMaskFormatValid("10.10.20.0"));
		assertFalse(IPMask.isMaskFormatValid("10.10.20/24"));
		assertFalse(IPMask.isMaskFormatValid("10.10.20.0/24/8"));
		assertFalse(IPMask.isMaskFormatValid("a.b.c.d/8"));
		assertFalse(IPMask.isMaskFormatValid(""));
	}
}
