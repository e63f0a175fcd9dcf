/*
 * Converts between byte arrays and uppercase two-digit hex text, and capitalizes a word; the
 * methods share no state.
 */
package com.zalrorel.message.files;

public class HexUtils {
	
	public static byte[] hexToBytes(String str)
	{
		// Expects an even-length string of hex digit pairs; each pair is parsed in base 16 and
		// narrowed to a byte, so "7F" gives 127 and "FF" gives 255, stored as -1.
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0, j = 0; i < str.length(); )
		{
			String hex = str.substring(i, i + 2);
			int h = Integer.parseInt(hex, 16);
			bytes[j] = (byte)h;
			i += 2;
			j++;
		}
		return bytes;
	}

	public static String bytesToHex(byte[] array)
	{
		char[] hex = new char[array.length * 2];
		for (int b = 0, h = 0; b < array.length;) 
		{
			// grab only the right side of the hex value
			String hexStr = Integer.toHexString(array[b]).toUpperCase();
			// Bytes are sign-extended, so (byte)0xF0 yields "FFFFFFF0", whose last two characters
			// "F0" are kept, while 0x05 yields "5" and is padded to "05".
			if (hexStr.length() == 1)
			{
				hexStr = "0" + hexStr;
			}
			hexStr = hexStr.substring(hexStr.length() - 2);
			char[] chars = hexStr.toCharArray();
			hex[h++] = chars[0];
			hex[h++] = chars[1];
			b++;
		}
		return new String(hex);
	}
	
	public static String capitalize(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		StringBuilder builder = new StringBuilder(str.length());
		builder.append(Character.toUpperCase(str.charAt(0)));
		builder.append(str.substring(1).toLowerCase());
		return builder.toString();
	}
	

}
