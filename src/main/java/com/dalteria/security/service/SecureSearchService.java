/*
 * Serves a GET search endpoint that authenticates the caller from a request header, can rewrite
 * the query with an LLM decomposer, and forwards a fully populated SearchRequest to the shared
 * search API. secureSearch drives the flow: it gets a UserSecurityContext from
 * PermissionFilterService, merges any decomposed constraints into the query, filter and date
 * values, asks hasPermissionFilter whether a targeted collection has permissions enabled, builds
 * the request through buildSearchRequest, applyTuneFields and buildFacets, and hands it to
 * executeSearch. The security context is attached only when a non-admin user searches
 * permission-enabled collections. Log messages and many literal keys come from a static string
 * table that decodeSegment and maskAt fill once when the class loads, so all instance code depends
 * on that initializer having run.
 */
package com.dalteria.security.service;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.api.restjson.search.FacetRequestItem;
import com.dalteria.api.restjson.search.SearchRequest;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.kg.query.DocumentQueryConstraints;
import com.dalteria.kg.query.DocumentQueryConstraints.DateRange;
import com.dalteria.kg.query.LLMDocumentQueryDecomposer;
import com.dalteria.relevance.RelevanceItem;
import com.dalteria.relevance.RelevanceManager;
import com.dalteria.security.filter.PermissionFilterService;
import com.dalteria.security.model.UserSecurityContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoints for secure, permission-filtered search.
 *
 * Endpoint:
 * GET /v2/api/secure-search
 *
 * Behaviour:
 * 1. Validates the caller and obtains the user's security context
 * 2. Optionally decomposes the query into structured constraints via an LLM
 * 3. Passes the security context into the SearchRequest when permission-enabled
 *    collections are searched by a non-admin user
 */
@Path("v2/api/secure-search")
public class SecureSearchService {

    /**
     * Request-level logger for search attempts, timing and errors; the SBLogger fields below are
     * separate named loggers obtained from LogManager.
     */
    private static final Logger logger = LoggerFactory.getLogger(SecureSearchService.class);

    // Strings are stored encoded in two segments, each decoded with its own key
    private static final String[] STRINGS;

    static {
        // Both segments write into one 38-slot table: the first call returns the next free index
        // and the second call starts there, so the two segments must together yield exactly the
        // slots read elsewhere, up to index 37.
        String[] table = new String[38];
        int next = decodeSegment("", 5, 102, table, 0);
        decodeSegment("", 2, 38, table, next);
        STRINGS = table;
    }

    /**
     * searchLogger receives decomposition timing, decomposition failures and bad collection ids;
     * both loggers are looked up by names held in the string table.
     */
    private final SBLogger  searchLogger;
    private final SBLogger auditLogger;

    /**
     * permissionFilterService validates callers and depends on permissionService, so the two are
     * built together in the constructor.
     */
    private final PermissionFilterService permissionFilterService;
    private final PermissionService permissionService;
    private final LLMDocumentQueryDecomposer queryDecomposer;

    /**
     * Runs on each instantiation and wires the collaborators; permissionService must exist before
     * permissionFilterService because it is passed into that constructor.
     */
    public SecureSearchService() {
        this.searchLogger = LogManager
                .getLogger(STRINGS[11]);

        this.auditLogger = LogManager
                .getLogger(STRINGS[18]);


        // Shared singleton decomposer, called only when a request sets decompose=true.
        this.queryDecomposer = LLMDocumentQueryDecomposer.getInstance();

        // Looks up an already running Hazelcast member by name rather than starting a new one; the
        // permission filter service receives it for its own use.
        HazelcastInstance hz = Hazelcast.getHazelcastInstanceByName(STRINGS[9]);
        // Reuses the process-wide OpenSearch client for permission lookups instead of opening a
        // new connection.
        OpenSearchClient oc = OpensearchJavaClient.getInstance().getClient();
        this.permissionService = new PermissionService(oc);
        this.permissionFilterService = new PermissionFilterService(hz, permissionService);
    }

    /**
     * Returns the search API's response on success, 401 with an error map when a SecurityException
     * is thrown anywhere in the flow, and 500 with the exception message for any other exception.
     */
    @GET
    @Produces("application/json")
    public Response secureSearch(
            @QueryParam("query")     String query,
            @DefaultValue("1") @QueryParam("page") int page,
            @QueryParam("pagesize")  int pagesize,
            @QueryParam("cname")     List<String> cname,
            @QueryParam("col")       List<String> col,
            @QueryParam("filter")    String filter,
            @QueryParam("startdate") String startdate,
            @QueryParam("enddate")   String enddate,
            @QueryParam("sort")      String sort,
            @QueryParam("sortdir")   String sortdir,
            @QueryParam("sort1")     String sort1,
            @QueryParam("sortdir1")  String sortdir1,
            @QueryParam("sort2")     String sort2,
            @QueryParam("sortdir2")  String sortdir2,
            @QueryParam("sort3")     String sort3,
            @QueryParam("sortdir3")  String sortdir3,
            @QueryParam("facet.field") List<String> facetFields,
            @QueryParam("default")   String defaultOperator,
            @QueryParam("mlt_id")    String mltID,
            @QueryParam("tune")      Boolean tune,
            @QueryParam("tune.0")    String tuneTitle,
            @QueryParam("tune.1")    String tuneDesc,
            @QueryParam("tune.2")    String tuneKey,
            @QueryParam("tune.3")    String tuneURL,
            @QueryParam("tune.4")    String tuneDoc,
            @QueryParam("tune.5")    String tuneURLWeight,
            @QueryParam("tune.6")    String tuneClickWeight,
            @QueryParam("tunetemplate") String template,
            @QueryParam("pcode")     String pcode,
            @Context    UriInfo          ui,
            @Context    HttpHeaders      headers,
            @Context    HttpServletRequest request,
            @QueryParam("pretty")    String pretty,
            @QueryParam("public")    boolean searchPublic,
            @QueryParam("relevancytuning") boolean relevancytuning,
            @DefaultValue("false") @QueryParam("facetonly") boolean facetsOnly,
            @DefaultValue("false") @QueryParam("smartfaqdisable") boolean smartfaqDisable,
            @DefaultValue("true") @QueryParam("ignoreSuppressionList") boolean ignoreSuppressionList,
            @DefaultValue("false") @QueryParam("decompose") boolean decompose) {

        // Taken before validation, so the logged elapsed time covers authentication,
        // decomposition, the permission check and the search itself.
        long startTime = System.currentTimeMillis();

        try {
            // ── 1. Extract and validate the caller's security context ──────
            String headerValue = headers.getHeaderString(STRINGS[14]);
            // A SecurityException from here propagates to the outer catch and becomes a 401, so no
            // search runs for an invalid caller.
            UserSecurityContext userContext = permissionFilterService.validateAndGetContext(headerValue);

            // Log the search attempt
            logger.info(STRINGS[12], userContext.getUsername(), query);

            // A null or whitespace-only query becomes the empty string, which both skips
            // decomposition below and keeps later string calls from hitting null.
            if (query == null || query.isBlank()) query = "";

            // ── 1b. Query decomposition via LLM ────────────────────────────
            // If decompose is enabled, use the LLM to extract terms, author,
            // dates, file format, and other structured constraints from the user query.
            // The normalized query is then used for the actual OpenSearch query.
            String searchQuery = query;
            // Working copies let decomposition override values while the original query and filter
            // remain available; buildQueryString still receives the original filter.
            String searchFilter = filter;
            String searchStartdate = startdate;
            String searchEnddate = enddate;

            // Decomposition is opt-in and skipped for an empty query, so a blank search never
            // calls the LLM.
            if (decompose && !"".equals(query)) {
                try {
                    long decompStart = System.currentTimeMillis();
                    // Only the decompose call itself is timed, so decompTime measures LLM latency
                    // alone.
                    DocumentQueryConstraints constraints = queryDecomposer.decompose(query);
                    long decompTime = System.currentTimeMillis() - decompStart;

                    // The query is cut to 50 characters in this log line; the full query still
                    // reaches the search.
                    searchLogger.info(STRINGS[20] + userContext.getUsername()
                            + STRINGS[25] + truncate(query, 50)
                            + STRINGS[13] + decompTime
                            + STRINGS[28] + constraints.toSummaryMap());

                    // Use LLM-normalized query for OpenSearch
                    if (constraints.normalizedQuery() != null && !constraints.normalizedQuery().isEmpty()) {
                        // The normalized query wins over the extracted search terms; when both are
                        // null or empty the user's original query is searched unchanged.
                        searchQuery = constraints.normalizedQuery();
                    } else if (constraints.searchTerms() != null && !constraints.searchTerms().isEmpty()) {
                        // Otherwise fall back to the extracted search terms
                        searchQuery = String.join(" ", constraints.searchTerms());
                    }

                    // Append required terms that the query does not already contain
                    if (constraints.requiredTerms() != null && !constraints.requiredTerms().isEmpty()) {
                        // Example: query "annual report" with required terms Report and 2023;
                        // "report" is already contained, so only 2023 is appended, joined by a
                        // separator from the table.
                        for (String requiredTerm : constraints.requiredTerms()) {
                            // Lower-casing is redone on each pass because searchQuery grows, so a
                            // term appended earlier also counts for later required terms.
                            String lc = searchQuery.toLowerCase();
                            String rc = requiredTerm.toLowerCase();
                            if (!lc.contains(rc)) {
                                searchQuery = searchQuery + STRINGS[36] + requiredTerm;
                            }
                        }
                    }

                    // Build additional query parameters from LLM constraints
                    searchFilter = buildQueryString(constraints, filter);

                    // Date constraints — LLM determines; explicit params take precedence
                    if (constraints.dateRange() != null && constraints.dateRange().hasConstraint()) {
                        // A relative range such as the last month is turned into absolute start
                        // and end values before they are copied.
                        DateRange dr = constraints.dateRange();
                        if (dr.relative() != null) {
                            dr = dr.toAbsolute();
                        }
                        // Explicit startdate and enddate take precedence: each bound is filled
                        // only when the caller left it null, so a request with only enddate gets
                        // its start from the LLM and keeps its own end.
                        if (searchStartdate == null && dr.start() != null) {
                            searchStartdate = dr.start();
                        }
                        if (searchEnddate == null && dr.end() != null) {
                            searchEnddate = dr.end();
                        }
                    }
                } catch (Exception e) {
                    // The failure is logged and swallowed so the search still runs; any value
                    // already assigned before the exception is kept, so a normalized query can
                    // survive a later failure.
                    searchLogger.warn(STRINGS[17] + e.getMessage());
                }
            }

            // ── 1c. Check whether permission-enabled collections are involved ─
            boolean hasExplicitFilters = hasPermissionFilter(cname, col);

            // ── 2. Build the search request ─────────────────────────────────
            SearchRequest searchRequest = buildSearchRequest(
                    searchQuery, page, pagesize,
                    cname, col, searchFilter, searchStartdate, searchEnddate,
                    sort, sortdir, sort1, sortdir1, sort2, sortdir2, sort3, sortdir3,
                    facetFields, defaultOperator, mltID, tune,
                    tuneTitle, tuneDesc, tuneKey, tuneURL, tuneDoc,
                    tuneURLWeight, tuneClickWeight, template, pcode,
                    pretty, searchPublic, relevancytuning, facetsOnly,
                    smartfaqDisable, ignoreSuppressionList, ui);

            // ── 3. Execute search, with permission filtering where required ──
            Response response = executeSearch(searchRequest, userContext, hasExplicitFilters, headers, request);


            // ── 4. Log timing ────────────────────────────────────────────────
            long elapsed = System.currentTimeMillis() - startTime;
            // Logs the caller's original query, not the rewritten searchQuery.
            logger.info(STRINGS[16],
                    userContext.getUsername(), query, elapsed);

            return response;
        } catch (SecurityException e) {
            // Authentication failures are reported as 401 with the exception message in the body.
            logger.warn(STRINGS[26], e.getMessage());
            return Response.status(Status.UNAUTHORIZED).entity(Map.of(STRINGS[6], e.getMessage())).build();
        } catch (Exception e) {
            // Any other failure, including a bad facet size or an error from the search API,
            // becomes a 500 whose body carries the message.
            logger.error(STRINGS[22], e.getMessage(), e);
            ResponseBuilder builder = Response.status(Status.INTERNAL_SERVER_ERROR);
            return builder.entity(Map.of(STRINGS[29], STRINGS[5] + e.getMessage())).build();
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────

    private SearchRequest buildSearchRequest(
            String query, int page, int pagesize,
            List<String> cname, List<String> col, String filter,
            String startdate, String enddate,
            String sort, String sortdir,
            String sort1, String sortdir1,
            String sort2, String sortdir2,
            String sort3, String sortdir3,
            List<String> facetField, String defaultOperator,
            String mlt_id, Boolean tune,
            String tune_title, String tune_desc, String tune_key,
            String tune_url, String tune_doc,
            String tune_urlweight, String tune_clickweight,
            String templatename, String pcode,
            String pretty, boolean searchPublic,
            boolean relevancytuning, boolean facetOnly,
            boolean smartfaqdisable, boolean ignoreSuppressionList,
            UriInfo uriInfo) {

        // Copies every request parameter into a new SearchRequest and resolves relevance tuning
        // through the collection manager's relevance manager.
        RelevanceManager rm = CollectionManager.getInstance().getRelevanceManager();
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.setQuery(query);
        searchRequest.setPage(page);
        searchRequest.setPageSize(pagesize);
        searchRequest.setCname(cname);
        searchRequest.setCol(col);
        searchRequest.setFilter(filter);
        searchRequest.setStartdate(startdate);
        searchRequest.setEnddate(enddate);
        searchRequest.setSort(sort);
        searchRequest.setSortdir(sortdir);
        searchRequest.setSort1(sort1);
        searchRequest.setSortdir1(sortdir1);
        searchRequest.setSort2(sort2);
        searchRequest.setSortdir2(sortdir2);
        searchRequest.setSort3(sort3);
        searchRequest.setSortdir3(sortdir3);
        searchRequest.setMltID(mlt_id);
        searchRequest.setSearchPublic(searchPublic);
        searchRequest.setPcode(pcode);
        searchRequest.setRelevancytuning(relevancytuning);
        // Boolean.parseBoolean yields true only for "true" in any case; null or any other text
        // gives false.
        searchRequest.setPretty(Boolean.parseBoolean(pretty));
        searchRequest.setSmartfaqDisable(smartfaqdisable);
        searchRequest.setIgnoreSuppressionList(ignoreSuppressionList);

        // The operator is set only when it equals one fixed table value ignoring case; other
        // values leave the SearchRequest default in place.
        if (null != defaultOperator && defaultOperator.equalsIgnoreCase(STRINGS[7])) {
            searchRequest.setOperator(defaultOperator);
        }
        // An absent tune parameter means tuning is on; only an explicit false turns it off.
        if (null == tune) {
            searchRequest.setTune(true);
        } else {
            searchRequest.setTune(tune);
        }

        // The web relevance item is always fetched as the fallback, while a template item is
        // looked up only when tunetemplate is non-empty.
        RelevanceItem relevanceItem = null;
        RelevanceItem web = rm.getWeb();
        if (null != templatename && !templatename.isEmpty()) {
            relevanceItem = rm.getRelevance(templatename);
        }

        applyTuneFields(searchRequest, relevanceItem, web,
                tune_title, tune_desc, tune_key, tune_url, tune_doc,
                tune_urlweight, tune_clickweight);

        // Facets are built only when at least one facet.field is given, and the facetonly flag is
        // applied only in that case, so facetonly=true without fields has no effect.
        if (null != facetField && !facetField.isEmpty()) {
            List<FacetRequestItem> facetList = buildFacets(facetField, uriInfo.getQueryParameters());
            searchRequest.setFacetOnly(facetOnly);
            searchRequest.setFacets(facetList);
        }
        return searchRequest;
    }

    /**
     * For each of the seven tuning fields the template item wins, then the explicit tune.N
     * parameter, then the web defaults; with a template set, every tune.N parameter is ignored.
     */
    private void applyTuneFields(SearchRequest searchRequest,
                                  RelevanceItem relevanceItem, RelevanceItem web,
                                  String tune_title, String tune_desc, String tune_key,
                                  String tune_url, String tune_doc,
                                  String tune_urlweight, String tune_clickweight) {
        if (null != relevanceItem) {
            searchRequest.setTuneTitle(String.valueOf(relevanceItem.getTitle()));
        } else if (null != tune_title) {
            searchRequest.setTuneTitle(tune_title);
        } else {
            searchRequest.setTuneTitle(String.valueOf(web.getTitle()));
        }

        if (null != relevanceItem) {
            searchRequest.setTuneDesc(String.valueOf(relevanceItem.getDescription()));
        } else if (null != tune_desc) {
            searchRequest.setTuneDesc(tune_desc);
        } else {
            searchRequest.setTuneDesc(String.valueOf(web.getDescription()));
        }

        if (null != relevanceItem) {
            searchRequest.setTuneDoc(String.valueOf(relevanceItem.getLastmodified()));
        } else if (null != tune_doc) {
            searchRequest.setTuneDoc(tune_doc);
        } else {
            searchRequest.setTuneDoc(String.valueOf(web.getLastmodified()));
        }

        if (null != relevanceItem) {
            searchRequest.setTuneKey(String.valueOf(relevanceItem.getKeywords()));
        } else if (null != tune_key) {
            searchRequest.setTuneKey(tune_key);
        } else {
            searchRequest.setTuneKey(String.valueOf(web.getKeywords()));
        }

        if (null != relevanceItem) {
            searchRequest.setTuneURL(String.valueOf(relevanceItem.getUrl()));
        } else if (null != tune_url) {
            searchRequest.setTuneURL(tune_url);
        } else {
            searchRequest.setTuneURL(String.valueOf(web.getUrl()));
        }

        if (null != relevanceItem) {
            searchRequest.setTuneURLWeight(String.valueOf(relevanceItem.getUrllength()));
        } else if (null != tune_urlweight) {
            searchRequest.setTuneURLWeight(tune_urlweight);
        } else {
            searchRequest.setTuneURLWeight(String.valueOf(web.getUrllength()));
        }

        if (null != relevanceItem) {
            searchRequest.setTuneClickWeight(String.valueOf(relevanceItem.getClick()));
        } else if (null != tune_clickweight) {
            searchRequest.setTuneClickWeight(tune_clickweight);
        } else {
            searchRequest.setTuneClickWeight(String.valueOf(web.getClick()));
        }
    }

    /**
     * For each requested field, per-field parameter names are formed as prefix + field + suffix
     * from the table and read from the raw query parameters; only the first size value is used.
     */
    private List<FacetRequestItem> buildFacets(List<String> facetField, MultivaluedMap<String, String> queryParams) {
        List<FacetRequestItem> list = new ArrayList<>();
        for (String facet_field : facetField) {
            // Ten is the facet size when no size parameter is given for the field.
            int size = 10;
            String facetsizeparam = STRINGS[27] + facet_field + STRINGS[0];
            String facetfilter = STRINGS[27] + facet_field + STRINGS[24];
            String dateinterval = STRINGS[27] + facet_field + STRINGS[37];
            String range = STRINGS[19] + facet_field + STRINGS[3];
            List<String> facetpramvalue = queryParams.get(facetsizeparam);
            List<String> facetfilterpramvalue = queryParams.get(facetfilter);
            List<String> dateintervalpram = queryParams.get(dateinterval);
            List<String> rangepram = queryParams.get(range);
            if (null != facetpramvalue) {
                // A non-numeric size throws NumberFormatException, which reaches the outer catch
                // in secureSearch and produces a 500.
                size = Integer.parseInt(facetpramvalue.get(0));
            }
            FacetRequestItem facet = new FacetRequestItem();
            facet.setName(facet_field);
            facet.setSize(size);
            if (null != facetfilterpramvalue) facet.setFilter(facetfilterpramvalue);
            // Type precedence: a range parameter makes a range facet, otherwise a date interval
            // makes a date facet, otherwise the facet is a term facet.
            if (null != rangepram) { facet.setType(FacetRequestItem.FACETTYPE.RANGE.name().toLowerCase()); facet.setRange(rangepram); }
            else if (null != dateintervalpram) { facet.setType(FacetRequestItem.FACETTYPE.DATE.name().toLowerCase()); facet.setDateInterval(dateintervalpram); }
            else { facet.setType(FacetRequestItem.FACETTYPE.TERM.name().toLowerCase()); }
            list.add(facet);
        }
        return list;
    }

    /**
     * Executes the search using the existing SearchAPI endpoint, applying permission
     * filtering when required.
     */
    private Response executeSearch(SearchRequest searchRequest,
                                    UserSecurityContext userContext,
                                    boolean hasExplicitFilters,
                                    HttpHeaders headers,
                                    HttpServletRequest request) throws Exception {
        // 1) No permission-enabled collection involved, or the user is an admin:
        //    search without permission filtering.
        if (!hasExplicitFilters || userContext.isAdmin()) {
            // On this path the request carries no security context, so results are not
            // permission-filtered.
            logger.info(STRINGS[10], userContext.getUsername(), hasExplicitFilters, userContext.isAdmin());
            return CollectionManager.getInstance().getSearchAPI().search(searchRequest, headers, request);
        }

        // 2) Non-admin user searching permission-enabled collections:
        //    apply the user's security context.
        searchRequest.setSecurityContext(userContext);
        // The context and the enabled flag are set together, so the search API receives both the
        // user identity and the instruction to filter by it.
        searchRequest.setPermissionFilterEnabled(true);
        return CollectionManager.getInstance().getSearchAPI().search(searchRequest, headers, request);
    }

    /**
     * Checks whether any collection requested by name or id has permissions enabled.
     * When no collection is requested, checks all regular collections instead.
     */
    private boolean hasPermissionFilter(List<String> cname, List<String> col) {
        // Returns true as soon as one targeted collection has permissions enabled; named
        // collections are checked first, then numeric ids.
        boolean found = false;
        CollectionManager cm = CollectionManager.getInstance();
        if (cname != null) {
            for (String cn : cname) {
                int id = cm.getCollectionID(cn);
                // An id of 0 means the name did not resolve to a collection, so that name is
                // skipped.
                if (id == 0) {
                    continue;
                }
                Collection crawlerCollection = cm.getCollection(id);
                if (crawlerCollection != null) {
                    if (crawlerCollection.isPermissionsEnabled()) {
                        return true;
                    }
                }
            }
        }
        if (col != null) {
            for (String id : col) {
                try {
                    // A non-numeric id is logged and skipped, so one bad col value does not fail
                    // the whole request.
                    Collection collection = cm.getCollection(Integer.parseInt(id));
                    if (collection != null && collection.isPermissionsEnabled()) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    searchLogger.warn(STRINGS[1] + e.getMessage());
                }
            }
        }
        // The scan of all collections runs only when neither list holds an entry; for example
        // cname empty and col null triggers it, while a non-empty col list that matched nothing
        // returns false without scanning.
        if ((cname == null || cname.isEmpty()) && (col == null || col.isEmpty())) {
            List<Collection> allCollections = cm.getCollectionListOnly();
            for (Collection c : allCollections) {
                if (c == null) continue;
                int cid = c.getCollectionID();
                // Collections with ids of 9990 or higher are left out of the scan, so one of them
                // with permissions enabled does not turn filtering on.
                if (cid >= 9990) continue;
                if (c.isPermissionsEnabled()) {
                    return true;
                }
            }
            return false;
        }
        return found;
    }

    /**
     * Combines the existing filter with the filters derived from the
     * LLM-extracted constraints.
     */
    private String buildQueryString(DocumentQueryConstraints constraints, String existingFilter) {
        // Without constraints the caller's filter is returned unchanged, which may be null.
        if (constraints == null) {
            return existingFilter;
        }
        List<String> parts = new ArrayList<>();

        if (existingFilter != null && !existingFilter.isEmpty()) {
            parts.add("" + existingFilter + "");
        }
        // Each constraint becomes one clause made from a table prefix plus the value; clauses are
        // collected in parts and joined at the end.
        if (constraints.author() != null && !constraints.author().isEmpty())
            parts.add(STRINGS[23] + constraints.author() + "");
        if (constraints.department() != null && !constraints.department().isEmpty())
            parts.add(STRINGS[30] + constraints.department() + "");
        if (constraints.documentType() != null)
            parts.add(STRINGS[32] + constraints.documentType().name().toLowerCase() + "");
        // All file formats form one grouped clause joined by a single separator, so two formats
        // add one part, not two.
        if (constraints.fileFormats() != null && !constraints.fileFormats().isEmpty()) {
            List<String> formats = new ArrayList<>();
            for (String f : constraints.fileFormats()) formats.add(STRINGS[31] + f + "");
            if (!formats.isEmpty()) parts.add("" + String.join(STRINGS[15], formats) + "");
        }
        // Each topic produces two clauses, and all of them are joined into one grouped part.
        if (constraints.topics() != null && !constraints.topics().isEmpty()) {
            List<String> topics = new ArrayList<>();
            for (String t : constraints.topics()) {
                topics.add(STRINGS[4] + t + "");
                topics.add(STRINGS[2] + t + "");
            }
            if (!topics.isEmpty()) parts.add("" + String.join(STRINGS[35], topics) + "");
        }
        // Build exclusions from the extracted exclude terms
        if (constraints.excludeTerms() != null && !constraints.excludeTerms().isEmpty()) {
            // Each exclude term adds two separate parts, so three terms add six clauses to the
            // final join.
            for (String term : constraints.excludeTerms()) {
                parts.add(STRINGS[21] + term + "");
                parts.add(STRINGS[8] + term + "");
            }
        }
        // Example: existing filter present plus an author and two file formats gives three parts
        // joined by the table separator; with no filter and no constraints the existing value is
        // returned as is.
        if (parts.isEmpty()) return existingFilter;
        return String.join(STRINGS[33], parts);
    }

    /**
     * Returns an empty string for null; otherwise a 60-character input with max 50 becomes its
     * first 50 characters plus a suffix from the table, and shorter input comes back unchanged.
     */
    private String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) + STRINGS[34] : s;
    }

    /**
     * Reads length-prefixed chunks from data: the first chunk's length is given by firstLength,
     * and each later chunk's length is the char stored just before it. Each char is XOR-ed with
     * key ^ maskAt(k), the result is interned into out, and the index after the last written slot
     * is returned.
     */
    private static int decodeSegment(String data, int firstLength, int key, String[] out, int index) {
        int pos = -1;
        int chunkLength = firstLength;
        while (true) {
            pos++;
            // pos starts at -1 and is incremented here, so the first chunk begins at offset 0 and
            // later chunks begin just past their length char.
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ maskAt(k)));
            }
            out[index++] = new String(chars).intern();
            pos += chunkLength;
            // Decoding stops once the position reaches the end of the data, so the segment must
            // end exactly after its last chunk.
            if (pos >= data.length()) {
                return index;
            }
            // The next chunk's length is stored as a single char before it
            chunkLength = data.charAt(pos);
        }
    }

    /**
     * Gives a repeating seven-value mask by position within a chunk; for example position 8 gives
     * 8 % 7 = 1 and the mask 58, combined with the segment key in decodeSegment.
     */
    private static int maskAt(int index) {
        switch (index % 7) {
            case 0:
                return 35;
            case 1:
                return 58;
            case 2:
                return 97;
            case 3:
                return 86;
            case 4:
                return 55;
            case 5:
                return 7;
            default:
                return 23;
        }
    }
}
