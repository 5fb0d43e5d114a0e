// Replacement for the Bonjour Java API (com.apple.dnssd) over javax.jmdns: a TXT record in its
// wire form, a length byte before each "key=value" entry.
package com.apple.dnssd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TXTRecord {
    private final byte[] m_bytes;
    /** Each entry's text, in order; empty entries are left out. */
    private final List<String> m_entries = new ArrayList<String>();

    /** Parses the wire form; an entry whose length runs past the end is an error. */
    public TXTRecord(byte[] bytes) {
        m_bytes = (bytes == null) ? new byte[0] : bytes.clone();
        int pos = 0;
        while (pos < m_bytes.length) {
            int length = m_bytes[pos] & 0xff;
            if (pos + 1 + length > m_bytes.length) {
                throw new IllegalArgumentException("TXT entry at " + pos + " runs past the end");
            }
            if (length > 0) {
                m_entries.add(new String(m_bytes, pos + 1, length, StandardCharsets.UTF_8));
            }
            pos += 1 + length;
        }
    }

    /** The number of entries. */
    public int size() {
        return m_entries.size();
    }

    /** The key of the entry: its text before the first "=", or all of it. */
    public String getKey(int index) {
        String entry = m_entries.get(index);
        int equals = entry.indexOf('=');
        return (equals < 0) ? entry : entry.substring(0, equals);
    }

    /** The value of the entry: its text after the first "=", or null when it has none. */
    public String getValueAsString(int index) {
        String entry = m_entries.get(index);
        int equals = entry.indexOf('=');
        return (equals < 0) ? null : entry.substring(equals + 1);
    }

    /** The wire form. */
    public byte[] getRawBytes() {
        return m_bytes.clone();
    }
}
