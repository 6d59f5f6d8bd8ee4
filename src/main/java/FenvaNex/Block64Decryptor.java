package FenvaNex;

class Block64Decryptor extends DecryptingCipherBase
{
	private int[] key1 = new int[32];
	private int[] key2 = new int[32];
	private int[] key3 = new int[32];
	
	Block64Decryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackBits)
	{
		super(iv, 8, 8, mode, padding, feedbackBits);
				
		DesKeySchedule.expandKey(key, 0, key1);
		DesKeySchedule.expandKey(key, 8, key2);

        // a 16 byte key reuses the first key as the third one
        if (key.length == 24)
        {
	    	key3 = new int[32];
	    	DesKeySchedule.expandKey(key, 16, key3);
		}
        else
        	key3 = key1;

        keySet = true;
		initialized = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
        // modes 3 and 4 run the block engine forwards when decrypting
        if (mode == 4 || mode == 3)
        	Block64Engine.encrypt(block, key1, key2, key3);
        else
        	Block64Engine.decrypt(block, key1, key2, key3);
    }

}
