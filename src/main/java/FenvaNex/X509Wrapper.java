package FenvaNex;

/** Holds one CertificateInfo for the signature checks. */
class X509Wrapper {
  private CertificateInfo certificate;

  X509Wrapper(Object listener, Object lock) {
  }

  void setCertificate(CertificateInfo certificate) {
    this.certificate = certificate;
  }

  CertificateInfo getCertificate() {
    return certificate;
  }
}
