/*
 * Static helpers that split "::"-delimited strings. decrypt reads its key argument as an algorithm
 * name plus key text, Base64-decodes the input and decrypts it with a JCE Cipher.
 * createConnectInfo maps the first six fields of a plaintext string onto a ConnectInfo.
 */
package net.velritra.client.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.velritra.client.dto.ConnectInfo;

public class VelritraClientUtils {
	
	private static final String DELIMITER = "::";
	
	public static String decrypt(String key, String text) throws Exception{
		
    	String[] keys = key.split(DELIMITER);
    	String algorithm = keys[0];
		String secretKey = keys[1];
		
        // decode the base64 encoded string
        byte[] encrypted = Base64.getDecoder().decode(text);
        // construct the secret key spec
        SecretKeySpec sksSpec = new SecretKeySpec(secretKey.getBytes(), algorithm);
        // get the cipher instance and initialize
        Cipher cipher = Cipher.getInstance(algorithm);
        // The key bytes and the result string both use the platform default charset.
        cipher.init(Cipher.DECRYPT_MODE, sksSpec);
        // decrypt the string and return
        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted);
    }  
	
	public static ConnectInfo createConnectInfo(String text) {
		String[] texts = text.split(DELIMITER);
		
		ConnectInfo info = new ConnectInfo();
		info.setOneTimeToken(texts[0]);
		info.setSshHost(texts[1]);
		info.setSshUser(texts[2]);
		info.setSshPassword(texts[3]);
		// Fewer than six fields throws ArrayIndexOutOfBoundsException, and a non-numeric port
		// throws NumberFormatException.
		info.setSshPort(Integer.parseInt(texts[4]));
		info.setConnectApiUrl(texts[5]);
		
		return info;
	}
}
