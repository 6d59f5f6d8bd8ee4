/*
 * Wraps one certificate and its keys in the shape callers navigate: the certificate sits in a bag,
 * and its subject CN and O are pulled out once, at construction, by walking the DER of the subject
 * Name. The constructor takes the certificate's own public key when there is a certificate and
 * starts the chain as that certificate alone. The parser may later replace the chain and fill in
 * alias, friendly name and private key.
 */
package FenvaNex;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * One entry of a key or certificate container: a certificate bag, its chain
 * and its keys. The certificate's subject CN and O are read from the TBS.
 */
class CertEntry {
  final Bag bag = new Bag();
  String alias = "";
  String friendlyName = "";
  PublicKey publicKey;
  PrivateKey privateKey;
  X509Certificate[] chain;

  CertEntry(X509Certificate cert, PublicKey publicKey, PrivateKey privateKey) {
    if (cert != null) bag.certificate = new CertificateData(cert);
    this.publicKey = cert != null ? cert.getPublicKey() : publicKey;
    // EdDSA public keys are wrapped in EdKeyData, whether they came from the certificate or from
    // the argument.
    if (this.publicKey != null && EdKeyData.isEdDsa(this.publicKey)) {
      this.publicKey = new EdKeyData(this.publicKey);
    }
    this.privateKey = privateKey;
    // Without a certificate the chain is an empty array rather than null, so loops over chain need
    // no null check.
    this.chain = cert != null ? new X509Certificate[]{cert} : new X509Certificate[0];
  }

  X509Certificate getX509() {
    return bag.certificate == null ? null : bag.certificate.x509;
  }

  static class Bag {
    CertificateData certificate;
  }

  static class CertificateData {
    final X509Certificate x509;
    final Tbs tbs;

    CertificateData(X509Certificate x509) {
      this.x509 = x509;
      this.tbs = new Tbs(x509.getSubjectX500Principal().getEncoded());
    }

    byte[] getEncoded() throws Exception {
      return x509.getEncoded();
    }
  }

  /** The subject attributes that callers read. */
  static class Tbs {
    final Attribute<Text> commonName;
    final Attribute<String> organization;

    Tbs(byte[] name) {
      commonName = new Attribute<Text>(new Text(attribute(name, "2.5.4.3")));
      organization = new Attribute<String>(attribute(name, "2.5.4.10"));
    }
  }

  static class Attribute<T> {
    final AttributeValue<T> value;

    Attribute(T data) {
      value = new AttributeValue<T>(data);
    }
  }

  static class AttributeValue<T> {
    final T data;

    AttributeValue(T data) {
      this.data = data;
    }
  }

  static class Text {
    final String text;

    Text(String text) {
      this.text = text;
    }
  }

  /** The first value of the attribute oid in an encoded Name, or "". */
  static String attribute(byte[] name, String oid) {
    DerEncoder rdns = new DerEncoder(name);
    rdns.decode();
    for (int i = 0; i < rdns.childCount(); i++) {
      for (int j = 0; j < rdns.child(i).childCount(); j++) {
        DerEncoder atv = rdns.child(i).child(j);
        if (atv.childCount() == 2 && oid.equals(DerEncoder.oidText(atv.child(0).getData(0)))) {
          byte[] value = atv.child(1).getData(0);
          // A Name is a sequence of RDN sets, each holding type and value pairs; the first pair
          // whose OID matches wins, and a value tagged 0x1e (BMPString) is read as UTF-16BE while
          // any other string type is read as UTF-8.
          return new String(value, atv.child(1).tag() == 0x1e ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
        }
      }
    }
    return "";
  }
}
