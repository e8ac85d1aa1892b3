package com.dalteria.scanner.akka.business.cmis;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.cmis.CmisDocument;
import com.dalteria.util.DateTimeUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class CmisClient {

    /** Guard of the CMIS indexers (null unless set). */
    private static SBLogger[] guard;

    public static SBLogger[] getGuard() {
        return guard;
    }

    public static void setGuard(SBLogger[] value) {
        guard = value;
    }

    private static final String[] STRINGS;

    // Strings are decoded from an encoded table when the class loads
    static {
        String[] strings = new String[22];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0011';
        int position = -1;
        decode:
        while (true) {
            int key = 70;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                strings[count++] = decoded;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                STRINGS = strings;
                                break decode;
                            default:
                                strings[count++] = decoded;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue decode;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0007';
                                position = -1;
                                break;
                        }
                        key = 123;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 103;
                            break;
                        case 1:
                            mask = 122;
                            break;
                        case 2:
                            mask = 54;
                            break;
                        case 3:
                            mask = 72;
                            break;
                        case 4:
                            mask = 79;
                            break;
                        case 5:
                            mask = 126;
                            break;
                        default:
                            mask = 49;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    private final SBLogger logger=LogManager.getLogger(STRINGS[21]);
    private Session session;

    public CmisClient(Properties props, String username, String password) {

        Map<String, String> params = new HashMap<>();
    
        if (username != null) {
            params.put(STRINGS[11], username);
        }
    
        if (password != null) {
            params.put(STRINGS[4], password);
        }
    
        String url = props.getProperty(STRINGS[20],"").trim();
    
        String binding= props.getProperty(STRINGS[3],STRINGS[12]).toLowerCase();
    
        if (STRINGS[9].equals(binding)) {
            
            params.put(STRINGS[15], url);
            
            params.put(STRINGS[16], BindingType.ATOMPUB.value());
        }else {
            params.put(STRINGS[2], url);
            
            params.put(STRINGS[14], BindingType.BROWSER.value());

        }
        
      
    
        SessionFactory factory = SessionFactoryImpl.newInstance();

        // Read repository ID from properties
        String repositoryId = props.getProperty(STRINGS[1],"").trim();

        // If repository ID is not provided, get the first available repository
        if (repositoryId.isEmpty()) {
            List<Repository> repositories = factory.getRepositories(params);
            Repository repository = repositories.get(0);
            session = repository.createSession();
        } else {
            // Use the configured repository ID
            
            params.put(STRINGS[17], repositoryId);
            session = factory.createSession(params);
        }
    }

    public List<CmisDocument> queryDocuments(String query) {
        if (query == null || query.trim().isEmpty()) {
            query = STRINGS[8];
        }

        List<CmisDocument> documents = new ArrayList<>();
        for (QueryResult result : session.query(query, false)) {
            CmisDocument doc = new CmisDocument();
            doc.setObjectId(propertyAsString(result, STRINGS[13]));
            doc.setName(propertyAsString(result, STRINGS[6]));
            doc.setMimeType(propertyAsString(result, STRINGS[7]));
            
            Object size = result.getPropertyValueById(STRINGS[5]);
            doc.setSize(size instanceof Number ? ((Number) size).longValue() : 0L);
            
            doc.setCreatedBy(propertyAsString(result, STRINGS[18]));
            doc.setCreatedAt(propertyAsString(result, STRINGS[0]));
            doc.setModifiedAt(propertyAsString(result, STRINGS[10]));
            doc.setPath(propertyAsString(result, STRINGS[19]));
            documents.add(doc);
        }
        return documents;
    }

    public InputStream getContentStream(String objectId) {
        CmisObject object = session.getObject(objectId);
        if (!(object instanceof Document)) {
            return null;
        }
        Document document = (Document) object;
        ContentStream contentStream = document.getContentStream();
        return contentStream == null ? null : contentStream.getStream();
    }

    private static String propertyAsString(QueryResult result, String propertyId) {
        Object value = result.getPropertyValueById(propertyId);
        if (value == null) {
            return null;
        }
        if (value instanceof GregorianCalendar) {
            return DateTimeUtils.formatIso(DateTimeUtils.fromDate(((GregorianCalendar) value).getTime()));
        }
        return String.valueOf(value);
    }
}
