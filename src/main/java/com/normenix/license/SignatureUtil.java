package com.normenix.license;

import com.normenix.util.ByteHex;
import com.normenix.util.security.KeyUtil;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public class SignatureUtil {

	private static final String[] algorithms;
	
	private static final String algorithm;
	
	private SignatureUtil() {
		//empty
	}
	
	public static String sign(String data, byte[] key)
	throws GeneralSecurityException {
		String string;
		Signature signature = Signature.getInstance(algorithms[1]);
		PrivateKey privateKey = KeyUtil.getPrivate(key);
		signature.initSign(privateKey);
		signature.update(data.getBytes());
		string = ByteHex.convert(signature.sign());
		return string;
	}
	
	public static boolean verify(String data, byte[] sig,byte[] key)
		throws GeneralSecurityException {
			
			Signature signature = Signature.getInstance(algorithms[0]);
			PublicKey publicKey = KeyUtil.getPublic(key);
			signature.initVerify(publicKey);
			signature.update(data.getBytes());
			return signature.verify(sig);
	}
	
	// decodes the algorithm names
	static {
		String[] table = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0003';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 13;
						break;
					case 1:
						mask = 122;
						break;
					case 2:
						mask = 75;
						break;
					case 3:
						mask = 40;
						break;
					case 4:
						mask = 63;
						break;
					case 5:
						mask = 125;
						break;
					default:
						mask = 17;
						break;
				}
				chars[j] = (char) (chars[j] ^ (33 ^ mask));
			}
			table[count++] = new String(chars).intern();
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			break;
		}
		algorithms = table;
		algorithm = algorithms[1];
	}
}
