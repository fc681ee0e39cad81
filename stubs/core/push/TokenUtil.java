/*
 * Small working replacement of the push client library core.push, used by runs and tests.
 * Token helpers: the caller stores hash(combine(token, username)).
 */
package core.push;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class TokenUtil {
	/** Separator put between token and username by {@link #combine}. */
	public static final String SEPARATOR = ":";

	private TokenUtil() {
	}

	/** Joins token and username as "token:username" (null becomes "null"). */
	public static String combine(String token, String username) {
		return token + SEPARATOR + username;
	}

	/** Lower-case hex SHA-256 of the UTF-8 bytes of value (null is hashed as ""). */
	public static String hash(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 not available", e);
		}
	}
}
