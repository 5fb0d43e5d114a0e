/*
 * Converts result objects to XML and back and checks the text is stable, that output for a 7.x
 * recipient changes, and that the appfmt version is found wherever it sits. The round trip writes
 * each result, requires appfmt="8.0" on the root, parses the XML as the same class and requires
 * rewriting to give identical text. Selected fields of the parsed objects are then compared with
 * the originals.
 */
package com.fenvetra.remoteservices.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.KernelResult;
import com.fenvetra.remoteservices.KernelResults;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.RemoteKernelInformation;
import com.fenvetra.remoteservices.RemoteKernelState;
import com.fenvetra.remoteservices.ServerProperties;
import com.fenvetra.remoteservices.ServerPropertiesResult;
import com.fenvetra.remoteservices.ServicePropertiesMapResult;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** XmlBinding round trips, Version8Converter for a 7.x recipient, FormatVersionScanner. */
class XmlBindingTest
{
	@Test
	void resultsRoundTripWithAppfmtFirst() throws Exception
	{
		XmlBinding binding = new XmlBinding();
		RemoteKernelInformation kernel = new RemoteKernelInformation();
		kernel.setLinkname("4711@127.0.0.1");
		kernel.setState(new RemoteKernelState(RemoteKernelState.CONNECTED_BUSY));
		kernel.setLaunchDate(new Date(1234567890000L));
		kernel.addDecoration("Username", "ann");
		KernelResult unknown = new KernelResult();
		// The error text holds & and <, so the round trip also covers markup characters in values.
		unknown.setError("UnknownKernel", "none & <such>");
		// A LinkedHashMap gives a fixed entry order, so repeated writes produce the same text.
		Map texts = new LinkedHashMap();
		texts.put("General", "Name=General\nEnabled=true");
		DiscoveredService service = new DiscoveredService();
		service.setServiceName("agent");
		service.setUrl("http://127.0.0.1:3737/LightweightGridManager/RemoteServices");

		Object[] results = {
			new LaunchedKernel(kernel),
			new KernelResults(new KernelResult[] {new KernelResult(kernel), unknown}),
			new ServicePropertiesMapResult(texts),
			new DiscoveredServiceListResult(new DiscoveredService[] {service}),
		};
		for (Object result : results) {
			String xml = binding.toXml(result);
			// (?s) lets . match newlines, so a multi-line body is accepted; the root tag may only
			// contain lowercase letters or hyphens, and appfmt must be its first attribute.
			assertTrue(xml.matches("(?s)<[-a-z]+ appfmt=\"8\\.0\".*"), xml);
			Object back = binding.fromXml(result.getClass(), xml);
			assertEquals(result.getClass(), back.getClass());
			// Comparing the text from the first and second writes shows that parsing keeps
			// everything the writer emits.
			assertEquals(xml, binding.toXml(back));
		}

		LaunchedKernel launched = (LaunchedKernel)binding.fromXml(LaunchedKernel.class, binding.toXml(results[0]));
		assertEquals(kernel, launched.getKernelInfo());
		assertEquals("ann", launched.getKernelInfo().getDecorations().get("Username"));
		ServicePropertiesMapResult map = (ServicePropertiesMapResult)binding.fromXml(ServicePropertiesMapResult.class, binding.toXml(results[2]));
		assertEquals("Name=General\nEnabled=true", map.getServiceProperties()[0]);
		DiscoveredServiceListResult list = (DiscoveredServiceListResult)binding.fromXml(DiscoveredServiceListResult.class, binding.toXml(results[3]));
		assertEquals(service, list.getDiscoveredService()[0]);
	}

	@Test
	void version8ConverterStripsProcessorCountFor7xRecipients() throws Exception
	{
		XmlBinding binding = new XmlBinding();
		ServerProperties properties = new ServerProperties();
		properties.setProcessorCount("4");
		properties.setOperatingSystem("Linux");
		ServerPropertiesResult result = new ServerPropertiesResult(properties);

		// For recipient 7.2 only processor-count is dropped; reading that XML back gives "1"
		// instead of the original "4".
		String for7 = binding.toXml(result, "7.2");
		assertFalse(for7.contains("processor-count"), for7);
		assertTrue(for7.contains("operating-system=\"Linux\""), for7);
		assertEquals("1", ((ServerPropertiesResult)binding.fromXml(ServerPropertiesResult.class, for7)).getServerProperties().getProcessorCount());
		for (String recipient : new String[] {"8.0", null}) {
			assertTrue(binding.toXml(result, recipient).contains("processor-count=\"4\""));
		}
		// The same attribute-like string inside an error message is left alone, so the 7.0 output
		// equals the unconverted output.
		LaunchedKernel other = LaunchedKernel.createError("X::y", "processor-count=\"2\"");
		assertEquals(binding.toXml(other, null), binding.toXml(other, "7.0"));
	}

	@Test
	void formatVersionScanner()
	{
		assertEquals("8.0", new FormatVersionScanner("<result appfmt=\"8.0\" error-code=\"0\"/>").getFormatVersion());
		// Not the first attribute, and not on one line: only the XML parse finds it.
		assertEquals("7.1", new FormatVersionScanner("<result error-code=\"0\"\n appfmt=\"7.1\"/>").getFormatVersion());
		// The appfmt element, which comes first, gives 6.0, not the later attribute's 9.
		assertEquals("6.0", new FormatVersionScanner("<doc>\n<appfmt>6.0</appfmt><x appfmt=\"9\"/></doc>").getFormatVersion());
		// The word appfmt as element text is not a version, so the scanner returns an empty
		// string.
		assertEquals("", new FormatVersionScanner("<result error-code=\"0\"><b>appfmt</b></result>").getFormatVersion());
	}
}
