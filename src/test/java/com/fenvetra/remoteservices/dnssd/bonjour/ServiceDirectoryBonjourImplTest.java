package com.fenvetra.remoteservices.dnssd.bonjour;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.apple.dnssd.TXTRecord;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ServiceDirectoryBonjourImplTest
{
	/**
	 * The wire form: each "key=value" entry after its length byte; an empty entry is skipped, a key
	 * with no "=" (a flag) has an empty value.
	 */
	@Test
	void txtRecordEntriesBecomeProperties()
	{
		String url = "ContactURL=http://127.0.0.1:3737/Agent?a=b";
		// Each length byte must stay below 128, since US_ASCII turns a larger char into '?'. Here
		// they are 42 for the URL entry, 0 for the skipped empty entry, 2 for "k=" and 4 for
		// "flag".
		byte[] bytes = ((char)url.length() + url + (char)0 + (char)2 + "k=" + (char)4 + "flag").getBytes(StandardCharsets.US_ASCII);
		Properties expected = new Properties();
		// Only the first "=" splits an entry, so the value keeps its "a=b".
		expected.setProperty("ContactURL", "http://127.0.0.1:3737/Agent?a=b");
		expected.setProperty("k", "");
		expected.setProperty("flag", "");
		assertEquals(expected, ServiceDirectoryBonjourImpl.getTxtProperties(new TXTRecord(bytes)));
	}
}
