package alvaria;

import FenvaNex.ObjectListBase;
import FenvaNex.StringPair;

import java.util.List;
import java.util.Vector;

/**
 * Presents the engine's list of StringPair as ChallengeSelectInfo.
 */
public final class ChallengeSelectInfoList extends ObjectListBase implements Cloneable {

  ChallengeSelectInfoList(List target, boolean readOnly) {
    super(target, readOnly);
  }

  public ChallengeSelectInfo item(int index) {
    return (ChallengeSelectInfo)get(index);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Vector a = new Vector();
    for (int i = 0; i < size(); i++) {
      a.add(toInternal(get(i)));
    }
    return new ChallengeSelectInfoList(a, readOnly);
  }

  @Override
  protected Object toInternal(Object target) {
    return ((ChallengeSelectInfo)target).getDelegate();
  }

  @Override
  protected Object toPublic(Object target) {
    return new ChallengeSelectInfo((StringPair)target);
  }
}
