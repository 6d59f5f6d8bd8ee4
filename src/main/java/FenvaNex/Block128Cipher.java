/*
 * Encrypts 16-byte blocks: the constructor expands the key once into round keys and tables, and
 * each processBlock call hands the current block and both arrays to the engine.
 */
package FenvaNex;

class Block128Cipher extends CipherBase
{
	private int[] roundKeys = new int[40];
	private int[] tables = new int[1024];
	
	Block128Cipher(byte[] key, byte[] iv, int mode, int padding, int feedbackBits)
	{
		super(iv, 16, 16, mode, padding, feedbackBits);
		// Both arrays are filled here, before any block can be processed.
		Block128Engine.expandKey(key, roundKeys, tables);
        keySet = true;
		initialized = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		Block128Engine.encrypt(block, roundKeys, tables);
    }

}
