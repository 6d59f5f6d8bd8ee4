package alvaria;

import FenvaNex.CertificateInfo;
import FenvaNex.WrappedList;

import java.util.List;

/**
 * A list of Certificate objects kept as CertificateInfo. wrap and unwrap convert at each access.
 */
public final class CertificateList extends WrappedList {
  CertificateList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  @Override
  protected Object wrap(Object delegate) {
    return new Certificate((CertificateInfo) delegate);
  }

  @Override
  protected Object unwrap(Object value) {
    return ((Certificate) value).getDelegate();
  }
}
