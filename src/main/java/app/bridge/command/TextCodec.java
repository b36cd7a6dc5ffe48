/*
 * Implements Base64 encoding and decoding with the standard alphabet and '=' padding, plus UTF-8
 * string wrappers and a JavaScript string-literal escaper. A static initializer builds the
 * 64-character encode table and a 128-entry reverse table, which decode and encode then read.
 * decodeString and encodeString route through decode and encode, falling back to the platform
 * charset if UTF-8 fails.
 */
package app.bridge.command;

import java.io.UnsupportedEncodingException;

public class TextCodec
{
	/**
	 * Maps ASCII codes to 6-bit values, with -1 for characters outside the alphabet.
	 */
	public static byte[] decodeTable;
	/**
	 * Maps 6-bit values 0 to 63 to the characters A-Z, a-z, 0-9, '+' and '/' in that order.
	 */
	public static char[] encodeTable;
	
	static
	{
		System.getProperty("line.separator");
		
		encodeTable = new char[64];
		
		int start = (int)'A', offset = 0;
		while (start <= (int)'Z')
		{
			encodeTable[offset++] = (char) start++;
		}
		
		start = (int)'a';
		while (start <= (int)'z')
		{
			encodeTable[offset++] = (char) start++;
		}
		
		start = (int)'0';
		while (start <= (int)'9')
		{
			encodeTable[offset++] = (char) start++;
		}
		encodeTable[offset++] = '+';
		encodeTable[offset++] = '/';
		
		decodeTable = new byte[128];
		
		// Every slot starts at -1 so decode can reject non-alphabet characters.
		offset = 0;
		while (offset < decodeTable.length)
		{
			decodeTable[offset++] = -1;
		}
		
		offset = 0;
		while (offset < 64)
		{
			// Example: encodeTable[26] is 'a', so decodeTable['a'] becomes 26.
			decodeTable[encodeTable[offset]] = (byte)offset++;
		}
	}
	
	
	
	
	public static byte[] decode(final String input)
	{
		final char[] encoded = input.toCharArray();
		
		int sizeOfEncoded1 = encoded.length;
		final int removeOffset1 = 4;
		
		// The length is checked before '=' characters are stripped, so unpadded input is rejected.
		if (sizeOfEncoded1 % removeOffset1 != 0)
		{
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of " + removeOffset1 + '.');
		}
		
		while (sizeOfEncoded1 > 0 && encoded[0 + sizeOfEncoded1 - 1] == '=')
		{
			sizeOfEncoded1--;
		}
		
		// Example: "TWE=" strips to 3 characters, giving 3 * 3 / 4 = 2 output bytes.
		final int len = (sizeOfEncoded1 * 3) / 4;
		final byte[] out = new byte[len];
		int ip = 0;
		int index = 0;
		
		// Each group of four characters yields up to three bytes; missing characters count as 'A'
		while (ip < sizeOfEncoded1)
		{
			final char c0 = encoded[ip++];
			final char c1 = encoded[ip++];
			final char c2 = (ip < sizeOfEncoded1) ? encoded[ip++] : 'A';
			final char c3 = (ip < sizeOfEncoded1) ? encoded[ip++] : 'A';
			
			// Characters above 127 would index past the 128-entry table, so they are rejected
			// before lookup.
			if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127)
			{
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			
			final byte b0 = decodeTable[c0];
			final byte b1 = decodeTable[c1];
			final byte b2 = decodeTable[c2];
			final byte b3 = decodeTable[c3];
			
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
			{
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			
			// Reassembles 24 bits from four 6-bit values; the len checks below drop filler bytes
			// produced by the padding.
			final int o0 = (b0 << 2) | (b1 >>> 4);
			final int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			final int o2 = ((b2 & 3) << 6) | b3;
			
			out[index++] = (byte) o0;
			if (index < len)
			{
				out[index++] = (byte) o1;
			}
			if (index < len)
			{
				out[index++] = (byte) o2;
			}
		}
		return out;
	}
	
	
	public static char[] encode(final byte[] in)
	{
		final int iLen = in.length;
		// oDataLen counts real characters before padding, and oLen rounds up to whole
		// four-character groups. Example: 2 bytes give oDataLen 3 and oLen 4, so one '='.
		final int oDataLen = (iLen * 4 + 2) / 3;
		final int oLen = ((iLen + 2) / 3) * 4;
		final char out[] = new char[oLen];
		int ip = 0;
		int iLen2 = 0 + iLen;
		int op = 0;
		// Each group of three bytes yields four characters, padded with '='
		while (ip < iLen2)
		{
			final int i0 = in[ip++] & 0xff;
			// Missing bytes of the last group are treated as zero.
			final int i1 = (ip < iLen2) ? in[ip++] & 0xff : 0;
			final int i2 = (ip < iLen2) ? in[ip++] & 0xff : 0;
			final int o0 = i0 >>> 2;
			final int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			final int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			final int o3 = i2 & 0x3f;
			out[op++] = encodeTable[o0];
			out[op++] = encodeTable[o1];
			// Positions at or past oDataLen get '=' instead of a table character.
			out[op] = (op < oDataLen) ? encodeTable[o2] : '=';
			op++;
			out[op] = (op < oDataLen) ? encodeTable[o3] : '=';
			op++;
		}
		return out;
	}
	
	public static String decodeString(final String token)
	{
		// Malformed input makes decode throw IllegalArgumentException, which propagates to the
		// caller.
		final byte decodeString[] = decode(token);
		try
		{
			return new String(decodeString, "UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{
			return new String(decodeString);
		}
	}
	
	/**
	 * Escapes text for a single- or double-quoted JavaScript string literal.
	 */
	public static String escapeForJs(final String text)
	{
		// Escapes backslash, both quote kinds, newline and carriage return; every other character,
		// including other control characters, is copied unchanged.
		final StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			final char ch = text.charAt(i);
			switch (ch)
			{
				case '\\': out.append("\\\\"); break;
				case '\'': out.append("\\'"); break;
				case '"': out.append("\\\""); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	public static String encodeString(final String param)
	{
		try
		{
			// Returns the Base64 text of the UTF-8 bytes; any exception falls back to the platform
			// default charset.
			return new String(TextCodec.encode(param.getBytes("UTF-8")));
		}
		catch(Exception ex)
		{
			return new String(TextCodec.encode(param.getBytes()));
		}
	}
}
