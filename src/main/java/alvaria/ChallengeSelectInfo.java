package alvaria;

import FenvaNex.StringPair;

/**
 * One choice of a challenge's selection list: the name sent back as the answer and the value
 * shown to the cardholder.
 */
public class ChallengeSelectInfo {

  private StringPair delegate = null;

  ChallengeSelectInfo(StringPair delegate) { this.delegate = delegate; }

  StringPair getDelegate() { return delegate; }

  public String getName() { return delegate.getFirst(); }

  public String getValue() { return delegate.getSecond(); }
}
