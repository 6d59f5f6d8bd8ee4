/*
 * Runs a three-key cipher over 8-byte blocks: the constructor expands 8-byte key slices into
 * separate 32-int schedules, and processBlock passes the current block with all three to the
 * engine.
 */
package FenvaNex;

class Block64Cipher extends CipherBase
{
	private int[] key1 = new int[32];
	private int[] key2 = new int[32];
	private int[] key3 = new int[32];
	
	Block64Cipher(final byte[] key, byte[] iv, int mode, int padding, int feedbackBits)
	{
		super(iv, 8, 8, mode, padding, feedbackBits);
				
		DesKeySchedule.expandKey(key, 0, key1);
		// Slices start at byte offsets 0 and 8, so the key needs at least 16 bytes.
		DesKeySchedule.expandKey(key, 8, key2);

        // a 16 byte key reuses the first key as the third one
        if (key.length == 24)
        {
	    	// Only a 24-byte key has a third slice at offset 16; any other length makes key3 the
	    	// same array as key1.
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
		Block64Engine.encrypt(block, key1, key2, key3);
    }
	
}
