/*
 * Serves a GET endpoint that lists collections as JSON. It walks the collection list from the
 * CollectionManager singleton and keeps entries whose file name starts with a prefix taken from
 * the responseKeys table and whose ID lies outside 9992 to 9999. Each kept entry becomes a small
 * ordered map. The static initializer fills responseKeys during class initialization, so the table
 * is ready before the first request.
 */
package com.dalteria.api.restjson.collection;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.util.Constants;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@Path("v2/api/collections")
public class CollectionListPublicService {

	@GET
	@PermitAll
	@Produces("application/json")
	public Response listCollections() {
		List<Collection> colList = CollectionManager.getInstance().getCollectionListOnly();
		ArrayList<LinkedHashMap<String, String>> colNames = new ArrayList<>();;
		for (Collection col : colList) {
			// Null entries are skipped rather than failing the whole listing.
			if (col == null) {
				continue;
			}
			String fileName=col.getFileName();
			int colId=col.getCollectionID();
			// IDs 9992 through 9999 are excluded one by one, and a collection with a null file
			// name is also dropped. For example, ID 9991 with a matching prefix is listed, while
			// 9995 is not.
			if(fileName != null && fileName.startsWith(responseKeys[3]) && colId !=9992 && colId !=9993 && colId !=9994 && colId !=9995 && colId !=9996 && colId !=9997 && colId !=9998 && colId !=9999){
				// A LinkedHashMap keeps insertion order, so each JSON object carries name, then
				// type, then ID, under keys 0, 2 and 1 of responseKeys.
				LinkedHashMap<String, String> colValues = new LinkedHashMap<>();
				colValues.put(responseKeys[0], col.getName());
				colValues.put(responseKeys[2], Constants.getCollectionType(col.getCollectionType()));
				colValues.put(responseKeys[1], String.valueOf(colId));
				colNames.add(colValues);
			}
		}
		// When nothing matches, the body is an empty JSON array with status 200.
		return Response.status(Response.Status.OK).entity(colNames).build();
	}
	private static final String[] responseKeys;
	// Decodes the string table used by listCollections
	static{
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = 0x4;
		int pos = -1;
		decoding:
		while(true){
			int key = 107;
			pos++;
			String part = encoded.substring(pos,pos + partLength);
			int mode = -1;
			while(true){
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int charIndex;
				for(charIndex = 0;charCount > charIndex;++charIndex)
					chars[charIndex] ^= key ^ (charIndex % 7 == 0 ? 60 : charIndex % 7 == 1 ? 88 : charIndex % 7 == 2 ? 52 : charIndex % 7 == 3 ? 92 : charIndex % 7 == 4 ? 11 : charIndex % 7 == 5 ? 116 : 3);
				String value = new String(chars).intern();
				switch(mode){
					case 0: decoded[count++] = value;
						if((pos += partLength) < encodedLength){
							partLength = encoded.charAt(pos);
						}
						else{
							responseKeys = decoded;
							break decoding;
						}break;
					default: decoded[count++] = value;
						if((pos += partLength) < encodedLength){
							partLength = encoded.charAt(pos);
							continue decoding;
						}
						else{
							encoded = "";
							encodedLength = encoded.length();
							partLength = 0x4;
							pos = -1; break;
						}
				}
				key = 118;
				pos++;
				part = encoded.substring(pos,pos + partLength);
				mode = 0;
			}
		}
	}
}
