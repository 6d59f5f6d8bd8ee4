package FenvaNex;

/*
 * Convenience abstract class for all data objects that
 * hold arrays of bytes.
 */
abstract class ByteDataHolder extends DataObject
{
  protected byte[] data = new byte[0];

 /*
  * Sets the contents of this object. 
  * 
  * @param v The new value for the data.
  */
  public void setData(byte[] v) throws CryptoException
  { 
    // The array is copied, so later changes to v do not affect this object; a null v throws
    // NullPointerException.
    data = v.clone();
  }

}
