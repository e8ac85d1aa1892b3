package com.dalteria.log;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * This class manages custom log
 */
public class CustomLogManager {

	/**
	 * Logger
	 */
	private static SBLogger logger;

	private static final String[] messages;

	// Decodes the message table and creates the logger.
	static {
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0004';
		int position = -1;
		outer:
		while (true) {
			int key = 14;
			position++;
			String part = encoded.substring(position, position + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 17;
							break;
						case 1:
							mask = 21;
							break;
						case 2:
							mask = 95;
							break;
						case 3:
							mask = 72;
							break;
						case 4:
							mask = 2;
							break;
						case 5:
							mask = 37;
							break;
						default:
							mask = 37;
							break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				if (stage == 0) {
					decoded[count++] = value;
					if ((position += partLength) < encodedLength) {
						partLength = encoded.charAt(position);
					} else {
						messages = decoded;
						logger = LogManager.getLogger(messages[1]);
						break outer;
					}
				} else {
					decoded[count++] = value;
					if ((position += partLength) < encodedLength) {
						partLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					partLength = '\u0004';
					position = -1;
				}
				key = 73;
				position++;
				part = encoded.substring(position, position + partLength);
				stage = 0;
			}
		}
	}

	/**
	 * Inits log and return fileName
	 * 
	 * @param logName
	 *            Log Name
	 * @return log file name
	 */
	public static String initLog(String logName) {
		int i = CustomLog.computeGuardOffset();
		String fileName = logName + "" + getDate() + messages[0];

		String path = getLogBasePath();
		File f = new File(path);
		if(i == 0 && !f.exists()){
			f.mkdirs();
		}
		path += fileName;
		f = new File(path);
		if (i != 0 || f.exists()) {
			return fileName;
		}
		try {
			f.createNewFile();
		}
		catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomLogManager.class);
		}
		return fileName;
	}

	/**
	 * Get CustomLog object after init
	 * 
	 * @param logName
	 *            Log Name
	 * @return Custom log
	 */
	public static CustomLog getLog(String logName) {
		String fileName = initLog(logName);
		return new CustomLog(fileName);
	}

	public static String getDate() {
		return new SimpleDateFormat(messages[3]).format(new Date());
	}

	public static String getLogBasePath() {
		int i = CustomLog.getGuardState();
		String filePath = CollectionManager.getInstance().getDalteRiaConfig().getLogDirectory();
		if (i != 0) {
			if ((filePath == null) || filePath.isEmpty()) {
				filePath = CollectionManager.getRealBasePath() + File.separator + messages[2];
			}

			if (!filePath.endsWith(File.separator)) {
				filePath += File.separator;
			}
		}
		return filePath;
	}

}
