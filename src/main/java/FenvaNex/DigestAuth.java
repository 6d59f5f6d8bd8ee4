/*
 * Builds an HTTP Digest Authorization header value. Callers set the credentials and the request,
 * pass the server's challenge to parseChallenge, then call buildHeader, which bumps the nonce
 * count and computes the MD5-based response from the stored challenge fields. reset drops only the
 * challenge state; clear also drops the credentials and the request.
 */
package FenvaNex;

class DigestAuth {
	// from challenge
	private String realm = "";
	private String qop = "";
	private String nonce = "";
	private String opaque = "";
	private String algorithm = "";

	// always generated new
	private String cnonce = "";
	private int nonceCount = 0;

	// must set before request
	private String username = "";
	private String password = "";
	private String uri = "";
	private String method = "";
	private byte[] entityBody = new byte[0];

	public DigestAuth() {
		clear();
	}

	public void reset() {
		realm = "";
		qop = "";
		nonce = "";
		opaque = "";
		algorithm = "MD5";
		cnonce = "";
		nonceCount = 0;
	}

	public void clear() {
		reset();

		username = "";
		password = "";
		uri = "";
		method = "";
		entityBody = new byte[0];
	}

	public void setCredentials(String login, String pwd) {
		username = login;
		password = pwd;
	}

	public void setRequest(String meth, String req, byte[] body) {
		method = meth;
		uri = req;
		entityBody = body;
		if (entityBody == null) {
			entityBody = new byte[0];
		}
	}

	public void parseChallenge(String challenge) {
		// Challenge fields are wiped first, so a value missing from this challenge can't carry
		// over from an earlier one.
		reset();

		qop = getParam(challenge, "qop");
		algorithm = getParam(challenge, "algorithm");
		if (algorithm.length() == 0) {
			algorithm = "MD5";
		}
		realm = getParam(challenge, "realm");
		nonce = getParam(challenge, "nonce");
		opaque = getParam(challenge, "opaque");

		// From a comma list such as "auth-int,auth" the first entry equal to auth or auth-int
		// wins, here auth-int; if none matches, qop ends up empty.
		if (qop.length() > 0) {
			String[] options = ByteUtil.split(qop, ",", true);
			qop = "";
			for (int i = 0; i < options.length; i++) {
				if (options[i].equals("auth") || options[i].equals("auth-int")) {
					qop = options[i];
					break;
				}
			}
		}

		// A cnonce starting with "*" is kept as is. Otherwise a new one is hashed from the
		// challenge fields and the clock, and the count restarts so the next header sends 1.
		if (qop.length() > 0 && !cnonce.startsWith("*")) {
			cnonce = qop + algorithm + realm + nonce + opaque + System.currentTimeMillis();
			cnonce = hashHex(ByteUtil.MD5, cnonce);
			nonceCount = 0;
		}
	}

	public String computeResponse() {
		String clientNonce = cnonce;
		if (clientNonce.startsWith("*")) {
			clientNonce = clientNonce.substring(1);
		}

		// Only an algorithm beginning with MD5 sets the hash. With MD5-sess, A1 becomes
		// H(user:realm:password):nonce:cnonce.
		int alg = -1;
		String a1 = "";
		if (algorithm.startsWith("MD5")) {
			alg = ByteUtil.MD5;
			a1 = username + ":" + realm + ":" + password;
			if (algorithm.equals("MD5-sess")) {
				a1 = hashHex(alg, a1) + ":" + nonce + ":" + clientNonce;
			}
		}

		String a2 = method + ":" + uri;
		if (qop.equalsIgnoreCase("auth-int")) {
			a2 += ":" + hashHex(alg, ByteUtil.fromBytes(entityBody));
		}

		// The response is H(H(A1):nonce:nc:cnonce:qop:H(A2)) when qop is set, and
		// H(H(A1):nonce:H(A2)) otherwise; nc is the current count as four bytes in hex form.
		String h2 = nonce + ":";
		if (qop.length() > 0) {
			String nc = ByteUtil.fromBytes(ByteUtil.transform(ByteUtil.HEX, ByteUtil.intToBytes(nonceCount, 4)));
			h2 += nc + ":" + clientNonce + ":" + qop + ":";
		}
		h2 += hashHex(alg, a2);

		return hashJoined(alg, hashHex(alg, a1), h2);
	}

	public String buildHeader() {
		if (username.length() == 0 || nonce.length() == 0) {
			return "";
		}

		StringBuffer authHeader = new StringBuffer("Digest username=\"" + username + "\"");
		authHeader.append(", realm=\"" + realm + "\"");
		if (qop.length() > 0) {
			authHeader.append(", qop=\"" + qop + "\"");
		}
		authHeader.append(", algorithm=\"" + algorithm + "\"");
		authHeader.append(", uri=\"" + uri + "\"");
		authHeader.append(", nonce=\"" + nonce + "\"");
		// The pre-increment makes the first header after a challenge send count 1, and
		// computeResponse below reads that same count.
		byte[] nc = ByteUtil.transform(ByteUtil.HEX, ByteUtil.intToBytes(++nonceCount, 4));
		authHeader.append(", nc=" + ByteUtil.fromBytes(nc));
		String cn = cnonce;
		if (cn.startsWith("*")) {
			cn = cn.substring(1);
		}
		authHeader.append(", cnonce=\"" + cn + "\"");
		authHeader.append(", response=\"" + computeResponse() + "\"");
		if (opaque.length() > 0) {
			authHeader.append(", opaque=\"" + opaque + "\"");
		}

		return authHeader.toString();
	}

	

	private static String getParam(String data, String param) {
		int start = 0;
		int end = -1;
		int openQuote = 0;

		// Returns the value after name=, stripping surrounding quotes, and a missing name gives an
		// empty string. For realm="a,b", nonce=x the opening quote sets openQuote to 1, so the
		// inner comma is skipped. The closing quote drops it to 0, the next comma ends the value,
		// and the quote before that comma is excluded, giving a,b.
		start = data.indexOf(param + "=");
		if (start == -1) {
			return "";//return empty if not exist
		}
		start = start + (param.length() + 1);
		if (data.charAt(start) == '"') {
			start += ++openQuote;
		}
		for (int i = start; end == -1 && i < data.length(); i++) {
			switch (data.charAt(i)) {
				case ',':
					if (openQuote == 0) {
						end = i;
					}
					if (end > 0 && data.charAt(end-1) == '"') {
						end--;
					}
					break;
				case '"':
					openQuote--;
					break;
			}
		}
		if(end == -1) {
			end = data.charAt(data.length()-1) == '"' ? data.length()-1 : data.length();
		}
		return data.substring(start, end);
	}


	private static String hashHex(int alg, String data) {
		return ByteUtil.fromBytes(ByteUtil.transform(ByteUtil.HEX, ByteUtil.transform(alg, ByteUtil.toBytes(data))));
	}

	private static String hashJoined(int alg, String data1, String data2) {
		return hashHex(alg, data1 + ":" + data2);
	}


}
