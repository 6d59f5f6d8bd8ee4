package alvaria;

import FenvaNex.CardRangeInfoData;

/**
 * Read-only view over CardRangeInfoData. The public constructor gives each instance its own data
 * object.
 */
public class CardRangeInfo implements Cloneable {

  private CardRangeInfoData data = null;

  public CardRangeInfo() { data = new CardRangeInfoData(); }

  /**
   * Stores the passed data without copying, which lets CardRangeInfoList.toPublic expose list
   * entries directly.
   */
  CardRangeInfo(CardRangeInfoData data_) { data = data_; }

  CardRangeInfoData getData() { return data; }

  /**
  The maximum protocol version supported by the ACS.
  */
  public String getACSEndProtocolVersion() { return data.getACSEndProtocolVersion(); }
          
  /**
  The minimum protocol version supported by the ACS.
   */
  public String getACSStartProtocolVersion() { return data.getACSStartProtocolVersion(); }
  
  /**
  The action of the range.
   */
  public String getAction() { return data.getAction(); }
          
  /**
   * The ACS information indicator.
   */
  public String getACSInformationIndicator() { return data.getACSInformationIndicator(); }
  
  /**
   * Maximum protocol version supported by the Directory Server.
   */
  public String getDSEndProtocolVersion() { return data.getDSEndProtocolVersion(); }

  /**
   * Minimum protocol version supported by the Directory Server.
   */
  public String getDSStartProtocolVersion() { return data.getDSStartProtocolVersion(); }

  /**
   * End of the range.*/
  public String getEnd() { return data.getEnd(); }

  /**
   * The method URL of the ACS.
   */
  public String getMethodURL() { return data.getMethodURL(); }
  
  /*Start of the range.*/
  public String getStart() { return data.getStart(); }
  
  /**
   * Returns a deep copy of this object.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Wraps data.clone() instead of the shared instance.
    return new CardRangeInfo((CardRangeInfoData)data.clone());
  }

}
