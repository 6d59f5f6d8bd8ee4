package FenvaNex;

import java.util.Arrays;

/**
 * An X.509 certificate read into its parts: the signed body, the signature
 * algorithm and the signature. An RSA subject key is read into an RsaPublicKey.
 */
class CertificateX509 extends Asn1Node {
  TbsCertificate tbsCertificate = new TbsCertificate();
  AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier();
  BitString signatureValue = new BitString();

  CertificateX509() {
    tag = 0x30;
  }

  void decode(byte[] der) {
    parse(der, 0);
    if (!complete) throw new CertException("Cannot decode the certificate.");
  }

  @Override
  protected int decodeContent(byte[] buf, int offset) {
    offset = tbsCertificate.parse(buf, offset);
    if (!tbsCertificate.complete) return offset;
    offset = signatureAlgorithm.parse(buf, offset);
    if (!signatureAlgorithm.complete) return offset;
    offset = signatureValue.decode(buf, offset);
    if (!signatureValue.decoded) return offset;
    return endContent(buf, contentEnd);
  }

  /** The TBSCertificate; getEncoded() gives the bytes the issuer signed. */
  static class TbsCertificate extends Asn1Node {
    SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo();

    @Override
    protected int decodeContent(byte[] buf, int offset) {
      Asn1Base field = new Asn1Base();
      if (peekTag(buf, offset) == 0xA0) offset = field.decode(buf, offset); // version
      for (int i = 0; i < 5 && offset < contentEnd; i++) {
        offset = field.decode(buf, offset); // serial, signature, issuer, validity, subject
      }
      offset = subjectPublicKeyInfo.parse(buf, offset);
      if (!field.decoded || !subjectPublicKeyInfo.complete) return offset;
      return endContent(buf, contentEnd);
    }
  }

  static class SubjectPublicKeyInfo extends Asn1Node {
    AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
    /** An RsaPublicKey (modulus, exponent) for an RSA key, else the raw key. */
    Asn1Node publicKey;

    @Override
    protected int decodeContent(byte[] buf, int offset) {
      offset = algorithm.parse(buf, offset);
      BitString key = new BitString();
      offset = key.decode(buf, offset);
      if (!algorithm.complete || !key.decoded) return offset;
      publicKey = key;
      if ("1.2.840.113549.1.1.1".equals(algorithm.algorithm.oid)) {
        RsaPublicKey holder = new RsaPublicKey();
        holder.parse(key.content, 0);
        if (holder.complete) publicKey = holder;
      }
      return endContent(buf, contentEnd);
    }
  }

  static class AlgorithmIdentifier extends Asn1Node {
    ObjectId algorithm = new ObjectId();

    @Override
    protected int decodeContent(byte[] buf, int offset) {
      offset = algorithm.decode(buf, offset);
      if (!algorithm.decoded) return offset;
      return endContent(buf, contentEnd);
    }
  }

  static class ObjectId extends Asn1Base {
    String oid;

    @Override
    protected void decode() {
      oid = DerEncoder.oidText(content);
    }
  }

  /** A BIT STRING; content holds the bits without the unused-bits octet. */
  static class BitString extends Asn1Base {
    @Override
    protected void decode() {
      content = content.length > 0 ? Arrays.copyOfRange(content, 1, content.length) : content;
    }
  }
}
