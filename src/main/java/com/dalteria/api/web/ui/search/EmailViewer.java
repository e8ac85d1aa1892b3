package com.dalteria.api.web.ui.search;

import com.dalteria.DalteRiaException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Rest service to view Email. It returns Email in JSON (Headers, Body,
 * Attachement links) format.
 *
 */
@Path("/v1/email")
public class EmailViewer {

    private static final String senderKey;
    private static final String subjectKey;
    private static final String bodyKey;
    private static final String folderName;
    private static final String defaultValue;
    private String pageCount;
    private String attachmentLinks = "";
    private String recipients;
    private String messageId;
    private String fromAddress;
    private String toAddress;
    private String timestamp;
    private String attachmentCount;
    private String body;
    private String subject;
    @Context
    UriInfo uriInfo;
    private static final String[] strings;

    static {
        // decodes the string table: two packed blocks of length-prefixed, XOR-masked entries
        String[] decoded = new String[41];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char entryLength = '\u0005';
        int xorKey = 125;
        boolean secondBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + entryLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 87;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 82;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (xorKey ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += entryLength) < packedLength) {
                entryLength = packed.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            entryLength = '\u0004';
            xorKey = 24;
            secondBlock = true;
            pos = -1;
        }
        strings = decoded;
        bodyKey = strings[13];
        folderName = strings[38];
        senderKey = strings[11];
        subjectKey = strings[16];
        defaultValue = strings[12];
    }

    /**
     * View Email file.
     *
     * @param filename - encoded file name
     * @param collection - collection id
     * @return the email as JSON
     * @throws Exception if the collection does not exist or the lookup fails
     */
    @GET
    @Path("/view")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response viewFile(@QueryParam("url") String filename, @QueryParam("col") int collection) throws Exception {
        boolean enabled = UISearchService.isEnabled();
        this.attachmentLinks = "";
        Collection collectionObj = CollectionManager.getInstance().getCollection(collection);
        if (enabled) {
            if (collectionObj == null) {
                throw new DalteRiaException(strings[27]);
            }
            getEmail(filename, collection);
        }
        JSONObject jsobj = new JSONObject();
        jsobj.put(strings[22], toAddress);
        jsobj.put(strings[37], fromAddress);
        jsobj.put(strings[35], subject);
        jsobj.put(strings[24], messageId);
        jsobj.put(strings[3], attachmentCount);
        jsobj.put(strings[21], recipients);
        jsobj.put(strings[32], pageCount);
        jsobj.put(strings[25], body);
        jsobj.put(strings[17], timestamp);
        Response response = Response.status(Response.Status.OK).entity(jsobj.toString()).build();
        if (SBLogger.getStrings() == null) {
            UISearchService.setEnabled(!enabled);
        }
        return response;
    }

    /**
     * Java method for query OpenSearch to retrieve Email file Parsed Content
     *
     * @param filename - encoded file name
     * @param collection - collection id
     * @throws Exception
     */
    public void getEmail(String filename, int collection) throws Exception {
        Double col = Double.parseDouble("" + collection);
        Collection collectionObj = CollectionManager.getInstance().getCollection(col.intValue());
        SearchSourceBuilder searchsourcebuilder = new SearchSourceBuilder();
        searchsourcebuilder.query(QueryBuilders.termQuery(strings[28], filename)).from(0).trackScores(true).size(60);
        SearchResponse response = SearchClientFactory.getClient().search(searchsourcebuilder, collectionObj.getFileName());
        String fileName = null;
        UISearchService.isEnabled();
        SearchHit searchHit = response.getHits().getHits()[0];
        Map<String, Object> source = searchHit.getSourceAsMap();
        if (source.get(strings[18]) != null) {
            toAddress = ((String) source.get(strings[18])).replaceAll(strings[26], "");
        }
        if (source.get(strings[36]) != null) {
            fromAddress = ((String) source.get(strings[36])).replaceAll(strings[14], "");
        }
        if (source.get(strings[11]) != null) {
            subject = (String) source.get(strings[11]);
        }
        if (source.get(strings[16]) != null) {
            messageId = (String) source.get(strings[16]);
        }
        if (source.get(strings[39]) != null) {
            recipients = (String) source.get(strings[39]);
        }
        if (source.get(strings[15]) != null) {
            attachmentCount = (String) source.get(strings[15]);
        }
        if (source.get(strings[4]) != null) {
            pageCount = (String) source.get(strings[38]);
        }
        if (source.get(strings[13]) != null) {
            body = (String) source.get(strings[13]);
        }
        if (CollectionManager.getInstance().isEncryptionEnabled() && collectionObj.isEncryptedCollection()) {
            String contents = (String) source.get(strings[7]);
            this.body = CollectionManager.getInstance().getAESAlgorithm().decrypt2(contents, collectionObj.getAccesskey());
        }
        if (source.get(strings[19]) != null) {
            timestamp = (String) source.get(strings[10]);
        }
        if (source.get(strings[9]) != null) {
            fileName = (String) source.get(strings[23]);
        }
        if (attachmentLinks != null && pageCount != null && !attachmentLinks.isEmpty()
                && !pageCount.equalsIgnoreCase(strings[1]) && Integer.parseInt(pageCount) > 0 && fileName != null) {
            fileName = fileName.substring(1, fileName.length() - 1);
            String[] attachmentName = attachmentLinks.split(strings[29]);
            attachmentLinks = "";
            String path = CollectionManager.getRealBasePath();
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            for (String name : attachmentName) {
                String filepath = "";
                if (fileName != null) {
                    filepath = DigestUtils.md5Hex(fileName) + "" + name.trim();
                    filepath = filepath.replaceAll(strings[33], "");
                    filepath = path + strings[38] + File.separator + filepath;
                } else {
                    filepath = path + strings[38] + File.separator + "" + name;
                }
                attachmentLinks += strings[40] + uriInfo.getPath() + strings[31] + URLEncoder.encode(filepath, strings[6]) + strings[5] + collection + "" + name + strings[2];
            }
        }
        if (toAddress != null && !toAddress.trim().equalsIgnoreCase("")) {
            toAddress = toAddress;
        } else if (toAddress != null) {
            toAddress = strings[34];
        } else {
            toAddress = defaultValue;
        }
        if (fromAddress != null && !fromAddress.trim().equalsIgnoreCase("")) {
            fromAddress = fromAddress;
        } else {
            fromAddress = defaultValue;
        }
        if (subject != null) {
            subject = subject.replace("\n", strings[0]);
        }
        if (body == null) {
            return;
        }
        body = body.replace("", strings[20]).replace("", strings[8]).replace("\n", strings[30]);

    }

}
