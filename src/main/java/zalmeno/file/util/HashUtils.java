/*
 * Computes a Base64 text digest of everything left in an input stream, optionally preceded by a
 * salt, with the algorithm picked by an integer code. The code is mapped to a standard algorithm
 * name in a switch. The stream is then read to its end in 1024-byte chunks, and the raw digest is
 * encoded. The caller keeps ownership of the stream, which is not closed here.
 */
package zalmeno.file.util;

import org.bouncycastle.util.encoders.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ClassUtile per la generazione di hash
 */
public class HashUtils {

	/**
	 * Codes accepted by generateHash. Any other value, such as 0 or 11, makes it throw
	 * IllegalArgumentException before any bytes are read.
	 */
	public static final int HASH_TYPE_MD4 = 1;
	public static final int HASH_TYPE_MD5 = 2;
	public static final int HASH_TYPE_RIPEMD128 = 3;
	public static final int HASH_TYPE_RIPEMD160 = 4;
	public static final int HASH_TYPE_RIPEMD256 = 5;
	public static final int HASH_TYPE_RIPEMD320 = 6;
	public static final int HASH_TYPE_SHA1 = 7;
	public static final int HASH_TYPE_SHA224 = 8;
	public static final int HASH_TYPE_SHA256 = 9;
	public static final int HASH_TYPE_SHA512 = 10;

	/**
	 * The salt goes into the digest before the stream, so the result is the hash of salt followed
	 * by stream bytes. A null salt hashes the stream alone. Names such as MD4 or RIPEMD160 resolve
	 * only if an installed provider offers them; otherwise getInstance throws
	 * NoSuchAlgorithmException.
	 */
	public static String generateHash(InputStream is, byte[] salt, int hashType)
			throws IOException, NoSuchAlgorithmException {
		String strReturn = "";
		MessageDigest digest = null;
		switch (hashType) {
		case HASH_TYPE_MD4:
			digest = MessageDigest.getInstance("MD4");
			break;
		case HASH_TYPE_MD5:
			digest = MessageDigest.getInstance("MD5");
			break;
		case HASH_TYPE_RIPEMD128:
			digest = MessageDigest.getInstance("RIPEMD128");
			break;
		case HASH_TYPE_RIPEMD160:
			digest = MessageDigest.getInstance("RIPEMD160");
			break;
		case HASH_TYPE_RIPEMD256:
			digest = MessageDigest.getInstance("RIPEMD256");
			break;
		case HASH_TYPE_RIPEMD320:
			digest = MessageDigest.getInstance("RIPEMD320");
			break;
		case HASH_TYPE_SHA1:
			digest = MessageDigest.getInstance("SHA-1");
			break;
		case HASH_TYPE_SHA224:
			digest = MessageDigest.getInstance("SHA-224");
			break;
		case HASH_TYPE_SHA256:
			digest = MessageDigest.getInstance("SHA-256");
			break;
		case HASH_TYPE_SHA512:
			digest = MessageDigest.getInstance("SHA-512");
			break;
		default:
			throw new IllegalArgumentException("hashType "
					+ Integer.toString(hashType) + " not supported");
		}

		digest.reset();
		if (salt != null)
			digest.update(salt, 0, salt.length);

		byte buf[] = new byte[1024];
		// read returns -1 only at end of stream, so the loop always consumes the whole stream.
		int letti = is.read(buf);
		while (letti != -1) {
			digest.update(buf, 0, letti);
			letti = is.read(buf);
		}

		byte[] out = new byte[digest.getDigestLength()];
		out = digest.digest();
		// For SHA-256 the 32 digest bytes fill 11 Base64 groups of 4 characters, giving 44
		// characters with one '=' of padding.
		strReturn = new String(Base64.encode(out));
		return strReturn;
	}

}
