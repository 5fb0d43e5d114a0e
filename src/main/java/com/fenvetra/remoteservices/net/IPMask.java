package com.fenvetra.remoteservices.net;

/**
 * An IPv4 address mask written as "10.10.20.0/24": four dotted decimal octets, a slash, and the
 * number of leading bits that count, 0 to 32.
 */
public class IPMask
{
	private static final int MAX_BITS = 32;

	/**
	 * Whether mask, surrounding whitespace aside, has the form "a.b.c.d/n" with each octet 0-255
	 * and n 0-32.
	 */
	public static boolean
	isMaskFormatValid(String mask)
	{
		if (mask == null){
			return false;
		}
		String[] addressAndBits = mask.trim().split("/", -1);
		if (addressAndBits.length != 2 || !isNumberInRange(addressAndBits[1], MAX_BITS)){
			return false;
		}
		String[] octets = addressAndBits[0].split("\\.", -1);
		if (octets.length != 4){
			return false;
		}
		for (int i = 0; i < octets.length; ++i){
			if (!isNumberInRange(octets[i], 255)){
				return false;
			}
		}
		return true;
	}

	private static boolean
	isNumberInRange(String text, int max)
	{
		// Empty text and text of more than three digits are refused first, so parseInt never sees
		// a sign, a space or an overflow.
		if (text.length() == 0 || text.length() > 3){
			return false;
		}
		for (int i = 0; i < text.length(); ++i){
			if (text.charAt(i) < '0' || text.charAt(i) > '9'){
				return false;
			}
		}
		return Integer.parseInt(text) <= max;
	}
}
