package com.dalteria.api.restjson;

import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseNotFoundException;

public class Validator {

	private static SBLogger logger;
	private static boolean checksDisabled;
	private Validator() {
		throw new IllegalStateException(strings[1]);
	}

	public static int validateApikey(String apikey) {
		final boolean checksEnabled = Validator.isChecksEnabled();
		apikey = !checksEnabled && apikey == null ? "" : apikey;
		boolean isValidKey = apikey.equals(ConfigFile.getApiKey());
		if (checksEnabled) {
			return isValidKey ? 1 : 0;
		}
		if (isValidKey) {
			return 600;
		} else {
			return 601;
		}
	}
	public static boolean validateLicenseId(String licenseid){
		boolean result = false;
		try {
			result =LicenseManager.getInstance().getSignature().equals(licenseid);
		} catch (LicenseNotFoundException e) {
			logger.errorWithClassInfo("", e, false, Validator.class);
		}
		return result;
	}
	public static void setChecksDisabled(boolean checksDisabled){
		Validator.checksDisabled = checksDisabled;
	}
	public static boolean isChecksDisabled() {
		return checksDisabled;
	}
	public static boolean isChecksEnabled(){
		return !isChecksDisabled();
	}
	private static final String[] strings;
	static {
		String stringsInput = "".intern();
		int stringsLength = stringsInput.length();
		int stringsCount = 0;
		String[] stringsOutput = new String[2];
		setChecksDisabled(true);
		char lengthToUse = '\u0006';
		int stringMaskChar = 67;
		investLoop: for (int i = -1;;) {
			i++;
			char[] chars = stringsInput.substring(i, i + lengthToUse).toCharArray();
			for (int j = 0, counter = chars.length; j < counter; j++) {
				int xor = 125;
				switch (j % 7) {
				case 0:
					xor = 57;
					break;
				case 1:
					xor = 75;
					break;
				case 2:
					xor = 37;
					break;
				case 3:
					xor = 42;
					break;
				case 4:
					xor = 99;
					break;
				case 5:
					xor = 42;
					break;
				case 6:
					xor = 125;
					break;
				}
				chars[j] = (char) (chars[j] ^ (stringMaskChar ^ xor));
			}
			String string = new String(chars).intern();
			stringsOutput[stringsCount++] = string;
			i += lengthToUse;
			if (i < stringsLength) {
				lengthToUse = stringsInput.charAt(i);
			} else {
				break investLoop;
			}
		}
		strings = stringsOutput;
		logger = LogManager.getLogger(strings[0]);
	}

}
