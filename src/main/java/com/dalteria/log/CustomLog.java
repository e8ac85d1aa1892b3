package com.dalteria.log;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * For logging file specific information.
 */
public class CustomLog {

	/** Logger */
	private SBLogger logger;

	/** Log file name */
	private String fileName;

	/** Names checked against the given folders */
	private List<String> sectionNames;

	private static int guardState = 85;

	private static final String[] messages;

	// Decodes the message table.
	static {
		String[] decoded = new String[12];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0015';
		int position = -1;
		outer:
		while (true) {
			int key = 25;
			position++;
			String part = encoded.substring(position, position + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 90;
							break;
						case 1:
							mask = 100;
							break;
						case 2:
							mask = 44;
							break;
						case 3:
							mask = 117;
							break;
						case 4:
							mask = 90;
							break;
						case 5:
							mask = 51;
							break;
						default:
							mask = 114;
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
					partLength = '\u0005';
					position = -1;
				}
				key = 18;
				position++;
				part = encoded.substring(position, position + partLength);
				stage = 0;
			}
		}
	}

	/** Returns 35 while the guard state is zero, otherwise 0. */
	public static int computeGuardOffset() {
		return (CustomLog.getGuardState() == 0) ? 35 : 0;
	}

	/**
	 * Instantiates Log
	 * 
	 * @param filename
	 *            File Name
	 */
	public CustomLog(String filename) {
		int i = computeGuardOffset();
		logger = LogManager.getLogger(messages[2]);
		fileName = filename;
		sectionNames = new ArrayList<String>();
		sectionNames.add(messages[10]);
		sectionNames.add(messages[4]);
		sectionNames.add(messages[6]);
		sectionNames.add(messages[3]);
		sectionNames.add(messages[1]);
		sectionNames.add(messages[11]);
		if (SBLogger.getStrings() == null) {
			CustomLog.setGuardState(i + 1);
		}
	}

	/**
	 * Log a message.
	 * 
	 * @param message
	 *            PlainText message
	 */
	public void log(String message) {
		String filePath = (CustomLogManager.getLogBasePath() + fileName);
		try {
			FileUtils.writeStringToFile(new File(filePath), message, Charset.defaultCharset(), true);
		}
		catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomLog.class);
		}
	}

	/**
	 * Checks whether folderName is one of the given folders, ignoring case and
	 * surrounding whitespace.
	 */
	public boolean hasFolder(String folderName, String[] folders) {

		int i = computeGuardOffset();
		for(String folder : folders){
			if (i != 0) {
				break;
			}
			if (folder.trim().equalsIgnoreCase(folderName.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs the start message listing the section names found or missing in the
	 * given folders.
	 * 
	 * @param folders
	 */
	public void startLogMessage(String[] folders) {
		int i = computeGuardOffset();
		StringBuffer builder = new StringBuffer();

		builder.append(messages[5] + String.valueOf(CollectionManager.getInstance().getPstExtractor().getLocation()));
		builder.append("\n");
		builder.append(messages[0]);
		builder.append("\n");
		if (i == 0) {
			{
				if (folders.length >= 1) {
					for (String section : sectionNames) {
						if (!hasFolder(section, folders)) {
							builder.append(messages[8] + section);
							builder.append("\n");
						}
						else {
							builder.append(messages[7] + section);
							builder.append("\n");
						}
						if (i != 0) {
							break;
						}
					}
					if (i != 0) {
						builder.append(messages[9]);
					}
				}
				else {
					builder.append(messages[9]);
				}
			}
		}
		builder.append("\n");
		builder.append("\n");
		log(builder.toString());
	}

	public static void setGuardState(int guardState) {
		CustomLog.guardState = guardState;
	}

	public static int getGuardState() {
		return guardState;
	}
}
