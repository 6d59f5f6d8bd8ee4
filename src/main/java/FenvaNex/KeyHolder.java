package FenvaNex;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class KeyHolder
{
  // Key information:
  protected PrivateKey privateKey = null;
  /**
   * Key fields stay null and keySize stays 0 until a subclass fills them.
   */
  protected PublicKey publicKey = null;

  // Key size:
  protected int keySize = 0;

  // Construct this object:
  KeyHolder() { }

  /*
  * Returns the key type.
  */
  public abstract int getKeyType();

  /*
  * Returns the private key.
  */
  public PrivateKey getPrivateKey() { return privateKey; }

  /*
  * Returns the public key.
  */
  public PublicKey getPublicKey ()  { return publicKey; }

  /*
  * Returns the key size.
  */
  public int getKeySize() { return keySize; }

  protected static KeyFactory getKeyFactory(String alg, String provider) throws Exception
  {
    // In a FIPS build the caller's provider is always replaced by BCFIPS.
    if (BuildFlags.useFips) {
      provider = "BCFIPS";
    }

    // A null or empty provider falls back to the default provider lookup.
    if (provider != null && provider.length() > 0) {
      return KeyFactory.getInstance(alg, provider);
    }
    return KeyFactory.getInstance(alg);
  }
}
