package com.dalteria.admin;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;

public class AWSManager {

	private static AWSManager instance = new AWSManager();
	private static final String s3KeyPrefix;
	private static final String s3KeySuffix;
	private static final String s3AccessKeyName;
	private static final String s3BucketName;
	CloseableHttpResponse response = null;
	ObjectMapper mapper = null;
	Map<String, String> responseMap = null;
	private static SBLogger logger;
	private static boolean debug;
	private static final String[] strings;

	static {
		String[] decoded = new String[25];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\t';
		int offset = -1;
		setDebug(false);
		int key = 11;
		boolean secondPart = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 14;
						break;
					case 1:
						mask = 67;
						break;
					case 2:
						mask = 88;
						break;
					case 3:
						mask = 50;
						break;
					case 4:
						mask = 120;
						break;
					case 5:
						mask = 5;
						break;
					default:
						mask = 51;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// each following chunk is prefixed by its length; a second table follows the first
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
			} else if (!secondPart) {
				packed = "";
				packedLength = "".length();
				chunkLength = '\u0005';
				offset = -1;
				key = 12;
				secondPart = true;
			} else {
				break;
			}
		}
		strings = decoded;
		String[] table = strings;
		s3BucketName = table[9];
		s3KeyPrefix = table[8];
		s3AccessKeyName = table[6];
		s3KeySuffix = table[7];
		logger = LogManager.getLogger(strings[20]);
	}

	public static AWSManager getInstance() {
		return instance;
	}

	private AWSManager() {
		mapper = new ObjectMapper();
		responseMap = new HashMap<String, String>();
	}

	private File createPayloadFile() throws IOException {
		String pattern = strings[5];
		String timestamp = (new SimpleDateFormat(pattern)).format(new Date());
		String prefix = responseMap.get(strings[0]);
		String fileTimestamp = formatTimestamp();
		File file = File.createTempFile(prefix + "" + fileTimestamp, strings[23]);
		file.deleteOnExit();
		responseMap.put(strings[13], timestamp);

		Writer writer = new OutputStreamWriter(new FileOutputStream(file));

		try {
			writer.write(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(responseMap));
		} catch (Throwable writeError) {
			try {
				writer.close();
			} catch (Throwable closeError) {
				writeError.addSuppressed(closeError);
			}

			throw writeError;
		}

		writer.close();

		return file;
	}

	private String formatTimestamp() {
		SimpleDateFormat fmt = new SimpleDateFormat(strings[22]);
		return fmt.format(new Date());
	}

	public void writeToS3Bucket() {
		String baseName = responseMap.get(strings[2]);
		String trimmedName = baseName.replace(strings[1], "");
		String objectKey = trimmedName + "" + formatTimestamp() + strings[4];
		BasicAWSCredentials credentials = null;

		try {
			credentials = new BasicAWSCredentials(strings[16],
					CollectionManager.getInstance().getAESAlgorithm().decrypt2(strings[12], strings[18]));
		} catch (Exception e) {
			logger.error(strings[19]);
		}

		AmazonS3 s3 = new AmazonS3Client(credentials);
		s3.setRegion(Region.getRegion(Regions.US_EAST_1));

		try {
			s3.putObject(new PutObjectRequest(strings[21], objectKey, this.createPayloadFile()));
		} catch (AmazonServiceException e) {
			logger.error(strings[3] + e);
		} catch (AmazonClientException e) {
			logger.error(strings[17] + e);
		} catch (IOException e) {
			logger.error(strings[10], e);
		}
	}

	public Map<String, String> getAWSResponse() {
		HttpGet request = new HttpGet(strings[15]);
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse httpResponse = client.execute(request)) {
			if (httpResponse.getCode() == 200) {
				String body = IOUtils.toString(httpResponse.getEntity().getContent(), Charset.defaultCharset());
				responseMap = mapper.readValue(body, new StringMapTypeReference(this));
			}
		} catch (UnsupportedEncodingException e) {
			logger.error(strings[11] + e);
		} catch (ClientProtocolException e) {
			logger.error(strings[14] + e);
		} catch (IOException e) {
			logger.error(strings[24] + e);
		}

		return responseMap;
	}

	public static void setDebug(boolean debug) {
		AWSManager.debug = debug;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static boolean isLive() {
		return !isDebug();
	}

}
