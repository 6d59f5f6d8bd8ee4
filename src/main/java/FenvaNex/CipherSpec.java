/*
 * Describes a cipher with 128-bit blocks and 128–256-bit keys in 8-bit steps, defaulting to 256,
 * and builds encryptors or decryptors from its current settings.
 */
package FenvaNex;

public class CipherSpec extends CipherSpecBase
{
	public CipherSpec()
	{
		legalKeySizes = new KeySizeRange[]{new KeySizeRange(128,256,8)};
		legalBlockSizes = new KeySizeRange[]{new KeySizeRange(128,128,0)};
		blockSize = 128;
		feedbackSize = 128;
		keySize = 256;
		mode = 1; 
		padding = 1;
	}
	
	@Override
	public Cipher newDecryptor(byte[] key, byte[] iv) throws CryptoException
	{
		// Mode, padding and feedback size are read at call time, so later changes to them apply.
		return new Block128Decryptor(key, iv, mode, padding, feedbackSize);		
	}

	@Override
	public Cipher newEncryptor(byte[] key, byte[] iv) throws CryptoException
	{
		return new Block128Cipher(key, iv, mode, padding, feedbackSize);
	}

	@Override
	public void generateKey() throws CryptoException
	{
		// keySize is in bits, so the default 256 asks for 32 random bytes.
		this.setKey(CryptoProvider.randomBytes(keySize/8));
	}

	@Override
	public void generateIv() throws CryptoException
	{
		// A 128-bit block gives a 16-byte IV.
		setIv(CryptoProvider.randomBytes(blockSize/8));
	}

	@Override
	public void setKey(byte[] key) throws CryptoException
	{ 
		super.setKey(key); 
	}
}
