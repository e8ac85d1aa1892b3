/*
 * Serves file downloads: a caller's key is checked, the JSON body names files, each file is
 * confined to the collection base directory, and the files are copied into a randomly named folder
 * and zipped. The caller gets back a URL to the archive. Status codes 70000 and 70020 signal a bad
 * key and a bad body or file list. A static initializer must fill the string table, the log
 * directory name and the logger before any method runs, since all paths and messages index into
 * that table.
 */
package com.dalteria.api.restjson.download;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.api.restjson.CommonServiceImpl;
import com.dalteria.api.restjson.secured.SecuredSearchImpl;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;

public class DownloadServiceImpl extends CommonServiceImpl {
	private static final String baseDirName;
	public static SBLogger sLogger;

	/** As {@link #downloadFiles(String, String, String)} with the key the request body's apikey carries. */
	public static Response downloadFiles(String json, String baseUrl) {
		// A body that fails to parse gives a null key, so the key check below rejects it with
		// 70000.
		DownloadItem item = parseItem(json);
		return downloadFiles(item == null ? null : item.getApikey(), baseUrl, json);
	}

	public static Response downloadFiles(String pkey, String baseUrl, String json){
		Response resp = null;
		DownloadItem downloadItem = null;
		// Empty and unknown keys give the same reply, so a caller cannot tell which check failed.
		if (pkey == null || pkey.isEmpty()) {
			pkey = strings[6];
			return getResponse(pkey, 70000);
		}
		if (!ConfigFile.checkPrivateKey(pkey)) {
			pkey = strings[6]; return getResponse(pkey, 70000);
		}
		downloadItem = parseItem(json);
		if (downloadItem == null){
			return getResponse(strings[7], 70020);
		}
		// An empty path list copies nothing, so the HTTP URL stays null and the call ends with
		// 70020.
		DownloadItem.DownloadURLs downloadURLs = createDownloadURL(downloadItem.getUrls(),baseUrl);
		if (downloadURLs.getHttpUrl() == null) {
			return getResponse(strings[7], 70020);
		}
		// The body is only the HTTP URL; the local archive path is not returned to the caller.
		resp = Response.status(200).entity(downloadURLs.getHttpUrl()).build();
		return resp;
	}
	private static File resolveSafeFile(String rawPath) {
        if (rawPath == null) {
            return null;
        }
        if (rawPath.trim().isEmpty()) {
            return null;
        }
        try{
        	//Normalized absolute paths
   	        File baseDir = new File(CollectionManager.getRealBasePath()).getCanonicalFile();
   	        File confDir = new File(baseDir, strings[1]).getCanonicalFile();
   	        // Canonical forms resolve ".." segments and symbolic links, so the prefix checks below
   	        // compare real locations; for example, base/x/../../etc becomes a path outside base
   	        // and is refused.
   	        File candidate = new File(rawPath).getCanonicalFile();
   	        
   	        Path baseDirPath = baseDir.toPath();
   	        Path confDirPath = confDir.toPath();
   	        Path candidatePath = candidate.toPath();
       	
   	        // Path.startsWith compares whole name elements, so a sibling such as base2 does not
   	        // pass as inside base.
   	        if (!candidatePath.startsWith(baseDirPath)) {
   	            return null;
   	        }
            // The subdirectory at strings[1] under the base is refused even though it lies inside
            // it.
            if(candidatePath.startsWith(confDirPath)) {
                return null;
            }
            // Directories and files that do not exist also return null.
            if (!candidate.isFile()) {
                return null;
            }
            
   	        return candidate;
        }
        catch(IOException ioe) {
     	   sLogger.error(strings[8]+ rawPath, ioe);
     	   return null;
        }
    }

	public static DownloadItem.DownloadURLs createDownloadURL(List<String> urls,String baseUrl){
		// Eight letters or digits from SecureRandom name a per-request folder, keeping concurrent
		// downloads apart.
		String random = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
		
		List<File> files = new ArrayList<>();
		DownloadItem.DownloadURLs itemURL = new DownloadItem.DownloadURLs();
		try{

			for(String item: urls){
				File afile = resolveSafeFile(item);
				if (afile == null) {
					sLogger.error(strings[11] + item);
					// One bad path aborts the whole request: copies made so far are deleted and
					// the empty result is returned.
					files.forEach(File::delete);
					return itemURL;
				}
				
				// Each copy goes to base/strings[5]/random/name, so two inputs with the same file
				// name overwrite each other.
				String destinationDir = CollectionManager.getRealBasePath() + File.separator + strings[5]+ File.separator + random;
				File DestinationfileURL = new File(destinationDir + File.separator + afile.getName());
				FileUtils.copyFile(afile, DestinationfileURL);
				files.add(DestinationfileURL);
			}
			if(!files.isEmpty()){
				// The archive is written inside the folder it zips, base/strings[0]/random.
				String localLink = CollectionManager.getRealBasePath() + File.separator+strings[0]+ File.separator + random+File.separator+strings[4];
				File zipsource = new File(CollectionManager.getRealBasePath() + File.separator+strings[0]+File.separator + random);
				try(ZipFile file = new ZipFile(localLink)){
					file.addFolder(zipsource);
				}
				// The URL is set only after the zip succeeds, so an IOException leaves it null.
				itemURL.setHttpUrl(baseUrl+strings[10]+File.separator+strings[0]+File.separator+random+strings[2]);
				itemURL.setLocalLink(localLink);
			}
		}catch(IOException ex){
			sLogger.error(strings[9],ex);
		}
		return itemURL;
	}

	private static DownloadItem parseItem(String item) {
		DownloadItem dItem = null;
		// Malformed JSON, a shape mismatch and I/O errors all log and yield null, which callers
		// treat as a bad body.
		ObjectMapper mapper = new ObjectMapper();
		try {
			dItem = mapper.readValue(item, DownloadItem.class);
		} catch (JsonParseException e) {
			sLogger.errorWithClassInfo("", e,false, SecuredSearchImpl.class);
		} catch (JsonMappingException e) {
			sLogger.errorWithClassInfo("", e,false, SecuredSearchImpl.class);
		} catch (IOException e) {
			sLogger.errorWithClassInfo("", e,false, SecuredSearchImpl.class);
		}
		return dItem;
	}

	private static final String[] strings;

    // Decodes the class's string table from two packed, XOR-masked sources
    static{
        String[] decoded = new String[12];
        int count = 0;
        String s = "";
        int length = "".length();
        int chunkLength = 8;
        int pos = -1;
        int key = 50;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] charArray = s.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < charArray.length; k++) {
                charArray[k] = (char) ((charArray[k]) ^ (key ^ ((k % 7) == 0 ? 11 : ((k % 7) == 1 ? 4 : ((k % 7) == 2 ? 98 : ((k % 7) == 3 ? 110 : ((k % 7) == 4 ? 55 : ((k % 7) == 5 ? 101 : 113))))))));
            }
            decoded[count++] = new String(charArray).intern();
            pos += chunkLength;
            if (pos < length) {
                // The character just after each chunk gives the next chunk's length.
                chunkLength = s.charAt(pos);
                continue;
            }
            // The second source is read once, then the loop stops.
            if (secondPart) {
                break;
            }
            s = "";
            length = "".length();
            chunkLength = 3;
            pos = -1;
            key = 79;
            secondPart = true;
        }
        strings = decoded;
        // These are assigned only after the table is filled, because both read from it.
        baseDirName = strings[0];
        sLogger =  LogManager.getLogger(strings[3]);
    }
}
