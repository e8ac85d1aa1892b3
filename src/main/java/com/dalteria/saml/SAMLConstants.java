package com.dalteria.saml;

/**
* This file holds a constant string used for SAML security
* 
*/
public class SAMLConstants {

	public static String UID;

	static {

	    char[] value = "".toCharArray();
	    int[] mask = { 31, 12, 106, 36, 90, 116, 4 };
	    for (int index = 0; index < value.length; index++) {
	        value[index] = (char) (value[index] ^ (37 ^ mask[index % 7]));
	    }

	    UID = new String(value).intern();
	}
}
