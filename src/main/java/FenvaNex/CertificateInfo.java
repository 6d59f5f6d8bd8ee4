/*
 * Wraps one certificate, and possibly its private key and chain, loaded from a store picked by a
 * numeric store type, and exposes its fields, extensions, PEM and XML exports and fingerprints.
 * The loading constructors apply the optional config text first and then call load, which builds a
 * store handler and asks it for the certificate reader that most getters delegate to. A second
 * parser, built only for some store types, supplies the chain entries that getFullChain reads. The
 * store setters are allowed only before anything is loaded, while the extension setters require
 * readOnly to be true.
 */
package FenvaNex;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CertificateInfo extends BaseObject {

  /**
   * Indexed together with keyUsageNames: the bit at index 0 (128) pairs with "Digital Signatures",
   * and index 7 (1) pairs with "Encryption Only".
   */
  protected static final int [] keyUsageBits =
    new int[]{128, 64, 32, 16,  8,  4,  2,  1};
  protected static final String [] keyUsageNames =
    new String[]{"Digital Signatures", "Key Authentication", "Key Encryption",
    "Data Encryption", "Key Agreement", "Certificate Signing",
    "Key Signing", "Encryption Only"};

  private byte [] certBytes = EMPTY_BYTES;
  private byte [] storeName = ByteUtil.getBytes("MY");
  private String alias = "";
  private String password = "";
  private String keyPassword = "";
  private String subject = "";
  private int keyType = -1;
  private int storeType = 0;
  private CertStoreReader certStore = null;
  private Vector extensions = null;
  private StoreHandler storeHandler = null;
  private CertStoreParser storeParser = null;

  private boolean readOnly = false;
  private boolean loaded = false;
  private int dnFormat = 0;
  /**
   * Starts true when the platform security layer is unavailable; the store type 99 probe and the
   * UseInternalSecurityAPI setting can change it, but isUsingInternalApi still reports true while
   * the platform layer is missing.
   */
  private boolean useInternalApi = !BuildFlags.platformSecurityAvailable;
  private boolean persistKey = true;
  private boolean loadAnyKey = false;
  private String thumbprint = "";
  private String configText = "";
  private boolean initStore = true;

  /**
   * The empty instance is the only one built with readOnly set to true, and it gets a fresh reader
   * so getters that touch certStore do not meet null.
   */
  public CertificateInfo() {
    super();

    readOnly = true;
    this.certStore = new CertStoreReader();
  }

  public CertificateInfo(int storeType, byte [] storeName, String keyPassword,
      String subject, byte [] certBytes) {
    this(storeType, storeName, keyPassword, subject, certBytes, "");
  }

  /**
   * The config is applied before load because load and createStoreHandler read the thumbprint,
   * initStore, loadAnyKey and useInternalApi values that it can set.
   */
  public CertificateInfo(int storeType, byte [] storeName, String keyPassword,
      String subject, byte [] certBytes, String config) {
    this();
    this.readOnly = false;

    // Type 99 asks the parser to detect the real store type, and it switches to the internal API
    // for EdDSA or ECC keys; if the probe throws, the failure is ignored and 99 goes on to load,
    // where createStoreHandler treats it like any other type of 6 or more.
    if (storeType == 99) {
      try {
        CertStoreParser parser = new CertStoreParser();
        parser.load(storeName, keyPassword);
        storeType = parser.getStoreType();
        if (parser.hasKey() && 
            (parser.getKeyInfo().isEdDsa() || parser.getKeyInfo().isEcc())) {
          useInternalApi = true;
        }
      }
      catch (Exception ex) {
      }
    }

    applyConfig(config, false);
    load(storeType, storeName, keyPassword, subject, certBytes);
  }

  public CertificateInfo(int storeType, byte [] storeName, String keyPassword,
      String subject) {
    this(storeType, storeName, keyPassword, subject, EMPTY_BYTES);
  }

  public CertificateInfo(int storeType, byte [] storeName, String keyPassword,
      String subject, String config) {
    this(storeType, storeName, keyPassword, subject, EMPTY_BYTES, config);
  }

  public CertificateInfo(int storeType, String base64Data, String keyPassword,
      String subject) {
    this(storeType, ByteUtil.toByteArray(base64Data), keyPassword, subject, EMPTY_BYTES);
  }

  public CertificateInfo(int storeType, String base64Data, String keyPassword,
      String subject, String config) {
    this(storeType, ByteUtil.toByteArray(base64Data), keyPassword, subject, EMPTY_BYTES,
        config);
  }

  public CertificateInfo(int storeType, String base64Data, String keyPassword,
      byte [] certBytes) {
    this(storeType, ByteUtil.toByteArray(base64Data), keyPassword, "", certBytes);
  }

  public CertificateInfo(int storeType, byte [] storeName, String keyPassword,
      byte [] certBytes) {
    this(storeType, storeName, keyPassword, "", certBytes);
  }

  /**
   * Store type 9 with the bytes passed as the store name and subject "*"; when the internal API is
   * in use, createStoreHandler picks the PEM handler and copies those bytes into certBytes.
   */
  public CertificateInfo(byte [] certBytes) {
    this(9, certBytes, "", "*", EMPTY_BYTES);
  }

  /**
   * Same as the byte-array form but with store type 8, a type that createStoreHandler does not
   * copy into certBytes.
   */
  public CertificateInfo(String keyName) {
    this(8, ByteUtil.toByteArray(keyName), "", "*", EMPTY_BYTES);
  }

  /**
   * Each config line is a name=value setting; trailing carriage returns are stripped so CRLF text
   * parses like LF text. An unknown name throws error 202, and settings before it stay applied.
   * With reload set, load runs again using the current fields.
   */
  private void applyConfig(String config, boolean reload) {
    this.configText = config;

    if (ByteUtil.isEmpty(config)) {
      return;
    }

    String [] configLines = ByteUtil.split(config, "\n",
        true, false);
    for (int i = 0; i < configLines.length; i++) {
      String line = configLines[i];
      if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
      ConfigLine setting = new ConfigLine(line);

      if (setting.is("PersistPFXKey")) {
        persistKey = setting.boolValue();
      }
      else if (setting.is("UseInternalSecurityAPI")) {
        useInternalApi = setting.boolValue();
      }
      else if (setting.is("DNFormat")) {
        dnFormat = setting.intValue();
      }
      else if (setting.is("InitMyCertStore")) {
        initStore = setting.boolValue();
      }
      else if (setting.is("Thumbprint")) {
        thumbprint = setting.stringValue();
      }
      else if (setting.is("LoadAnyPFXKey")) {
        loadAnyKey = setting.boolValue();
      }
      else {
        throw new EngineException(202,
            "Unknown config property name \"" + setting.name() + "\".");
      }
    }

    if (reload) {
      load(storeType, storeName, keyPassword, subject, certBytes);
    }
  }

  /**
   * Keeps private copies of the arrays, rebuilds the handler, then fetches the reader by
   * thumbprint when one is configured, or otherwise by subject and certificate bytes.
   */
  private void load(int storeType, byte [] storeName, String keyPassword,
      String subject, byte [] certBytes) {
    this.storeType = storeType;
    this.storeName = ByteUtil.copy(storeName);
    this.keyPassword = keyPassword;
    this.subject = subject;
    this.certBytes = ByteUtil.copy(certBytes);
    this.alias = keyPassword;

    createStoreHandler();

    if (thumbprint != null && thumbprint.length() > 0) {
      certStore = storeHandler.findByThumbprint(thumbprint);
    }
    else {
      certStore = storeHandler.load(subject, certBytes);
    }

    // The chain parser is built only when InitMyCertStore is on and the type is not 0, 1, 4 or 5;
    // getFullChain falls back to getChain when it is absent.
    if (initStore && storeType != 0 && storeType != 1 &&
        storeType != 4 && storeType != 5) {
      storeParser = new CertStoreParser();
      storeParser.load(storeName, keyPassword);
      storeParser.setSubject(subject);

      if (loadAnyKey) storeParser.allowAnyKey();
    }

    this.password = subject;
    this.loaded = true;
  }

  /**
   * Handler choice by type: 11 and 12 use the Windows handler, then 4 and 5 (or any type while the
   * internal API is off) use the memory handler; with the internal API on, types of 6 or more use
   * PEM, 2 and 3 use PFX, and anything else, such as 0 or 1, throws error 271.
   */
  private void createStoreHandler() {
    if (storeType == 11 || storeType == 12) {
      storeHandler = new WindowsStoreHandler();
    }
    else if (!isUsingInternalApi() || storeType == 5 || storeType == 4) {
      storeHandler = new MemoryStoreHandler();
    }
    else {
      if (storeType >= 6) {
        storeHandler = new PemStoreHandler();

        // For PEM types outside 6, 8, 13, 14, 16 and 18, a non-empty store name is treated as the
        // certificate data itself; for example type 9 copies the bytes into certBytes.
        if (storeName.length > 0 && (storeType != 6 && storeType != 8 &&
            storeType != 13 && storeType != 14 && storeType != 16 &&
            storeType != 18)) {
          certBytes = ByteUtil.copy(storeName);
        }
      }
      else if (storeType == 3 || storeType == 2) {
        storeHandler = new PfxStoreHandler(this.loadAnyKey);
      }
      else {
        throw new EngineException(271,
            "Store type not supported.");
      }
    }

    // Every branch that does not throw leaves storeHandler set, so open always has a handler to
    // call.
    storeHandler.open(storeType, storeName, keyPassword);
  }

  public Hashtable getProperties() {
    if (this.storeHandler == null) {
      return new Hashtable();
    }

    return storeHandler.getProperties();
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public byte [] getCertBytes() {
    return storeName;
  }

  public String getStoreName() {
    return keyPassword;
  }

  public int getStoreType() {
    return storeType;
  }

  /**
   * This and the following setters throw error 290 once loaded is true, so store fields can change
   * only before a load.
   */
  public void setStoreType(int newStoreType) {
    if (loaded) {
      throw new EngineException(290,
          "This field cannot be set if a certificate is already loaded.");
    }

    this.storeType = newStoreType;
  }

  public void setStoreBytes(byte [] newStoreBytes) {
    if (loaded) {
      throw new EngineException(290,
          "This field cannot be set if a certificate is already loaded.");
    }

    this.storeName = ByteUtil.copy(newStoreBytes);
  }

  public void setStoreBytes(byte [] newStoreBytes, int offset, int count) {
    if (loaded) {
      throw new EngineException(290,
          "This field cannot be set if a certificate is already loaded.");
    }

    this.storeName = ByteUtil.copyRange(newStoreBytes, offset, count);
  }

  /**
   * Rebuilds the handler right away, so storeType and the store bytes must already be set before
   * this call.
   */
  public void setKeyPassword(String newKeyPassword) {
    if (loaded) {
      throw new EngineException(290,
          "This field cannot be set if a certificate is already loaded.");
    }

    this.keyPassword = newKeyPassword;
    this.alias = newKeyPassword;

    createStoreHandler();
  }

  /**
   * Loads by subject using whatever certBytes are already held, creating the handler first if none
   * exists.
   */
  public void loadWithStorePassword(String newSubject) {
    if (loaded) {
      throw new EngineException(290,
          "This field cannot be set if a certificate is already loaded.");
    }

    this.subject = newSubject;

    if (storeHandler == null) {
      createStoreHandler();
    }

    certStore = storeHandler.load(newSubject, certBytes);
    loaded = true;
  }

  public void loadFromBytes(byte [] newCertBytes) {
    if (loaded) {
      throw new EngineException(290,
          "This field cannot be set if a certificate is already loaded.");
    }

    if (storeHandler == null) {
      createStoreHandler();
    }
    this.certBytes = ByteUtil.copy(newCertBytes);
    certStore = storeHandler.load(subject, newCertBytes);
    loaded = true;
  }

  /**
   * Only the count bytes starting at offset are kept, and that copy, not the caller's array, is
   * what the handler loads.
   */
  public void loadFromBytes(byte[] newCertBytes, int offset, int count) {
    if (loaded) {
      throw new EngineException(290,
          "This field cannot be set if a certificate is already loaded.");
    }

    if (storeHandler == null) {
      createStoreHandler();
    }
    this.certBytes = ByteUtil.copyRange(newCertBytes, offset, count);
    certStore = storeHandler.load(subject, this.certBytes);
    loaded = true;
  }

  public Certificate [] getCertChain() {
    if (storeHandler == null) return null;

    return storeHandler.getCertificates(certStore.getHandle());
  }

  /**
   * Joins every certificate entry from the store parser and then from addlChain into one PEM text,
   * and hands that to CertFormatter.buildChain to fill the result. Any failure is rethrown as
   * error 274.
   */
  public CertificateInfo [] getFullChain(String addlChain) {
    if (storeParser == null) {
      return getChain();
    }

    try {
      String chain = "";
      Vector certs = new Vector();

      Vector chainEntries = storeParser.getCertificateEntries();

      for (int i = 0; i < chainEntries.size(); i++) {
        chain += ByteUtil.decodeText(ByteUtil.toPem(
              ((CertEntry)chainEntries.get(i)).bag.certificate.getEncoded(),
              "CERTIFICATE"));
      }

      if (!ByteUtil.isEmpty(addlChain)) {
        CertStoreParser chainParser = new CertStoreParser();
        chainParser.loadText(addlChain);

        chainEntries = chainParser.getCertificateEntries();

        for (int i = 0; i < chainEntries.size(); i++) {
          chain += ByteUtil.decodeText(ByteUtil.toPem(
                ((CertEntry)chainEntries.get(i)).bag.certificate.getEncoded(),
                "CERTIFICATE"));
        }
      }

      CertFormatter.buildChain(this, chain, certs);

      return (CertificateInfo [])certs.toArray(new CertificateInfo[0]);
    }
    catch (Exception ex) {
      throw new EngineException(274,
          "Unable to retrieve certificate chain: " + EngineException.describe(ex));
    }
  }

  public CertificateInfo [] getChain() {
    if (storeHandler == null) return null;

    try {
      return storeHandler.getChain(certStore.getHandle());
    } catch (Exception ex) {
      throw new EngineException(274,
          "Unable to retrieve certificate chain: " + EngineException.describe(ex));
    }
  }

  public void setAlias(String newAlias) {
    this.alias = newAlias;
  }

  public String getAlias() {
    if (alias != null) return alias;

    return "";
  }

  /**
   * When CertFormatter.outputFormat is 1, the XML signature form is returned instead of the
   * certificate encoding.
   */
  public byte [] getEncoded() {
    if (CertFormatter.outputFormat == 1) {
      return getXmlSignature();
    }

    return getEncodedCert();
  }

  /**
   * Filled lazily and then cached in certBytes: types 10 and 13 keep the raw DER, while other
   * types wrap it as a PEM CERTIFICATE block. If the raw certificate is empty, certBytes is left
   * as it was.
   */
  public byte [] getEncodedCert() {
    if (certBytes == null || certBytes.length == 0) {
      byte [] certData = getRawCert();
      if (storeType == 13 || storeType == 10) {
        certBytes = certData;
      }
      else if (certData.length > 0) {
        certBytes = ByteUtil.toPem(certData, "CERTIFICATE");
      }
    }

    return certBytes;
  }

  public byte [] getXmlSignature() {
    return buildXmlSignature(true);
  }

  /**
   * Self-signed or empty certificates fall back to PEM text: the key-and-chain export when
   * trustSelfCert is set, and otherwise, or if that export is empty, the certificate-only export.
   * Other certificates become an X509Data element around base64 DER.
   */
  public byte [] buildXmlSignature(boolean trustSelfCert) {
    if (certStore == null) return EMPTY_BYTES;

    byte [] rawCert = getRawCert();
    String out = "";

    if (certStore.isSelfSigned() || rawCert == null || rawCert.length <= 0) {
      if (trustSelfCert) out = getPemCertificateChain();
      if (ByteUtil.isEmpty(out)) out = getPemCertificateOnly();
    }
    else {
      out = "<X509Data><X509Certificate>";
      out += ByteUtil.toText(ByteUtil.base64Encode(rawCert, 0, rawCert.length, true, 72));
      out += "</X509Certificate></X509Data>";
    }

    return ByteUtil.getBytes(out);
  }

  public byte [] getRawCert() {
    if (certStore == null) return EMPTY_BYTES;
    return certStore.getEncoded();
  }

  /**
   * Reads the subjectAltName extension and joins the entries that have text with ", "; entries
   * without text are skipped, so names "x" and "y" give "x, y", and no extension gives "".
   */
  public String getSubjectAltNames() {
    String out = "";
    byte [] data = getExtensionValue("2.5.29.17");

    if (data != null && data.length > 0) {
      GeneralNames names = new GeneralNames();
      names.decode(data);

      for (int i = 0; i < names.size(); i++) {
        GeneralName name = (GeneralName)names.get(i);
        if (name.text != null) {
          if (out.length() > 0) out += ", ";
          out += name.text;
        }
      }
    }

    return out;
  }

  /**
   * Reads the subject key identifier extension: a missing or empty value is returned as is, a
   * one-byte value throws, and longer values are decoded to the inner identifier bytes.
   */
  public byte [] getSubjectKeyId() {
    byte [] keyId = getExtensionValue("2.5.29.14");

    if (keyId != null && keyId.length > 0) {
      if (keyId.length > 1) {
        KeyIdentifier keyIdentifier = new KeyIdentifier();
        keyIdentifier.decode(keyId);
        return keyIdentifier.value;
      }

      throw new EngineException("Unrecognized subject key identifier");
    }

    return keyId;
  }

  public String getSubjectAltNameText() {
    String out = "";
    byte [] extValue = getExtensionValue("2.5.29.17");
    if (extValue != null && extValue.length > 0) {
      out = CertFormatter.formatAltNames(extValue);
    }

    return out;
  }

  public void setSubjectAltNameText(String newValue) {
    setExtensionValue("2.5.29.17",
        CertFormatter.parseAltNames(newValue).getEncoded());
  }

  /**
   * Extensions load lazily from the reader; the first entry with a matching OID wins, and
   * EMPTY_BYTES is returned when nothing matches or no reader exists.
   */
  public byte [] getExtensionValue(String oid) {
    byte [] out = EMPTY_BYTES;

    if (extensions == null) {
      getExtensions();
    }

    if (extensions == null) return out;

    for (int i = 0; i < extensions.size(); i++) {
      CertificateExtension ext = (CertificateExtension)extensions.elementAt(i);
      if (oid.equals(ext.getOid())) return ext.getValue();
    }

    return out;
  }

  /**
   * Replaces the value of the first extension with a matching OID, or appends a new entry holding
   * a copy of the value. If no extension list can be obtained, the call does nothing.
   */
  public void setExtensionValue(String oid, byte [] value) {
    // Extensions can be changed only while readOnly is true; the loading constructors set it to
    // false.
    if (!readOnly) {
      throw new EngineException(202,
          "This property may not be set when a certificate is loaded.");
    }

    if (extensions == null) {
      getExtensions();
    }

    if (extensions == null) return;

    for (int i = 0; i < extensions.size(); i++) {
      CertificateExtension ext = (CertificateExtension)extensions.elementAt(i);
      if (oid.equals(ext.getOid())) {
        ext.setValue(value);
        return;
      }
    }

    extensions.add(new CertificateExtension(oid, ByteUtil.copy(value), false));
  }

  public Vector getExtensions() {
    if (extensions == null && certStore != null) {
      this.extensions = certStore.getExtensions();
    }

    return extensions;
  }

  /**
   * Walks the CRL distribution points extension: each child is a distribution point, and only a
   * context [0] distribution point name holding a [0] full name adds URLs, one per general name
   * entry. Other forms add nothing, and a missing extension gives an empty list.
   */
  public Vector getCrlUrls() {
    Vector crlList = new Vector();
    byte [] data = getExtensionValue("2.5.29.31");
    if (data.length == 0) return crlList;

    DerEncoder encoder = new DerEncoder(data);
    encoder.decode();

    for (int i = 0; i < encoder.childCount(); i++) {
      DerEncoder dist = encoder.child(i);
      for (int j = 0; j < dist.childCount(); j++) {
        DerEncoder field = dist.child(j);
        if (field.tag() == 160) {
          DerEncoder pointName = field.child(0);
          if (pointName.tag() == 160) { // fullName: GeneralNames
            for (int k = 0; k < pointName.childCount(); k++) {
              crlList.add(ByteUtil.toText(pointName.child(k).getData(0)));
            }
          }
          else if (pointName.tag() == 161) { // nameRelativeToCRLIssuer: RDN
          }
        }
        else if (field.tag() == 161 || field.tag() == 162) {
        }
      }
    }

    return crlList;
  }

  public String getPolicy() {
    byte [] extValue = getExtensionValue("2.5.29.37");
    return CertFormatter.formatExtendedKeyUsage(extValue);
  }

  public void setPolicy(String newPolicy) {
    if (!readOnly) {
      throw new EngineException(202,
          "This property may not be set when a certificate is loaded.");
    }

    setExtensionValue("2.5.29.37", CertFormatter.parseExtendedKeyUsage(newPolicy));
  }

  public String getIssuer() {
    if (certStore == null) return "";
    return certStore.getIssuer();
  }

  public String getValidFrom() {
    if (certStore == null) return "";
    return certStore.getValidFrom();
  }

  public String getValidTo() {
    if (certStore == null) return "";
    return certStore.getValidTo();
  }

  /**
   * Returns -1 before validFrom, 1 after validTo, and 0 otherwise. Now is rendered as text and
   * parsed back so that it goes through the same parser as the two bounds.
   */
  public int checkValidity() {
    Date now = DateUtil.parse(DateUtil.formatNow("dd-MMM-yyyy HH:mm:ss"));
    Date validFrom = DateUtil.parse(this.getValidFrom());
    Date validUntil = DateUtil.parse(this.getValidTo());

    if (now.compareTo(validFrom) < 0) {
      return -1;
    }
    else if (now.compareTo(validUntil) > 0) {
      return 1;
    }

    return 0;
  }

  /**
   * Without a reader, the subject string given at load is returned; DNFormat 1 selects the
   * alternate name layout.
   */
  public String getSubjectName() {
    if (certStore == null) return this.subject;
    if (this.dnFormat == 1) return certStore.getSubjectAlternateFormat();
    return certStore.getSubject();
  }

  public String getIssuerName() {
    if (certStore == null) return "";
    if (this.dnFormat == 1) return certStore.getIssuerAlternateFormat();
    return certStore.getIssuerName();
  }

  public String getPublicKeyAlgorithm() {
    if (storeHandler == null) return "";

    return storeHandler.getPublicKeyAlgorithm(certStore.getHandle());
  }

  public boolean hasPrivateKey() {
    if (storeHandler == null) return false;

    return storeHandler.hasPrivateKey(certStore.getHandle());
  }

  public String getPemCertificate() {
    if (CertFormatter.outputFormat == 1) {
      return getPemCertificateChain();
    }

    return getPemCertificateText();
  }

  public String getPemKey() {
    if (CertFormatter.outputFormat == 1) {
      return getPemCertificateOnly();
    }

    return getPemKeyText();
  }

  /**
   * The memory handler receives the current alias before the export, so a call to setAlias is
   * honored.
   */
  public String getPemCertificateText() {
    if (storeHandler == null) return "";

    if (storeHandler instanceof MemoryStoreHandler) {
      ((MemoryStoreHandler) storeHandler).setAlias(alias);
    }

    return storeHandler.getPemCertificate(certStore.getHandle());
  }

  public String getPemKeyText() {
    if (storeHandler == null) return "";

    return storeHandler.getPemKey(this.subject, this.certBytes);
  }

  /**
   * Returns empty unless a private key is present; the export then includes the key and the chain.
   */
  public String getPemCertificateChain() {
    if (storeHandler == null || !hasPrivateKey()) return "";
    return CertFormatter.exportKey(this, true);
  }

  public String getPemCertificateOnly() {
    if (storeHandler == null) return "";
    return CertFormatter.exportKey(this, false);
  }

  /**
   * Cached in keyType, where -1 means not computed yet. The handler's answer is used first; when
   * it also returns -1, the algorithm name maps RSA to 1, DSA to 2, ECC to 3 and EdDSA to 4, any
   * other name to 0xFF, and an empty name to 0.
   */
  public int getKeyAlgorithmCode() {
    if (storeHandler == null) return 0;

    if (keyType == -1) {
      keyType = storeHandler.getKeyType();
      if (keyType == -1) {
        String keyAlg = getKeyAlgorithm();
        if (keyAlg == null || keyAlg.length() == 0) keyType = 0;
        else if (keyAlg.equals("RSA")) keyType = 1;
        else if (keyAlg.equals("DSA")) keyType = 2;
        else if (keyAlg.equals("ECC")) keyType = 3;
        else if (keyAlg.equals("EdDSA")) keyType = 4;
        else keyType = 0xFF;
      }
    }

    return keyType;
  }

  public String getKeyAlgorithm() {
    if (certStore == null) return "";
    return certStore.getKeyAlgorithm();
  }

  public void setStorePassword(String newValue) {
    if (!readOnly) {
      throw new EngineException(202,
          "This property may not be set when a certificate is loaded.");
    }

    if (certStore != null) certStore.setStorePassword(newValue);
  }

  public int getKeyLength() {
    if (certStore == null) return 0;

    return certStore.getKeyLength();
  }

  public String getSerialNumber() {
    if (certStore == null) return "";

    return certStore.getSerialNumber();
  }

  public String getSignatureAlgorithm() {
    if (certStore == null) return "";
    return certStore.getSignatureAlgorithm();
  }

  public String getPublicKeyFormat() {
    return certStore.getPublicKeyFormat();
  }

  public String getPrivateKeyFormat() {
    return certStore.getPrivateKeyFormat();
  }

  public String getKeyUsageText() {
    return certStore.getKeyUsageText();
  }

  public String getKeyUsageNames() {
    return CertFormatter.formatKeyUsage(getKeyUsageBits());
  }

  public void setKeyUsageText(String newKeyUsageText) {
    if (!readOnly) {
      throw new EngineException(202,
          "This property may not be set when a certificate is loaded.");
    }

    setKeyUsageBits(CertFormatter.parseKeyUsage(newKeyUsageText));
  }

  /**
   * Decodes the key usage extension and keeps only the low 8 bits, matching the eight entries of
   * keyUsageBits; a missing extension gives 0.
   */
  public int getKeyUsageBits() {
    byte [] keyUsage = getExtensionValue("2.5.29.15");

    if (keyUsage == null || keyUsage.length == 0) return 0;
    KeyUsageExtension ext = new KeyUsageExtension();
    ext.decode(keyUsage);
    return ByteUtil.toInt(ext.value, 0, ext.value.length) & 0xff;
  }

  /**
   * A positive mask is stored as a two-byte key usage value, while zero or a negative mask removes
   * the first key usage extension, if one exists.
   */
  public void setKeyUsageBits(int bits) {
    if (!readOnly) {
      throw new EngineException(202,
          "This property may not be set when a certificate is loaded.");
    }

    if (bits > 0) {
      KeyUsageExtension keyUsage = new KeyUsageExtension();
      keyUsage.value = ByteUtil.fromInt(bits, 2);
      setExtensionValue("2.5.29.15", keyUsage.encode());
    }
    else {
      if (extensions == null) {
        getExtensions();
      }

      if (extensions == null) return;

      for (int i = 0; i < extensions.size(); i++) {
        if ("2.5.29.15".equals(
              ((CertificateExtension)extensions.elementAt(i)).getOid())) {
          extensions.removeElementAt(i);
          return;
        }
      }
    }
  }

  public String getFriendlyName() {
    if (certStore == null) return "";
    return certStore.getFriendlyName();
  }

  public PrivateKey getPrivateKey() {
    if (storeHandler == null) return null;

    if (storeHandler instanceof MemoryStoreHandler) {
      ((MemoryStoreHandler) storeHandler).setAlias(alias);
    }

    return storeHandler.getPrivateKey(certStore.getHandle());
  }

  public PublicKey getPublicKey() {
    if (storeHandler == null) return null;
    return storeHandler.getPublicKey(subject, certBytes);
  }

  public X509Certificate getX509Certificate() {
    if (storeHandler == null) return null;
    return storeHandler.getX509Certificate();
  }

  /**
   * Creates a memory handler if needed and reloads the reader keyed by the certificate's subject
   * DN name.
   */
  public void setCertificate(X509Certificate cert) {
    if (storeHandler == null)
      storeHandler = new MemoryStoreHandler();

    storeHandler.setCertificate(cert);
    certStore = storeHandler.load(
        cert.getSubjectDN().getName(), EMPTY_BYTES);
  }

  public String getMd5Fingerprint() {
    return getFingerprint("MD5");
  }

  /**
   * Builds a blob laid out like an SSH public key (type name followed by key fields), hashes it
   * with SHA1 or SHA256 when named, ignoring case, or with MD5 otherwise, and renders it as
   * colon-separated hex pairs. An EngineException is swallowed, and whatever text was built so
   * far, normally empty, is returned.
   */
  public String getFingerprint(String hashAlg) {
    String out = "";

    try {
      DataBuffer fpBuf = new DataBuffer();
      RSAPublicKey rsaKey;
      DSAPublicKey dsaKey;
      ECPublicKey ecKey;
      EdKeyData edKey;
      PublicKey key = this.getPublicKey();

      // When no public key is available, the PEM key text is parsed again as a new type 9 instance
      // to get one.
      if (key == null && this.getPemKeyText().length() > 0) {
        key = new CertificateInfo(ByteUtil.fromText(
            this.getPemKeyText())).getPublicKey();
      }

      if (key != null) {
        if (this.getKeyAlgorithmCode() == 1) {
          rsaKey = (RSAPublicKey) key;
          if (rsaKey == null && this.getPemKeyText().length() > 0) {
            rsaKey = (RSAPublicKey) new CertificateInfo(ByteUtil.fromText(
                this.getPemKeyText())).getPublicKey();
          }

          if (rsaKey != null) {
            fpBuf.writeString("ssh-rsa");
            fpBuf.writeBytes(rsaKey.getPublicExponent().toByteArray());
            fpBuf.writeBytes(rsaKey.getModulus().toByteArray());
          }
        }
        else if (this.getKeyAlgorithmCode() == 2) {
          dsaKey = (DSAPublicKey) key;
          if (dsaKey != null) {
            fpBuf.writeString("ssh-dss");
            fpBuf.writeBytes(dsaKey.getParams().getP().toByteArray());
            fpBuf.writeBytes(dsaKey.getParams().getQ().toByteArray());
            fpBuf.writeBytes(dsaKey.getParams().getG().toByteArray());
            fpBuf.writeBytes(dsaKey.getY().toByteArray());
          }
        }
        else if (this.getKeyAlgorithmCode() == 3) {
          ecKey = (ECPublicKey) key;
          if (ecKey != null) {
            SshKeyData sshKey = new SshKeyData();
            // The coordinates are left-padded to the curve field size so that the encoded point
            // has a fixed length.
            sshKey.curve = EcCurveUtil.getCurveId(ecKey.getParams());
            sshKey.x = SshKeyData.padLeft(EcCurveUtil.toBytes(ecKey.getW().getAffineX()), sshKey.getFieldSize());
            sshKey.y = SshKeyData.padLeft(EcCurveUtil.toBytes(ecKey.getW().getAffineY()), sshKey.getFieldSize());
            String curveName = EcCurveUtil.getCurveName(sshKey.curve);
            fpBuf.writeString("ecdsa-sha2-" + curveName);
            fpBuf.writeString(curveName);
            fpBuf.writeBytes(sshKey.encodePoint(false));
          }
        }
        else if (this.getKeyAlgorithmCode() == 4) {
          edKey = (EdKeyData) key;
          if (edKey != null) {
            SshKeyData sshKey = new SshKeyData();
            sshKey.curve = edKey.getCurve().getId();
            sshKey.publicKey = edKey.getPublicBytes();
            // Curve id 3 is written as ssh-ed25519, and any other id as ssh-ed448.
            if (sshKey.curve == 3) {
              fpBuf.writeString("ssh-ed25519");
            }
            else {
              fpBuf.writeString("ssh-ed448");
            }
            fpBuf.writeBytes(sshKey.publicKey);
          }
        }
      }

      if (fpBuf.length() > 0) {
        byte [] data = fpBuf.toByteArray();

        int hashID;
        if (hashAlg.equalsIgnoreCase("SHA1")) hashID = ByteUtil.SHA1;
        else if (hashAlg.equalsIgnoreCase("SHA256")) hashID = ByteUtil.SHA256;
        else hashID = ByteUtil.MD5;

        byte [] fp = ByteUtil.encode(
            ByteUtil.HEX, ByteUtil.encode(hashID, data));

        // Hex output always has an even length, so each pass takes two characters; hex "ab12cd"
        // becomes "ab:12:cd".
        for (int i = 0; i < fp.length;) {
          out += ((char)fp[i++]);
          out += ((char)fp[i++]);
          if (i < fp.length) out += ":";
        }
      }
    }
    catch (EngineException aex) {
    }

    return out;
  }

  public boolean isSelfSigned() {
    return certStore != null && certStore.isSelfSigned(); 
  }

  /**
   * Parses the store again on every call rather than using the cached parser, and returns "" when
   * no entry matches the subject.
   */
  public String getCommonName() {
    CertStoreParser parser = new CertStoreParser();
    parser.load(storeName, keyPassword);
    parser.setSubject(subject);

    if (parser.getEntry() != null) {
      return parser.getEntry().bag.certificate.tbs.commonName.value.data.text;
    }

    return "";
  }

  public String getOrganization() {
    CertStoreParser parser = new CertStoreParser();
    parser.load(storeName, keyPassword);
    parser.setSubject(subject);

    if (parser.getEntry() != null) {
      return parser.getEntry().bag.certificate.tbs.organization.value.data;
    }

    return "";
  }

  /**
   * True either when configured or when the platform security layer is missing, so the setting
   * cannot turn the internal API off on such builds.
   */
  public boolean isUsingInternalApi() {
    return useInternalApi || !BuildFlags.platformSecurityAvailable;
  }

  public boolean isSshKey() {
    return storeType == 20;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
