package com.dalteria.api.web.ui;

import java.util.Locale;

/**
 * The roles of the users of the administration UI, from the most to the least privileged.
 */
public enum DalteRiaUserRoles {
	SUPER_ADMIN, ADMIN, MANAGER, CONTENT_MANAGER, BUSINESS_USER;

	/** The role of the given name (case and surrounding blanks ignored), null when there is none. */
	public static DalteRiaUserRoles fromString(String role) {
		if (role == null) {
			return null;
		}
		try {
			return valueOf(role.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Holds the names of the system roles.
	 */
	public class Roles {
		public static final String SUPER_ADMIN;
		public static final String ADMIN;
		public static final String MANAGER;
		public static final String BUSINESS_USER;
		public static final String CONTENT_MANAGER;
		static {
			// Decode the role names: two encoded blocks, each made of length-prefixed chunks
			String[] data = new String[5];
			int index = 0;
			String seed = "";
			int lenSeed = seed.length();
			char chunkLen = '\u0007';
			int pos = -1;
			int key = 75;
			boolean secondBlock = false;

			pos++;
			String segment = seed.substring(pos, pos + chunkLen);
			while (true) {
				char[] chars = segment.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int mask;
					switch (i % 7) {
					case 0:
						mask = 99;
						break;
					case 1:
						mask = 4;
						break;
					case 2:
						mask = 58;
						break;
					case 3:
						mask = 54;
						break;
					case 4:
						mask = 98;
						break;
					case 5:
						mask = 110;
						break;
					default:
						mask = 49;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				String result = new String(chars).intern();
				data[index++] = result;
				pos += chunkLen;
				if (pos < lenSeed) {
					chunkLen = seed.charAt(pos);
				} else if (secondBlock) {
					break;
				} else {
					seed = "";
					lenSeed = seed.length();
					chunkLen = '\u0005';
					pos = -1;
					key = 72;
					secondBlock = true;
				}
				pos++;
				segment = seed.substring(pos, pos + chunkLen);
			}
			MANAGER = data[0];
			ADMIN = data[3];
			SUPER_ADMIN = data[1];
			CONTENT_MANAGER = data[4];
			BUSINESS_USER = data[2];
		}

		public Roles() {
		}
	}
}
