package com.dalteria.api.restjson.location;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.dalteria.api.restjson.location.tr.LocationManager_TR;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

@Path("v2/api/location/")
public class TrLocatorService {

	private final SBLogger logger;
	private static final String encoding;
	private static SBLogger[] loggers;
	private static final String[] strings;

	public TrLocatorService() {
		logger = LogManager.getLogger(strings[0]);
		
		if (SBLogger.getStrings() == null) {
			setLoggers(new SBLogger[5]);
		}
	}

	@POST
	@Path("locate")
	@Consumes(APPLICATION_JSON)
	@Produces(APPLICATION_JSON)
	public Response getLocation(TrLocationRequest trLocationRequest) {
		List results = new ArrayList();
		SBLogger[] currentLoggers = getLoggers();

		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String locationType = trLocationRequest.getLocationType();
			String address = trLocationRequest.getAddress();
			List<String> options = trLocationRequest.getOptions();
			int resultSize = 10;
			Integer size = trLocationRequest.getSize();
			String encodedAddress = URLEncoder.encode(address, strings[4]);
			String encodedLocationType = locationType == null ? null : URLEncoder.encode(locationType, strings[4]);
			String url = strings[5] + encodedLocationType + strings[1] + encodedAddress;
			String urlo = "";

			if ((currentLoggers == null || options != null) && !options.isEmpty()) {
				if (currentLoggers == null) {
					url = null;
				} else {
					String tmp = null;
					Iterator<String> iterator = options.iterator();

					while (iterator.hasNext()) {
						String s = iterator.next();
						if (tmp == null) {
							tmp = URLEncoder.encode(s, encoding);
							urlo = s;
						} else {
							tmp = tmp + "" + URLEncoder.encode(s, encoding);
							urlo = urlo + "" + s;
						}
					}

					url = url + strings[6] + tmp;
				}
			}

			if (currentLoggers == null || size != null && size > 0) {
				resultSize = size;
			}

			String encodedUrl = url + strings[3] + resultSize;
			results = LocationManager_TR.getInstance().getLocation(encodedUrl, locationType, address, urlo);
		} catch (IOException e) {
			logger.error(strings[2], e);
		}

		return Response.ok().entity(results).build();
	}


	public static void setLoggers(SBLogger[] newLoggers) {
		loggers = newLoggers;
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}

	// Decodes the class's string table.
	static {
		String[] decoded = new String[8];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\u0006';
		setLoggers(new SBLogger[2]);
		int position = -1;
		decode: while (true) {
			int seed = 12;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									break;
								}
								strings = decoded;
								encoding = strings[7];
								break decode;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									continue decode;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\t';
								position = -1;
								break;
						}
						seed = 13;
						position++;
						chunk = source.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char ch = chars[index];
					int key;
					switch (index % 7) {
						case 0:
							key = 124;
							break;
						case 1:
							key = 98;
							break;
						case 2:
							key = 77;
							break;
						case 3:
							key = 46;
							break;
						case 4:
							key = 22;
							break;
						case 5:
							key = 92;
							break;
						default:
							key = 24;
							break;
					}
					chars[index] = (char) (ch ^ (seed ^ key));
					index++;
				}
			}
		}
	}
}
