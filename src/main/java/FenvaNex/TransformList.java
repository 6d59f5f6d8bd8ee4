package FenvaNex;

import java.util.Vector;

/** An ordered list of strings: transform algorithm URIs, record field values. */
public class TransformList extends Vector<String> {

  /** Cuts the list to count entries; 0 empties it. */
  public void setCount(int count) {
    if (count < size()) {
      setSize(Math.max(0, count));
    }
  }
}
