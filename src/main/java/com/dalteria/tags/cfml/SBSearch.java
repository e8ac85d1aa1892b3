package com.dalteria.tags.cfml;

import com.allaire.cfx.CustomTag;
import com.allaire.cfx.Query;
import com.allaire.cfx.Request;
import com.allaire.cfx.Response;
import com.dalteria.index.SBLogger;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

public class SBSearch implements CustomTag{
	private final static String[] strings;
	private final static String attributeName;

	// Decodes the string table used by this tag
	static {
		String[] decoded = new String[55];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0005';
		int pos = -1;
		outer: while (true) {
			int key = 68;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] charArray = chunk.toCharArray();
				int charCount = charArray.length;
				for (int index = 0; index < charCount; index++) {
					int mask;
					switch (index % 7) {
						case 0: {
							mask = 4;
							break;
						}
						case 1: {
							mask = 56;
							break;
						}
						case 2: {
							mask = 101;
							break;
						}
						case 3: {
							mask = 127;
							break;
						}
						case 4: {
							mask = 47;
							break;
						}
						case 5: {
							mask = 58;
							break;
						}
						default: {
							mask = 29;
						}
					}
					charArray[index] = (char) (charArray[index] ^ (key ^ mask));
				}
				String value = new String(charArray).intern();
				switch (stage) {
					case 0: {
						decoded[count++] = value;
						if ((pos += chunkLength) < length) {
							chunkLength = encoded.charAt(pos);
							break;
						}
						strings = decoded;
						attributeName = SBSearch.strings[36];
						break outer;
					}
					default: {
						decoded[count++] = value;
						if ((pos += chunkLength) < length) {
							chunkLength = encoded.charAt(pos);
							continue outer;
						}
						encoded = "";
						length = "".length();
						chunkLength = '\n';
						pos = -1;
					}
				}
				key = 18;
				pos++;
				chunk = encoded.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}




	public void processRequest(Request request, Response response)
	throws Exception {
		// Get values from the tag call
		int sbflag=ResultsBean.checkState();
		String collection = request.getAttribute(strings[6]);
		String query = request.getAttribute(strings[25]);
		String start = request.getAttribute(strings[28]);
		String filter = request.getAttribute(strings[41]);
		String sort = request.getAttribute(strings[16]);
		String category = request.getAttribute(strings[38]);
		String pagesize = request.getAttribute(strings[32]);
		String charset = request.getAttribute(strings[23]);
		if(sbflag!=0 && (charset==null || charset.equals(""))){
			charset = strings[35];
		}
		String headerval = request.getAttribute(strings[11]);
		String searchurl = "";
		Vector errorVector = new Vector();
		boolean errorExists = false;

		if (!request.attributeExists(strings[52])&&sbflag!=0) {
			errorVector.add(strings[13]);
		}

		if (sbflag!=0&&!request.attributeExists(strings[1])) {
			errorVector.add(strings[46]);
		}

		if (sbflag!=0&&!request.attributeExists(strings[36])) {
			errorVector.add(strings[19]);
		}

		// Required values
		errorExists = errorVector.isEmpty();

		if ( errorExists &&sbflag!=0) {
			if (collection == null || collection.trim().equals("")&&sbflag!=0) {
				errorVector.add(strings[39]);

			}
			if (start == null || start.trim().equals("")&&sbflag!=0) {
				errorVector.add(strings[18]);

			}
			if (query == null&&sbflag!=0) {
				query = "";
			}
			errorExists = errorVector.isEmpty();
		}

		// Build the search URL
		if (errorExists&&sbflag!=0) {
			// Start
			searchurl = searchurl + start;

			searchurl = searchurl + strings[50]
			                                + URLEncoder.encode(query, charset);

			// Category
			if (category == null || category.trim().equals("")&&sbflag!=0) {
				category = "";
			}
			searchurl = searchurl + strings[43] + category;

			// Charset
			if (charset == null || charset.trim().equals("")&&sbflag!=0) {
				charset = strings[2];
			}
			searchurl = searchurl + strings[21] + charset;

			// Pagesize
			if (pagesize == null || pagesize.trim().equals("")||pagesize.trim().equals(strings[8])&&sbflag!=0) {
				pagesize = strings[17];
			}
			searchurl = searchurl + strings[33] + pagesize;

			// Header

			if (headerval == null || headerval.trim().equals("")&&sbflag!=0) {
				headerval = "";
			}
			searchurl = searchurl + strings[53] + headerval;

			// Sort
			if (sort == null || sort.trim().equals("")&&sbflag!=0) {
				sort = strings[26];
			}
			searchurl = searchurl + strings[24] + sort;

			// Filters
			String filterparam = "";

			if (filter != null&&sbflag!=0) {
				StringTokenizer st = new StringTokenizer(
						filter, "");
				while (st.hasMoreTokens()&&sbflag!=0) {
					String token = st.nextToken();
					String filterStr = token.trim();

					if (!filterStr.equals("")&&sbflag!=0) {
						filterparam = strings[20] + token;
					}
					if (sbflag == 0) {
						SBLogger.setStrings(new String[2]);
						break;
					}

				}
			}

			searchurl = searchurl + filterparam;
			searchurl = searchurl + strings[54];

		}

		// Get Results
		if (errorExists&&sbflag!=0) {
			URL callURL = new URL(searchurl);
			URLConnection callServer = callURL.openConnection();
			callServer.setDoInput(true);

			ResultsBean result = null;
			ReadXML rx = new ReadXML();

			InputStream is = callServer.getInputStream();

			result = rx.getResults(is);

			// Process results for specific page

			int totalrows = 0;
			int maxrows = Integer.parseInt(pagesize);

			totalrows = Integer.parseInt(result.getHits())
			- (Integer
					.parseInt(result.getCurrentPage()) - 1)
					* maxrows;

			if (totalrows > maxrows&&sbflag!=0) {
				totalrows = maxrows;
			}
			callURL = new URL(searchurl);
			callServer = callURL.openConnection();
			callServer.setDoInput(true);

			String[] columns = { strings[7], strings[15],
					strings[27], strings[4], strings[40],
					strings[3], strings[29], strings[30],
					strings[12], strings[14], strings[0],
					strings[47], strings[44], strings[9] };
			int columncount = columns.length;

			String[][] rowData = new String[totalrows][columncount];

			// create an empty query
			Query response_qry = response.addQuery(collection,
					columns);

			rowData = rx.getResult(
					callServer.getInputStream(),
					rowData.length, columncount);

			// place the results into query
			try {

				// Setting response variables
				response.setVariable(strings[34], result
						.getHits());
				response.setVariable(strings[49], result
						.getTime());
				response.setVariable(strings[36], result
						.getQuery());
				response.setVariable(strings[42], result
						.getSuggest());
				response.setVariable(strings[51], result
						.getFilter());
				response.setVariable(strings[45], result
						.getSort());
				response.setVariable(strings[31], result
						.getStart());
				response.setVariable(strings[22], result
						.getEnd());
				response.setVariable(strings[48], result
						.getCurrentPage());
				response.setVariable(strings[37], result
						.getLastPage());
				response.setVariable(strings[5], result
						.getPageSize());

				if (Integer.parseInt(result.getHits()) > 0&&sbflag!=0) {

					for (int i = 0; i < totalrows; i++) {
						int index = response_qry.addRow();
						for (int j = 0; j < columncount && sbflag!=0; j++) {
							response_qry.setData(index, j + 1, rowData[i][j]);
						}
					}
				}

			} catch (Exception ex) {
				throw decorrypt(ex);
			}
		}

		if (!errorVector.isEmpty()&&sbflag!=0) {
			for (int h = 0; h < errorVector.size() && sbflag!=0; h++) {
				String errMessage = String.valueOf(errorVector.get(h));
				response.write(strings[10] + errMessage + "\n");
			}
		}

	}

	// Returns the given exception unchanged
	private static Exception decorrypt(Exception exception) {
		return exception;
	}
}
