/*
 * Turns the bytes of a key or certificate container into a list of CertEntry objects, then answers
 * questions about one chosen entry. load resolves a file name, and parse picks the format from the
 * leading bytes or text; every reader appends to the same entries list, which nothing here clears,
 * so repeated loads accumulate. Certificates are added before keys so that addKey can attach each
 * private key to the certificate holding its public key, and linkChains then orders the issuer
 * chains. setSubject and allowAnyKey only change which entry select returns when it is asked.
 */
package FenvaNex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Reads a key or certificate container into CertEntry objects: PEM certificates
 * and keys, DER certificates and PKCS#7, PKCS#12 and JKS stores, SSH public key
 * lines and OpenSSH private keys. A store that names an existing file is read from it.
 */
class CertStoreParser {
  /**
   * The backreference makes the END label match the BEGIN label, DOTALL lets a body span lines,
   * and the reluctant body stops at the first matching END, so several blocks in one text are
   * found separately.
   */
  private static final Pattern PEM =
    Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
  private static final String[] KEY_ALGORITHMS = {"RSA", "EC", "DSA", "EdDSA"};

  private final Vector entries = new Vector();
  private int storeType = 9;
  /**
   * Set once a JKS or PKCS#12 store is read; from then on select hides entries without a
   * certificate unless anyKey is set.
   */
  private boolean keyStore;
  private String subject = "*";
  private boolean anyKey;

  CertStoreParser() {
  }

  void load(byte[] store, String password) {
    File file = toFile(store);
    try {
      byte[] data = file != null ? Files.readAllBytes(file.toPath()) : store;
      // Null data or a null password become empty values, so an absent password opens the store
      // with an empty one.
      parse(data == null ? new byte[0] : data, password == null ? "" : password);
    }
    catch (EngineException ex) {
      // Errors that are already engine errors pass through unchanged; any other failure, such as a
      // file read or key factory error, is wrapped with its description.
      throw ex;
    }
    catch (Exception ex) {
      throw new EngineException(ex, 0, "Unable to read the certificate store: " + EngineException.describe(ex));
    }
    // Only store types below 10 drop by one for a file: a PKCS#12 file reports 2, a PEM file 8,
    // and an SSH key stays 20.
    if (file != null && storeType < 10) storeType--;
  }

  /** Parses PEM text (certificates and keys). */
  void loadText(String text) {
    try {
      // PEM text loaded this way has no password, so an encrypted PKCS#8 block is decrypted with
      // an empty one.
      parsePem(text, "");
    }
    catch (EngineException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new EngineException(ex);
    }
  }

  /** The detected store type: 3 PKCS#12, 5 JKS, 9 PEM or DER (each one less for a file), 20 SSH key. */
  int getStoreType() {
    return storeType;
  }

  /** Selects the entry by subject: "*" is the first with a private key, else the first. */
  void setSubject(String subject) {
    this.subject = subject;
  }

  void allowAnyKey() {
    anyKey = true;
  }

  boolean hasKey() {
    CertEntry entry = select(subject);
    return entry != null && (entry.publicKey != null || entry.privateKey != null);
  }

  SshKeyData getKeyInfo() {
    CertEntry entry = select(subject);
    return SshKeyData.of(entry == null ? null : entry.publicKey);
  }

  /** An entry for each certificate, those of the key entries' chains included. */
  Vector getCertificateEntries() {
    Vector out = new Vector();
    Vector seen = new Vector();
    for (int i = 0; i < entries.size(); i++) {
      CertEntry e = (CertEntry) entries.get(i);
      for (int j = 0; j < e.chain.length; j++) {
        // seen relies on Certificate.equals, which compares encoded forms, so a certificate shared
        // by several chains yields one entry.
        if (seen.contains(e.chain[j])) continue;
        seen.add(e.chain[j]);
        // The first chain element reuses the entry itself with its keys and alias; issuer
        // certificates become new entries without keys.
        out.add(j == 0 ? e : new CertEntry(e.chain[j], null, null));
      }
    }
    return out;
  }

  /** The selected entry with a certificate, or null. */
  CertEntry getEntry() {
    CertEntry entry = select(subject);
    return entry != null && entry.getX509() != null ? entry : null;
  }

  Vector getEntries() {
    return entries;
  }

  /**
   * The entry for subject: "*" or "" is the first with a key and a certificate,
   * else the first with a certificate, else the first; other text matches the
   * subject DN, its CN or the alias. Key-only entries of a key store count
   * only after allowAnyKey.
   */
  CertEntry select(String subject) {
    CertEntry best = null;
    int bestRank = 0;
    for (int i = 0; i < entries.size(); i++) {
      CertEntry e = (CertEntry) entries.get(i);
      X509Certificate cert = e.getX509();
      if (cert == null && keyStore && !anyKey) continue;
      int rank;
      // Ranks for the wildcard: 3 for a certificate with a private key, 2 for a certificate alone,
      // 1 for a key alone. Only a strictly higher rank replaces best, so the earliest entry wins
      // each tie; with a key-only entry followed by a bare certificate, the certificate is chosen.
      if (subject == null || subject.length() == 0 || subject.equals("*")) {
        rank = cert != null ? (e.privateKey != null ? 3 : 2) : 1;
      }
      else {
        // A named subject ranks every match 1, so the first matching entry is returned, or null
        // when none matches.
        rank = matches(e, subject) ? 1 : 0;
      }
      if (rank > bestRank) {
        best = e;
        bestRank = rank;
      }
    }
    return best;
  }

  private static boolean matches(CertEntry e, String subject) {
    if (subject.equalsIgnoreCase(e.alias)) return true;
    X509Certificate cert = e.getX509();
    if (cert == null) return false;
    String dn = cert.getSubjectX500Principal().getName();
    // Tried in turn: the alias, the RFC 2253 DN, the toString DN, the exact CN, then any
    // case-insensitive substring of the DN, so "example" picks the first certificate whose DN
    // contains it.
    return subject.equalsIgnoreCase(dn) || subject.equalsIgnoreCase(cert.getSubjectX500Principal().toString())
        || subject.equalsIgnoreCase(e.bag.certificate.tbs.commonName.value.data.text)
        || dn.toLowerCase().contains(subject.toLowerCase());
  }

  /** The file that the store bytes name, or null when they are data. */
  static File toFile(byte[] store) {
    // Empty input, more than 1024 bytes or any control byte from 0x00 to 0x1F means data; bytes
    // from 0x80 up are negative in Java and pass, so UTF-8 file names are accepted.
    if (store == null || store.length == 0 || store.length > 1024) return null;
    for (int i = 0; i < store.length; i++) {
      if (store[i] < 0x20 && store[i] >= 0) return null;
    }
    File file = new File(new String(store, StandardCharsets.UTF_8));
    // Text that is not an existing regular file is treated as data.
    return file.isFile() ? file : null;
  }

  private void parse(byte[] data, String password) throws Exception {
    // ISO-8859-1 keeps one char per byte for the text tests, and trimming lets whitespace before
    // PEM or SSH text pass, while the byte tests below still see the raw data.
    String text = new String(data, StandardCharsets.ISO_8859_1).trim();
    if (data.length == 0) {
      return;
    }
    if (data.length > 4 && ByteBuffer.wrap(data).getInt() == 0xFEEDFEED) {
      loadKeyStore("JKS", data, password);
      storeType = 5;
    }
    else if (text.contains("-----BEGIN ")) {
      parsePem(text, password);
    }
    else if (text.startsWith("ssh-") || text.startsWith("ecdsa-")) {
      // One public key per line in "type base64 comment" form; only the second field is decoded,
      // and lines with fewer than two fields are skipped.
      for (String line : text.split("\\r?\\n")) {
        String[] parts = line.trim().split("\\s+");
        if (parts.length > 1) addKey(sshPublicKey(Base64.getDecoder().decode(parts[1])), null);
      }
      storeType = 20;
    }
    else if ((data[0] & 0xff) == 0x30) {
      parseDer(data, password);
    }
    else if (text.matches("[A-Za-z0-9+/=\\s]+")) {
      parse(Base64.getMimeDecoder().decode(text), password);
    }
    else {
      throw new EngineException("Unrecognized certificate or key data.");
    }
  }

  private void parseDer(byte[] data, String password) throws Exception {
    DerEncoder root = new DerEncoder(data);
    root.decode();
    // A top-level SEQUENCE whose first child is the INTEGER 3 followed by a SEQUENCE is taken as a
    // PKCS#12 PFX, whose version is 3; anything else is tried as certificates.
    if (root.childCount() > 1 && root.child(0).tag() == 2 && root.child(1).tag() == 0x30
        && root.child(0).getData(0).length == 1 && root.child(0).getData(0)[0] == 3) {
      loadKeyStore("PKCS12", data, password);
      storeType = 3;
      return;
    }
    try {
      for (Certificate cert : CertificateFactory.getInstance("X.509")
          .generateCertificates(new ByteArrayInputStream(data))) {
        entries.add(new CertEntry((X509Certificate) cert, null, null));
      }
      linkChains();
    }
    catch (java.security.cert.CertificateException ex) {
      try {
        // Data that is not a certificate is tried as a PKCS#8 private key and then as a
        // SubjectPublicKeyInfo; if both fail, the public key error propagates.
        addKey(null, privateKey(data));
      }
      catch (Exception ex2) {
        addKey(publicKey(data), null);
      }
    }
  }

  private void loadKeyStore(String type, byte[] data, String password) throws Exception {
    KeyStore ks = KeyStore.getInstance(type);
    char[] pw = password.toCharArray();
    try {
      ks.load(new ByteArrayInputStream(data), pw);
    }
    catch (java.io.IOException ex) {
      throw new EngineException(ex, 0, "Unable to open the certificate store: " + EngineException.describe(ex));
    }
    keyStore = true;
    for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
      String alias = (String) aliases.nextElement();
      Certificate[] chain = ks.getCertificateChain(alias);
      // Key entries take their own certificate from the first chain element; certificate-only
      // entries use getCertificate.
      Certificate cert = chain != null && chain.length > 0 ? chain[0] : ks.getCertificate(alias);
      PrivateKey key = null;
      if (ks.isKeyEntry(alias)) {
        try {
          // Keys are opened with the store password; a key that needs another password, or fails
          // for any other reason, is skipped.
          Key k = ks.getKey(alias, pw);
          if (k instanceof PrivateKey) key = (PrivateKey) k;
        }
        catch (Exception ex) {
          // the key has another password: the entry keeps its certificate
        }
      }
      // Only an RSA CRT key yields a public key here; when there is a certificate, CertEntry takes
      // the certificate's public key instead.
      CertEntry entry = new CertEntry((X509Certificate) cert, publicKeyOf(key), key);
      entry.alias = alias;
      entry.friendlyName = type.equals("PKCS12") ? alias : "";
      if (chain != null) {
        // The stored chain replaces the one-certificate chain the constructor built; linkChains is
        // not run for key stores.
        entry.chain = new X509Certificate[chain.length];
        System.arraycopy(chain, 0, entry.chain, 0, chain.length);
      }
      entries.add(entry);
    }
  }

  private void parsePem(String text, String password) throws Exception {
    // Pass 0 reads certificate and PKCS7 blocks and pass 1 reads everything else, so a key that
    // comes before its certificate in the text still joins it in addKey.
    for (int pass = 0; pass < 2; pass++) {
      Matcher m = PEM.matcher(text);
      while (m.find()) {
        boolean cert = m.group(1).endsWith("CERTIFICATE") || m.group(1).equals("PKCS7");
        if (cert == (pass == 0)) parsePemBlock(m.group(1), m.group(2), password);
      }
    }
    // Chains are linked only after all blocks are read, because an issuer may come after its
    // subject.
    linkChains();
  }

  /** One PEM block; certificates go first so that keys join them. */
  private void parsePemBlock(String label, String body, String password) throws Exception {
    // A Proc-Type header marks the legacy encrypted PEM key form, which is refused rather than
    // decoded.
    if (body.contains("Proc-Type:")) {
      throw new EngineException("Encrypted PEM keys of this form are not supported; use PKCS#8.");
    }
    byte[] der = Base64.getMimeDecoder().decode(body.trim());
    if (label.endsWith("CERTIFICATE") || label.equals("PKCS7")) {
      for (Certificate cert : CertificateFactory.getInstance("X.509")
          .generateCertificates(new ByteArrayInputStream(der))) {
        entries.add(new CertEntry((X509Certificate) cert, null, null));
      }
    }
    else if (label.equals("PUBLIC KEY")) {
      addKey(publicKey(der), null);
    }
    else if (label.equals("RSA PUBLIC KEY")) {
      // A PKCS#1 RSAPublicKey is wrapped in a SubjectPublicKeyInfo with the rsaEncryption OID and
      // NULL parameters so the key factory accepts it.
      addKey(publicKey(spki("1.2.840.113549.1.1.1", DerEncoder.tlv(5, null), der)), null);
    }
    else if (label.equals("PRIVATE KEY")) {
      addKey(null, privateKey(der));
    }
    else if (label.equals("ENCRYPTED PRIVATE KEY")) {
      EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
      String alg = info.getAlgParameters().toString();
      Cipher cipher = Cipher.getInstance(alg);
      // The encrypted key is decrypted with a password-based key made from the load password and
      // then read as a plain PKCS#8 key.
      cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg)
          .generateSecret(new PBEKeySpec(password.toCharArray())), info.getAlgParameters());
      addKey(null, privateKey(info.getKeySpec(cipher).getEncoded()));
    }
    else if (label.equals("RSA PRIVATE KEY")) {
      // A PKCS#1 RSAPrivateKey is wrapped in a PKCS#8 PrivateKeyInfo with rsaEncryption and NULL
      // parameters.
      addKey(null, privateKey(pkcs8(DerEncoder.tlv(0x30, ByteUtil.concat(
          DerEncoder.tlv(6, DerEncoder.encodeOid("1.2.840.113549.1.1.1")), DerEncoder.tlv(5, null))), der)));
    }
    else if (label.equals("EC PRIVATE KEY")) {
      DerEncoder sec1 = new DerEncoder(der);
      sec1.decode();
      byte[] curve = null;
      for (int i = 0; i < sec1.childCount(); i++) {
        // In a SEC1 ECPrivateKey the [0] field, tag 0xA0, holds the curve; its inner encoding
        // becomes the algorithm parameters beside the id-ecPublicKey OID.
        if (sec1.child(i).tag() == 0xA0) curve = sec1.child(i).child(0).getEncoded();
      }
      if (curve == null) throw new EngineException("The EC key names no curve.");
      addKey(null, privateKey(pkcs8(DerEncoder.tlv(0x30, ByteUtil.concat(
          DerEncoder.tlv(6, DerEncoder.encodeOid("1.2.840.10045.2.1")), curve)), der)));
    }
    else if (label.equals("OPENSSH PRIVATE KEY")) {
      // OpenSSH keys set the store type to 20; blocks with any other label fall through and are
      // ignored.
      openSshKey(der);
      storeType = 20;
    }
  }

  /** Adds a key to the entry whose certificate holds its public key, else as an entry of its own. */
  private void addKey(PublicKey pub, PrivateKey key) {
    // Only RSA private keys yield a public key here, so other keys carry pub only when it was
    // passed in.
    if (pub == null) pub = publicKeyOf(key);
    // The loop runs only for a private key; a public key on its own always becomes an entry of its
    // own.
    for (int i = 0; key != null && i < entries.size(); i++) {
      CertEntry e = (CertEntry) entries.get(i);
      PublicKey certKey = e.getX509() == null ? null : e.getX509().getPublicKey();
      // A certificate matches when it has no private key yet and its encoded public key equals
      // pub; without pub, the first such certificate of the same algorithm takes the key, so an EC
      // key joins the first EC certificate still lacking one.
      if (certKey != null && e.privateKey == null && (pub != null
          ? java.util.Arrays.equals(certKey.getEncoded(), pub.getEncoded())
          : certKey.getAlgorithm().equals(key.getAlgorithm()))) {
        e.privateKey = key;
        return;
      }
    }
    entries.add(new CertEntry(null, pub, key));
  }

  /** Orders each certificate entry's chain by issuer through the other certificates. */
  private void linkChains() {
    Vector certs = new Vector();
    for (int i = 0; i < entries.size(); i++) {
      if (((CertEntry) entries.get(i)).getX509() != null) certs.add(((CertEntry) entries.get(i)).getX509());
    }
    for (int i = 0; i < entries.size(); i++) {
      CertEntry e = (CertEntry) entries.get(i);
      if (e.getX509() != null) e.chain = CertFormatter.link(e.getX509(), certs);
    }
  }

  private static PrivateKey privateKey(byte[] pkcs8) throws Exception {
    Exception last = null;
    // Returns the first factory result in KEY_ALGORITHMS order; when all fail, the last failure,
    // the EdDSA one, is thrown.
    for (int i = 0; i < KEY_ALGORITHMS.length; i++) {
      try {
        return KeyHolder.getKeyFactory(KEY_ALGORITHMS[i], null).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
      }
      catch (Exception ex) {
        last = ex;
      }
    }
    throw last;
  }

  private static PublicKey publicKey(byte[] spki) throws Exception {
    Exception last = null;
    for (int i = 0; i < KEY_ALGORITHMS.length; i++) {
      try {
        return KeyHolder.getKeyFactory(KEY_ALGORITHMS[i], null).generatePublic(new X509EncodedKeySpec(spki));
      }
      catch (Exception ex) {
        last = ex;
      }
    }
    throw last;
  }

  /** The public key of an RSA private key; null for other keys. */
  private static PublicKey publicKeyOf(PrivateKey key) {
    try {
      if (key instanceof RSAPrivateCrtKey) {
        RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
        return KeyHolder.getKeyFactory("RSA", null).generatePublic(
            new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
      }
    }
    catch (Exception ex) {
      // no public key
    }
    return null;
  }

  private static byte[] spki(String oid, byte[] params, byte[] key) {
    // The BIT STRING content is prefixed with a zero unused-bits byte.
    byte[] bits = new byte[key.length + 1];
    System.arraycopy(key, 0, bits, 1, key.length);
    return DerEncoder.tlv(0x30, ByteUtil.concat(DerEncoder.tlv(0x30, ByteUtil.concat(DerEncoder.tlv(6, DerEncoder.encodeOid(oid)),
        params)), DerEncoder.tlv(3, bits)));
  }

  private static byte[] pkcs8(byte[] algorithm, byte[] key) {
    // PrivateKeyInfo is version 0, then the algorithm identifier, then the key in an OCTET STRING.
    return DerEncoder.tlv(0x30, ByteUtil.concat(ByteUtil.concat(DerEncoder.tlv(2, new byte[]{0}), algorithm), DerEncoder.tlv(4, key)));
  }

  private static byte[] string(ByteBuffer buf) {
    // An SSH string is a big-endian 32-bit length followed by that many bytes; a length past the
    // end of the buffer throws.
    byte[] out = new byte[buf.getInt()];
    buf.get(out);
    return out;
  }

  private static BigInteger mpint(ByteBuffer buf) {
    // An SSH mpint is big-endian two's complement, the same form BigInteger(byte[]) reads.
    return new BigInteger(string(buf));
  }

  /** An SSH public key blob (RFC 4253, 5656, 8709). */
  private static PublicKey sshPublicKey(byte[] blob) throws Exception {
    ByteBuffer buf = ByteBuffer.wrap(blob);
    String type = new String(string(buf), StandardCharsets.US_ASCII);
    if (type.equals("ssh-rsa")) {
      // The ssh-rsa blob lists e before n.
      BigInteger e = mpint(buf);
      return KeyHolder.getKeyFactory("RSA", null).generatePublic(new RSAPublicKeySpec(mpint(buf), e));
    }
    if (type.equals("ssh-dss")) {
      BigInteger p = mpint(buf);
      BigInteger q = mpint(buf);
      BigInteger g = mpint(buf);
      return KeyHolder.getKeyFactory("DSA", null).generatePublic(new DSAPublicKeySpec(mpint(buf), p, q, g));
    }
    if (type.startsWith("ecdsa-sha2-")) {
      // The ECDSA blob holds the curve name after the type, then the encoded point.
      EcCurveUtil.Curve curve = EcCurveUtil.find(new String(string(buf), StandardCharsets.US_ASCII));
      return KeyHolder.getKeyFactory("EC", null).generatePublic(
          new ECPublicKeySpec(point(string(buf), curve.fieldSize), EcCurveUtil.getParameterSpec(curve)));
    }
    if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
      String oid = EcCurveUtil.get(type.equals("ssh-ed25519") ? 3 : 4).oid;
      // Ed25519 and Ed448 blobs hold the raw public key, wrapped here as a SubjectPublicKeyInfo
      // under the curve's OID.
      return publicKey(spki(oid, null, string(buf)));
    }
    throw new EngineException("Unsupported SSH key type \"" + type + "\".");
  }

  private static ECPoint point(byte[] encoded, int size) {
    // Only the uncompressed point form 0x04, X, Y is read, with each coordinate fieldSize bytes
    // long: a 32-byte field needs 65 bytes.
    if (encoded.length != 1 + 2 * size || encoded[0] != 4) throw new EngineException("Unsupported EC point encoding.");
    return new ECPoint(new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1, 1 + size)),
        new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1 + size, encoded.length)));
  }

  /** An unencrypted "openssh-key-v1" private key. */
  private void openSshKey(byte[] data) throws Exception {
    ByteBuffer buf = ByteBuffer.wrap(data);
    buf.position(15); // "openssh-key-v1\0"
    // The cipher name must be "none"; the KDF name and options that follow are read and ignored.
    if (!new String(string(buf), StandardCharsets.US_ASCII).equals("none")) {
      throw new EngineException("Encrypted OpenSSH private keys are not supported.");
    }
    string(buf); // kdf name
    string(buf); // kdf options
    int count = buf.getInt();
    // The public key blobs are skipped because each private record repeats its public fields.
    for (int i = 0; i < count; i++) string(buf); // public keys
    ByteBuffer priv = ByteBuffer.wrap(string(buf));
    priv.getInt(); // check words
    priv.getInt();
    for (int i = 0; i < count; i++) {
      int start = priv.position();
      String type = new String(string(priv), StandardCharsets.US_ASCII);
      // The type is peeked and the position reset, so publicPart reads the record from its type
      // name onward.
      priv.position(start);
      PublicKey pub = sshPublicKey(publicPart(priv, type));
      PrivateKey key;
      if (type.equals("ssh-rsa")) {
        BigInteger n = ((java.security.interfaces.RSAPublicKey) pub).getModulus();
        BigInteger e = ((java.security.interfaces.RSAPublicKey) pub).getPublicExponent();
        BigInteger d = mpint(priv);
        BigInteger qInv = mpint(priv);
        BigInteger p = mpint(priv);
        BigInteger q = mpint(priv);
        // RSA records hold d, iqmp, p and q after n and e; the CRT exponents are derived as d mod
        // (p-1) and d mod (q-1).
        key = KeyHolder.getKeyFactory("RSA", null).generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q,
            d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), qInv));
      }
      else if (type.startsWith("ecdsa-sha2-")) {
        // The private scalar is read as an mpint and takes its curve parameters from the matching
        // public key.
        key = KeyHolder.getKeyFactory("EC", null).generatePrivate(new ECPrivateKeySpec(mpint(priv),
            ((java.security.interfaces.ECPublicKey) pub).getParams()));
      }
      else if (type.equals("ssh-ed25519")) {
        byte[] seed = java.util.Arrays.copyOf(string(priv), 32);
        key = privateKey(pkcs8(DerEncoder.tlv(0x30, DerEncoder.tlv(6, DerEncoder.encodeOid("1.3.101.112"))),
            DerEncoder.tlv(4, seed)));
      }
      else {
        throw new EngineException("Unsupported OpenSSH private key type \"" + type + "\".");
      }
      // Each record ends with a comment string; the padding after the last record is not read.
      string(priv); // comment
      // Entries are added directly, not through addKey, so OpenSSH keys never join certificates.
      entries.add(new CertEntry(null, pub, key));
    }
  }

  /** Reads the public fields of a private key record as a public key blob. */
  private static byte[] publicPart(ByteBuffer priv, String type) {
    int start = priv.position();
    string(priv);
    // Public field counts after the type name: rsa has n and e, dss has p, q, g and y, ecdsa has
    // curve and point, and Ed keys have the public key; reading them leaves priv at the private
    // fields.
    int fields = type.equals("ssh-rsa") ? 2 : type.equals("ssh-dss") ? 4 : type.startsWith("ecdsa-") ? 2 : 1;
    for (int i = 0; i < fields; i++) string(priv);
    // priv wraps a whole array from offset 0, so the recorded positions index its backing array
    // directly.
    byte[] blob = java.util.Arrays.copyOfRange(priv.array(), start, priv.position());
    if (type.equals("ssh-rsa")) {
      // the private record holds n before e; the blob wants e before n
      ByteBuffer b = ByteBuffer.wrap(blob);
      byte[] name = string(b);
      byte[] n = string(b);
      byte[] e = string(b);
      // The rebuilt blob has the same length; only the order of n and e changes.
      ByteBuffer out = ByteBuffer.allocate(blob.length);
      out.putInt(name.length).put(name).putInt(e.length).put(e).putInt(n.length).put(n);
      blob = out.array();
    }
    return blob;
  }
}
