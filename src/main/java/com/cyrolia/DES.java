/*
 * Encrypts and decrypts UTF-8 text with single DES in ECB mode and PKCS5 padding, with the cipher
 * bytes carried as Base64 without line breaks. Both directions build their cipher through the same
 * helper, so text encrypted with a key decrypts only with that same key.
 */
package com.cyrolia;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {
	
	public static String encryptDES(String text, String key) throws Exception{
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
	
	public static String decryptDES(String text, String key) throws Exception{
		byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(data, "UTF-8");
	}
	
	private static Cipher cipher(int mode, String key) throws Exception{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first 8 bytes of the UTF-8 key and throws if there are fewer than 8.
		cipher.init(mode, factory.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}
}
