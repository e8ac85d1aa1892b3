package com.dalteria.api.web.ui.collection;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.restjson.mrank.MRankServiceImpl;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.util.MetadataGenerationHelper;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.URIException;
import org.apache.lucene.queryparser.flexible.standard.QueryParserUtil;
import org.apache.lucene.search.TotalHits;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.query_dsl.TermQuery;
import org.opensearch.client.opensearch.core.DeleteByQueryRequest;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

@Path("v1/collection/docs")
public class ManageDocumentsService {
    private static final String COLLECTION_NOT_FOUND_MESSAGE;
    private static final String INDEX_DATE_FIELD;
    private static final String CONTENT_FIELD;
    private static final String[] STRINGS;

    // Decodes the string table used throughout this class.
    static {
        String[] strings = new String[79];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '3';
        int position = -1;
        int seed = 52;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 31;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 71;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 41;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // the second encoded block uses another seed
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            seed = 111;
            lastPart = true;
        }
        STRINGS = strings;
        INDEX_DATE_FIELD = STRINGS[20];
        COLLECTION_NOT_FOUND_MESSAGE = STRINGS[31];
        CONTENT_FIELD = STRINGS[77];
    }

    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Produces(value={"application/json"})
    @Consumes(value={"application/json"})
    @GET
    @Path(value="/list")
    public Response listURLs(@DefaultValue(value="1") @QueryParam(value="page") int page, @QueryParam(value="col") int collectionId, @QueryParam(value="filter") String patternStr, @QueryParam(value="review") String review) throws DalteRiaException {
        if (page <= 0) {
            throw new DalteRiaException(STRINGS[53]);
        }
        Collection collection = CollectionManager.getInstance().getCollection(collectionId);
        if (collection == null) {
            throw new DalteRiaException(STRINGS[31]);
        }
        boolean reviewEnabled = false;
        try {
            Properties properties = collection.getScannerSettings();
            String setting = properties.getProperty(STRINGS[66], STRINGS[29]);
            reviewEnabled = STRINGS[34].equalsIgnoreCase(setting);
        }
        catch (Exception exception) {
            // review stays disabled when the settings cannot be read
        }
        boolean reviewRequested = STRINGS[78].equalsIgnoreCase(review);
        boolean reviewMode = reviewRequested && reviewEnabled;
        if (reviewRequested && !reviewEnabled) {
            throw new DalteRiaException(STRINGS[63]);
        }
        int pageSize = 20;
        long totalDocuments = reviewMode ? countDocuments(collection.getFileName(), patternStr, collection) : countMatchingDocuments(collection.getFileName(), patternStr, collection);
        int offset = (page - 1) * pageSize;
        long lastPage = totalDocuments % pageSize == 0L ? totalDocuments / pageSize : totalDocuments / pageSize + 1L;
        if ((long) page > lastPage && (patternStr == null || patternStr.isEmpty())) {
            return Response.status(Response.Status.OK).entity(new CommonResponse(40018, STRINGS[8], false)).build();
        }
        if (lastPage == 0L) {
            lastPage = lastPage + 1L;
        }
        List<DocumentItem> documentItems = new ArrayList<DocumentItem>();
        DocumentListItem documentListItem = new DocumentListItem();
        documentListItem.setTotalDocuments(totalDocuments);
        documentListItem.setCurrentPage(page);
        documentListItem.setLastPage(lastPage);
        if (reviewMode) {
            documentItems = searchDocuments(collection, patternStr, offset, pageSize);
        } else {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.mustNot(QueryBuilders.termQuery(STRINGS[16], STRINGS[12]));
            if (patternStr == null || patternStr.isEmpty()) {
                boolQueryBuilder.must(QueryBuilders.matchAllQuery());
            } else if (collection.getCollectionType() == 101 || collection.getCollectionType() == 113 || collection.getCollectionType() == 100 || collection.getCollectionType() == 110 || collection.getCollectionType() == 210 || collection.getCollectionType() == 221 || collection.getCollectionType() == 222 || collection.getCollectionType() == 224 || collection.getCollectionType() == 225) {
                if (patternStr.contains("")) {
                    patternStr = QueryParserUtil.escape(patternStr);
                }
                boolQueryBuilder.must(QueryBuilders.regexpQuery(STRINGS[17], patternStr + STRINGS[57]));
            } else {
                boolQueryBuilder.must(QueryBuilders.regexpQuery(STRINGS[39], patternStr + STRINGS[57]));
            }
            searchSourceBuilder.query(boolQueryBuilder);
            searchSourceBuilder.sort(STRINGS[55], SortOrder.DESC);
            searchSourceBuilder.sort(STRINGS[38], SortOrder.DESC);
            searchSourceBuilder.sort(STRINGS[42], SortOrder.DESC);
            searchSourceBuilder.from(offset);
            searchSourceBuilder.size(pageSize);
            searchSourceBuilder.fetchSource(new String[]{STRINGS[45], STRINGS[39], STRINGS[20], STRINGS[50], STRINGS[44], STRINGS[64], STRINGS[32], STRINGS[35], STRINGS[72], STRINGS[27], STRINGS[52], STRINGS[38], STRINGS[55]}, null);
            SearchResponse searchResponse = ElasticRestClient.getInstance().search(searchSourceBuilder, collection.getFileName());
            TotalHits totalHits = searchResponse.getHits().getTotalHits();
            if (totalHits != null && totalHits.value > 0L) {
                for (SearchHit searchHit : searchResponse.getHits().getHits()) {
                    DocumentItem documentItem = new DocumentItem();
                    documentItem.setCollectionID(collection.getCollectionID());
                    documentItem.setUrl((String) searchHit.getSourceAsMap().get(STRINGS[45]));
                    documentItem.setIndexDate((String) searchHit.getSourceAsMap().get(STRINGS[20]));
                    documentItem.setLastModifiedDate((String) searchHit.getSourceAsMap().get(STRINGS[74]));
                    documentItem.setUid((String) searchHit.getSourceAsMap().get(STRINGS[39]));
                    documentItem.setEncrypted(collection.isEncryptedCollection());
                    Boolean approved = (Boolean) searchHit.getSourceAsMap().get(STRINGS[38]);
                    Boolean needsReview = (Boolean) searchHit.getSourceAsMap().get(STRINGS[55]);
                    String generatedTitle = (String) searchHit.getSourceAsMap().get(STRINGS[44]);
                    String generatedDescription = (String) searchHit.getSourceAsMap().get(STRINGS[64]);
                    String topics = (String) searchHit.getSourceAsMap().get(STRINGS[32]);
                    String generatedTopics = (String) searchHit.getSourceAsMap().get(STRINGS[35]);
                    String title = (String) searchHit.getSourceAsMap().get(STRINGS[72]);
                    String description = (String) searchHit.getSourceAsMap().get(STRINGS[27]);
                    String alternateTopics = (String) searchHit.getSourceAsMap().get(STRINGS[52]);
                    documentItem.setApproved(Boolean.TRUE.equals(approved));
                    documentItem.setNeedsReview(Boolean.TRUE.equals(needsReview));
                    if (Boolean.TRUE.equals(needsReview) || Boolean.TRUE.equals(approved)) {
                        String effectiveTopics = generatedTopics != null ? generatedTopics : (topics != null ? topics : alternateTopics);
                        String effectiveTitle = generatedTitle != null ? generatedTitle : title;
                        documentItem.setGeneratedTitle(effectiveTitle);
                        String effectiveDescription = generatedDescription != null ? generatedDescription : description;
                        documentItem.setGeneratedDescription(effectiveDescription);
                        documentItem.setGeneratedTopics(effectiveTopics);
                    }
                    documentItems.add(documentItem);
                }
            }
        }
        documentListItem.setDocumentItem(documentItems);
        return Response.ok().entity(documentListItem).build();
    }

    private List<DocumentItem> searchDocuments(Collection collection, String patternStr, int offset, int pageSize) {
        List<DocumentItem> documentItems = new ArrayList<DocumentItem>();
        int batchSize = pageSize * 5;
        int from = 0;
        int added = 0;
        int skipped = 0;
        while (added < pageSize && from < 10000) {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.mustNot(QueryBuilders.termQuery(STRINGS[16], STRINGS[12]));
            if (patternStr == null || patternStr.isEmpty()) {
                boolQueryBuilder.must(QueryBuilders.matchAllQuery());
            } else if (collection.getCollectionType() == 101 || collection.getCollectionType() == 113 || collection.getCollectionType() == 100 || collection.getCollectionType() == 110 || collection.getCollectionType() == 210 || collection.getCollectionType() == 221 || collection.getCollectionType() == 222 || collection.getCollectionType() == 224 || collection.getCollectionType() == 225) {
                String str = patternStr;
                if (str.contains("")) {
                    str = QueryParserUtil.escape(patternStr);
                }
                boolQueryBuilder.must(QueryBuilders.regexpQuery(STRINGS[17], str + STRINGS[57]));
            } else {
                boolQueryBuilder.must(QueryBuilders.regexpQuery(STRINGS[39], patternStr + STRINGS[57]));
            }
            searchSourceBuilder.query(boolQueryBuilder);
            searchSourceBuilder.sort(STRINGS[55], SortOrder.DESC);
            searchSourceBuilder.sort(STRINGS[38], SortOrder.DESC);
            searchSourceBuilder.sort(STRINGS[20], SortOrder.DESC);
            searchSourceBuilder.from(from);
            searchSourceBuilder.size(batchSize);
            searchSourceBuilder.fetchSource(new String[]{STRINGS[45], STRINGS[39], STRINGS[20], STRINGS[74], STRINGS[44], STRINGS[64], STRINGS[32], STRINGS[35], STRINGS[72], STRINGS[27], STRINGS[52], STRINGS[38], STRINGS[55]}, null);
            SearchResponse searchResponse = ElasticRestClient.getInstance().search(searchSourceBuilder, collection.getFileName());
            TotalHits totalHits = searchResponse.getHits().getTotalHits();
            if (totalHits == null) {
                return documentItems;
            }
            if (totalHits.value <= 0L) {
                return documentItems;
            }
            for (SearchHit searchHit : searchResponse.getHits().getHits()) {
                String url = (String) searchHit.getSourceAsMap().get(STRINGS[45]);
                String uid = (String) searchHit.getSourceAsMap().get(STRINGS[39]);
                Boolean approved = (Boolean) searchHit.getSourceAsMap().get(STRINGS[38]);
                Boolean needsReview = (Boolean) searchHit.getSourceAsMap().get(STRINGS[55]);
                String generatedTitle = (String) searchHit.getSourceAsMap().get(STRINGS[44]);
                String generatedDescription = (String) searchHit.getSourceAsMap().get(STRINGS[64]);
                String topics = (String) searchHit.getSourceAsMap().get(STRINGS[32]);
                String generatedTopics = (String) searchHit.getSourceAsMap().get(STRINGS[35]);
                String title = (String) searchHit.getSourceAsMap().get(STRINGS[72]);
                String description = (String) searchHit.getSourceAsMap().get(STRINGS[27]);
                String alternateTopics = (String) searchHit.getSourceAsMap().get(STRINGS[52]);
                String effectiveTitle = generatedTitle != null ? generatedTitle : title;
                String effectiveDescription = generatedDescription != null ? generatedDescription : description;
                String effectiveTopics = generatedTopics != null ? generatedTopics : (topics != null ? topics : alternateTopics);
                if (!isReviewable(url, collection)) {
                    continue;
                }
                if (!hasContent(generatedTitle, generatedDescription, effectiveTopics, title, description, alternateTopics)) {
                    continue;
                }
                if (!Boolean.TRUE.equals(needsReview) && !Boolean.TRUE.equals(approved)) {
                    continue;
                }
                if (skipped >= offset) {
                    DocumentItem documentItem = new DocumentItem();
                    documentItem.setCollectionID(collection.getCollectionID());
                    documentItem.setUrl(url);
                    documentItem.setIndexDate((String) searchHit.getSourceAsMap().get(STRINGS[20]));
                    documentItem.setLastModifiedDate((String) searchHit.getSourceAsMap().get(STRINGS[74]));
                    documentItem.setUid(uid);
                    documentItem.setEncrypted(collection.isEncryptedCollection());
                    documentItem.setNeedsReview(Boolean.TRUE.equals(needsReview));
                    documentItem.setApproved(Boolean.TRUE.equals(approved));
                    documentItem.setGeneratedTitle(effectiveTitle);
                    documentItem.setGeneratedDescription(effectiveDescription);
                    documentItem.setGeneratedTopics(effectiveTopics);
                    documentItems.add(documentItem);
                    added++;
                    if (added >= pageSize) {
                        break;
                    }
                } else {
                    skipped++;
                }
            }
            if (searchResponse.getHits().getHits().length < batchSize) {
                return documentItems;
            }
            from = from + batchSize;
        }
        return documentItems;
    }

    private boolean hasContent(String generatedTitle, String generatedDescription, String generatedTopics, String title, String description, String topics) {
        boolean hasGenerated = (generatedTitle != null && !generatedTitle.trim().isEmpty())
                || (generatedDescription != null && !generatedDescription.trim().isEmpty())
                || (generatedTopics != null && !generatedTopics.trim().isEmpty());
        boolean hasOriginal = (title != null && !title.trim().isEmpty())
                || (description != null && !description.trim().isEmpty())
                || (topics != null && !topics.trim().isEmpty());
        return hasGenerated || hasOriginal;
    }

    private long countDocuments(String indexName, String patternStr, Collection collection) {
        long count = 0L;
        int batchSize = 1000;
        int from = 0;
        while (from < 50000) {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.mustNot(QueryBuilders.termQuery(STRINGS[9], STRINGS[61]));
            if (patternStr == null || patternStr.isEmpty()) {
                boolQueryBuilder.must(QueryBuilders.matchAllQuery());
            } else if (collection.getCollectionType() == 101 || collection.getCollectionType() == 113 || collection.getCollectionType() == 100 || collection.getCollectionType() == 110 || collection.getCollectionType() == 210 || collection.getCollectionType() == 221 || collection.getCollectionType() == 222 || collection.getCollectionType() == 224 || collection.getCollectionType() == 225) {
                String str = patternStr;
                if (str.contains("")) {
                    str = QueryParserUtil.escape(patternStr);
                }
                boolQueryBuilder.must(QueryBuilders.regexpQuery(STRINGS[41], str + STRINGS[36]));
            } else {
                boolQueryBuilder.must(QueryBuilders.regexpQuery(STRINGS[5], patternStr + STRINGS[57]));
            }
            searchSourceBuilder.query(boolQueryBuilder);
            searchSourceBuilder.from(from);
            searchSourceBuilder.size(batchSize);
            searchSourceBuilder.fetchSource(new String[]{STRINGS[75], STRINGS[76], STRINGS[58], STRINGS[6], STRINGS[49], STRINGS[59], STRINGS[11], STRINGS[18], STRINGS[23], STRINGS[13]}, null);
            SearchResponse searchResponse = ElasticRestClient.getInstance().search(searchSourceBuilder, indexName);
            TotalHits totalHits = searchResponse.getHits().getTotalHits();
            if (totalHits == null) {
                break;
            }
            if (totalHits.value <= 0L) {
                break;
            }
            for (SearchHit searchHit : searchResponse.getHits().getHits()) {
                String url = (String) searchHit.getSourceAsMap().get(STRINGS[45]);
                Boolean approved = (Boolean) searchHit.getSourceAsMap().get(STRINGS[38]);
                Boolean needsReview = (Boolean) searchHit.getSourceAsMap().get(STRINGS[55]);
                String generatedTitle = (String) searchHit.getSourceAsMap().get(STRINGS[44]);
                String generatedDescription = (String) searchHit.getSourceAsMap().get(STRINGS[64]);
                String topics = (String) searchHit.getSourceAsMap().get(STRINGS[32]);
                String generatedTopics = (String) searchHit.getSourceAsMap().get(STRINGS[35]);
                String title = (String) searchHit.getSourceAsMap().get(STRINGS[72]);
                String description = (String) searchHit.getSourceAsMap().get(STRINGS[27]);
                String alternateTopics = (String) searchHit.getSourceAsMap().get(STRINGS[52]);
                String effectiveTopics = generatedTopics != null ? generatedTopics : (topics != null ? topics : alternateTopics);
                if (isReviewable(url, collection)
                        && hasContent(generatedTitle, generatedDescription, effectiveTopics, title, description, alternateTopics)
                        && (Boolean.TRUE.equals(needsReview) || Boolean.TRUE.equals(approved))) {
                    count += 1L;
                }
            }
            if (searchResponse.getHits().getHits().length < batchSize) {
                break;
            }
            from += batchSize;
        }
        return count;
    }

    private boolean isReviewable(String url, Collection collection) {
        return MetadataGenerationHelper.isURLReviewable(url, collection);
    }

    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Produces(value={"application/json"})
    @Consumes(value={"application/json"})
    @POST
    @Path(value="/review/approve")
    public Response approveDocumentReview(ReviewApprovalRequest reviewApprovalRequest) throws DalteRiaException {
        if (reviewApprovalRequest == null) {
            throw new DalteRiaException(STRINGS[22]);
        }
        if (reviewApprovalRequest.getCollectionId() <= 0) {
            throw new DalteRiaException(STRINGS[70]);
        }
        if (reviewApprovalRequest.getUid() == null || reviewApprovalRequest.getUid().trim().isEmpty()) {
            throw new DalteRiaException(STRINGS[73]);
        }
        Collection collection = CollectionManager.getInstance().getCollection(reviewApprovalRequest.getCollectionId());
        if (collection == null) {
            throw new DalteRiaException(STRINGS[31]);
        }
        boolean approvalEnabled = false;
        try {
            Properties properties = collection.getScannerSettings();
            String setting = properties.getProperty(STRINGS[62], STRINGS[24]);
            approvalEnabled = STRINGS[78].equalsIgnoreCase(setting);
        }
        catch (Exception exception) {
            // approval stays disabled when the settings cannot be read
        }
        if (!approvalEnabled) {
            throw new DalteRiaException(STRINGS[56]);
        }
        try {
            XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();
            if (reviewApprovalRequest.getGeneratedTitle() != null) {
                String trimmed = reviewApprovalRequest.getGeneratedTitle().trim();
                if (!trimmed.isEmpty()) {
                    xContentBuilder.field(STRINGS[44], reviewApprovalRequest.getGeneratedTitle().trim());
                }
            }
            if (reviewApprovalRequest.getGeneratedDescription() != null) {
                String trimmed = reviewApprovalRequest.getGeneratedDescription().trim();
                if (!trimmed.isEmpty()) {
                    xContentBuilder.field(STRINGS[64], reviewApprovalRequest.getGeneratedDescription().trim());
                }
            }
            if (reviewApprovalRequest.getGeneratedTopics() != null) {
                String trimmed = reviewApprovalRequest.getGeneratedTopics().trim();
                if (!trimmed.isEmpty()) {
                    xContentBuilder.field(STRINGS[35], reviewApprovalRequest.getGeneratedTopics().trim());
                }
            }
            xContentBuilder.field(STRINGS[38], true);
            xContentBuilder.field(STRINGS[55], false);
            xContentBuilder.field(STRINGS[48], Instant.now().toString());
            xContentBuilder.endObject();
            boolean updated = ElasticRestClient.getInstance().updateDocument(collection.getFileName(), reviewApprovalRequest.getUid(), xContentBuilder);
            CommonResponse commonResponse = new CommonResponse();
            if (updated) {
                commonResponse.setStatusCode(200);
                commonResponse.setMessage(STRINGS[2]);
                commonResponse.setSuccess(true);
            } else {
                commonResponse.setStatusCode(400);
                commonResponse.setMessage(STRINGS[4]);
                commonResponse.setSuccess(false);
            }
            return Response.ok().entity(commonResponse).build();
        }
        catch (Exception exception) {
            String message = exception.getMessage();
            throw new DalteRiaException(STRINGS[71] + message);
        }
    }

    private long countMatchingDocuments(String indexName, String patternStr, Collection collection) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolQueryBuilder.mustNot(QueryBuilders.termQuery(STRINGS[16], STRINGS[12]));
        if (patternStr == null || patternStr.isEmpty()) {
            boolQueryBuilder.must(QueryBuilders.matchAllQuery());
        } else if (collection.getCollectionType() == 101 || collection.getCollectionType() == 113 || collection.getCollectionType() == 100 || collection.getCollectionType() == 110 || collection.getCollectionType() == 210 || collection.getCollectionType() == 221 || collection.getCollectionType() == 222 || collection.getCollectionType() == 224 || collection.getCollectionType() == 225) {
            boolQueryBuilder.must(QueryBuilders.regexpQuery(STRINGS[17], patternStr + STRINGS[57]));
        } else {
            boolQueryBuilder.must(QueryBuilders.regexpQuery(STRINGS[39], patternStr + STRINGS[57]));
        }
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        SearchResponse searchResponse = ElasticRestClient.getInstance().search(searchSourceBuilder, indexName);
        if (searchResponse == null) {
            return 0L;
        }
        TotalHits totalHits = searchResponse.getHits().getTotalHits();
        if (totalHits == null) {
            return 0L;
        }
        return totalHits.value;
    }

    @RolesAllowed(value={"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Produces(value={"application/json"})
    @Consumes(value={"application/json"})
    @DELETE
    @Path(value="/delete")
    public Response documentDelete(DocumentItem documentItem) throws DalteRiaException, URIException {
        Collection collection = CollectionManager.getInstance().getCollection(documentItem.getCollectionID());
        if (collection == null) {
            throw new DalteRiaException(STRINGS[31]);
        }
        if (documentItem.getUid() == null || documentItem.getUid().isEmpty()) {
            throw new DalteRiaException(STRINGS[68]);
        }
        CommonResponse commonResponse = new CommonResponse();
        if (collection.getCollectionType() == 105) {
            if (collection.deleteSingleDocumentByUid(documentItem.getUid())) {
                MRankServiceImpl.getInstance().deleteMRankCacheDocByUrlUid(collection.getName(), documentItem.getUid());
                commonResponse.setSuccess(true);
                commonResponse.setMessage(STRINGS[40]);
                commonResponse.setStatusCode(200);
            } else {
                commonResponse.setSuccess(false);
                commonResponse.setMessage(STRINGS[65]);
                commonResponse.setStatusCode(400);
            }
        } else {
            boolean deleted = ElasticRestClient.getInstance().deleteDocument(collection.getFileName(), documentItem.getUid());
            if (deleted) {
                String str = this.deleteFromIndex(documentItem.getCollectionID(), documentItem.getUid());
                MRankServiceImpl.getInstance().deleteMRankCacheDoc(collection.getName(), documentItem.getUid());
                ElasticRestClient.getInstance().deleteImageChunksFromIndex(collection.getName(), documentItem.getUid());
                commonResponse.setSuccess(true);
                commonResponse.setMessage(STRINGS[43] + str);
                commonResponse.setStatusCode(40440);
            } else {
                commonResponse.setSuccess(false);
                commonResponse.setMessage(STRINGS[69]);
                commonResponse.setStatusCode(40441);
            }
        }
        return Response.ok().entity(commonResponse).build();
    }

    private String deleteFromIndex(int collectionId, String uid) {
        try {
            DecimalFormat decimalFormat = new DecimalFormat(STRINGS[54]);
            String formattedId = decimalFormat.format(collectionId);
            String indexPrefix = STRINGS[60] + formattedId;
            String indexName = indexPrefix + STRINGS[67];
            OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
            if (client.indices().exists(existsRequest -> existsRequest.index(indexName, new String[0])).value()) {
                client.deleteByQuery(new DeleteByQueryRequest.Builder().index(indexName, new String[0]).query(new TermQuery.Builder().field(STRINGS[19]).value(FieldValue.of(uid)).build()._toQuery()).build());
                return STRINGS[7] + uid + STRINGS[14];
            }
            return STRINGS[51];
        }
        catch (Exception exception) {
            String message = exception.getMessage();
            return STRINGS[15] + message;
        }
    }

    @RolesAllowed(value={"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    @Produces(value={"application/json"})
    @Consumes(value={"application/json"})
    @POST
    @Path(value="/get")
    public Response getDocument(DocumentItem documentItem) throws DalteRiaException, URIException {
        Collection collection = CollectionManager.getInstance().getCollection(documentItem.getCollectionID());
        if (collection == null) {
            throw new DalteRiaException(STRINGS[31]);
        }
        if (documentItem.getUid() == null || documentItem.getUid().isEmpty()) {
            throw new DalteRiaException(STRINGS[68]);
        }
        Map documentStatus = collection.getDocumentStatus(documentItem.getUid());
        if (documentStatus == null || documentStatus.size() <= 0) {
            documentStatus = new HashMap<String, Object>();
        } else if (documentItem.isContent()) {
            if (collection.isEncryptedCollection()) {
                throw new DalteRiaException(STRINGS[33]);
            }
            Map<String, Object> contentOnly = new HashMap<String, Object>();
            contentOnly.put(STRINGS[77], documentStatus.get(STRINGS[77]));
            documentStatus = contentOnly;
        } else {
            this.removeUnwantedFields(documentStatus);
        }
        return Response.ok().entity(documentStatus).build();
    }

    private void removeUnwantedFields(Map<String, Object> documentStatus) {
        if (documentStatus.get(STRINGS[77]) != null) {
            documentStatus.remove(STRINGS[77]);
        }
        if (documentStatus.get(STRINGS[28]) != null) {
            documentStatus.remove(STRINGS[37]);
        }
        if (documentStatus.get(STRINGS[46]) != null) {
            documentStatus.remove(STRINGS[25]);
        }
    }

    public Response getDocumentInfo(DocumentItem documentItem) throws DalteRiaException, URIException {
        Collection collection = CollectionManager.getInstance().getCollection(documentItem.getCollectionID());
        if (collection == null) {
            throw new DalteRiaException(STRINGS[47]);
        }
        if (documentItem.getUid() == null || documentItem.getUid().isEmpty()) {
            throw new DalteRiaException(STRINGS[26]);
        }
        Map documentStatus = collection.getDocumentStatus(documentItem.getUid());
        if (documentStatus == null || documentStatus.size() <= 0) {
            documentStatus = new HashMap<String, Object>();
        } else if (documentItem.isContent()) {
            if (collection.isEncryptedCollection()) {
                throw new DalteRiaException(STRINGS[0]);
            }
            Map<String, Object> info = new HashMap<String, Object>();
            info.put(STRINGS[3], documentStatus.get(STRINGS[77]));
            if (documentStatus.containsKey(STRINGS[45])) {
                info.put(STRINGS[45], documentStatus.get(STRINGS[45]));
            }
            documentStatus = info;
        } else {
            this.removeUnwantedFields(documentStatus);
        }
        return Response.ok().entity(documentStatus).build();
    }

    @RolesAllowed(value={"SUPER_ADMIN", "ADMIN", "MANAGER"})
    @Produces(value={"application/json"})
    @Consumes(value={"application/json"})
    @PUT
    @Path(value="/add")
    public Response addDocument(DocumentItem documentItem) throws DalteRiaException {
        Collection collection = CollectionManager.getInstance().getCollection(documentItem.getCollectionID());
        CommonResponse commonResponse = new CommonResponse();
        if (collection == null) {
            throw new DalteRiaException(STRINGS[30]);
        }
        if (IndexerHelper.isURLIndexable(documentItem.getUrl(), collection, false, null)) {
            try {
                if (!collection.addDocumentByUID(documentItem.getUrl())) {
                    throw new DalteRiaException(STRINGS[1]);
                }
                commonResponse.setStatusCode(Response.Status.OK.getStatusCode());
                commonResponse.setMessage(STRINGS[10]);
                commonResponse.setSuccess(true);
            }
            catch (CollectionException collectionException) {
                collectionException.printStackTrace();
            }
        } else {
            commonResponse.setStatusCode(40011);
            commonResponse.setMessage(STRINGS[21] + documentItem.getUrl());
            commonResponse.setSuccess(false);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }
}
