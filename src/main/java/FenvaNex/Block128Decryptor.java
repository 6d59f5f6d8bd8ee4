/*
 * Decrypts 16-byte blocks with Block128Engine, expanding the key once in the constructor;
 * processBlock transforms the inherited block in place.
 */
package FenvaNex;

class Block128Decryptor extends DecryptingCipherBase
{
	/**
	 * Indexes 0-3 and 4-7 whiten input and output; 8-39 hold two keys per round.
	 */
	private int[] roundKeys = new int[40];
	private int[] tables = new int[1024];
	
	Block128Decryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackBits)
	{
		super(iv, 16, 16, mode, padding, feedbackBits);
		Block128Engine.expandKey(key, roundKeys, tables);
        keySet = true;
		initialized = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
        // modes 3 and 4 run the block engine forwards when decrypting
        if (mode == 4 || mode == 3)
            Block128Engine.encrypt(block, roundKeys, tables);
        else
        	Block128Engine.decrypt(block, roundKeys, tables);
    }

}
