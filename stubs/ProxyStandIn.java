/*
 * Serves each loopback connection on its own thread, answering 407 challenges until one request
 * carries valid Basic, Digest or NTLMv2 credentials, then tunnels a CONNECT target or forwards the
 * request and relays the origin's reply. Digest nonces are shared by all connection threads under
 * a lock, while each NTLM challenge lives only on its own connection.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * Stand-in for an authenticating HTTP proxy server (the proxy between the engines and a
 * directory server or ACS). It listens on 127.0.0.1, requires Basic, Digest (RFC 2617, qop auth)
 * or NTLMv2 (MS-NLMP; also under the name Negotiate) credentials, checks them by recomputing the
 * responses, then forwards plain HTTP requests and tunnels CONNECT.
 *
 * <p>Start: {@code java stubs.ProxyStandIn <port> <basic|digest|ntlm> <user> <password>}; a user
 * "DOMAIN\name" sets the NTLM domain.
 */
public class ProxyStandIn {

  private final String scheme;
  private final String user;
  private final String domain;
  private final String password;
  private final ServerSocket listener;
  private final SecureRandom random = new SecureRandom();
  private final List nonces = new ArrayList();

  public ProxyStandIn(int port, String scheme, String user, String password) throws IOException {
    this.scheme = scheme.toLowerCase();
    int slash = user.indexOf('\\');
    this.domain = slash < 0 ? "" : user.substring(0, slash);
    this.user = user.substring(slash + 1);
    this.password = password;
    listener = new ServerSocket();
    listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    Thread accept = new Thread(this::acceptLoop, "proxy-stand-in");
    accept.setDaemon(true);
    accept.start();
  }

  public int getPort() {
    return listener.getLocalPort();
  }

  public void close() throws IOException {
    listener.close();
  }

  public static void main(String[] args) throws Exception {
    ProxyStandIn proxy = new ProxyStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    System.out.println("Proxy (" + args[1] + ") listening on 127.0.0.1:" + proxy.getPort());
    Thread.currentThread().join();
  }

  private void acceptLoop() {
    while (!listener.isClosed()) {
      try {
        Socket client = listener.accept();
        Thread t = new Thread(() -> serve(client), "proxy-connection");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e) {
        return;
      }
    }
  }

  /** One client connection: requests until one passes the credential check. */
  private void serve(Socket client) {
    byte[] challenge = null;
    try (Socket c = client) {
      InputStream in = new BufferedInputStream(c.getInputStream());
      OutputStream out = c.getOutputStream();
      while (true) {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
          return;
        }
        Map headers = new HashMap();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
          int colon = line.indexOf(':');
          headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        String[] parts = requestLine.split(" ");
        int length = headers.containsKey("content-length")
            ? Integer.parseInt((String) headers.get("content-length")) : 0;
        byte[] body = in.readNBytes(length);
        String authorization = (String) headers.getOrDefault("proxy-authorization", "");
        String answer;
        if (scheme.equals("ntlm")) {
          String prefix = authorization.startsWith("Negotiate ") ? "Negotiate" : "NTLM";
          byte[] token = authorization.indexOf(' ') < 0 ? new byte[0]
              : Base64.getDecoder().decode(authorization.substring(authorization.indexOf(' ') + 1));
          if (token.length > 8 && token[8] == 1) {
            challenge = new byte[8];
            random.nextBytes(challenge);
            answer = prefix + " " + Base64.getEncoder().encodeToString(ntlmChallenge(challenge));
          }
          else if (token.length > 8 && token[8] == 3 && challenge != null && ntlmValid(token, challenge)) {
            answer = null;
          }
          else {
            // A failed or missing NTLM token is answered with a bare "NTLM" challenge, even when
            // the client used Negotiate.
            answer = "NTLM";
          }
        }
        else if (scheme.equals("digest")) {
          // Issued nonces are kept for good and accepted on any later request, with no nonce-count
          // or qop value check.
          answer = digestValid(authorization, parts[0], parts[1]) ? null : digestChallenge();
        }
        else {
          // Basic is checked by exact comparison of the whole header, so a lowercase "basic"
          // scheme token is refused here, although HTTP treats scheme names as case-insensitive.
          answer = authorization.equals("Basic " + Base64.getEncoder().encodeToString(
              (user + ":" + password).getBytes(StandardCharsets.UTF_8))) ? null : "Basic realm=\"proxy\"";
        }
        if (answer != null) {
          out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + answer
              + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
          out.flush();
          continue;
        }
        if (parts[0].equals("CONNECT")) {
          tunnel(parts[1], in, out);
        }
        else {
          forward(parts[0], parts[1], headers, body, out);
        }
        // Only one request is served after authentication, and then the connection closes, with no
        // keep-alive.
        return;
      }
    }
    catch (Exception e) {
      // The client sees the connection close.
    }
  }

  private void tunnel(String target, InputStream in, OutputStream out) throws IOException {
    int colon = target.lastIndexOf(':');
    try (Socket server = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)))) {
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      Thread up = new Thread(() -> pipe(in, server));
      up.setDaemon(true);
      up.start();
      server.getInputStream().transferTo(out);
    }
  }

  private static void pipe(InputStream in, Socket server) {
    try {
      in.transferTo(server.getOutputStream());
      server.shutdownOutput();
    }
    catch (IOException e) {
      // The other direction ends the tunnel.
    }
  }

  /** Sends the request on to the origin server with a closing connection, and relays its reply. */
  private void forward(String method, String target, Map headers, byte[] body, OutputStream out)
      throws IOException {
    URI uri = URI.create(target);
    if (!"http".equalsIgnoreCase(uri.getScheme())) {
      // Only absolute http URIs are forwarded; any other scheme, or an origin-form path, gets a
      // 502.
      out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      return;
    }
    try (Socket server = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())) {
      StringBuilder head = new StringBuilder(method + " " + uri.getRawPath()
          + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " HTTP/1.1\r\n");
      for (Object name : headers.keySet()) {
        if (!((String) name).startsWith("proxy-") && !name.equals("connection")) {
          head.append(name).append(": ").append(headers.get(name)).append("\r\n");
        }
      }
      head.append("Connection: close\r\n\r\n");
      OutputStream toServer = server.getOutputStream();
      toServer.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
      toServer.write(body);
      toServer.flush();
      server.getInputStream().transferTo(out);
    }
  }

  private String digestChallenge() {
    byte[] nonce = new byte[16];
    random.nextBytes(nonce);
    String n = hex(nonce);
    synchronized (nonces) {
      nonces.add(n);
    }
    return "Digest realm=\"proxy\", qop=\"auth\", algorithm=MD5, nonce=\"" + n + "\"";
  }

  /** Recomputes the RFC 2617 response for the user's password and a nonce this proxy issued. */
  private boolean digestValid(String authorization, String method, String target) throws Exception {
    if (!authorization.startsWith("Digest ")) {
      return false;
    }
    Map p = new HashMap();
    for (String item : authorization.substring(7).split(",")) {
      int eq = item.indexOf('=');
      if (eq > 0) {
        p.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim().replace("\"", ""));
      }
    }
    synchronized (nonces) {
      if (!nonces.contains(p.get("nonce"))) {
        return false;
      }
    }
    if (!user.equals(p.get("username")) || !target.equals(p.get("uri"))) {
      return false;
    }
    String ha1 = md5Hex(user + ":" + p.get("realm") + ":" + password);
    String ha2 = md5Hex(method + ":" + target);
    String expected = md5Hex(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce")
        + ":" + p.get("qop") + ":" + ha2);
    return expected.equalsIgnoreCase((String) p.get("response"));
  }

  /** An NTLM CHALLENGE message: Unicode, NTLM, extended session security, target info. */
  private static byte[] ntlmChallenge(byte[] challenge) {
    byte[] name = "PROXY".getBytes(StandardCharsets.UTF_16LE);
    ByteArrayOutputStream info = new ByteArrayOutputStream();
    info.writeBytes(le(2, 2));
    info.writeBytes(le(name.length, 2));
    info.writeBytes(name);
    info.writeBytes(le(1, 2));
    info.writeBytes(le(name.length, 2));
    info.writeBytes(name);
    info.writeBytes(le(7, 2));
    info.writeBytes(le(8, 2));
    info.writeBytes(le((System.currentTimeMillis() + 11644473600000L) * 10000L, 8));
    info.writeBytes(le(0, 4));
    byte[] targetInfo = info.toByteArray();
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    m.writeBytes("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII));
    m.writeBytes(le(2, 4));
    m.writeBytes(le(name.length, 2));
    m.writeBytes(le(name.length, 2));
    m.writeBytes(le(56, 4));
    m.writeBytes(le(0x1 | 0x4 | 0x200 | 0x8000 | 0x10000 | 0x80000 | 0x800000 | 0x2000000 | 0x20000000, 4));
    m.writeBytes(challenge);
    m.writeBytes(new byte[8]);
    m.writeBytes(le(targetInfo.length, 2));
    m.writeBytes(le(targetInfo.length, 2));
    m.writeBytes(le(56 + name.length, 4));
    m.writeBytes(new byte[] {10, 0, 0x61, 0x4a, 0, 0, 0, 15});
    m.writeBytes(name);
    m.writeBytes(targetInfo);
    return m.toByteArray();
  }

  /** Checks an AUTHENTICATE message's NTLMv2 response against the password. */
  private boolean ntlmValid(byte[] m, byte[] challenge) throws Exception {
    boolean unicode = (field(m, 60, 4) & 1) == 1;
    String name = text(m, 36, unicode);
    String realm = text(m, 28, unicode);
    byte[] nt = bytes(m, 20);
    // Responses of 24 bytes or less, such as NTLMv1 ones, are refused; the user and domain must
    // match case-insensitively.
    if (nt.length <= 24 || !name.equalsIgnoreCase(user) || !realm.equalsIgnoreCase(domain)) {
      return false;
    }
    MD4Digest md4 = new MD4Digest();
    byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_16LE);
    md4.update(passwordBytes, 0, passwordBytes.length);
    byte[] ntHash = new byte[16];
    md4.doFinal(ntHash, 0);
    byte[] v2Hash = hmacMd5(ntHash, (name.toUpperCase() + realm).getBytes(StandardCharsets.UTF_16LE));
    byte[] blob = java.util.Arrays.copyOfRange(nt, 16, nt.length);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    data.writeBytes(challenge);
    data.writeBytes(blob);
    return MessageDigest.isEqual(java.util.Arrays.copyOf(nt, 16), hmacMd5(v2Hash, data.toByteArray()));
  }

  private static long field(byte[] m, int offset, int size) {
    long v = 0;
    for (int i = size - 1; i >= 0; i--) {
      v = (v << 8) | (m[offset + i] & 0xff);
    }
    return v;
  }

  /** The payload of the security buffer at offset: length, maximum length, offset. */
  private static byte[] bytes(byte[] m, int offset) {
    int length = (int) field(m, offset, 2);
    int start = (int) field(m, offset + 4, 4);
    return java.util.Arrays.copyOfRange(m, start, start + length);
  }

  private static String text(byte[] m, int offset, boolean unicode) {
    return new String(bytes(m, offset), unicode ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
  }

  private static byte[] le(long value, int size) {
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++) {
      b[i] = (byte) (value >>> (8 * i));
    }
    return b;
  }

  private static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(key, "HmacMD5"));
    return mac.doFinal(data);
  }

  private static String md5Hex(String text) throws Exception {
    return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static String hex(byte[] data) {
    StringBuilder s = new StringBuilder();
    for (byte b : data) {
      s.append(String.format("%02x", b & 0xff));
    }
    return s.toString();
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
      }
      if (c != '\r') {
        line.write(c);
      }
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }
}
