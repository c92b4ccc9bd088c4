/*
 * Computes an MD5 digest in steps. Update feeds bytes into the 64-byte block buffer of an Md5State
 * and runs transform each time the buffer fills. The state's count holds the total number of bytes
 * fed, and its four words hold the running hash that transform adds each block into. Final pads
 * through a second MD5 working on fin, a new Md5State built from this state, and reads the digest
 * from fin's words.
 */
package com.daltenex.ltxmllib12;

import java.io.UnsupportedEncodingException;

/**
 * MD5 message digest (RFC 1321) over an Md5State; used to check license keys.
 */
final class MD5
{
	/**
	 * Per-step left rotation amounts, indexed by step 0 to 63 and passed to Integer.rotateLeft in
	 * transform.
	 */
	private static final int[] S = {
		7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
		5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
		4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
		6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };

	private static final int[] K = new int[64];
	static
	{
		// Each K[i] is the integer part of |sin(i+1)| times 2^32; the cast through long keeps
		// values of 2^31 and above, which then wrap to negative ints with the same bits.
		for (int i = 0; i < 64; i++)
			K[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
	}

	private Md5State state;

	public MD5()
	{
		state = new Md5State();
	}

	/**
	 * Adds the bytes of a string, in the given charset (the platform's if null), to the digest
	 */
	public void Update(String text, String charsetName) throws UnsupportedEncodingException
	{
		byte[] bytes = (charsetName == null) ? text.getBytes() : text.getBytes(charsetName);
		Update(bytes, bytes.length);
	}

	/**
	 * Adds the first length bytes of the buffer to the digest
	 */
	public void Update(byte[] bytes, int length)
	{
		// index counts the bytes of a partial block already buffered, e.g. a count of 70 gives 6.
		int index = (int) (state.count & 63);
		state.count += length;
		for (int i = 0; i < length; i++)
		{
			state.buffer[index++] = bytes[i];
			if (index == 64)
			{
				transform(state.buffer);
				index = 0;
			}
		}
	}

	/**
	 * Pads the message, and returns the 16 byte digest
	 */
	public byte[] Final()
	{
		Md5State fin = new Md5State(state);
		MD5 pad = new MD5();
		pad.state = fin;
		long bits = state.count << 3;
		int index = (int) (state.count & 63);
		// Padding brings the buffered bytes to 56 mod 64, leaving room for the 8-byte bit length:
		// with 60 bytes buffered, padLen is 60, and 60 + 68 = 128 bytes make two full blocks.
		int padLen = (index < 56) ? (56 - index) : (120 - index);
		byte[] padding = new byte[padLen + 8];
		padding[0] = (byte) 0x80;
		for (int i = 0; i < 8; i++)
			padding[padLen + i] = (byte) (bits >>> (8 * i));
		pad.Update(padding, padding.length);

		byte[] digest = new byte[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				digest[i * 4 + j] = (byte) (fin.state[i] >>> (8 * j));
		return digest;
	}

	private void transform(byte[] block)
	{
		int[] x = new int[16];
		// Each 32-bit word is assembled little-endian, lowest byte first.
		for (int i = 0; i < 16; i++)
			x[i] = (block[i * 4] & 0xff) | ((block[i * 4 + 1] & 0xff) << 8)
				| ((block[i * 4 + 2] & 0xff) << 16) | ((block[i * 4 + 3] & 0xff) << 24);

		int a = state.state[0], b = state.state[1], c = state.state[2], d = state.state[3];
		for (int i = 0; i < 64; i++)
		{
			int f, g;
			if (i < 16)
			{
				f = (b & c) | (~b & d);
				g = i;
			}
			else if (i < 32)
			{
				f = (d & b) | (~d & c);
				g = (5 * i + 1) & 15;
			}
			else if (i < 48)
			{
				f = b ^ c ^ d;
				g = (3 * i + 5) & 15;
			}
			else
			{
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}
			int tmp = d;
			d = c;
			c = b;
			b = b + Integer.rotateLeft(a + f + K[i] + x[g], S[i]);
			a = tmp;
		}
		state.state[0] += a;
		state.state[1] += b;
		state.state[2] += c;
		state.state[3] += d;
	}
}
