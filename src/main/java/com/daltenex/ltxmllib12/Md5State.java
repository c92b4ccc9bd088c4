package com.daltenex.ltxmllib12;

final class Md5State
{
	//State
	int state[];

	//Length counter
	long count;

	//Input buffer
	byte buffer[];

	public Md5State()
	{
		buffer = new byte[64];
		
		count = 0;

		state = new int[4];
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	public Md5State(Md5State from)
	{
		//Copy items from the given state
		this();
		
		int i;
		for(i = 0; i < buffer.length; i++)
			buffer[i] = from.buffer[i];
		
		for(i = 0; i < state.length; i++)
			state[i] = from.state[i];

		count = from.count;
	}
}
