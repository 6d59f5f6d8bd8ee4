package FenvaNex;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

class NtlmAuthenticator extends AuthMechanism {
	
	// NTLM signing and sealing magic constants.
	private static String clientSigningMagic = "session key to client-to-server signing key magic constant\0";
	private static String clientSealingMagic = "session key to client-to-server sealing key magic constant\0";
	private static String serverSigningMagic = "session key to server-to-client signing key magic constant\0";
	private static String serverSealingMagic = "session key to server-to-client sealing key magic constant\0";

	
	// Version info.
	private static byte versionMajor = 0;
	private static byte versionMinor = 0;
	private static int buildNumber = 0;
	private static int ntlmRevision = 15;
	
	// Other constants.
	private static final byte[] lmMagic = new byte[] { 0x4b, 0x47, 0x53, 0x21, 0x40, 0x23, 0x24, 0x25 };
	private static final byte[] kerberosOid = new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02 };
	
	// Negotiated NTLM flags.
	private int negotiatedFlags = 0;
	
	// Flag to store if we're on the client or server side.
	private boolean serverSide = false;
	
	// NTLM sealing (encryption) ciphers. Both start as null and are
	// created from the respective sealing key when first needed.
	private Cipher clientSealCipher = null;
	private Cipher serverSealCipher = null;
	
	// Keys used for NTLM signing and sealing.
	private byte[] clientSigningKey = null;
	private byte[] clientSealingKey = null;
	private byte[] serverSigningKey = null;
	private byte[] serverSealingKey = null;
	
	// Negotiated NTLM character set (one byte per char or two bytes per char).
	private String charset = "ASCII";
	
	// Authentication data of the last request.
	private String user = "";
	private String domain = "";
	private String password = "";
	private String workstation = "";
	private String serverName = "";
	
	// Options given at construction.
	private boolean useNtlmV2 = false;
	private boolean useLmCompatibility = false;
	
	// Flag to set if the NTLM response should be used instead
	// of the LM response for NTLM authentication.
	private boolean useNtlmResponse = true;
	
	// Variables related to signing/sealing.
	private int sequenceNumber = 0;
	private boolean signingEnabled = false;
	private boolean sealingEnabled = false;
	
	
	// Extended Protection for Authentication binding.
	private CertificateInfo channelBindingCertificate = null;
	
	
	// Kerberos options.
	private String realm = "";
	private String kdcAddress = "";
	private String serviceName = "";
	private boolean delegate = false;
	
	// Debugging and errors.
	private StringBuffer debugLog = new StringBuffer();

	
	public NtlmAuthenticator(boolean serverSide, boolean useNtlmV2, boolean useLmCompat) {
		this.serverSide = serverSide;
		this.useNtlmV2 = useNtlmV2;
		this.useLmCompatibility = useLmCompat;
	}
	
	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setKdcAddress(String kdcAddress) {
		this.kdcAddress = kdcAddress;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setDelegate(boolean delegate) {
		this.delegate = delegate;
	}

	public String getDebugLog() {
		return this.debugLog.toString();
	}
	
	public void setUseNtlmResponse(boolean value) {
		this.useNtlmResponse = value;
	}
	
	public void setChannelBindings(CertificateInfo certificateInfo) {
		this.channelBindingCertificate = certificateInfo;
	}
	
	public static boolean isKerberosToken(String token) {
		// Just make sure we find the Kerberos OID bytes.
		boolean kerberos = false;
		if( !ByteUtil.isEmpty(token) ) {
			byte[] data = ByteUtil.parseBytes(token);
			// A match at index 0 does not count. In a GSS-API token, the OID follows the header
			// bytes.
			kerberos = ByteStream.indexOf(data, NtlmAuthenticator.kerberosOid) > 0;
		}
		return kerberos;
	}
	
	public byte[] getAuthToken(String protocol, String user, String domain, String password, String serverName, byte[] serverToken, Object channel) {
		// New auth token...
		if( serverToken == null || serverToken.length == 0 ) { this.debugLog = new StringBuffer(); }
		
		// The user name may be given as "DOMAIN\User".
		if( domain.length() == 0 ) {
			int pos = user.indexOf("\\");
			if( pos > -1 ) {
				domain = user.substring(0,pos);
				user = user.substring(pos+1);
			}
		}

		// Remember the authentication data if it changed since the last request.
		if( !user.equals(this.user) ||
			!domain.equals(this.domain) ||
			!password.equals(this.password) ||
			!serverName.equals(this.serverName) ) {
			// New authentication data.
			this.user = user;
			this.domain = domain;
			this.password = password;
			this.serverName = serverName;
		}

		// Try Kerberos authentication.
		if( protocol.equalsIgnoreCase("Negotiate") && !this.serverSide  ) {
			// Only try Kerberos if no token was provided by the server.
			if( serverToken == null || serverToken.length == 0 ) {
				try {
					// Successfully got token, return it.
					return NativeSspi.getToken(user, domain, password, serverName, this.realm, this.kdcAddress, this.serviceName, this.delegate, this.debugLog);
				}
				// Kerberos failed, try NTLM authentication.
				catch(EngineException e) { }
			}
		}

		// Try NTLM authentication.
		try {
			this.debugLog.append("Getting authentication token.").append("\r\n");
			this.debugLog.append("Parameters:").append("\r\n");
			this.debugLog.append("\tprotocol=\"").append(protocol).append("\", user=\"").append(user).append("\"").append(", domain=\"").append(domain).append("\", password(len)=\"").append(password == null ? "null" : password.length()+"").append("\"").append(", server=\"").append(serverName).append("\"").append(", server side=\"").append(this.serverSide).append("\r\n");
			
			if( serverToken != null && serverToken.length > 0 ) {
				// Dump server token details for debugging.
				this.debugLog.append("Input token - ");
				NtlmAuthenticator.appendTokenDetails(serverToken,this.debugLog);
			}
			
			// Only the client side creates tokens.
			if( this.serverSide == false ) {

				byte[] msgBytes = null;
				
				// Have server's token.
				if( serverToken != null && serverToken.length != 0 ) {
					this.debugLog.append("Generating authentication data.").append("\r\n");
					msgBytes = processChallenge(serverToken);
				}
				// No server token, return negotiation data.
				else {
					this.debugLog.append("Generating negotiate data.").append("\r\n");
					msgBytes = createNegotiateMessage();
				}

				this.debugLog.append("Generated token - ");
				NtlmAuthenticator.appendTokenDetails(msgBytes,this.debugLog);
				
				return msgBytes;
			}

		}
		finally {
			this.debugLog.append("Finished getting authentication token.").append("\r\n");
		}

		return NtlmAuthenticator.NO_TOKEN;
	}
	
	
	/**
	 * The cipher is created once and cached. RC4 is a stream cipher, so messages must be unsealed
	 * in the same order they were sealed.
	 */
	private void initServerSealCipher() {
		if( this.serverSealCipher == null && this.serverSealingKey != null ) {
			try {
				CipherSetup cipherSetup = CryptoProvider.createCipher("rc4");
				CryptoProvider.setKey(cipherSetup, this.serverSealingKey);
				this.serverSealCipher = cipherSetup.createDecryptor();
			}
			catch(CryptoException e) {
				throw new EngineException(e);
			}
		}
	}
	
	private void initClientSealCipher() {
		if( this.clientSealCipher == null && this.clientSealingKey != null ) {
			try {
				CipherSetup cipherSetup = CryptoProvider.createCipher("rc4");
				CryptoProvider.setKey(cipherSetup, this.clientSealingKey);
				this.clientSealCipher = cipherSetup.createDecryptor();
			}
			catch(CryptoException e) {
				throw new EngineException(e);
			}
		}
	}

	public byte[] unseal(byte[] encryptedDataAndSignature, int offset, boolean[] validSignature) {
		// The signature is the first 16 bytes from offset.
		byte[] signature = ByteUtil.subArray(encryptedDataAndSignature, offset, 16);
		// Get 'real' data.
		byte[] decrypted = new byte[encryptedDataAndSignature.length - offset - signature.length];
		Cipher cipher = null;
		byte[] signingKey = null;
		// Each side decrypts with the other side's sealing key and checks the other side's
		// signature: the server uses the client keys, and the client uses the server keys.
		if( this.serverSide ) {
			initClientSealCipher();
			cipher = this.clientSealCipher;
			signingKey = this.clientSigningKey;
		}
		else {
			initServerSealCipher();
			cipher = this.serverSealCipher;
			signingKey = this.serverSigningKey;
		}
		
		try {
			// Decrypt into the "decoded data" buffer at position 0.
			if( cipher != null ) { cipher.processInto(encryptedDataAndSignature, offset + signature.length, decrypted.length, decrypted, 0); }
			// The signature is version 1, the first 8 bytes of HMAC-MD5(signing key, sequence
			// number + data), encrypted by the same cipher under key exchange, and the sequence
			// number. Without a signing key it cannot be checked and is not valid.
			validSignature[0] = false;
			if( signingKey != null ) {
				DataBuffer seqNum = new NtlmBuffer();
				seqNum.writeInt(this.sequenceNumber++);
				byte[] checksum = ByteUtil.subArray(hmacMd5(ByteUtil.concat(seqNum.toByteArray(), decrypted), signingKey), 0, 8);
				if( cipher != null && (this.negotiatedFlags & 0x40000000) == 0x40000000 ) { checksum = cipher.process(checksum, 0, 8); }
				byte[] expected = ByteUtil.concat(ByteUtil.concat(new byte[] { 1, 0, 0, 0 }, checksum), seqNum.toByteArray());
				validSignature[0] = java.util.Arrays.equals(expected, signature);
			}
		}
		catch(Exception e) {
			throw new EngineException(e);
		}
		return decrypted;
	}
	
	
	public void setSigningEnabled(boolean value) {
		this.signingEnabled = value;
	}
	
	public boolean isSigningEnabled() {
		return this.signingEnabled;
	}
	
	public void setSealingEnabled(boolean value) {	
		this.sealingEnabled = value;
	}

	public boolean isSealingEnabled() {
		return this.sealingEnabled;
	}

	
	/**
	 * The version field is 8 bytes: major, minor, 2-byte build, 3 reserved bytes and the revision.
	 */
	private static void writeVersion(DataBuffer buf) {
		buf.writeByte(versionMajor);
		buf.writeByte(versionMinor);
		buf.writeShort(buildNumber);
		buf.writeBytes( new byte[3] );
		buf.writeOctet(ntlmRevision);
	}
	
	private static void writeStringWithFlag(DataBuffer buf, String value, String charset, int offset, int[] flags, int flag) {
		writeBytesWithFlag(buf, encodeString(value,charset), offset, flags, flag);
	}
	
	private static void writeBytesWithFlag(DataBuffer buf, byte[] value, int offset, int[] flags, int flag) {
		// The flag bit is set only when a payload is actually written, so an empty domain or
		// workstation is neither sent nor announced.
		if( value.length > 0 ) {
			writeSecurityBuffer(buf,value,offset);
			flags[0] |= flag;
		}
	}
	
	private static void writeString(DataBuffer buf, String value, String charset, int offset) {
		writeSecurityBuffer(buf, encodeString(value,charset), offset);
	}
	
	// Writes length, max length and payload offset at the field offset, then appends the payload.
	private static void writeSecurityBuffer(DataBuffer buf, byte[] value, int offset) {
		if( value.length > 0 ) {
			buf.setShort( 0 + offset, value.length);
			buf.setShort( 2 + offset, value.length);
			buf.setInt( 4 + offset, buf.size());
			buf.writeBytes(value);
		}
	}
	
	
	// Create the initial authentication "hello" message.
	private byte[] createNegotiateMessage() {
		
		DataBuffer msg = new NtlmBuffer();
		msg.writeString( "NTLMSSP" );
		msg.writeInt( 1 ); // Message type.
		// Flags (set below).
		msg.writeInt( 0 );
		// Domain and workstation fields.
		msg.writeLong( 0L );
		msg.writeLong( 0L );
		
		this.charset = "ASCII";
		
		// Get workstation name.
		String workstationName = "";
		// If the host name lookup fails, the name stays empty, so no workstation field or 0x2000
		// flag is sent.
		try { workstationName = HostNameUtil.getLocalHostName(); } catch(Exception e) { /* Leave workstation name empty */ }
		
		// Server must set server name.
		if( this.serverSide == true ) {
			this.serverName = workstationName;
		}
		// Client uses the local host name if no workstation name is set.
		else if( this.workstation.length() <= 0 ) {
			this.workstation = NtlmAuthenticator.toUpperCaseName(workstationName);
		}
		
		
		NtlmAuthenticator.writeVersion(msg);
		
		int[] flags = { 0xA2088207 };
		
		// Add sign, seal and key exchange flags if sealing is enabled.
		if( isSealingEnabled() ) { flags[0] = flags[0] | 0x10 | 0x20 | 0x40000000; }
			
		// This is stored before the domain (0x1000) and workstation (0x2000) bits are added below,
		// so the kept value does not include them even when the sent message does.
		this.negotiatedFlags = flags[0];

		// Domain (0x1000) and workstation (0x2000) supplied.
		writeStringWithFlag(msg, this.domain, this.charset, 16, flags, 0x1000);
		writeStringWithFlag(msg, this.workstation, this.charset, 24, flags, 0x2000);

		// Save negotiated flags.
		msg.setInt( 12, flags[0]);

		return msg.toByteArray();
	}
	
	
	// Process the server's authentication challenge.
	private byte[] processChallenge(byte[] incomingToken) {

		DataBuffer challengeBuf = new NtlmBuffer(incomingToken);
		
		// Verify algorithm.
		if( !challengeBuf.readString().equals("NTLMSSP") ) {
			throw new EngineException(0, "Could not process server's NTLM authentication token: invalid signature.");
		}
		
		// Verify message type.
		if( challengeBuf.readInt() != 2 ) {
			throw new EngineException(0, "Could not process server's NTLM authentication token: invalid message type.");
		}
		
		// Read target name.
		short targetNameLength = challengeBuf.readShort();
		challengeBuf.readShort();
		int targetNameOffset = challengeBuf.readInt();
		
		// Read flags (goes after 'server name fields').
		int flags = challengeBuf.readInt();
		this.negotiatedFlags = flags;

		// Check for Unicode (0x1) or OEM (0x2) support in flags.
		if( (flags & 0x1) == 0x1 ) {
			this.negotiatedFlags &= ~0x2;
			this.charset = "UTF-16LE";
		}
		else if( (flags & 0x2) != 0x2 ) {
			throw new EngineException(0, "Could not process server's NTLM authentication token: no charset negotiated." );
		}
		
		// Check NTLM2 session security (0x80000) or NTLM (0x200) flags.
		if( (flags & 0x80000) != 0x80000 &&
			(flags & 0x200)  != 0x200 ) {
			throw new EngineException(0, "Could not process server's NTLM authentication token: no NTLM version negotiated." );
		}
		if( (flags & 0x80000) != 0x80000 ) {
			this.negotiatedFlags &= ~0x80000;
		}
		
		// Target name requested; it is decoded but not used.
		if( (flags & 0x4) == 0x4 ) {
			NtlmAuthenticator.decodeString(challengeBuf.bytesAt(targetNameOffset, targetNameLength), this.charset);
			// Client side must set target info.
			this.negotiatedFlags |= 0x800000;
		}
		
		// Get challenge.
		byte[] challenge = challengeBuf.readBytes(8);
		// Skip reserved space.
		challengeBuf.readBytes(8);

		// List of target info.
		Vector targetInfoList = new Vector();
		// This tests the server's flags, not negotiatedFlags, so target info is parsed only if the
		// server announced it. Parsing stops at the first pair whose type is 0.
		if( (flags & 0x800000) == 0x800000 ) {
			// Get info.
			short targetInfoLength = challengeBuf.readShort();
			challengeBuf.readShort();
			int targetInfoOffset = challengeBuf.readInt();

			NtlmBuffer targetInfoBuf = new NtlmBuffer(challengeBuf.bytesAt(targetInfoOffset, targetInfoLength));
			
			// Parse target info up to the terminating pair.
			AvPair pair = new AvPair(targetInfoBuf);
			while (pair.type != 0) {
				targetInfoList.addElement(pair);
				pair = new AvPair(targetInfoBuf);
			}
		}
		
		// Check if version is present.
		if( (flags & 0x2000000) == 0x2000000 ) {
			// Just ignore it.
			challengeBuf.readByte();
			challengeBuf.readByte();
			challengeBuf.readShort();
			challengeBuf.readBytes(3);
			challengeBuf.readByte();
		}

		
		// Six zeroed 8-byte security buffer headers follow, at offsets 12 (LM), 20 (NT), 28
		// (domain), 36 (user), 44 (workstation) and 52 (session key). With flags at 60 and the
		// 8-byte version, the payloads start at 72.
		DataBuffer authMsg = new NtlmBuffer();
		authMsg.writeString("NTLMSSP");
		authMsg.writeInt(3);
		// Security buffer fields (filled in below).
		authMsg.writeLong(0L);
		authMsg.writeLong(0L);
		authMsg.writeLong(0L);
		authMsg.writeLong(0L);
		authMsg.writeLong(0L);
		authMsg.writeLong(0L);
		
		// Flags.
		authMsg.writeInt(this.negotiatedFlags);
				
		// Version.
		NtlmAuthenticator.writeVersion(authMsg);

		byte[] ntHash = computeNtHash();

		// Keys used in signing/sealing.
		byte[] sessionBaseKey = null;
		byte[] sessionBaseKeyEncrypted = NtlmAuthenticator.NO_TOKEN;
		byte[] lmResponse;
		byte[] ntResponse;
		
		// NTLMv2 authentication.
		if( this.useNtlmV2 ) {
			byte[] clientChallenge = CryptoProvider.randomBytes(8);

			// Compute NTLMv2 hash, using user name and domain.
			byte[] ntlmv2Hash = hmacMd5( encodeString(this.user.toUpperCase()+this.domain,"UTF-16LE"),ntHash);
			
			// No LM response when target info is present.
			if( (this.negotiatedFlags & 0x800000) == 0x800000 ) {
				lmResponse = new byte[0];
			}
			else {
				lmResponse = signWithMac( ntlmv2Hash, clientChallenge, challenge);
			}
			
			// Add channel bindings if present.
			byte[] channelBindingBytes = computeChannelBindings();
			if (channelBindingBytes != null) {
				// The channel binding pair (type 10) goes after the server's pairs, and the empty
				// terminator pair must stay last.
				targetInfoList.add(new AvPair(10, channelBindingBytes));
			}
			targetInfoList.add(new AvPair());
			byte[] responseBlob = buildNtlmv2Blob(targetInfoList,clientChallenge);
			ntResponse = signWithMac( ntlmv2Hash, responseBlob, challenge);
			// Session key when signing or sealing (0x30) is negotiated.
			if ((this.negotiatedFlags & 0x30) != 0) {
				// The inner HMAC is the same 16-byte MAC that signWithMac puts at the start of
				// ntResponse. Re-keying it with the NTLMv2 hash gives the session base key.
				byte[] keyExchangeKey = hmacMd5(hmacMd5(ByteUtil.concat(challenge,responseBlob),ntlmv2Hash), ntlmv2Hash);
				sessionBaseKey = keyExchangeKey;

				// Key exchange: send a random session key encrypted with the derived key.
				if ((this.negotiatedFlags & 0x40000000) == 0x40000000) {
					// With key exchange, a fresh random 16-byte key replaces the derived one. Only
					// its RC4 encryption under the derived key is sent, and the local signing and
					// sealing keys come from the random key.
					sessionBaseKey = CryptoProvider.randomBytes(16);
					sessionBaseKeyEncrypted = rc4Crypt(keyExchangeKey, sessionBaseKey, 0, sessionBaseKey.length);
				}
			}

		}
		else {		
			// NTLM2 session security.
			if( (this.negotiatedFlags & 0x80000) == 0x80000 ) {
				
				byte[] clientChallenge = CryptoProvider.randomBytes(8);
					
				DataBuffer context = new NtlmBuffer();
				context.writeBytes(challenge);
				context.writeBytes(clientChallenge);
				// MD5 gives 16 bytes, but desEncrypt reads only the first 8 bytes of the challenge
				// it is given. The response is therefore 24 bytes, three DES blocks over
				// MD5(serverChallenge || clientChallenge)[0..7].
				ntResponse = NtlmAuthenticator.computeDesResponse(ntHash, NtlmAuthenticator.md5Hash(context.toByteArray()));

				// LM response field carries the client challenge.
				lmResponse = new byte[24];
				System.arraycopy(clientChallenge,0,lmResponse,0,8);
				for( int x = 8; x < lmResponse.length; x++ ) { lmResponse[x] = (byte)0; }
			}
			
			// NTLM authentication.
			else {
				ntResponse = NtlmAuthenticator.computeDesResponse(ntHash, challenge);
				// When useNtlmResponse is true, the LM field carries the same bytes as the NT
				// response.
				lmResponse = (this.useNtlmResponse) ? ntResponse : NtlmAuthenticator.computeDesResponse((computeLmHash(this.password)), challenge);
			}

			// Session key when signing or sealing (0x30) is negotiated.
			if ( (this.negotiatedFlags & 0x30) != 0 )   {
				byte[] md4 = NtlmAuthenticator.md4Hash(ntHash);

				if ((this.negotiatedFlags & 0x80000) == 0x80000) {
					// The 8 bytes taken from lmResponse are the client challenge placed there
					// above. In this branch a random key is always generated and sent encrypted,
					// whether or not 0x40000000 was negotiated.
					byte[] keyExchangeKey = hmacMd5(ByteUtil.concat(challenge,ByteUtil.subArray(lmResponse,0,8)), md4);
					sessionBaseKey = CryptoProvider.randomBytes(16);
					sessionBaseKeyEncrypted = rc4Crypt(keyExchangeKey, sessionBaseKey, 0, sessionBaseKey.length);
				}
				else {
					sessionBaseKey = computeNtlmSessionKey(md4, lmResponse, challenge);
				}
			}
		}
		
		
		// Create signing (0x10) and sealing (0x20) keys if required.
		if( (this.negotiatedFlags & 0x10) == 0x10 ) {
			this.clientSigningKey = deriveSigningKey(sessionBaseKey, "Client");
			this.serverSigningKey = deriveSigningKey(sessionBaseKey, "Server");
		}
		if( (this.negotiatedFlags & 0x20) == 0x20 ) {
			this.clientSealingKey = deriveSealingKey(sessionBaseKey, "Client");
			this.serverSealingKey = deriveSealingKey(sessionBaseKey, "Server");
		}		
		
		
		// The order of these calls sets the order of the payloads. Each payload is appended at the
		// current end of the buffer, and its header records that position.
		NtlmAuthenticator.writeString(authMsg, this.domain, this.charset, 28);
		NtlmAuthenticator.writeString(authMsg, this.user, this.charset, 36);
		NtlmAuthenticator.writeString(authMsg, this.workstation, this.charset, 44);
		
		NtlmAuthenticator.writeSecurityBuffer(authMsg, lmResponse, 12);
		NtlmAuthenticator.writeSecurityBuffer(authMsg, ntResponse, 20);
		NtlmAuthenticator.writeSecurityBuffer(authMsg, sessionBaseKeyEncrypted, 52); // Encrypted session key.

		return authMsg.toByteArray();
	}
	
	/**
	 * The application data is "tls-server-end-point:" followed by the SHA-256 of the raw
	 * certificate. The MD5 of the encoded structure gives the 16-byte value for AvPair type 10.
	 * Without a certificate this returns null and no pair is added.
	 */
	private byte[] computeChannelBindings() {
		if (this.channelBindingCertificate == null)
        {
            return null;
        }

        byte[] hash=null;
        try {
        	Digest sha256 = CryptoProvider.createDigest("sha256");
			sha256.init();
			hash = sha256.digest(this.channelBindingCertificate.getRawCert());
		} catch (CryptoException e) {
			throw new EngineException(e);
		}

        byte[] prefix = ByteUtil.stringToBytes("tls-server-end-point:");
        byte[] applicationData = new byte[prefix.length + hash.length];
        System.arraycopy(prefix, 0, applicationData, 0, prefix.length);
        System.arraycopy(hash, 0, applicationData, prefix.length, hash.length);

        ChannelBindings cb = new ChannelBindings();
        cb.applicationData = applicationData;
        return NtlmAuthenticator.md5Hash(cb.encode());
	}
	
	
	// ====
	// ====   Utility methods.
	// ====
	private static byte[] buildNtlmv2Blob(Vector targetInfoList, byte[] clientChallenge) {
		// Build NTLMv2 response blob.
		NtlmBuffer writer = new NtlmBuffer();
		writer.writeOctet(1);
		writer.writeOctet(1);
		// Reserved.
		writer.writeOctet(0);
		writer.writeOctet(0);
		writer.writeInt(0);
		// Timestamp in 100ns units since 1601-01-01.
		writer.writeLong( (System.currentTimeMillis() + 11644473600000l) * 10000l);
		writer.writeBytes(clientChallenge);
		writer.writeInt(0);

		// Write AvPairs if set.
		if (targetInfoList != null) {
			for( int index = 0; index < targetInfoList.size();  index++ ) {
				AvPair pair = (AvPair)targetInfoList.get(index);
				writer.writeBytes(pair.encode());
			}
		}
		writer.writeInt(0);

		return writer.getData();
	}
	
	// Get string bytes using charset.
	private static byte[] encodeString(String value, String charset) {
		try {
			return value.getBytes(charset);
		}
		catch(UnsupportedEncodingException e) {
			throw new EngineException(e, 0, "Could not get bytes for charset \"" + charset + "\".");
		}
	}
	
	// Get bytes as string using charset.
	private static String decodeString(byte[] value, String charset) {
		try {
			return new String(value,charset);
		}
		catch(UnsupportedEncodingException e) {
			throw new EngineException(e,0, "Could not get string for charset \"" + charset + "\".");
		}
	}
	
	
	// Compute the session key for NTLM authentication from the LM key (0x80),
	// the non-NT session key (0x400000) or the MD4 of the NT hash.
	private byte[] computeNtlmSessionKey(byte[] md4, byte[] lmResponse, byte[] challenge) {
		byte[] lmHash = computeLmHash(this.password);
		byte[] sessionKey;
		
		// The LM key (0x80) is checked before the non-NT session key (0x400000), so it wins when
		// both are set.
		if( (this.negotiatedFlags & 0x80) == 0x80 ) {
			byte[] key1 = ByteUtil.subArray(lmHash, 0, 7);
			byte[] lmResponse8 = ByteUtil.subArray(lmResponse, 0, 8);
			byte[] part1 = new byte[8];
			NtlmAuthenticator.desEncrypt(key1, lmResponse8, part1, 0);
			
			byte[] part2 = new byte[8];
			NtlmAuthenticator.desEncrypt(ByteUtil.concat(key1, new byte[] { (byte) 0xbd, (byte) 0xbd, (byte) 0xbd, (byte) 0xbd }), lmResponse8, part2, 0);

			sessionKey = ByteUtil.concat(part1, part2);
		}
		else if( (this.negotiatedFlags & 0x400000) == 0x400000 ) {
			sessionKey = ByteUtil.concat(ByteUtil.subArray(lmHash, 0, 7), new byte[8]);
		}
		else {
			sessionKey = md4;
		}
		
		return sessionKey;
	}
	
	/**
	 * Any side other than "CLIENT", compared case-insensitively, gets the server key. This returns
	 * null without NTLM2 session security (0x80000) or without a session key.
	 */
	private byte[] deriveSigningKey(byte[] sessionBaseKey, String side) {
		if( sessionBaseKey == null ) { return null; }
		byte[] signingKey = null;
		
		// Signing keys only with NTLM2 session security.
		if( (this.negotiatedFlags & 0x80000) == 0x80000 ) {

            // Signing key = MD5(session key + magic constant).
            if (side.toUpperCase().equals("CLIENT")) {
            	signingKey = NtlmAuthenticator.md5Hash(ByteUtil.concat(sessionBaseKey, ByteUtil.asciiBytes(clientSigningMagic)));
            }
            else {
            	signingKey = NtlmAuthenticator.md5Hash(ByteUtil.concat(sessionBaseKey, ByteUtil.asciiBytes(serverSigningMagic)));
            }
		}
		
		return signingKey;
	}
	
	/**
	 * With 0x80000, the key is cut by strength (16, 7 or 5 bytes) and hashed with a magic string
	 * that differs for each side. Without 0x80000, the first 8 bytes are used with fixed trailing
	 * bytes, and both sides get the same key.
	 */
	private byte[] deriveSealingKey(byte[] sessionBaseKey, String side) {
		if( sessionBaseKey == null ) { return null; }
		
		byte[] sealingKey = null;
		if( (this.negotiatedFlags & 0x80000) == 0x80000 ) {

            byte[] usedKey = null;

			// Full key for 128-bit (0x20000000), 7 bytes for 56-bit (0x80000000), else 5 bytes.
			if( (0x20000000 & this.negotiatedFlags) == 0x20000000 ) {
                usedKey = sessionBaseKey;
            }
            else if( (this.negotiatedFlags & 0x80000000) == 0x80000000 ) {
                usedKey = ByteUtil.subArray(sessionBaseKey, 0, 7);
            }
            else {
                usedKey = ByteUtil.subArray(sessionBaseKey, 0, 5);
            }
			
			// Key different for client and server.
            if (side.toUpperCase().equals("CLIENT")) {
            	sealingKey = NtlmAuthenticator.md5Hash(ByteUtil.concat(usedKey, ByteUtil.asciiBytes(clientSealingMagic)));
            }
            else {
            	sealingKey = NtlmAuthenticator.md5Hash(ByteUtil.concat(usedKey, ByteUtil.asciiBytes(serverSealingMagic)));
            }
		}
		// 56-bit encryption.
		else if( (this.negotiatedFlags & 0x80000000) == 0x80000000 ) {
			sealingKey = ByteUtil.subArray(sessionBaseKey, 0, 8);
			sealingKey[sealingKey.length-1] = (byte)0xA0;
		}
		// 40-bit encryption.
		else {
			sealingKey = ByteUtil.subArray(sessionBaseKey, 0, 8);
			sealingKey[5] = (byte)0xE5;
			sealingKey[6] = (byte)0x38;
			sealingKey[7] = (byte)0xB0;
		}
		
		return sealingKey;
	}
	
	private static byte[] md4Hash(byte[] value)  {
		try {
			return CryptoProvider.hash("md4", value );
		}
		catch(CryptoException e) {
			throw new EngineException(e, 0, "Could not create MD4 hash.");
		}
	}
	
	private static byte[] md5Hash(byte[] value)  {
		try {
			return CryptoProvider.hash("md5", value );
		}
		catch(CryptoException e) {
			throw new EngineException(e, 0, "Could not create MD5 hash.");
		}
	}
	
	/**
	 * A new cipher is built on every call, so the keystream always starts fresh, unlike the cached
	 * seal ciphers.
	 */
	private byte[] rc4Crypt(byte[] key, byte[] value, int offset, int length) {
		// Encrypt data using RC4 with the key.
		byte[] newValue = null;
		try {
			CipherSetup cipherSetup = CryptoProvider.createCipher("rc4");
			CryptoProvider.setKey(cipherSetup, key);
			newValue = cipherSetup.createEncryptor().process(value, offset, length);
		}
		catch(Exception e) {
			throw new EngineException(e);
		}
		return newValue;
	}
	 
	// Add parity bit to form 8 byte key.
	private static byte[] expandDesKey(byte[] key)  {

		byte[] newKey = new byte[8];
		
		// Spread the 56 key bits over 8 bytes.
		newKey[0] = (byte) ( key[0] & 0xFE );
        newKey[1] = (byte) ( (key[0] << 7 | ( key[1] & 0x00FF) >> 1)&0xFE );
        newKey[2] = (byte) ( (key[1] << 6 | ( key[2] & 0x00FF) >> 2)&0xFE );
        newKey[3] = (byte) ( (key[2] << 5 | ( key[3] & 0x00FF) >> 3)&0xFE );
        newKey[4] = (byte) ( (key[3] << 4 | ( key[4] & 0x00FF) >> 4)&0xFE );
        newKey[5] = (byte) ( (key[4] << 3 | ( key[5] & 0x00FF) >> 5)&0xFE );
        newKey[6] = (byte) ( (key[5] << 2 | ( key[6] & 0x00FF) >> 6)&0xFE );
        newKey[7] = (byte) ( (key[6] << 1)&0xFE);
		
        // Set the parity bit so each byte has odd parity.
		for( int index = 0; index < newKey.length; index++ ) {
	        boolean even = ( ( ( (newKey[index] >>> 7) ^ (newKey[index] >>> 6) ^ (newKey[index] >>> 5) ^ (newKey[index] >>> 4) ^ (newKey[index] >>> 3) ^ (newKey[index] >>> 2) ^ (newKey[index] >>> 1) ) & 0x00000001) == 0x00000000 );
	        if( even ) { newKey[index] |= 0x00000001; }
		}

		return newKey;
	}
	
	/**
	 * This writes exactly 8 bytes at result[offset], so result needs offset+8 bytes of room. Only
	 * the first 8 bytes of challenge are encrypted. Weak and semi-weak keys yield 8 zero bytes
	 * instead.
	 */
	private static void desEncrypt(byte[] key, byte[] challenge, byte[] result, int offset) {
		// Weak DES keys give a zero result.
		if( DesWeakKeys.isWeakKey(key) || DesWeakKeys.isSemiWeakKey(key) ) {
			for(int index = offset; index < offset+8; index++ ) { result[index] = (byte)0; }
			return;
		}

		try {
			CipherSetup cipherSetup = CryptoProvider.createCipher("des");
			CryptoProvider.setDirection(cipherSetup, 1);
			CryptoProvider.setMode(cipherSetup, 2);
			CryptoProvider.setKey(cipherSetup, key);

			// Encrypt the challenge into the result buffer.
			cipherSetup.createEncryptor().processInto(challenge, 0, 8, result, offset);
		}
		catch(Exception e) {
			throw new EngineException(e, 0, "Could not DES-encrypt data.");
		}
	}
	
	/**
	 * The 16-byte hash is split into 7 + 7 + 2 bytes, and the last part is padded with 5 zeros,
	 * giving 21 key bytes. These form three DES keys and three 8-byte blocks, 24 bytes in all.
	 * hash must hold at least 16 bytes.
	 */
	private static byte[] computeDesResponse(byte[] hash, byte[] challenge) {
		// Build keys.
		byte[] result = new byte[24];
		byte[] key1 = ByteUtil.subArray(hash, 0, 7);
		byte[] key2 = ByteUtil.subArray(hash, 7, 7);
		byte[] key3 = new byte[] { hash[14], hash[15], 0x00, 0x00, 0x00, 0x00, 0x00 };
		
		// Encrypt.
		desEncrypt(expandDesKey(key1),challenge,result,0);
		desEncrypt(expandDesKey(key2),challenge,result,8);
		desEncrypt(expandDesKey(key3),challenge,result,16);
		return result;
	}
	
	// Convert name to all upper case.
	private static String toUpperCaseName(String name) {
		return name.toUpperCase();
	}
	
	// Get NT hash of the stored password.
	private byte[] computeNtHash() {
		return NtlmAuthenticator.md4Hash(NtlmAuthenticator.encodeString(this.password,"UTF-16LE"));
	}
	
	/**
	 * The password is upper-cased and encoded as US-ASCII, then cut or zero-padded to 14 bytes.
	 * Characters beyond the 14th are ignored. For example, "abc" gives 'A','B','C' and eleven zero
	 * bytes.
	 */
	private static byte[] computeLmHash(String password) {
		byte[] passwordBytes = NtlmAuthenticator.encodeString(password.toUpperCase(),"US-ASCII");
		byte[] key1 = new byte[7];
		byte[] key2 = new byte[7];
		int index = 0;
		for( index = 0; index < Math.min(7, passwordBytes.length); index++ ) { key1[index] = passwordBytes[index]; }
		for( ; index < 7; index++ ) { key1[index] = (byte)(0); }
		for( index = 7; index < Math.min(14, passwordBytes.length); index++ ) { key2[index-7] = passwordBytes[index]; }
		for( ; index < 14; index++ ) { key2[index-7] = (byte)(0); }

		// Key one. Expand to a DES key, then encrypt the magic constant.
		byte[] result = new byte[16];
		desEncrypt(expandDesKey(key1),lmMagic,result,0);
		// Key two. Expand to a DES key, then encrypt the magic constant.
		desEncrypt(expandDesKey(key2),lmMagic,result,8);
		return result;
	}

	// More simple mac method.
	private static byte[] hmacMd5(byte[] data, byte[] key) throws EngineException {
		try {
			return (new HmacMd5(key)).compute(data);
		}
		catch(CryptoException e) {
			throw new EngineException(e);
		}
	}
	
	/**
	 * The result is the 16-byte HMAC followed by the data. For an 8-byte client challenge this
	 * gives 24 bytes.
	 */
	private static byte[] signWithMac(byte[] key, byte[] encodedData, byte[] challenge) {
		// HMAC-MD5 of challenge + data, followed by the data.
		byte[] combined = new byte[challenge.length+encodedData.length];
		System.arraycopy(challenge,0,combined,0,challenge.length);
		System.arraycopy(encodedData,0,combined,challenge.length,encodedData.length);
		byte[] mac = hmacMd5(combined,key);
		
		byte[] newResponse = new byte[mac.length+encodedData.length];
		System.arraycopy(mac,0,newResponse,0,mac.length);
		System.arraycopy(encodedData,0,newResponse,mac.length,encodedData.length);
		return newResponse;
	}
	
	
	// Convert a binary security buffer to a hex dump.
	private static String toHexString(byte[] bytes) {
		if( bytes == null || bytes.length == 0 ) { return ""; }
		return ByteUtil.toText(ByteUtil.toHex(bytes,false));
	}
	
	/**
	 * This is for debugging only. Any parse error is caught and logged, and the raw hex is always
	 * appended at the end. A null buffer makes this a no-op.
	 */
	static void appendTokenDetails(byte[] token, StringBuffer buffer) {
		if( buffer == null ) { return; }
		
		if( token == null || token.length == 0 ) {
			buffer.append("Token is empty.").append("\r\n");
			return;
		}
		// Raw NTLM token.
		else if( ByteStream.startsWith(token, ByteUtil.asciiBytes("NTLMSSP")) ) {
			buffer.append("Found NTLM token:").append("\r\n");
			buffer.append("\tLength: ").append(token.length).append("\r\n");
			
			try {
				DataBuffer tokenBuf = new NtlmBuffer(token);
				String signature = tokenBuf.readString();
				int messageType = tokenBuf.readInt();
				
				buffer.append("\tNTLMSSP Signature: " + signature).append("\r\n");
				
				if( messageType == 2 ) {
					buffer.append("\tNTLM Message Type: Challenge").append("\r\n");
					short targetNameLength = tokenBuf.readShort();
					short targetNameMaxLength = tokenBuf.readShort();
					int targetNameOffset = tokenBuf.readInt();
					int serverFlags = tokenBuf.readInt();
					buffer.append("\tFlags: ").append(ByteUtil.intToHex(serverFlags)).append("\r\n");
					// Target name is Unicode if negotiated (0x1).
					String charset = "ASCII";
					if( (serverFlags & 0x1) == 0x1 ) {
						charset = "UTF-16LE";
					}
					NtlmAuthenticator.appendStringField("Target Name: ", tokenBuf, targetNameOffset, targetNameLength, targetNameMaxLength, charset, buffer);
					
					byte[] challenge = tokenBuf.readBytes(8);
					buffer.append("\tChallenge: ").append(ByteUtil.toText(ByteEncoder.encode(challenge,true))).append("\r\n");
					
					// Check for reserved bytes.
					if( (serverFlags & 0x4000) == 0x4000 ) {
						byte[] reserved = tokenBuf.readBytes(8);
						buffer.append("\tReserved: ").append(ByteUtil.toText(ByteEncoder.encode(reserved,true))).append("\r\n");
					}
					
					// Check for AV_PAIRs in Target Info.
					if( (serverFlags & 0x800000) == 0x800000 ) {
						short len = tokenBuf.readShort();
						short maxLen = tokenBuf.readShort();
						int offset = tokenBuf.readInt();

						if( len > 0 ) {
							// Use the smaller of length and max length.
							int realLen = len < maxLen ? (int)len : (int)maxLen;
							byte[] fields = tokenBuf.bytesAt(offset, realLen);
							
							buffer.append("\tTarget Information: ");
							NtlmBuffer targetInfoBuf = new NtlmBuffer(fields);
							
							// Parse target info.
							AvPair pair = new AvPair(targetInfoBuf);
							while( pair.type != 0 ) {
								buffer.append("Type: ");
								switch(pair.type ) {
									case 1: { buffer.append("1 (Server name)"); break; }
									case 2: { buffer.append("2 (Domain name)"); break; }
									case 3: { buffer.append("3 (DNS server name)"); break; }
									case 4: { buffer.append("4 (DNS domain name)"); break; }
									case 7: {buffer.append("7 (Timestamp)"); break; }
									default: { buffer.append(pair.type); break; }
								}
								String data = ByteUtil.decode(pair.value, "UTF-16LE");
								
								// Show timestamp as a date.
								if( pair.type == 7 ) {
									DataBuffer pairBuf = new NtlmBuffer(pair.encode());
									pairBuf.readBytes(4);
									// This reverses the timestamp conversion in the blob. The
									// first 4 bytes skipped are the pair's type and length.
									long timestamp = pairBuf.readLong() / 10000l - 11644473600000l;
									data = new DateUtil(timestamp).toString();
								}
								buffer.append(", Data: ").append(data);
								buffer.append("\t");
								pair = new AvPair(targetInfoBuf);
							}
							buffer.append("\r\n");
						}
					}
					
					// Check for OS version.
					if( (serverFlags & 0x2000000) == 0x2000000 ) { NtlmAuthenticator.appendOsVersion(tokenBuf, buffer); }
				}
				else if( messageType == 1 ) {
					buffer.append("\tNTLM Message Type: Negotiate").append("\r\n");
					
					// Flags.
					int clientFlags = tokenBuf.readInt();
					buffer.append("\tFlags: ").append(ByteUtil.intToHex(clientFlags)).append("\r\n");
					
					// Only a message longer than 16 bytes has the domain and workstation headers.
					if( tokenBuf.size() > 16 ) {
						short domainNameLength = tokenBuf.readShort();
						short domainNameMaxLength = tokenBuf.readShort();
						int domainNameOffset = tokenBuf.readInt();
						int endOffset = domainNameOffset;
						
						short workstationLength = tokenBuf.readShort();
						short workstationMaxLength = tokenBuf.readShort();
						int workstationOffset = tokenBuf.readInt();
						if( endOffset > workstationOffset ) { endOffset = workstationOffset; }
						
						// endOffset is the smallest payload offset. Header bytes before it, or
						// remaining bytes when both offsets are 0, are read as the version.
						if( (tokenBuf.position() < endOffset) || (endOffset <= 0 && tokenBuf.remaining() > 0) ) { NtlmAuthenticator.appendOsVersion(tokenBuf, buffer); }
						
						// Negotiate strings are decoded as ASCII to match the charset used by
						// createNegotiateMessage.
						NtlmAuthenticator.appendStringField("Supplied Domain", tokenBuf, domainNameOffset, domainNameLength, domainNameMaxLength, "ASCII", buffer);
						NtlmAuthenticator.appendStringField("Supplied Workstation", tokenBuf, workstationOffset, workstationLength, workstationMaxLength, "ASCII", buffer);
					}
				}
				else if( messageType == 3 ) {
					buffer.append("\tNTLM Message Type: Authenticate").append("\r\n");
					
					// LM response info.
					short lmLength = tokenBuf.readShort();
					short lmMaxLength = tokenBuf.readShort();
					int lmResponseOffset = tokenBuf.readInt();
					int endOffset = lmResponseOffset;
					
					short ntLength = tokenBuf.readShort();
					short ntMaxLength = tokenBuf.readShort();
					int ntResponseOffset = tokenBuf.readInt();
					if( endOffset > ntResponseOffset ) { endOffset = ntResponseOffset; }

					short domainNameLength = tokenBuf.readShort();
					short domainNameMaxLength = tokenBuf.readShort();
					int domainNameOffset = tokenBuf.readInt();
					if( endOffset > domainNameOffset ) { endOffset = domainNameOffset; }
					
					short userNameLength = tokenBuf.readShort();
					short userNameMaxLength = tokenBuf.readShort();
					int userNameOffset = tokenBuf.readInt();
					if( endOffset > userNameOffset ) { endOffset = userNameOffset; }
					
					short workstationLength = tokenBuf.readShort();
					short workstationMaxLength = tokenBuf.readShort();
					int workstationOffset = tokenBuf.readInt();
					if( endOffset > workstationOffset ) { endOffset = workstationOffset; }
					
					short keyLength = 0;
					short keyMaxLength = 0;
					int keyOffset = 0;
					int clientFlags = 0;
					// The session key header and client flags are read only when header space
					// remains before the first payload, or when all offsets are 0 and bytes
					// remain.
					if( (tokenBuf.position() < endOffset) || (endOffset <= 0 && tokenBuf.remaining() > 0) ) {
						keyLength = tokenBuf.readShort();
						keyMaxLength = tokenBuf.readShort();
						keyOffset = tokenBuf.readInt();
						
						// Client flags.
						clientFlags = tokenBuf.readInt();
						buffer.append("\tFlags: ").append(ByteUtil.intToHex(clientFlags)).append("\r\n");
						
						if( (tokenBuf.position() < endOffset) || (endOffset <= 0 && tokenBuf.remaining() > 0) ) { NtlmAuthenticator.appendOsVersion(tokenBuf, buffer); }
					}
					
					String charset = "ASCII";
					if( (clientFlags & 0x1) == 0x1 ) {
						charset = "UTF-16LE";
					}
					NtlmAuthenticator.appendStringField("Domain Name", tokenBuf, domainNameOffset, domainNameLength, domainNameMaxLength, charset, buffer);
					NtlmAuthenticator.appendStringField("User", tokenBuf, userNameOffset, userNameLength, userNameMaxLength, charset, buffer);
					NtlmAuthenticator.appendStringField("Workstation", tokenBuf, workstationOffset, workstationLength, workstationMaxLength, charset, buffer);
					
					NtlmAuthenticator.appendBytesField("LM/LMv2 Response", tokenBuf, lmResponseOffset, lmLength, lmMaxLength, buffer);
					NtlmAuthenticator.appendBytesField("NTLM/NTLMv2 Response", tokenBuf, ntResponseOffset, ntLength, ntMaxLength, buffer);
					NtlmAuthenticator.appendBytesField("Session Key", tokenBuf, keyOffset, keyLength, keyMaxLength, buffer);
				}
			}
			// Reading had an error, show it.
			catch(Throwable e) {
				buffer.append("Log token error: " + EngineException.describe(e)).append("\r\n");
			}
		}
		else if( (token[0] & 0x60) == 0x60 ) {
			buffer.append("Found GSS-API token:").append("\r\n");
			try {
				DerNode derInput = new DerNode(token);
				// Skip DER header
				derInput.readHeader();
				String oid = derInput.readOid();
				
				buffer.append("\tOID: ").append(oid).append("\r\n");
				if( oid != null && oid.equals("1.3.6.1.5.5.2") ) {
					buffer.append("\tFound SPNEGO token. ");
					DerNode spnegoToken = derInput.readNode();
					// Negotiation request.
					if( spnegoToken.getTag() == 0xA0 ) {
						buffer.append("Init token (NegTokenInit):").append("\r\n");
						DerNode initTokenSequence = spnegoToken.readNode();
						while( !initTokenSequence.isEnd() ) {
							DerNode sub = initTokenSequence.readNode();
							if( sub.getTag() == 0xA0 ) {
								buffer.append("\t\tFound mech types: ").append("\r\n");
								DerNode mechTypeList = sub.readNode();
								while( !mechTypeList.isEnd() ) {
									buffer.append("\t\t\t").append(mechTypeList.readOid()).append("\r\n");
								}
							}
							else if( sub.getTag() == 0xA2 ) {
								byte[] mechToken = sub.readBytes();
								buffer.append("\t\tFound mech token, length is ").append(mechToken.length).append(".");
								if( mechToken.length > 0 && (mechToken[0] & 0x60) == 0x60 ) {
									DerNode mechTokenSequence = new DerNode(mechToken);
									mechTokenSequence.readHeader();
									String mechOid = mechTokenSequence.readOid();
									if( mechOid != null && mechOid.equals("1.2.840.113554.1.2.2") ) {
										buffer.append(" Kerberos ");
										int tokenID = mechTokenSequence.readByte();
										mechTokenSequence.readByte();
										if( tokenID == 1 ) {
											buffer.append("KRB_AP_REQ token:").append("\r\n");
											NtlmAuthenticator.appendKerberosDetails(mechTokenSequence, buffer, "\t\t\t");
										}
										else if( tokenID == 2 ) {
											buffer.append("KRB_AP_REP token:").append("\r\n");
											NtlmAuthenticator.appendKerberosDetails(mechTokenSequence, buffer, "\t\t\t");
										}
										else if( tokenID == 3 ) {
											buffer.append("KRB_ERROR token:").append("\r\n");
											NtlmAuthenticator.appendKerberosDetails(mechTokenSequence, buffer, "\t\t\t");
										}
										else {
											buffer.append("Unknown type(").append(tokenID).append(")").append("\r\n");
										}
									}
									else {
										buffer.append("\t\tUnknown mech token, OID is ").append(mechOid).append("\r\n");
									}
								}
								else {
									buffer.append("\r\n");
								}
							}
						}
					}
					// Response token.
					else if( spnegoToken.getTag() == 0xA1 ) {
						buffer.append("Response token (NegTokenTarg).").append("\r\n");
					}
					else {
						buffer.append("Unknown token type (").append(spnegoToken.getTag()).append(").").append("\r\n");
					}
				}
				else {
					buffer.append("Unknown token OID.");
				}
			}
			// Reading had an error, show it.
			catch(Throwable e) {
				buffer.append("Log token error: " + EngineException.describe(e)).append("\r\n");
			}
		}
		else {
			buffer.append("Unknown token type.").append("\r\n");
		}
		buffer.append("\tRaw Data: ").append(toHexString(token)).append("\r\n");
	}
	
	private static void appendOsVersion(DataBuffer buf, StringBuffer buffer) {
		buffer.append("\tOS Version: Version ");
		buffer.append(buf.readByte());
		buffer.append('.');
		buffer.append(buf.readByte());
		buffer.append(" (Build ");
		buffer.append(buf.readShort());
		buffer.append("); ");
		buf.readBytes(3);
		buffer.append("NTLM Current Revision ");
		buffer.append(buf.readByte()).append("\r\n");
	}
	
	private static void appendStringField(String description, DataBuffer bytes, int offset, int length, int maxLength, String charset, StringBuffer buffer) {
		// Not empty.
		if( length > 0 ) {
			// Use the smaller of length and max length.
			byte[] data = bytes.bytesAt(offset, length < maxLength ? length : maxLength);
			buffer.append( "\t" + description + ": " ).append(decodeString(data, charset)).append("\r\n");
		}
	}
	
	private static void appendBytesField(String description, DataBuffer bytes, int offset, int length, int maxLength, StringBuffer buffer) {
		// Not empty.
		if( length > 0 ) {
			// Use the smaller of length and max length.
			byte[] data = bytes.bytesAt(offset, length < maxLength ? length : maxLength);
			buffer.append( "\t" + description + ": " ).append(ByteUtil.toText(ByteUtil.toHexBlock(8,data,true))).append("\r\n");
		}
	}
	
	private static void appendKerberosDetails(DerNode derInput, StringBuffer buffer, String indentTab) {
		if( derInput == null || buffer == null ) { return; }
		if( indentTab == null ) { indentTab = ""; }
		
		DerNode tokenSequence = derInput.readNode();
		tokenSequence.readHeader();
		
		DerNode pvno = tokenSequence.readNode();
		buffer.append(indentTab).append("Pvno : ").append(pvno.readInt()).append("\r\n");
		DerNode type = tokenSequence.readNode();
		int messageType = type.readInt();
		buffer.append(indentTab).append("NSG Type : ");
		if( messageType == 14 ) {
			buffer.append("AP-REQ (14)").append("\r\n");
			
			DerNode apOptionsQ = tokenSequence.readNode();
			buffer.append(indentTab).append("APOptions: ");
			byte[] rawAPOption = apOptionsQ.readBytes();
			if( rawAPOption == null || rawAPOption.length < 4 ) {
				buffer.append("Unknown").append("\r\n");
			}
			else {
				String apOptions = "use-session-key(" + ((rawAPOption[rawAPOption.length-4] & 0x40) == 0x40 ? "1" : "0") + ") ";
				apOptions += "mutual-required(" + ((rawAPOption[rawAPOption.length-4] & 0x20) == 0x20 ? "1" : "0") + ") ";
				apOptions += ByteUtil.toText(ByteUtil.toHexBlock(8, rawAPOption, true));
				buffer.append(apOptions).append("\r\n");
			}
			
			DerNode ticketContainer = tokenSequence.readNode();
			ticketContainer = ticketContainer.readNode();
			ticketContainer.readHeader();
			DerNode ticketVersion = ticketContainer.readNode();
			buffer.append(indentTab).append("Ticket: ").append("\r\n");
			buffer.append(indentTab).append("\tTkt-vno: ").append(ticketVersion.readInt()).append("\r\n");
			
			DerNode realm = ticketContainer.readNode();
			buffer.append(indentTab).append("\tRealm: ").append(ByteUtil.bytesToString(realm.readBytes())).append("\r\n");
			
			DerNode principalName = ticketContainer.readNode();
			principalName.readHeader();
			buffer.append(indentTab).append("\tPrincipal Name: type(").append(principalName.readNode().readInt()).append(")").append("\r\n");
			DerNode nameStrings = principalName.readNode();
			nameStrings.readHeader();
			while( !nameStrings.isEnd() ) {
				buffer.append(indentTab).append("\t\tName: ").append(ByteUtil.bytesToString(nameStrings.readBytes())).append("\r\n");
			}
			DerNode encryptionData = tokenSequence.readNode();
			encryptionData = encryptionData.readNode();
			encryptionData.readHeader();
			buffer.append(indentTab).append("Authenticator Encryption Type: ").append(encryptionData.readInt()).append("\r\n");
		}
		else if( messageType == 30 ) {
			buffer.append("KRB-ERROR (30)").append("\r\n");
		}
		else {
			buffer.append("Unknown (").append(messageType).append(")").append("\r\n");
		}
	}
}
