package alvaria;

import FenvaNex.CertificateInfo;

/**
 * A certificate with its keys, as the beans' certificate properties hold it:
 * load one with a FenvaNex.CertificateInfo constructor (DER, PEM, PFX, JKS, keys)
 * and wrap it.
 */
public class Certificate {
  private final CertificateInfo delegate;

  public Certificate(CertificateInfo certificateInfo) {
    this.delegate = certificateInfo;
  }

  CertificateInfo getDelegate() {
    return delegate;
  }

  public CertificateInfo getCertificateInfo() {
    return delegate;
  }
}
