package com.dalteria.util;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.ServletContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsException;
import org.semanticdesktop.aperture.extractor.ExtractorRegistry;
import org.semanticdesktop.aperture.extractor.impl.DefaultExtractorRegistry;
import org.semanticdesktop.aperture.mime.identifier.MimeTypeIdentifier;
import org.semanticdesktop.aperture.mime.identifier.magic.MagicMimeTypeIdentifier;
import org.semanticdesktop.aperture.util.IOUtil;

public class Helper {
	private static final String placeholder;
	private static final String adminUserName;
	private static String osName;
	public static MimeTypeIdentifier identifier;
	public static ExtractorRegistry extractorRegistry;
	private static SBLogger logger;
	String emptyText = "";
	private static final String[] strings;

	static {
		String[] decoded = new String[149];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0003';
		int pos = -1;
		int key = 110;
		boolean lastBlock = false;

		// the strings are stored in two masked blocks of length-prefixed chunks
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 18;
					break;
				case 1:
					mask = 48;
					break;
				case 2:
					mask = 102;
					break;
				case 3:
					mask = 6;
					break;
				case 4:
					mask = 40;
					break;
				case 5:
					mask = 21;
					break;
				default:
					mask = 30;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\u0003';
			pos = -1;
			key = 9;
			lastBlock = true;
		}
		strings = decoded;
		adminUserName = strings[78];
		placeholder = strings[16];
		osName = System.getProperty(strings[36]).toLowerCase();
		identifier = new MagicMimeTypeIdentifier();
		extractorRegistry = new DefaultExtractorRegistry();
		logger = LogManager.getLogger(strings[70]);
	}

	/**
	 * Method to get the file name from the path of a URL.
	 * 
	 * @param url URL to read the file name from
	 */
	public static String getFilename(URL url) {
		String filename = "";
		try {
			String v = url.getPath();
			int l = v.indexOf("");

			if (l > 0) {

				v = v.substring(0, l);
			}
			l = v.lastIndexOf("");
			if (l > 0) {
				if (v.length() > 1) {
					v = v.substring(l + 1, v.length());
				}
			}
			if (v.indexOf("") < 1) {
				v = "";
			}
			filename = v;
		} catch (Exception e) {

		}
		return filename;
	}

	public static String getFormatByFileName(String fileName) {
		String strMimeType = "";

		// maps the file extension to a format name
		String extension = fileName.substring(fileName.lastIndexOf("") + 1).toLowerCase().trim();
		if (extension.equals(strings[47]) || extension.equals(strings[73]))
			strMimeType = strings[67];
		else if (extension.equals(strings[33]))
			strMimeType = strings[113];
		else if (extension.equals(strings[100]))
			strMimeType = strings[134];
		else if (extension.equals(strings[107]))
			strMimeType = strings[6];
		else if (extension.equals(strings[32]) || extension.equals(strings[90]) || extension.equals(strings[106])
				|| extension.equals(strings[142]) || extension.equals(strings[74]) || extension.equals(strings[77]))
			strMimeType = strings[52];
		else if (extension.equals(strings[27]))
			strMimeType = strings[48];
		else if (extension.equals(strings[126]) || extension.equals(strings[64]) || extension.equals(strings[98])
				|| extension.equals(strings[138]) || extension.equals(strings[136]) || extension.equals(strings[97])
				|| extension.equals(strings[125]) || extension.equals(strings[66]) || extension.equals(strings[119])
				|| extension.equals(strings[3]))
			strMimeType = strings[56];
		else if (extension.equals(strings[53]) || extension.equals(strings[93]))
			strMimeType = strings[5];
		else if (extension.equals(strings[124]) || extension.equals(strings[18]) || extension.equals(strings[83])
				|| extension.equals(strings[38]) || extension.equals(strings[101]) || extension.equals(strings[25])
				|| extension.equals(strings[49]) || extension.equals(strings[37]) || extension.equals(strings[45]))
			strMimeType = strings[0];
		else if (extension.equals(strings[10]) || extension.equals(strings[114]) || extension.equals(strings[117])
				|| extension.equals(strings[143]))
			strMimeType = strings[144];
		else if (extension.equals(strings[51]))
			strMimeType = strings[85];
		else if (extension.equals(strings[135]))
			strMimeType = strings[145];
		else if (extension.equals(strings[23]))
			strMimeType = strings[133];
		else if (extension.equals(strings[2]))
			strMimeType = strings[129];
		else if (extension.equals(strings[139]))
			strMimeType = strings[9];
		else if (extension.equals(strings[71]))
			strMimeType = strings[41];
		else if (extension.equals(strings[132]))
			strMimeType = strings[57];
		else if (extension.equals(strings[21]))
			strMimeType = strings[118];
		else if (extension.equals(strings[103]))
			strMimeType = strings[14];
		else if (extension.equals(strings[17]))
			strMimeType = strings[54];
		else if (extension.equals(strings[55]))
			strMimeType = strings[147];
		else if (extension.equals(strings[122]))
			strMimeType = strings[68];
		else if (extension.equals(strings[99]))
			strMimeType = strings[96];
		else if (extension.equals(strings[31]))
			strMimeType = strings[112];
		else if (extension.equals(strings[109]))
			strMimeType = strings[108];
		else if (extension.equals(strings[87]))
			strMimeType = strings[115];
		else if (extension.equals(strings[146]))
			strMimeType = strings[43];
		else if (extension.equals(strings[24]))
			strMimeType = strings[50];
		else if (extension.equals(strings[128]))
			strMimeType = strings[86];
		else if (extension.equals(strings[105]))
			strMimeType = strings[84];
		else if (extension.equals(strings[79]))
			strMimeType = strings[82];
		else if (extension.equals(strings[20]))
			strMimeType = strings[26];
		else if (extension.equals(strings[91]))
			strMimeType = strings[131];
		else if (extension.equals(strings[94]))
			strMimeType = strings[46];
		else if (extension.equals(strings[19]))
			strMimeType = strings[11];
		else if (extension.equals(strings[58]))
			strMimeType = strings[44];
		else if (extension.equals(strings[140]))
			strMimeType = strings[127];
		else if (extension.equals(strings[59]))
			strMimeType = strings[61];
		else if (extension.equals(strings[22]))
			strMimeType = strings[120];
		else if (extension.equals(strings[95]))
			strMimeType = strings[89];
		else if (extension.equals(strings[34]))
			strMimeType = strings[148];
		else if (extension.equals(strings[28]))
			strMimeType = strings[88];
		else if (extension.equals(strings[39]))
			strMimeType = strings[81];
		else if (extension.equals(strings[15]))
			strMimeType = strings[8];
		return strMimeType;

	}

	public static String getFormat(File file) {
		String strMimeType = "";

		String fileName = file.getName();
		strMimeType = getFormatByFileName(fileName);

		if (strMimeType == null || strMimeType.equalsIgnoreCase("")) {
			try {
				if (file.isFile()) {
					try (FileInputStream is = new FileInputStream(file);
							BufferedInputStream bis = new BufferedInputStream(is)) {
						byte[] data = IOUtil.readBytes(bis, identifier.getMinArrayLength());
						String mimeType = identifier.identify(data, file.getPath(), null);
						if (mimeType.equals(strings[29])) {
							strMimeType = strings[63];
						} else if (mimeType.equals(strings[110])) {
							strMimeType = strings[102];
						}
					}
				}
			} catch (IOException e) {
				logger.errorWithClassInfo("", e, false, Helper.class);
				return "";
			} catch (NullPointerException e) {
				return "";
			}

		}

		return strMimeType;

	}

	public static String getExt(File file) {
		String extension = "";
		String fileName = file.getName();
		extension = fileName.substring(fileName.lastIndexOf("") + 1).toLowerCase().trim();
		return extension;
	}

	public static String getExt(String fileName) {
		String extension = "";
		extension = fileName.substring(fileName.lastIndexOf("") + 1).toLowerCase().trim();
		return extension;
	}

	// Digest of the input.
	public static byte[] encrypt(String input) throws Exception {
		MessageDigest md = null;
		md = MessageDigest.getInstance(strings[92]);
		md.reset();
		md.update(input.getBytes());
		byte[] output = md.digest();
		return output;
	}

	public static Date getBuildDate() {
		Date result = null;
		String strDate = strings[130];
		SimpleDateFormat df = new SimpleDateFormat(strings[141]);
		try {
			result = df.parse(strDate);
		} catch (ParseException e) {
		}
		return result;
	}

	public static String encode(byte[] input) {
		byte[] output = Base64.getMimeEncoder().encode(input);
		return new String(output);
	}

	public static boolean isReadOnly(ServletContext ctxS1) throws IOException {
		InputStream inputStream = ctxS1.getResourceAsStream(strings[75]);
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
		bufferedReader.close();
		inputStream.close();
		return true;
	}

	// Helper method to decode a Base64 string.
	public static byte[] decode(String input) {
		byte[] output = null;
		try {
			output = Base64.getMimeDecoder().decode(input);
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, Helper.class);
		}
		return output;

	}

	// Helper method to dump byte array.
	public static void dump(byte[] bstr) {

		for (int i = 0; i < bstr.length; i++) {
			if (bstr[i] < 0) {
				logger.info(Integer.toString(bstr[i] & 0xff, 16));

			} else {
				logger.info(Integer.toString(bstr[i], 16));
			}
		}

	}

	/**
	 * Method to Strip html tags
	 *
	 * @param str String to strip tags
	 */
	public static String stripTags(String str) {

		if (str != null) {
			str = str.replaceAll(strings[40], " ");
		}
		return StringEscapeUtils.unescapeXml(str);
	}

	// Helper method to compare the byte array.
	private static boolean bytesEqual(byte[] b1, byte[] b2) {
		boolean bEqual = true;
		try {
			if (b2.length == 0) {
				bEqual = false;
			}
			for (int i = 0; i < b2.length; i++) {
				byte b = b2[i];
				byte bb = b1[i];

				if (bEqual && b == bb) {
					bEqual = true;
				} else {
					bEqual = false;
				}

			}
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, Helper.class);
			bEqual = false;
		}
		return bEqual;
	}

	public static boolean comparePassword(String username, String password) {
		boolean result = false;
		try {
			String timeString = getAddedTime(username);
			String pwd = null;
			String dpassword = null;
			if (timeString == null || timeString.isEmpty()) {

				dpassword = password.trim();

				byte[] encryptedPassword = encrypt(dpassword);
				if (username.equals(strings[4])) {
					pwd = ConfigFile.getAdminPassword();
				} else {
					pwd = ConfigFile.getUserPassword(username);
				}
				byte[] fpb = decode(pwd);
				result = bytesEqual(encryptedPassword, fpb);
			} else {
				if (username.equals(adminUserName)) {
					pwd = ConfigFile.getAdminPassword();
				} else {
					pwd = ConfigFile.getUserPassword(username);
				}
				String passwrd = CollectionManager.getInstance().getAESAlgorithm().decrypt2(pwd, timeString);
				if (MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), passwrd.getBytes(StandardCharsets.UTF_8))) {
					result = true;
				}
			}
		} catch (Exception e) {
			logger.error(strings[35], e);
		}
		return result;
	}

	private static String getAddedTime(String username) {
		String timeString;
		if (username.equals(adminUserName)) {
			timeString = ConfigFile.getAdminAddedTime();

		} else {

			timeString = ConfigFile.getUserAddedTime(username);
		}
		return timeString;
	}

	public static String getVersion() {
		return strings[104];
	}

	public static String getDefaultCharset() {
		return System.getProperty(strings[111]);
	}

	/**
	 * getJVM.
	 *
	 * @return a int.
	 */
	public static int getJVM() {
		final String jvm = System.getProperty(strings[13]);
		String jvmu = jvm;
		if (jvmu == null) {
			jvmu = strings[137];
		}
		jvmu = jvmu.toUpperCase().trim();
		if (jvmu.startsWith(strings[72]) || jvmu.indexOf(strings[69]) >= 0) {
			return 101;
		} else {
			return 100;
		}
	}

	@Deprecated
	public static void setHTTPSProtocol() {
		logger.warn(strings[62]);
	}

	/*
	 * Shortens the text to a description.
	 */
	public static String getDescription(String desc) {
		if (desc.length() > 256) {
			desc = desc.substring(0, 256) + strings[76];
		}
		return desc;
	}

	/*
	 * Replaces characters that are not valid in XML with spaces.
	 */
	public static String validateText(String in) {
		int c;

		try (StringWriter out = new StringWriter(); StringReader reader = new StringReader(in)) {

			while ((c = reader.read()) != -1) {

				switch (c) {

				// tab, line feed and carriage return are kept
				case 0x09:
				case 0x0A:
				case 0x0D:
					break;
				default:
					if (!isXmlChar(c)) {
						c = 0x20;
					}
				}
				out.write(c);

			}
			in = out.toString().intern();
		}
		catch (java.io.IOException e) {
			logger.errorWithClassInfo("", e, false, Helper.class);
		}
		return in;
	}

	// XML character ranges; tab, line feed and carriage return are handled by the caller.
	private static boolean isXmlChar(int c) {
		return ((c >= 0x20 && c <= 0xd7ff) || (c >= 0xe000 && c <= 0xfffd) || (c >= 0x10000 && c <= 0x10FFFF));

	}

	public static void write(Document doc, String filename) throws IOException {

		// lets write to a file
		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer = new XMLWriter(new FileWriter(filename), format);
		writer.write(doc);

		writer.close();

	}

	public static void dumpDoc(Document doc) {
		// writes to standard output
		OutputFormat format;
		try {
			format = OutputFormat.createPrettyPrint();
			XMLWriter writer = new XMLWriter(System.out, format);
			writer.write(doc);
			writer.close();
		} catch (Exception e) {

		}

	}

	public static void write(String fileContent, String fileName) throws IOException {
		try (FileWriter fw = new FileWriter(fileName)) {

			fw.write(fileContent);

		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, Helper.class);
		}

	}

	/**
	 * Method to deflate gzipped requests.
	 *
	 * @param gzippedResponse Inputstream of the response.
	 * @return String representing the deflated response.
	 * @throws IOException File exception
	 */
	public static String deflateContent(InputStream gzippedResponse, String encoding) throws IOException {
		int size;
		final int buffSize = 10240;
		StringWriter stringWriter;
		char[] buffer = new char[buffSize];
		String content = "";
		try (InputStream compressedIn = new GZIPInputStream(gzippedResponse);

				Reader decoder = new InputStreamReader(compressedIn, encoding);) {
			stringWriter = new StringWriter();
			try {
				while ((size = decoder.read(buffer)) > 0) {
					stringWriter.write(buffer, 0, size);
				}
				content = stringWriter.toString();
			} finally {
				stringWriter.close();
			}
		}

		return content;
	}

	public static ArrayList getCategories(String category) {
		ArrayList result = new ArrayList();
		String localCat = category;
		StringTokenizer st = new StringTokenizer(localCat, "");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			result.add(token);
		}
		return result;
	}

	public static String getDateStringToIndex(File file) {

		return DateTimeUtils.formatIso(file.lastModified());

	}

	public static Date getModifiedDate(File file) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(strings[12]));
		SimpleDateFormat dateFormat = new SimpleDateFormat(strings[7], java.util.Locale.US);
		dateFormat.setCalendar(calendar);

		long modifiedTime = file.lastModified();

		return new Date(modifiedTime);

	}

	public static String getModifiedDateString(File file) {

		SimpleDateFormat dateFormat = new SimpleDateFormat(strings[1], java.util.Locale.US);

		return dateFormat.format(Helper.getModifiedDate(file));

	}

	public static String getCurrentDate() {
		return DateTimeUtils.nowUtcString();

	}

	public static String cleanXSS(String s) {
		if (s == null) {
			return null;
		} else if (s.equals("")) {
			return null;
		}
		String s1 = null;
		String cleaned = Jsoup.clean(s, Safelist.basic());
		s1 = cleaned;
		return s1;

	}

	public static String encodeHTML(final String s) {
		// keep in Java's default UCS-2
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c > 127 || c == 34 || c == 60 || c == 62 || c == 47 || c == 38) {
				sb.append(" ");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static Settings getElasticSearchSettings() {

		String workingDir = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()
				+ File.separator + strings[80];
		File file = new File(workingDir);
		Settings settings = null;
		try {
			settings = Settings.builder().loadFromPath(Paths.get(file.toURI())).build();
		} catch (SettingsException e) {
			logger.errorWithClassInfo("", e, false, Helper.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, Helper.class);
		}

		return settings;
	}

	public static boolean checkUrl(String url) {
		boolean result = false;
		String pattern = strings[65];
		Pattern r = Pattern.compile(pattern);

		Matcher m = r.matcher(url);
		if (!m.matches()) {
			result = true;
		}
		return result;
	}

	public static boolean isWindows() {
		return (osName.indexOf(strings[121]) >= 0);
	}

	public static boolean isMac() {
		return (osName.indexOf(strings[42]) >= 0);
	}

	public static boolean isUnix() {
		return (osName.indexOf(strings[60]) >= 0 || osName.indexOf(strings[123]) >= 0 || osName.indexOf(strings[116]) >= 0);

	}

	public static boolean isSolaris() {
		return (osName.indexOf(strings[30]) >= 0);

	}
}
