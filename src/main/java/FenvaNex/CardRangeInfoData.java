/*
 * Holds one card range entry of a 3-D Secure 2 PRes as plain text fields: the range start and end,
 * the action, the ACS and DS start and end protocol versions, the ACS information indicator and
 * the method URL. Nothing is parsed, checked or converted here.
 */
package FenvaNex;

/** One cardRangeData entry of a 3-D Secure 2 PRes; every field starts "". */
public class CardRangeInfoData extends BaseObject {

  private String acsEndProtocolVersion = "";
  private String acsStartProtocolVersion = "";
  private String action = "";
  private String acsInformationIndicator = "";
  private String dsEndProtocolVersion = "";
  private String dsStartProtocolVersion = "";
  private String end = "";
  private String methodURL = "";
  private String start = "";

  /**
   * Each getter and setter is a direct field access, so a setter stores null or any text as given
   * and the getter returns it unchanged; only the initial value is sure to be empty.
   */
  public String getACSEndProtocolVersion() { return acsEndProtocolVersion; }
  public void setACSEndProtocolVersion(String value) { acsEndProtocolVersion = value; }
  public String getACSStartProtocolVersion() { return acsStartProtocolVersion; }
  public void setACSStartProtocolVersion(String value) { acsStartProtocolVersion = value; }
  public String getAction() { return action; }
  public void setAction(String value) { action = value; }
  public String getACSInformationIndicator() { return acsInformationIndicator; }
  public void setACSInformationIndicator(String value) { acsInformationIndicator = value; }
  public String getDSEndProtocolVersion() { return dsEndProtocolVersion; }
  public void setDSEndProtocolVersion(String value) { dsEndProtocolVersion = value; }
  public String getDSStartProtocolVersion() { return dsStartProtocolVersion; }
  public void setDSStartProtocolVersion(String value) { dsStartProtocolVersion = value; }
  public String getEnd() { return end; }
  public void setEnd(String value) { end = value; }
  public String getMethodURL() { return methodURL; }
  public void setMethodURL(String value) { methodURL = value; }
  public String getStart() { return start; }
  public void setStart(String value) { start = value; }
}
