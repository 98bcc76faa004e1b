package com.solronor.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the replies of the HTTP interface: one line of Base64 holding UTF-8 JSON encrypted
 * with AES/ECB/PKCS5Padding under the key this client shares with the interface.
 */
public class CryptUtil {
	// 与HTTP接口共用的16字节密钥
	private static final String KEY = "SolronorHttpKey1";

	public String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(text.trim()));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
