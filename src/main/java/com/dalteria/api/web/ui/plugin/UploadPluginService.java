/*
 * Takes a multipart upload from admin roles, writes each part to a file under the collection base
 * path and unpacks it into a directory below that base. Before anything is written or extracted,
 * canonical path checks keep the target file and every archive entry inside their base directory.
 * The static pluginPath switches the request path: when it is non-null, the filename is read from
 * the part headers and checked for the archive suffix; when it is null, those steps are skipped.
 * The messages table is filled once at class load and supplies the header names, suffix, directory
 * name and response texts.
 */
package com.dalteria.api.web.ui.plugin;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Path("v1/plugin")
public class UploadPluginService {

    /**
     * Holds eight strings decoded at class load. Their roles come from how they are used: [0] a
     * header name, [1] the accepted file suffix, [2] and [4] error texts, [3] the extract
     * directory name, [5] the success text prefix, [6] the form field key, and [7] the prefix of a
     * header token.
     */
    private static final String[] messages;
    static {
        String[] messagesLocal = new String[8];
        int messagesIndex = 0;
        String messagesBlob = "";
        int blobLength = "".length();
        // pluginPath has no initializer of its own, so the value set here survives class
        // initialization. The null branch in uploadPlugin is reached only if setPluginPath(null)
        // is called later.
        setPluginPath("");
        // markerLength is the length of the first chunk, and key is combined with the per-position
        // mask for every character of the first blob.
        int markerLength = 19;
        int position = -1;
        int key = 11;
        boolean lastBlob = false;
        while (true) {
            // position starts at -1 and is incremented before each read. On the first pass this
            // reads from index 0, and on later passes it skips the length character that precedes
            // each chunk.
            position++;
            char[] plainBlobChars = messagesBlob.substring(position, position + markerLength).toCharArray();
            for (int charIndex = 0; charIndex < plainBlobChars.length; charIndex++) {
                int mask;
                // The mask repeats every seven characters, and each character is XORed with key ^
                // mask. For example, with key 11 at charIndex 0, mask 37 gives 11 ^ 37 = 46.
                switch (charIndex % 7) {
                    case 0: mask = 37;
                        break;
                    case 1: mask = 6;
                        break;
                    case 2: mask = 114;
                        break;
                    case 3: mask = 94;
                        break;
                    case 4: mask = 73;
                        break;
                    case 5: mask = 86;
                        break;
                    default: mask = 7;
                        break;
                }
                plainBlobChars[charIndex] = (char) (plainBlobChars[charIndex] ^ (key ^ mask));
            }
            messagesLocal[messagesIndex++] = (new String(plainBlobChars)).intern();
            position += markerLength;
            // the character after each chunk holds the length of the next one
            if (position < blobLength) {
                markerLength = messagesBlob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            // the second blob is decoded with its own key
            messagesBlob = "";
            blobLength = "".length();
            // The reset sets up the second blob: its first chunk is 4 characters long, key 123
            // replaces 11, and lastBlob makes the loop stop once this blob is used up.
            markerLength = 4;
            position = -1;
            key = 123;
            lastBlob = true;
        }
        messages = messagesLocal;
    }
    private static String pluginPath;
    @PUT
    @Path("/upload")

    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces({MediaType.APPLICATION_JSON})
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response uploadPlugin(MultipartFormDataInput multipartFormDataInput,@QueryParam("fname") String filenameFromURI) throws DalteRiaException
    {

        CommonResponse jsonResponse = new CommonResponse();
        // The plugin path is read once per request, so a concurrent setPluginPath call does not
        // change the branch taken partway through a request.
        String pluginMode = getPluginPath();
        String filename = filenameFromURI;
        Iterator partIterator;
        Map uploadForm = multipartFormDataInput.getFormDataMap();
        // Each part under this form field is handled in turn. jsonResponse is overwritten by each
        // successful part, so the reply names the last file processed.
        List inputParts = (List)uploadForm.get(messages[6]);
        for (partIterator = inputParts.iterator();partIterator.hasNext();) {

            InputPart inputPart = (InputPart)partIterator.next();

            try
            {
                Object body;
                if (pluginMode == null) {
                    // with no plugin path set, the cast or the file creation below fails
                    body = filename;
                } else {
                    // A fname query parameter takes precedence over the header. Otherwise the name
                    // comes from the header token that starts with messages[7], and the value
                    // after the split is used.
                    if (filename == null) {
                        String[] header = ((String)inputPart.getHeaders().getFirst(messages[0])).split("");
                        for (String name : header) {
                            if(name.trim().startsWith(messages[7]))
                                filename = name.split("")[1].trim().replaceAll("","");
                        }
                    }
                    body = inputPart.getBody(java.io.InputStream.class, null);
                }
                InputStream inputStream = (InputStream) body;

                String realFilePath = filename;
                if (pluginMode != null) {
                    // Only names ending in the suffix are accepted. A name such as "../x" followed
                    // by the suffix canonicalizes outside the base path, so isInside rejects it.
                    if(isZipFile(filename)) {
                        realFilePath = (new StringBuilder()).append(CollectionManager.getRealBasePath()).append(File.separator).append(filename).toString();
                        if (!isInside(new File(CollectionManager.getRealBasePath()), new File(realFilePath)))
                            throw new DalteRiaException(messages[4]);
                    }
                    else
                        throw new DalteRiaException(messages[4]);
                }
                File filedir = new File(realFilePath);
                // try-with-resources closes the output stream, so the file is fully written before
                // ZipFile opens it.
                try (FileOutputStream outputStream = new FileOutputStream(filedir)) {
                    IOUtils.copy(inputStream,outputStream);
                }
                ZipFile zipFile = new ZipFile(realFilePath);
                // Archives are extracted into base path / messages[3] / for every upload, whatever
                // the uploaded file's name.
                String extractPath = (new StringBuilder()).append(CollectionManager.getRealBasePath()).append(File.separator).append(messages[3]).append(File.separator).toString();
                File extractDir = new File(extractPath);
                for (FileHeader fileHeader : zipFile.getFileHeaders()) {
                    // Every entry is checked before extractAll runs. One entry whose resolved path
                    // escapes the extract directory stops the whole extraction before any file is
                    // unpacked.
                    if (!isInside(extractDir, new File(extractDir, fileHeader.getFileName())))
                        throw new DalteRiaException(messages[2]);
                }
                zipFile.extractAll(extractPath);
                jsonResponse = new CommonResponse(200,(new StringBuilder()).append(messages[5]).append(filename).append(" ").toString(),true);
            }
            catch(Exception e)
            {
                // Any exception from the try block is rethrown with messages[2]. This includes the
                // DalteRiaException carrying messages[4], so callers only ever see the messages[2]
                // text.
                throw new DalteRiaException(messages[2]);
            }
        }
        return Response.status(Response.Status.OK).entity(jsonResponse).build();
    }
/**
 * getCanonicalPath resolves "." and ".." segments and symbolic links before the comparison. The
 * trailing separator stops "/data/base2/x" from matching base "/data/base". A target equal to the
 * base itself returns false.
 */
private static boolean isInside(File base, File target) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

/**
 * When a plugin path is set, a null name returns false. Otherwise the name's ending is compared
 * with messages[1], case-sensitively.
 */
private static boolean isZipFile(String fileName)
    {
        if (getPluginPath() != null && fileName == null) {
            return false;
        }
        return fileName.endsWith(messages[1]);
    }


    /**
     * The plugin path is shared by every instance and request.
     */
    public static void setPluginPath(String pluginPath) {
        UploadPluginService.pluginPath = pluginPath;
    }


    public static String getPluginPath() {
        return pluginPath;
    }

}
