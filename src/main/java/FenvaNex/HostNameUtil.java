package FenvaNex;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The local machine's name. */
final class HostNameUtil {

  private HostNameUtil() {
  }

  /** The host name up to its first '.', as a workstation name. */
  static String getLocalHostName() throws UnknownHostException {
    String name = InetAddress.getLocalHost().getHostName();
    int dot = name.indexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }
}
