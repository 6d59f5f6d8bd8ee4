package FenvaNex;

import alvaria.AddressInfo;
import alvaria.AddressInfoList;
import alvaria.CardRange;
import alvaria.CardRangeInfo;
import alvaria.CardRangeInfoList;
import alvaria.CardRangeList;
import alvaria.CertExtension;
import alvaria.CertExtensionList;
import alvaria.Certificate;
import alvaria.CertificateList;
import alvaria.ChallengeSelectInfo;
import alvaria.ChallengeSelectInfoList;
import alvaria.DefaultCardvalidatorEventListener;
import alvaria.DefaultClientEventListener;
import alvaria.DefaultMpiEventListener;
import alvaria.DefaultServerEventListener;
import alvaria.DeviceParam;
import alvaria.DeviceParamList;
import alvaria.Extension;
import alvaria.ExtensionList;
import alvaria.HTTPCookie;
import alvaria.HTTPCookieList;
import alvaria.Header;
import alvaria.HeaderList;
import alvaria.IPWorks3DSV2LicenseInstaller;
import alvaria.Proxy;
import alvaria.ProxyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Summary:
 * Reads the license file and validates runtime and machine license keys.
 */
public class LicenseChecker extends LicenseBase {

  /**
   * The checks below use the literals '2' and 7876 directly, so changing these constants alone
   * does not change what is accepted.
   */
  public static final char PROD_VER_MAJ = '2';
  public static final int PROD_VER_INT = 7876;

  private static String licenseFilePath = null;

  private AddressInfo addressInfo = null;
  private AddressInfoList addressInfoList = null;
  private CardRange cardRange = null;
  private CardRangeList cardRangeList = null;
  private CardRangeInfo cardRangeInfo = null;
  private CardRangeInfoList cardRangeInfoList = null;
  private CertExtension certExtension = null;
  private CertExtensionList certExtensionList = null;
  private Certificate certificate = null;
  private CertificateList certificateList = null;
  private ChallengeSelectInfo challengeSelectInfo = null;
  private ChallengeSelectInfoList challengeSelectInfoList = null;
  private DeviceParam deviceParam = null;
  private DeviceParamList deviceParamList = null;
  private Extension extension = null;
  private ExtensionList extensionList = null;
  private Header header = null;
  private HeaderList headerList = null;
  private HTTPCookie httpCookie = null;
  private HTTPCookieList httpCookieList = null;
  private Proxy proxy = null;
  private ProxyList proxyList = null;

  private DefaultCardvalidatorEventListener cardvalidatorEventListener = null;
  private DefaultClientEventListener clientEventListener = null;
  private DefaultMpiEventListener mpiEventListener = null;
  private DefaultServerEventListener serverEventListener = null;

  /**
   * Writes exactly 16 bytes from index 0, so arr must hold at least 16; a nonzero flagByte also
   * runs transformBytes over the result.
   */
  static void fillNameBytes(byte[] arr, int flagByte) {
      int p = 0;

    arr[p++] = (byte)('K'); arr[p++] = (byte)('E'); arr[p++] = (byte)('Y'); arr[p++] = (byte)('_');
    arr[p++] = (byte)('P'); arr[p++] = (byte)('L'); arr[p++] = (byte)('A'); arr[p++] = (byte)('C');
    arr[p++] = (byte)('E'); arr[p++] = (byte)('H'); arr[p++] = (byte)('O'); arr[p++] = (byte)('L');
    arr[p++] = (byte)('D'); arr[p++] = (byte)('E'); arr[p++] = (byte)('R'); arr[p++] = (byte)('1'); 
      if (flagByte != 0) {
      transformBytes(arr, (byte)'J', (byte)'V');
    } 
  }

  static void fillNameBytes(byte[] arr) {
    fillNameBytes(arr, 1);
  }

  /**
   * Same layout as fillNameBytes but differs in the last byte; callers passing a 17-byte array
   * keep a trailing zero.
   */
  static void fillKeyBytes(byte[] arr, int flagByte) {
      int p = 0;

    arr[p++] = (byte)('K'); arr[p++] = (byte)('E'); arr[p++] = (byte)('Y'); arr[p++] = (byte)('_');
    arr[p++] = (byte)('P'); arr[p++] = (byte)('L'); arr[p++] = (byte)('A'); arr[p++] = (byte)('C');
    arr[p++] = (byte)('E'); arr[p++] = (byte)('H'); arr[p++] = (byte)('O'); arr[p++] = (byte)('L');
    arr[p++] = (byte)('D'); arr[p++] = (byte)('E'); arr[p++] = (byte)('R'); arr[p++] = (byte)('2'); 
      if (flagByte != 0) {
      transformBytes(arr, (byte)'J', (byte)'V');
    } 
  }

  static void fillKeyBytes(byte[] arr) {
    fillKeyBytes(arr, 1);
  }

  /**
   * Summary:
   * Validate a runtime key.
   *
   * Description:
   * Validates a key and throws an exception if the key is not usable, for example, if it has expired or was designed for a different build
   * of the product.
   *
   * Syntax:
   * checkRuntimeKey(int mode, Class<?> contextClass, String key)
   *
   * @param lm
   * The licensing mode.
   * @param cls
   * The class in which context the key will be evaluated.
   * @param key
   * The key to check.
   */
  public static void checkRuntimeKey(int lm, Class<?> cls, String key)
  {
    byte[] keyBytes = null;

    // Key bytes are null-terminated for the LIC_ routines; a null key stays null and is rejected
    // downstream.
    if (key != null)
      keyBytes = getBytes(key+"\0");

    checkRuntimeKey(lm, cls, keyBytes);
  }

  /**
   * Summary:
   * Validate a runtime key.
   *
   * Description:
   * Validates a key and throws an exception if the key is not usable, for example, if it has expired or was designed for a different build
   * of the product.
   *
   * Syntax:
   * checkRuntimeKey(int mode, Class<?> contextClass, byte[] key)
   *
   * @param lm
   * The licensing mode.
   * @param cls
   * The class in which context the key will be evaluated.
   * @param key
   * The key to check.
   */
  public static void checkRuntimeKey(int lm, Class<?> cls, byte[] key)
  {
    // A nonzero result is not fatal by itself: the machine-level license is tried next, and only
    // its failure throws.
    int lr = verifyRuntimeKey(lm, cls, key);

    if (lr != 0) {
      // check if there is available machine level key
      try {

        int[] li = new int[1];
        checkMachineKey(lm, cls, li);

        // no exception above means the machine-level key is valid
      }
      catch (Exception e) {
        // Only the message is carried over, so callers see the machine-key text rather than the
        // runtime-key result.
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  static int verifyRuntimeKey(int lm, Class<?> cls, String key)
  {
    byte[] keyBytes = null;

    if (key != null)
    keyBytes = getBytes(key+"\0");

    return verifyRuntimeKey(lm, cls, keyBytes);
  }

  static int verifyRuntimeKey(int lm, Class<?> cls, byte[] key)
  {
    // A missing key returns 18 instead of throwing, which lets checkRuntimeKey fall back to the
    // machine key.
    if (key == null)
      return 18;

    byte[] nameBytes = new byte[17];
    fillKeyBytes(nameBytes);

    int lr = LIC_VERIFY_RTKEY(key, nameBytes, lm);

  if (lr == 0) {
    // The build date is checked only after the version check passes; a version mismatch is
    // returned, not thrown.
    lr = LIC_CHECK_RTKEY_VERSION(key, '2');
  }    if (lr == 0) {
    lr = LIC_CHECK_RTKEY_BLDDATE(key, 7876);
    if (lr != 0) {
      int oldBuildNum = LIC_DATE_TO_BUILD_NUM(key);
      // The code letter is offset from 'A' by the result, e.g. 3 gives 'D'.
      char code = (char)('A' + lr);
      String nodeid = LIC_GETNODEID();
      String msg = "Acme 3-D Secure V2";
      if (cls != null) {
        msg += " (" + cls.getName() + " class)";
      }
      msg += ". The specified runtime license is only valid for use with Acme 3-D Secure V2 builds " + oldBuildNum +
        " and earlier. To use the current build (" + 7876 +
        "), please generate a new runtime license from a valid " +
        "license key. For more information, please visit www.acme.example or email support@acme.example";
      msg += " [code: " + code + " nodeid: " + nodeid + "].";
      throw new RuntimeException(msg);    }

  }    return lr;
  }

  private static Reader openLicenseReader()
  {
    Reader lic = null;

    IPWorks3DSV2LicenseInstaller co = new IPWorks3DSV2LicenseInstaller();
    ClassLoader cl = co.getClass().getClassLoader();
    // A class loaded by the bootstrap loader has no loader, so no classpath license is looked up
    // then.
    if (cl == null) {
      return null;
    }
    InputStream ins = cl.getResourceAsStream("alvaria.lic");
    if (ins == null) {
      return null;
    }

    // Reads with the platform default charset.
    lic = new InputStreamReader(ins);

    return lic;
  }

  private static boolean isMacOs() {
    // Any failure reading the property, such as a SecurityException, counts as not macOS.
    try {
      String os = System.getProperty("os.name");
      if (os == null) return false;
      os = os.toLowerCase();
      return os.contains("mac");
    }
    catch(Exception e) { }
    return false;
  }

  /**
   * Returns the first 8-character String key in Hashtable enumeration order, which is unspecified,
   * and overwrites nodeid[0..7] with it.
   */
  private static String findMatchingKey(Hashtable h, byte[] nodeid) {
    for (Enumeration e = h.keys();e.hasMoreElements();) {
      Object k = e.nextElement();
      if ((k instanceof String)&&(((String)k).length() == 8)) {
        System.arraycopy(getBytes((String)k), 0, nodeid, 0, 8);
        return (String)h.get(k);
      }
    }

    return null;
  }

  private static String locateLicenseFile()
  {
    // A cached path is reused only while that file still exists; otherwise the search is repeated.
    if ((licenseFilePath != null) && (new File(licenseFilePath)).exists())
      return licenseFilePath;

    IPWorks3DSV2LicenseInstaller co = new IPWorks3DSV2LicenseInstaller();
    Class cls = co.getClass();
    String cname = "/"+cls.getName().replace('.', '/') +".class";
    URL loc = cls.getResource(cname);

    if (loc == null) {
      licenseFilePath = null;
      return null;
    }

    // Example: "file:/opt/lib/alvaria.jar!/alvaria/X.class" gives bpos 5, ci at the jar
    // name, pi at the slash before it, so the search folder is "/opt/lib".
    String file = loc.getFile();

    int bpos = 0;
    if (file.startsWith("file:"))
      bpos = 5;

    int epos = file.indexOf("!");
    if (epos < 0)
      epos = file.length();

    int ci = file.lastIndexOf("alvaria.jar", epos);

    // These fallbacks search the whole string, not just the part before "!".
    if (ci < 0)
      ci = file.lastIndexOf("deploy.jar", file.length());

    // For a class file in a directory, cname starts with "/", so pi below lands on ci itself and
    // the folder is the class root.
    if (ci < 0)
      ci = file.lastIndexOf(cname, file.length());

    if (ci < 0)
      ci = file.length();

    int pi = file.lastIndexOf("/", ci);

    if (pi < 0) {
      licenseFilePath = null;
      return null;
    }

    String path = file.substring(bpos, pi);

    path += "/alvaria.lic";

    // check if parent folder has a license file
    File f = new File(URLDecoder.decode(path));

    if (f.exists())
    {
      licenseFilePath = f.getAbsolutePath();
      return licenseFilePath;
    }

    // check if user.home has a license
    String home = System.getProperty("user.home");
    if (home != null) {
      if (!home.endsWith(File.separator))
        home += File.separator;

      String filename = home + ".nsoftware" + File.separator + "alvaria.lic";
      f = new File(URLDecoder.decode(filename));

      if (f.exists())
      {
        licenseFilePath = f.getAbsolutePath();
        return licenseFilePath;
      }
    }

    // no lic exists yet
    licenseFilePath = null;
    return licenseFilePath;
  }

  /**
   * Strips any character of trimChars from both ends; returns s itself when nothing is stripped
   * and "" when every character is stripped.
   */
  private static String trimChars(String s, String trimChars) {

    char[] arr = s.toCharArray();
    int start = 0;
    int end = arr.length;

    while (start<end && trimChars.indexOf(arr[start])>-1)
      start++;

    while (start<end && trimChars.indexOf(arr[end-1])>-1)
      end--;

    if (start <= 0 && end >= arr.length) {
      return s;
    } else {
      return s.substring(start, end);
    }
  }

  private static int checkLicenseFile(String key, byte[] name, int lm, String[] verKey, byte[][] kd, String[] folder)
  throws IOException
  {
    // Starts as the wildcard "*" node id; it is replaced only for licenses that need activation.
    byte[] nodeid = new byte[20];

    nodeid[0] = '*';
    nodeid[1] = 0;

    int lr = 0;
    BufferedReader reader = null;

    String licPath = locateLicenseFile();

    Reader lic = null;
    // A file on disk takes precedence over a license bundled on the classpath.
    if (licPath == null) {
      lic = openLicenseReader();
    }
    else {
      lic = new FileReader(licPath);
    }

    if (lic == null) {
      return 6;
    }

    Hashtable h = new Hashtable();

    reader = new BufferedReader(lic);

    try {
      String quote = "\"";
      String subRoot = "[HKEY_LOCAL_MACHINE\\";

      String line = null;

      while ((line = reader.readLine())!=null) {

      // A section runs from its header line to the next empty line or end of file, so sections
      // must be separated by a blank line.
      if (line.startsWith(subRoot)) {
        // Only the section whose header exactly matches key contributes pairs; a repeated name
        // keeps the last value.
        boolean found = line.equals(subRoot + key + "]");

        while (((line = reader.readLine())!=null)&&(line.length()!=0)) {

          int pos = line.indexOf("=");
          if (pos < 0)
            continue;

          String lineKey = trimChars(line.substring(0, pos), quote);
          String lineVal = trimChars(line.substring(pos+1), quote);

          if (found) {
            h.put(lineKey, lineVal);
          }

          // This entry is taken from every section, so the last one in the file wins.
          if (lineKey.equals("TSJ2V")) {
            folder[0] = lineVal;
          }
        }
      }
      }
    } finally {
      reader.close();
    }

    if (!h.containsKey("@"))
      return 6;

    verKey[0] = (String)h.get("@");
    kd[0] = getBytes(verKey[0] + "\0");
    // kd[0] is decoded in place; index 5 is the license class byte used by every LIC_CLASS_ test.
    decodeKey(kd[0], 0);

    if (kd[0][0] == 0)
      return 7;

    if (!LIC_CLASS_VALID(kd[0][5]))
      return 10;

    if (h != null && h.containsKey("RTK")) {
      String rt = (String)h.get("RTK");
      // A valid RTK entry accepts the license at once, skipping node, version, build and
      // expiration checks; its build-date check can also throw a RuntimeException out of this
      // method.
      if (0 == verifyRuntimeKey(lm, null, rt))
        return 0;
    }

    if (LIC_CLASS_NOACTIVATION(kd[0][5])) {
      nodeid[0] = '*';
      nodeid[1] = 0;
    }
    else
      nodeid = getBytes(LIC_GETNODEID());

    // get verifier based on node id

    byte[] ver = null;

    try {
      String nodeIdKey = getString(nodeid, 0, 8);

      // Wildcard licenses are stored under the single key "*".
      if (nodeIdKey.charAt(0) == '*')
        nodeIdKey = "*";

      String verifier = null;

      if (h != null) {
        verifier = (String)h.get(nodeIdKey);
        if (verifier == null) {
          if (isMacOs()) {
            // On macOS any 8-character entry is accepted, and its id replaces nodeid for the
            // signature check below.
            verifier = findMatchingKey(h, nodeid);
          }
        }
      }

      if (verifier == null)
        return 8;

      ver = getBytes(verifier+"\0");
    }
    catch (Exception e) {
      return 8;
    }

    if (nodeid[0] == '*')
      lr = LIC_VERSIG(kd[0], null, ver, name);
    else
      lr = LIC_VERSIG(kd[0], nodeid, ver, name);

    if (lr == 0) {
    lr = LIC_CHECK_DTKEY_VERSION(kd[0], '2');
    if (lr != 0) {
      return lr;    }}
    if (lr == 0) {
    lr = LIC_CHECK_DTKEY_BLDDATE(kd[0], 7876);
    if (lr != 0) {
      return lr;    }}
    // Reached only when the signature check failed; version and build failures have already
    // returned their own codes.
    if (lr != 0) {
      return 8;
    }

    //call expiration checks...
    lr = LIC_CHECK_EXPIRATION(kd[0]);

    return lr;
  }

  private static int checkLicenseSlot(String key, byte[] name, int lm, String[] verKey, byte[][] kd, String[] folder)
  throws IOException
  {
    int lr = checkLicenseFile(key, name, lm, verKey, kd, folder);

    if (lr != 0) {
      return lr;
    }
    // With lr 0, kd[0] is always set by checkLicenseFile; this guard keeps the index below from
    // failing.
    if (kd[0] == null) {
      return lr;
    }

    if (!LIC_CLASS_SINGLECONTROL(kd[0][5])) {
      return lr;
    }
    else if (lm == 10*(kd[0][6]-'0')+(kd[0][7]-'0')) {
      return 0;
    }
    else {
      // A mismatched mode looks for a sub-section named after the mode; if none exists, that is
      // reported as 11, not 6.
      lr = checkLicenseFile(key + "\\" + lm, name, lm, verKey, kd, folder);

      if (lr != 0) {
        if (lr == 6)
          return 11;
        return lr;
      }
      else if (!LIC_CLASS_SINGLECONTROL(kd[0][5]))
        return 10;
      else if (lm != 10*(kd[0][6]-'0')+(kd[0][7]-'0'))
        return 11;
      else
        return 0;
    }
  }

  /**
   * Summary:
   * Validate a machine key.
   *
   * Description:
   * Validate  machine-level key and throw an exception if the key is not usable, for example, if it has expired or was designed for a different build
   * of the product.
   *
   * Syntax:
   * String checkMachineKey(int mode, Class<?> contextClass, int[] result)
   *
   * @param lm
   * The licensing mode.
   * @param cls
   * The class in which context the key will be evaluated.
   * @param ret
   * Value indicating the license state.
   * @return A machine-level runtime key, or null if the machine key is not embeddable.
   * @exception Exception
   */
  public static String checkMachineKey(int lm, Class<?> cls, int[] ret)
    throws Exception
  {
    return checkMachineKey(lm, cls, ret, new String[1], true);
  }

  /**
   * Summary:
   *   Validate a machine key.
   * 
   * Description:
   *   Validate  machine-level key and throw an exception if the key is not usable, for example, if it has expired or was designed for a different build of the product.
   * 
   * Syntax:
   *  public static String checkMachineKey(int mode, java.lang.Class contextClass, int[] result, String[] outStr, boolean mustBeEmbeddable)
   * 
   * @param lm The licensing mode.
   * @param cls The class in which context the key will be evaluated.
   * @param ret Value indicating the license state.
   * @param outStr Variable to hold the output key string to.
   * @param mustBeEmbeddable 
   *   true to request an embeddable key. false to allow non-embeddable keys.
   * @return A runtime key made from the machine key, or null if the machine key is not embeddable;
   *   when mustBeEmbeddable is false, the license key or the remaining trial time.
   * @exception Exception
   */
  public static String checkMachineKey(int lm, Class<?> cls, int[] ret, String[] outStr, boolean mustBeEmbeddable)
    throws Exception
  {
    String msg = "Acme 3-D Secure V2";
    if (cls != null) {
      msg += " (" + cls.getName() + " class)";
    }
    msg += ". ";

    byte[] name = new byte[16];
    fillNameBytes(name);

    byte[][] kd = new byte[1][];
    String[] folder = new String[1];

    // Mode -1 skips the per-mode slot matching.
    if (lm == -1)
      ret[0] = checkLicenseFile("SOFTWARE\\nsoftware\\RT\\TSJ2V", name, lm, outStr, kd, folder);
    else
      ret[0] = checkLicenseSlot("SOFTWARE\\nsoftware\\RT\\TSJ2V", name, lm, outStr, kd, folder);

    // kd[0] is always set when the result is 8. An expiring license is accepted unactivated if the
    // App Engine URL fetch class loads; Class.forName throws rather than returning null, so only
    // success reaches the assignment.
    if (ret[0] == 8 && LIC_CLASS_EXPIRING(kd[0][5])) {
      try {
        if (Class.forName("com.google.appengine.api.urlfetch.URLFetchService") != null) {
          ret[0] = 0;
        }
      } catch (Exception e) { }
    }

    if (ret[0] != 0) {
      switch (ret[0]) {
        case 8:
        msg += "This system contains a license for Acme 3-D Secure V2 that has been installed but not activated.  You must run setup in order to activate the license on this system";
        break;

        case 14:
        int oldBuildNum = LIC_DATE_TO_BUILD_NUM(kd[0]);
        msg += "This system contains a license for Acme 3-D Secure V2 that is only valid for use "
            + "with builds " + oldBuildNum + " and earlier, but the current build is " + 7876 + ". "
            + "Please visit www.acme.example or email support@acme.example for more information";
        break;

        case 9:
        msg += "This system contains a trial license for Acme 3-D Secure V2 that has expired.  "
            + "Please visit www.acme.example or email support@acme.example for information on purchasing a license or extending your trial";
        break;

        default:
        msg += "Could not find a valid license for using Acme 3-D Secure V2 on this system.  "
            + "To obtain a trial license, please visit www.acme.example or email "
            + "support@acme.example";
      }

      // E.g. a result of 8 gives code 'I'.
      char code = (char)('A' + ret[0]);
      String nodeid = LIC_GETNODEID();
      msg += " [code: " + code + ", nodeid: " + nodeid + "].";

      throw new RuntimeException(msg);
    }

    String key = null;
    if (!mustBeEmbeddable)
      key = outStr[0];

    // Expiring licenses never yield an embeddable key: they return the days-left text, or null
    // when mustBeEmbeddable is true.
    if (LIC_CLASS_EXPIRING(kd[0][5])) {
      long go = LIC_DAYS_TO_EXPIRATION(kd[0]);
      key = "EXPIRING TRIAL [" + go + " DAYS LEFT]";

      if (mustBeEmbeddable)
        key = null;

      return key;
    }

    if (key == null) {
      if (!LIC_CLASS_EMBEDDABLE(kd[0][5]))
        return key;

      byte[] name2 = new byte[16];
      fillKeyBytes(name2);

      // Holds 128 key characters; the extra byte stays zero as the terminator.
      byte[] outKey = new byte[129];

      // The license key is padded with spaces and null-terminated before the runtime key is
      // derived.
      LIC_MAKE_RTKEY(outKey, getBytes(outStr[0]+"                                           \0"), name2);

      key = getString(outKey, 0, 128);
    }

    return key;
  }

  /**
   * Summary:
   * Returns information about the current license
   *
   * Description:
   * Returns information about the current runtime license.
   *
   * Syntax:
   * String getLicenseInfo(int mode, Class<?> contextClass, String key, String expDate)
   *
   * @param lm
   * The licensing mode.
   * @param cls
   * The class in which context the key will be evaluated.
   * @param key
   * The current runtime-key.
   * @param expDate
   * The beta expiration date, or an empty string.
   * @return The license information.
   */
  public static String getLicenseInfo(int lm, Class<?> cls, String key, String expDate) {
    String licInfo = "       Product : Acme 3-D Secure V2";
    if (cls != null) {
      licInfo += " (" + cls.getName() + ")";
    }
    licInfo += "\r\n";

    String[] key2 = new String[1];
    int[] ret = new int[1];

    try {
      // Failures are swallowed so the report is always produced; key2 then holds whatever was read
      // before the failure.
      checkMachineKey(lm, cls, ret, key2, false);
    }
    catch (Exception e) {}

    // Runtime keys shorter than 128 characters are ignored and the machine license is reported
    // instead.
    if (key != null && key.length() < 128) {
      key = null;
    }

    byte[] key3 = (key != null) ?
      LIC_HEX2RAW(getBytes(key + "\0"), 128) :
      getBytes(key2[0] + "\0");

    if (key != null) {
      // Cuts the decoded key at 64 bytes so the product key shown below stops there; the decoded
      // array must be at least 65 bytes.
      key3[64] = 0;
    }

    licInfo += "   Product Key : ";
    if (key != null && key.length() > 0) {
      String keyStr = new String(key3);
      licInfo += keyStr.substring(0, keyStr.indexOf("\0"));
    }
    else if (key2[0] != null && key2[0].length() > 0) {
      licInfo += key2[0];
    }
    else {
      licInfo += "n/a";
    }
    licInfo += "\r\n";

    licInfo += "License Source : ";
    if (key != null && key.length() > 0) {
      licInfo += "RuntimeLicense";
    }
    else if (locateLicenseFile() != null || openLicenseReader() != null) {
      licInfo += "License File";
    }
    else {
      licInfo += "n/a";
    }
    licInfo += "\r\n";

    licInfo += "  License Type : ";
    // Byte 5 is the license class byte; a short or absent key reads as 0, meaning no license.
    byte ld = (key3.length > 5) ? key3[5] : 0;
    // expDate must not be null; a non-empty value overrides the license type.
    if (!expDate.equals("")) {
      licInfo += "Beta (Expires on " + expDate + ")";
    }
    else if (ld == 0) {
      licInfo += "None (No license could be found for using Acme 3-D Secure V2 on this system.)";
    }
    else {
      licInfo += LIC_CLASS_TYPE(ld);
      if (LIC_CLASS_EXPIRING(ld)) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int days = LIC_DAYS_TO_EXPIRATION(key3);
        c.add(Calendar.DATE, days);
        // Expiry is today plus the remaining days, printed as MM/dd/yy.
        licInfo += " (Expires on " + String.format("%tD", c.getTime()) + ")";
      }
    }
    licInfo += "\r\n";

    return licInfo;
  }

}
