/*
 * Carries a card range's start, end and action strings; the package-private constructor leaves all
 * three null for its creator to fill in.
 */
package alvaria;

import java.util.EventObject;

public class MpiCardRangeEvent extends EventObject {

  public String rangeStart;
  public String rangeEnd;
  public String rangeAction;

  MpiCardRangeEvent(Object source) {
		super(source);
    rangeStart = null;
    rangeEnd = null;
    rangeAction = null;

  }
}
