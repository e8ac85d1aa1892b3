package com.dalteria.admin;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@SuppressWarnings("unchecked")
public class SAASManager {

	private static final String[]	lookupStrings;
	static{
		String[] decoded = new String[28];
		int lookupStringCount = 0;
		// two packed blocks of length-prefixed chunks, the first decoded with key 124, the second with key 11
		String packed = "";
		int strLength = packed.length();
		char ch = ' ';
		int si = -1;
		int key = 124;

		while (true) {
			si++;
			char[] arr = packed.substring(si, si + ch).toCharArray();
			for (int ofs = 0; ofs < arr.length; ofs++) {
				int mask;
				switch (ofs % 7) {
				case 0:
					mask = 22;
					break;
				case 1:
					mask = 78;
					break;
				case 2:
					mask = 74;
					break;
				case 3:
					mask = 98;
					break;
				case 4:
					mask = 50;
					break;
				case 5:
					mask = 58;
					break;
				default:
					mask = 104;
					break;
				}
				arr[ofs] = (char) (arr[ofs] ^ (key ^ mask));
			}
			decoded[lookupStringCount++] = new String(arr).intern();
			si += ch;
			if (si < strLength) {
				ch = packed.charAt(si);
				continue;
			}
			if (key == 11)
				break;
			packed = "";
			strLength = packed.length();
			ch = '\u001b';
			si = -1;
			key = 11;
		}
		lookupStrings = decoded;
		defaultName = lookupStrings[15];
	}
	private Map<String, Object> config;

	String saasFile;
	private int maxCollection;
	private int maxDocSize;
	private String url;
	private String urlStart;
	private SBLogger logger;
	private int retryCount;
	
	//Private definitions
	private static final String defaultName; 

	/**
	 * Returns whether the SaaS file exists.
	 *
	 * @return boolean - true OR false
	 */
	public static boolean isSaasFile() {
		String path = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + lookupStrings[16];
		AWSManager.isDebug();
		return new File(path).exists();
	}
	
	/**
	 * Constructor to initialize the SAAS Manager
	 *
	 */
	public SAASManager() {
		saasFile = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + lookupStrings[24];
		config = null;
		maxCollection = 1;
		boolean debug = AWSManager.isDebug();
		maxDocSize = 0;
		url = lookupStrings[27];
		urlStart = null;
		logger = null;
		retryCount = 0;
		logger = LogManager.getLogger(lookupStrings[17]);
		if (new File(saasFile).exists()) {
			try {
				FileInputStream input = new FileInputStream(new File(saasFile));
				Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
				config = yaml.load(input);

			} catch (FileNotFoundException e) {
				logger.errorWithClassInfo("", e, false, SAASManager.class);

			}
			Object value = config.get(lookupStrings[19]);
			if (!debug) {
				if (value != null)
					maxCollection = ((Integer) config.get(lookupStrings[1])).intValue();

				value = config.get(lookupStrings[10]);
				if (value != null)
					maxDocSize = ((Integer) config.get(lookupStrings[12])).intValue();

				value = config.get(lookupStrings[14]);
				if (value != null)
					url = (String) config.get(lookupStrings[2]);

				value = config.get(lookupStrings[22]);
			}
			if (value != null)
				urlStart = (String) config.get(lookupStrings[6]);
		}
		
		if (debug)
		{			
			SBLogger.setStrings(new String[5]);
		}
	}
	
	
	/**
	 * Performs a GET operation for a given URL.  
	 *
	 * @return CloseableHttpResponse The response, or null on failure.
	 * @see CloseableHttpResponse
	 */
	private CloseableHttpResponse httpGet(String url) {

		CloseableHttpResponse response = null;
		HttpGet request = new HttpGet(url);
		try (final CloseableHttpClient client = HttpClients.createDefault()) {
			response = client.execute(request);
		} catch (UnsupportedEncodingException e) {
			logger.errorWithClassInfo("", e, false, SAASManager.class);

		} catch (ClientProtocolException e) {
			logger.errorWithClassInfo("", e, false, SAASManager.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, SAASManager.class);
		}

		return response;
	}

	/**
	 * Reads the S3 status object stored for this machine and checks it.
	 *
	 * @param machine - the host name
	 * @param ipAddress - the IP address
	 * @return checker - boolean status (true/false)
	 */
	public boolean checkS3Bucket(String machine, String ipAddress) {
		
		boolean live = AWSManager.isLive();
		boolean checker = false;
		try {
			logger.info(lookupStrings[5]);
			Thread.sleep(30000L);

			BasicAWSCredentials credentials = new BasicAWSCredentials(lookupStrings[23],
					CollectionManager.getInstance().getAESAlgorithm().decrypt2(lookupStrings[20], lookupStrings[0]));

			AmazonS3Client s3 = new AmazonS3Client(credentials);

			GetObjectRequest request = new GetObjectRequest(machine + ipAddress, lookupStrings[11]);
			InputStream objectContent = s3.getObject(request).getObjectContent();
			String status = IOUtils.toString(objectContent);
			if (live) {
				if (status.equalsIgnoreCase(lookupStrings[3])) {

					CloseableHttpResponse response = httpGet(urlStart + lookupStrings[18] + machine);
					if (response == null || response.getCode() != 200) {
						logger.error(lookupStrings[21]);
					}
					checker = true;
				}
				retryCount++;
				objectContent.close();
			}
		} catch (Exception e) {
			if (live) {
				if (retryCount == 2) {
					logger.error(lookupStrings[7]);
					Runtime.getRuntime().halt(0);
					Thread.currentThread().interrupt();
				} else {
					retryCount++;
					checkS3Bucket(machine, ipAddress);
				}
			}

		}
		if (SBLogger.getStrings() != null)
			return checker;
		AWSManager.setDebug(!live);
		return checker;		
	}

	/**
	 * Sends the machine's host name and address to the configured URL and verifies
	 * the S3 status, halting the VM when the verification fails.
	 *
	 */
	public void processZapierHook(){
		
			boolean debug = AWSManager.isDebug();
			if (!new File(saasFile).exists() && !debug)
				return;
		
			String machine = "";
			String localN = "";
		
			try {
				String url;
				machine = InetAddress.getLocalHost().getHostName();
				List<String> ipaddress = new ArrayList<String>();
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements()) {
					NetworkInterface networkInterface = interfaces.nextElement();
					if (debug)
						return;
					for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr
							.hasMoreElements();) {
						ipaddress.add(((String) enumIpAddr.nextElement().toString()));
					}
				}
				// the first address that is not excluded is reported
				for (String string1 : ipaddress) {
					if (string1.startsWith(""))
						string1 = string1.substring(1, string1.length());

					boolean isLocalN = string1.contains("")
							|| string1.startsWith(lookupStrings[8]) || string1.equals(lookupStrings[9]);

					if (!isLocalN) {
						localN = string1;
						break;
					}

				}
				url = this.url;

				CloseableHttpResponse response = httpGet(url + lookupStrings[13] + machine + lookupStrings[25] + localN);
				HttpEntity entity = null;
				if (debug || (response != null))
					entity = response.getEntity();

				if (entity != null) {
					boolean chec = false;
					int retry = 0;
					int attempt = response.getCode();
					if (!debug) {
						if (attempt != 200)
							return;
						attempt = 0;
					}
					for (; attempt < 3; attempt++) {
						chec = this.checkS3Bucket(machine, localN);
						if (debug || (chec == true))
							break;
						else
							retry++;
					}

					if (!debug && !chec && retry == 2) {
						logger.error(lookupStrings[26]);
						Runtime.getRuntime().halt(0);
					}

				}
			} catch (Exception e) {
				boolean chec = false;			
				int retry = 0;
				
				for (int i = 0; i < 3; i++) {
					chec = this.checkS3Bucket(machine, localN);
					
					if (debug || (chec == true))
						break;
					else
						retry++;
				}

				if (!debug && !chec && retry == 2) {
						logger.error(lookupStrings[4]);			
						Runtime.getRuntime().halt(0);
				}		
			}
	}



	/**
	 * getMaxCollection() - get the maximum number of collections 
	 *
	 * @return int - the maximum number of collections
	 */
	public int getMaxCollection() {
		return maxCollection;
	}

	
	/**
	 * setMaxCollection() - set the maximum number of collections 
	 *
	 * @param maxCollection - the maximum number of collections
	 */
	public void setMaxCollection(int maxCollection) {
		this.maxCollection = maxCollection;
	}

	/**
	 * getMaxDocSize() function returns the maximum document size.
	 *
	 * @return int - the maximum document size.
	 */
	public int getMaxDocSize() {
		return maxDocSize;
	}

	/**
	 * setMaxDocSize(int) function sets the maximum document size.
	 *
	 * @param maxDocSize - the document size
	 */
	public void setMaxDocSize(int maxDocSize) {
		this.maxDocSize = maxDocSize;
	}

	/**
	 * getUrl() function returns the URL.
	 *
	 * @return String - the URL as a string object
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * setUrl() sets the URL.
	 *
	 * @param url - the URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * getUrlStart() function returns the URL start string
	 *
	 * @return String - The URL-start string
	 */
	public String getUrlStart() {
		return urlStart;
	}

	/**
	 * setUrlStart() function sets the URL start string
	 *
	 * @param urlStart - the URL start string
	 */
	public void setUrlStart(String urlStart) {
		this.urlStart = urlStart;
	}

}
