/*
 * Loads a certificate store into one shared CertStoreParser, picks one CertEntry as the current
 * selection, and copies that entry's keys into the inherited KeyHolder fields. open has to run
 * first, because load, findByThumbprint and getProperties all search the parser's entry list. load
 * sets selected, and getPublicKey and getX509Certificate read it back later. The accessors that
 * take a handle resolve their entry through entry(), which puts aliasEntry ahead of the handle
 * passed in.
 */
package FenvaNex;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Opens a certificate store (a file or the bytes of one) through CertStoreParser
 * and the JCA, and selects one certificate and its keys from it.
 */
abstract class StoreHandler extends KeyHolder {
  protected final CertStoreParser parser = new CertStoreParser();
  protected CertEntry selected;
  /** The entry MemoryStoreHandler.setAlias named, used before the handle. */
  protected CertEntry aliasEntry;

  /**
   * Store types 0 and 1 are refused. The listed file types treat store as a path, which must
   * resolve through CertStoreParser.toFile; if it does not, the error message echoes those bytes
   * as the file name.
   */
  void open(int storeType, byte[] store, String password) {
    if (storeType == 0 || storeType == 1) {
      throw new EngineException(271, "Store type not supported.");
    }
    boolean fileType = storeType == 2 || storeType == 4 || storeType == 6 || storeType == 8
        || storeType == 13 || storeType == 14 || storeType == 16 || storeType == 18;
    if (fileType && CertStoreParser.toFile(store) == null) {
      throw new EngineException(271, "Cannot open the store file \"" + new String(store) + "\".");
    }
    // Existing entries are cleared, so a second open replaces the list instead of adding to it.
    parser.getEntries().clear();
    parser.load(store, password);
  }

  /** Selects the certificate given (if any) or the one for subject. */
  CertStoreReader load(String subject, byte[] encodedCert) {
    selected = find(subject, encodedCert);
    // If nothing is found and subject is null, empty or "*", there is no error. The selection and
    // both keys become null.
    if (selected == null && subject != null && subject.length() > 0 && !subject.equals("*")) {
      throw new EngineException(273, "Certificate not found: \"" + subject + "\".");
    }
    privateKey = selected == null ? null : selected.privateKey;
    publicKey = selected == null ? null : selected.publicKey;
    // keySize comes from a reader over the selection, which may be null at this point.
    keySize = new CertStoreReader(selected).getKeyLength();
    return new CertStoreReader(selected);
  }

  private CertEntry find(String subject, byte[] encodedCert) {
    // Without certificate bytes, the search goes to the opened store. Otherwise the bytes are
    // parsed with an empty password into a separate parser, and the entry equal to it in the
    // opened store is returned in its place, so its keys come from the store. With no match, the
    // parsed entry is used alone.
    if (encodedCert == null || encodedCert.length == 0) return parser.select(subject);
    CertStoreParser certParser = new CertStoreParser();
    certParser.load(encodedCert, "");
    CertEntry given = certParser.select("*");
    if (given == null || given.getX509() == null) return given;
    for (int i = 0; i < parser.getEntries().size(); i++) {
      CertEntry e = (CertEntry) parser.getEntries().get(i);
      if (given.getX509().equals(e.getX509())) return e;
    }
    return given;
  }

  /** Selects the certificate whose SHA-1 thumbprint is the hex text given. */
  CertStoreReader findByThumbprint(String thumbprint) {
    // Everything but hex digits is stripped, so a thumbprint written with colons or spaces still
    // matches.
    String want = thumbprint.replaceAll("[^0-9A-Fa-f]", "");
    try {
      for (int i = 0; i < parser.getEntries().size(); i++) {
        CertEntry e = (CertEntry) parser.getEntries().get(i);
        if (e.getX509() == null) continue;
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(e.getX509().getEncoded());
        // %040x pads the SHA-1 value to 40 hex digits, so a hash with leading zero bytes still
        // compares correctly. The comparison ignores case.
        if (String.format("%040x", new java.math.BigInteger(1, hash)).equalsIgnoreCase(want)) {
          // Reselecting through load with the encoded certificate makes find return this store
          // entry and refreshes the key fields.
          return load(e.getX509().getSubjectX500Principal().getName(), e.getX509().getEncoded());
        }
      }
    }
    catch (Exception ex) {
      throw new EngineException(ex);
    }
    throw new EngineException(273, "Certificate not found: thumbprint " + thumbprint + ".");
  }

  /** Each entry's alias (or index) and subject. */
  Hashtable getProperties() {
    Hashtable out = new Hashtable();
    for (int i = 0; i < parser.getEntries().size(); i++) {
      CertEntry e = (CertEntry) parser.getEntries().get(i);
      // The key is the alias, or the list index as text when the alias is empty. A repeated alias
      // replaces the earlier subject in the table.
      out.put(e.alias.length() > 0 ? e.alias : String.valueOf(i), new CertStoreReader(e).getSubject());
    }
    return out;
  }

  protected CertEntry entry(Object handle) {
    // Once aliasEntry is set, every handle-based accessor ignores the handle it is given.
    return aliasEntry != null ? aliasEntry : (CertEntry) handle;
  }

  Certificate[] getCertificates(Object handle) {
    CertEntry e = entry(handle);
    // The clone gives the caller its own array, but the Certificate objects inside are shared.
    return e == null ? null : e.chain.clone();
  }

  CertificateInfo[] getChain(Object handle) throws Exception {
    CertEntry e = entry(handle);
    // A null entry gives an empty array, not null.
    CertificateInfo[] out = new CertificateInfo[e == null ? 0 : e.chain.length];
    for (int i = 0; i < out.length; i++) out[i] = new CertificateInfo(e.chain[i].getEncoded());
    return out;
  }

  String getPublicKeyAlgorithm(Object handle) {
    CertEntry e = entry(handle);
    return e == null || e.publicKey == null ? "" : e.publicKey.getAlgorithm();
  }

  boolean hasPrivateKey(Object handle) {
    CertEntry e = entry(handle);
    return e != null && e.privateKey != null;
  }

  String getPemCertificate(Object handle) {
    CertEntry e = entry(handle);
    return e == null || e.getX509() == null ? "" : CertFormatter.pem(new CertStoreReader(e).getEncoded(), "CERTIFICATE");
  }

  /** The public key of the certificate for subject, as "PUBLIC KEY" PEM. */
  String getPemKey(String subject, byte[] encodedCert) {
    PublicKey key = getPublicKey(subject, encodedCert);
    return key == null ? "" : CertFormatter.pem(key.getEncoded(), "PUBLIC KEY");
  }

  /** 1 RSA, 2 DSA, 3 ECC, 4 EdDSA, -1 unknown. */
  @Override
  public int getKeyType() {
    // The public key is preferred; the private key is used only when there is no public key.
    java.security.Key k = publicKey != null ? publicKey : privateKey;
    if (k instanceof RSAKey) return 1;
    if (k instanceof DSAKey) return 2;
    if (k instanceof ECKey) return 3;
    // EdDSA is recognised either as an EdKeyData or through the EdKeyData.isEdDsa check on other
    // key classes.
    if (k instanceof EdKeyData || (k != null && EdKeyData.isEdDsa(k))) return 4;
    return -1;
  }

  PrivateKey getPrivateKey(Object handle) {
    CertEntry e = entry(handle);
    return e == null ? null : e.privateKey;
  }

  /** The public key for subject; an EdKeyData for EdDSA keys. */
  PublicKey getPublicKey(String subject, byte[] encodedCert) {
    // The loaded selection is reused only when no certificate bytes are given. Otherwise a fresh
    // search runs, and selected stays unchanged.
    boolean loaded = selected != null && (encodedCert == null || encodedCert.length == 0);
    CertEntry e = loaded ? selected : find(subject, encodedCert);
    return e == null ? null : e.publicKey;
  }

  X509Certificate getX509Certificate() {
    return selected == null ? null : selected.getX509();
  }

  /** Puts cert first in the store. */
  void setCertificate(X509Certificate cert) {
    // Inserting at index 0 shifts every existing entry up by one.
    parser.getEntries().add(0, new CertEntry(cert, null, null));
  }
}
