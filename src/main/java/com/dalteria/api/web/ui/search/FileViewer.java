/*
 * Serves one REST endpoint that turns a requested url and collection ID into either a streamed
 * local file or a redirect, after checking that the document belongs to the collection.
 * downloadFile resolves the collection through CollectionManager, checks the path against the
 * collection's roots through IndexerHelper, confirms indexing through hasDocument and picks a
 * header value through getContentType. Every message, header and type literal comes from STRINGS,
 * which the static block fills, so that block must finish before any method reads it. The
 * UISearchService enabled flag, read afresh in each method, switches between the file-serving path
 * and the redirect path.
 */
package com.dalteria.api.web.ui.search;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.filesystem.IndexerHelper;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Path("/v1/file")
public class FileViewer {
	private static final String ENCODING;
 private static SBLogger logger;
	/**
	 * Indices into this table are fixed positions, so adding or reordering entries in the encoded
	 * data shifts the meaning of every STRINGS[n] reference below.
	 */
	private static final String[] STRINGS;

	// Builds the string table from two encoded chunk sequences
	static {
		// The two chunk sequences must yield at most 175 entries; code below reads indices up to
		// 174, and an extra chunk would overflow the array.
		String[] decoded = new String[175];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// Only the first chunk's length is preset. Each later length is the single character just
		// before that chunk, which is why position starts at -1 and is incremented before every
		// read.
		int chunkLength = 5;
		int position = -1;
		int key = 40;
		boolean lastPart = false;
		// Each pass decodes one chunk and stores it. If data remains, the next length is read and
		// the loop continues. At the end of the first part, state is reset for the second part. At
		// the end of the second part, the loop stops.
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				// The mask cycles with period seven over a character's index within its chunk.
				// Index 8 in the first part gives 8 % 7 = 1, mask 88, so that character is XORed
				// with 40 ^ 88 = 112.
				switch (index % 7) {
					case 0:
						mask = 28;
						break;
					case 1:
						mask = 88;
						break;
					case 2:
						mask = 44;
						break;
					case 3:
						mask = 60;
						break;
					case 4:
						mask = 113;
						break;
					case 5:
						mask = 14;
						break;
					default:
						mask = 30;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Interning lets identical entries share one String instance.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			// The second part uses its own data, a first chunk length of 7 and key 123; lastPart
			// makes its end terminate the loop.
			data = "";
			dataLength = data.length();
			chunkLength = 7;
			position = -1;
			key = 123;
			lastPart = true;
		}
		// ENCODING and logger are assigned only after both parts are decoded, because they read
		// entries 16 and 83.
		STRINGS = decoded;
		ENCODING = STRINGS[16];
		logger = LogManager.getLogger(STRINGS[83]);
	}

	/**
	 * Compares the type case-insensitively against table entries in a fixed order, and the first
	 * match picks the paired value. With the service disabled, only entry 166 is recognised,
	 * mapping to entry 102. Unmatched types return an empty string, and a null type throws
	 * NullPointerException from equalsIgnoreCase.
	 */
	private static String getContentType(String type){
		boolean enabled = UISearchService.isEnabled();
		String contentType  = "";
		if (enabled) {
			if (type.equalsIgnoreCase(STRINGS[166]))
				contentType = STRINGS[109];
			else if (type.equalsIgnoreCase(STRINGS[162]))
				contentType = STRINGS[95];
			else if (type.equalsIgnoreCase(STRINGS[135]))
				contentType = STRINGS[97];
			else if (type.equalsIgnoreCase(STRINGS[0]))
				contentType = STRINGS[64];
			else if (type.equalsIgnoreCase(STRINGS[6]))
				contentType = STRINGS[36];
			else if (type.equalsIgnoreCase(STRINGS[130]))
				contentType = STRINGS[50];
			else if (type.equalsIgnoreCase(STRINGS[26]))
				contentType = STRINGS[27];
			else if (type.equalsIgnoreCase(STRINGS[42]))
				contentType = STRINGS[68];
			else if (type.equalsIgnoreCase(STRINGS[81]))
				contentType = STRINGS[54];
			else if (type.equalsIgnoreCase(STRINGS[157]))
				contentType = STRINGS[2];
			else if (type.equalsIgnoreCase(STRINGS[131]))
				contentType = STRINGS[147];
			else if (type.equalsIgnoreCase(STRINGS[117]))
				contentType = STRINGS[62];
			else if (type.equalsIgnoreCase(STRINGS[154]))
				contentType = STRINGS[72];
			else if (type.equalsIgnoreCase(STRINGS[105]))
				contentType = STRINGS[34];
			else if (type.equalsIgnoreCase(STRINGS[57]))
				contentType = STRINGS[53];
			else if (type.equalsIgnoreCase(STRINGS[120]))
				contentType = STRINGS[88];
			else if (type.equalsIgnoreCase(STRINGS[112]))
				contentType = STRINGS[152];
			else if (type.equalsIgnoreCase(STRINGS[69]))
				contentType = STRINGS[89];
			else if (type.equalsIgnoreCase(STRINGS[71]))
				contentType = STRINGS[7];
			else if (type.equalsIgnoreCase(STRINGS[96]))
				contentType = STRINGS[35];
			else if (type.equalsIgnoreCase(STRINGS[37]))
				contentType = STRINGS[148];
			else if (type.equalsIgnoreCase(STRINGS[101]))
				contentType = STRINGS[114];
			else if (type.equalsIgnoreCase(STRINGS[12]))
				contentType = STRINGS[103];
			else if (type.equalsIgnoreCase(STRINGS[77]))
				contentType = STRINGS[44];
			else if (type.equalsIgnoreCase(STRINGS[74]))
				contentType = STRINGS[142];
			else if (type.equalsIgnoreCase(STRINGS[122]))
				contentType = STRINGS[39];
			else if (type.equalsIgnoreCase(STRINGS[163]))
				contentType = STRINGS[19];
			else if (type.equalsIgnoreCase(STRINGS[73]))
				contentType = STRINGS[80];
			else if (type.equalsIgnoreCase(STRINGS[84]))
				contentType = STRINGS[63];
			else if (type.equalsIgnoreCase(STRINGS[137]))
				contentType = STRINGS[133];
			else if (type.equalsIgnoreCase(STRINGS[15]))
				contentType = STRINGS[43];
			else if (type.equalsIgnoreCase(STRINGS[13]))
				contentType = STRINGS[174];
			else if (type.equalsIgnoreCase(STRINGS[21]))
				contentType = STRINGS[67];
			else if (type.equalsIgnoreCase(STRINGS[121]))
				contentType = STRINGS[32];
			else if (type.equalsIgnoreCase(STRINGS[170]))
				contentType = STRINGS[126];
			else if (type.equalsIgnoreCase(STRINGS[8]))
				contentType = STRINGS[58];
			else if (type.equalsIgnoreCase(STRINGS[47]))
				contentType = STRINGS[159];
			else if (type.equalsIgnoreCase(STRINGS[107]))
				contentType = STRINGS[55];
			else if (type.equalsIgnoreCase(STRINGS[14]))
				contentType = STRINGS[92];
			else if (type.equalsIgnoreCase(STRINGS[141]))
				contentType = STRINGS[93];
			else if (type.equalsIgnoreCase(STRINGS[173]))
				contentType = STRINGS[115];
			else if (type.equalsIgnoreCase(STRINGS[3]))
				contentType = STRINGS[128];
			else if (type.equalsIgnoreCase(STRINGS[116]))
				contentType = STRINGS[138];
			else if (type.equalsIgnoreCase(STRINGS[111]))
				contentType = STRINGS[90];
			else if (type.equalsIgnoreCase(STRINGS[28]))
				contentType = STRINGS[150];
			else if (type.equalsIgnoreCase(STRINGS[1]))
				contentType = STRINGS[113];
			else if (type.equalsIgnoreCase(STRINGS[11]))
				contentType = STRINGS[123];
			else if (type.equalsIgnoreCase(STRINGS[100]))
				contentType = STRINGS[158];
			else if (type.equalsIgnoreCase(STRINGS[60]))
				contentType = STRINGS[168];
			else if (type.equalsIgnoreCase(STRINGS[51]))
				contentType = STRINGS[171];
			else if (type.equalsIgnoreCase(STRINGS[24]))
				contentType = STRINGS[17];
			else if (type.equalsIgnoreCase(STRINGS[76]))
				contentType = STRINGS[139];
			else if (type.equalsIgnoreCase(STRINGS[65]))
				contentType = STRINGS[4];
			else if (type.equalsIgnoreCase(STRINGS[45]))
				contentType = STRINGS[151];
			else if (type.equalsIgnoreCase(STRINGS[85]))
				contentType = STRINGS[10];
			else if (type.equalsIgnoreCase(STRINGS[108]))
				contentType = STRINGS[66];
			else if (type.equalsIgnoreCase(STRINGS[98]))
				contentType = STRINGS[70];
			else if (type.equalsIgnoreCase(STRINGS[155]))
				contentType = STRINGS[33];
			else if (type.equalsIgnoreCase(STRINGS[86]))
				contentType = STRINGS[31];
			else if (type.equalsIgnoreCase(STRINGS[82]))
				contentType = STRINGS[145];
			else if (type.equalsIgnoreCase(STRINGS[61]))
				contentType = STRINGS[161];
			else if (type.equalsIgnoreCase(STRINGS[160]))
				contentType = STRINGS[99];
			else if (type.equalsIgnoreCase(STRINGS[143]))
				contentType = STRINGS[124];
			else if (type.equalsIgnoreCase(STRINGS[79]))
				contentType = STRINGS[46];
			else if (type.equalsIgnoreCase(STRINGS[132]))
				contentType = STRINGS[22];
			else if (type.equalsIgnoreCase(STRINGS[164]))
				contentType = STRINGS[20];
			else if (type.equalsIgnoreCase(STRINGS[25]))
				contentType = STRINGS[125];
			else if (type.equalsIgnoreCase(STRINGS[153]))
				contentType = STRINGS[40];
			else if (type.equalsIgnoreCase(STRINGS[94]))
				contentType = STRINGS[169];
			else if (type.equalsIgnoreCase(STRINGS[136]))
				contentType = STRINGS[149];
			else if (type.equalsIgnoreCase(STRINGS[106]))
				contentType = STRINGS[102];
		} else if (type.equalsIgnoreCase(STRINGS[166])) {
			contentType = STRINGS[102];
		}
		// The result goes straight into a response header, so an unmatched type produces an empty
		// header value.
		return contentType;
	}

	@GET
	@Path("/download")
	@PermitAll
	public Response downloadFile(@QueryParam("url") String url, @QueryParam("col") int collectionID) throws DalteRiaException {
			boolean enabled = UISearchService.isEnabled();
			try {
				// A missing or empty url never reaches the collection lookup and ends in the error
				// response below.
				if ((!enabled || url != null) && !url.isEmpty()) {
					// An unknown collection ID yields null and is rejected immediately.
					Collection collection = CollectionManager.getInstance().getCollection(collectionID);
					if (collection == null)
						throw new DalteRiaException(STRINGS[134]);
					// When the service is disabled, the entry 49 prefix is the only thing that
					// permits a redirect.
					boolean allowed = url.startsWith(STRINGS[49]);
					if (enabled && !allowed && !url.startsWith(STRINGS[78])) {
						url = url.replace("", STRINGS[75]);
						int collectionType = collection.getCollectionType();
						boolean isContain;
						// Collection type 220 checks the path against a single fixed root, entry
						// 5. Other types use the collection's own root filters.
						if (collectionType == 220)
							isContain = IndexerHelper.exists(url.replace(STRINGS[75],
									""), new ArrayList<>(List.of(STRINGS[5])));
						else
							isContain = IndexerHelper.exists(url.replace(STRINGS[75],
									""), collection.getAllowRootFilters());
						if (!isContain)
							throw new DalteRiaException(STRINGS[18]);
						url = URLEncoder.encode(url, STRINGS[56]);
						if (!url.equals(URLDecoder.decode(url, STRINGS[16])))
							url = URLDecoder.decode(url, STRINGS[16]);
						if (collection == null)
							throw new DalteRiaException(STRINGS[87] + collectionID);
						// Only collection types 100, 114 and 220 are served as files. A document
						// missing from the index gets the same message.
						if (collectionType != 100 && collectionType != 114 && collectionType != 220)
							throw new DalteRiaException(STRINGS[23]);
						if (!hasDocument(url, collection))
							throw new DalteRiaException(STRINGS[23]);
						// The document UID gates the content-type lookup, which runs only for a
						// non-empty UID.
						String filename = collection.getDocumentUid(url);
						String content_type = "", filename_ = "";
						if (!filename.equals(""))
							content_type = getContentType(collection.getDocumenttype(url));
						// The attachment name is the last piece of the url after splitting, tried
						// with two separators in turn. Entry 172 is used when neither split yields
						// more than one piece.
						if (filename_ == null || filename_.equals("")) {
							if (url.split("").length > 1) {
								filename_ = url.split(
										"")[url.split("").length - 1];
							} else if (url.split(STRINGS[75]).length > 1) {
								filename_ = url.split(
										STRINGS[75])[url.split(
										STRINGS[75]).length - 1];
							} else {
								filename_ = STRINGS[172];
							}
						}
						// Each replaceAll treats its table entry as a regular expression. Six
						// patterns are removed from the url and one is replaced by a space to form
						// the filesystem path.
						File file = new File(url.replaceAll(STRINGS[52], "")
								.replaceAll(STRINGS[41], "")
								.replaceAll(STRINGS[38], "")
								.replaceAll(STRINGS[9], "")
								.replaceAll(STRINGS[129], "").replaceAll(STRINGS[140], " ")
								.replaceAll(STRINGS[59], ""));
						if (!file.exists())
							throw new DalteRiaException(STRINGS[146]);
						// Response.ok(file) lets the JAX-RS runtime write the file as the body.
						// The header named by entry 91 carries entry 156 followed by the derived
						// name.
						Response.ResponseBuilder responseBuilder = Response.ok(file);
						return responseBuilder
								.header(STRINGS[118],
										content_type)
								.header(STRINGS[91],
										STRINGS[156] + filename_)
								.build();
					}
					// With the service enabled, the prefix result is replaced by an index lookup,
					// so a prefixed url must also belong to the collection.
					if (enabled)
						allowed = hasDocument(url, collection);
					if (!allowed)
						throw new DalteRiaException(
								STRINGS[167]);
					// A url that is not a valid URI raises URISyntaxException, which is handled by
					// the first catch.
					return Response.temporaryRedirect(new URI(url)).build();
				}
				throw new DalteRiaException(STRINGS[29]);

			} catch (URISyntaxException e) {
				// Every failure in the try, including each DalteRiaException thrown above, is only
				// logged and then falls through to the shared error body.
				logger.error(STRINGS[144] , e);
			} catch (UnsupportedEncodingException e) {
				logger.error(STRINGS[165] , e);
			} catch (Exception e) {
				logger.error(STRINGS[104] , e);
			}
		// The failure is reported as BAD_REQUEST inside the CommonResponse body, while the HTTP
		// status itself is 200 from Response.ok().
		CommonResponse response = new CommonResponse(Response.Status.BAD_REQUEST.getStatusCode(), STRINGS[110],
				Boolean.valueOf(false));

		return Response.ok().entity(response).build();

	}

	/**
	 * A non-null status map for the path's UID means the collection has the document. When
	 * enabled, a miss is retried once, unless the path starts with entry 119. The retry uses the
	 * UTF-8 decoded path, normalised by File and rewritten from entry 48 to entry 30. When
	 * disabled, only the rewritten form decides. Exceptions are logged and count as not found.
	 */
	private static boolean hasDocument(String path, Collection collection) {
		String doc_path = path;
		boolean enabled = UISearchService.isEnabled();

		Map documentstatus = null;
		try {
			documentstatus = collection.getDocumentStatus(collection.getDocumentUid(doc_path));
			if (enabled) {
				if (documentstatus == null) {
					doc_path = URLDecoder.decode(path, StandardCharsets.UTF_8);
					if (!doc_path.startsWith(STRINGS[119])) {
						// new File(...).getPath() returns the path in java.io.File's normalised
						// form, removing duplicate and trailing separators before the lookup.
						doc_path = (new File(doc_path)).getPath();
						if (doc_path.indexOf("") != -1)
							doc_path = doc_path.replaceAll(STRINGS[48], STRINGS[30]);
						documentstatus = collection.getDocumentStatus(collection.getDocumentUid(doc_path));
					}
				}
			} else {
				// This overwrites the raw lookup made above, so in disabled mode only the
				// rewritten path's status is returned.
				doc_path = doc_path.replaceAll(STRINGS[48], STRINGS[30]);
				documentstatus = collection.getDocumentStatus(collection.getDocumentUid(doc_path));
			}
		} catch (Exception e) {
			logger.error(STRINGS[127] , e);
		}
		return (documentstatus != null);
	}
}
