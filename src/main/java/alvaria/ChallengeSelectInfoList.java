package alvaria;

import FenvaNex.ObjectListBase;
import FenvaNex.StringPair;

import java.util.List;

/**
 * Presents the engine's list of StringPair as ChallengeSelectInfo.
 */
public final class ChallengeSelectInfoList extends ObjectListBase {

  ChallengeSelectInfoList(List target, boolean readOnly) {
    super(target, readOnly);
  }

  public ChallengeSelectInfo item(int index) {
    return (ChallengeSelectInfo)get(index);
  }

  @Override
  protected Object toInternal(Object item) {
    return ((ChallengeSelectInfo)item).getDelegate();
  }

  @Override
  protected Object toPublic(Object internal) {
    return new ChallengeSelectInfo((StringPair)internal);
  }
}
