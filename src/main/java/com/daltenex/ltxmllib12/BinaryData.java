package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtInvalidParamException;

/**
 * Holds the bytes of an xs:hexBinary or xs:base64Binary value and writes them back in either
 * encoding.
 */
public class BinaryData
{
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	private byte[] _data;

	/**
	 * @return a new object holding no bytes
	 */
	public static BinaryData getEmpty()
	{
		return new BinaryData();
	}

	private BinaryData()
	{
		_data = new byte[0];
	}

	/**
	 * Copy constructor; the copy has its own bytes
	 */
	public BinaryData(BinaryData from)
	{
		_data = from._data.clone();
	}

	/**
	 * Decodes text in the given encoding
	 * @param text the encoded value
	 * @param encoding "Hex" or "Base64"
	 * @throws LtInvalidParamException if the encoding is unknown or the text is not valid in it
	 */
	public BinaryData(String text, String encoding) throws LtInvalidParamException
	{
		if ("Hex".equals(encoding))
		{
			if (text.length() % 2 != 0)
				throw new LtInvalidParamException("Invalid hexBinary value - odd number of digits [" + text + "]");
			_data = new byte[text.length() / 2];
			for (int i = 0; i < _data.length; i++)
			{
				int hi = Character.digit(text.charAt(i * 2), 16);
				int lo = Character.digit(text.charAt(i * 2 + 1), 16);
				if (hi < 0 || lo < 0)
					throw new LtInvalidParamException("Invalid hexBinary value [" + text + "]");
				_data[i] = (byte) ((hi << 4) | lo);
			}
		}
		else if ("Base64".equals(encoding))
		{
			try
			{
				// line breaks and spaces are allowed between the base64 characters
				_data = java.util.Base64.getDecoder().decode(text.replaceAll("[ \t\r\n]", ""));
			}
			catch (IllegalArgumentException ex)
			{
				throw new LtInvalidParamException("Invalid base64Binary value [" + text + "]", ex);
			}
		}
		else
			throw new LtInvalidParamException("Unknown binary encoding [" + encoding + "]");
	}

	/**
	 * @return the number of bytes held
	 */
	public int getLength()
	{
		return _data.length;
	}

	/**
	 * @return the bytes as upper case hex digits
	 */
	public String getAsHexString()
	{
		StringBuilder sb = new StringBuilder(_data.length * 2);
		for (byte b : _data)
		{
			sb.append(HEX_DIGITS.charAt((b >> 4) & 0xF));
			sb.append(HEX_DIGITS.charAt(b & 0xF));
		}
		return sb.toString();
	}

	/**
	 * @return the bytes in base64
	 */
	public String getAsBase64()
	{
		return java.util.Base64.getEncoder().encodeToString(_data);
	}
}
