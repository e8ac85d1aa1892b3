package com.dalteria.api.restjson.search;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.relevance.RelevanceItem;
import com.dalteria.relevance.RelevanceManager;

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
import jakarta.ws.rs.core.UriInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URIBuilder;

@Path("v2/api/content")
public class ContentSearchService {
    private final SBLogger logger = LogManager.getLogger(ContentSearchService.STRINGS[2]);
    private SecureRandom random = new SecureRandom();
    private static final String[] STRINGS;

    // Encoded string table, decoded once when the class is loaded.
    static {
        String[] decoded = new String[39];
        int count = decodeStrings(decoded, 0, "", '\u000b', 44);
        decodeStrings(decoded, count, "", '\b', 8);
        STRINGS = decoded;
    }

    private static int decodeStrings(String[] target, int count, String data, int length, int seed) {
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (seed ^ keyAt(index % 7)));
            }
            target[count++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return count;
            }
            length = data.charAt(position);
        }
    }

    private static int keyAt(int index) {
        switch (index) {
            case 0:
                return 50;
            case 1:
                return 96;
            case 2:
                return 27;
            case 3:
                return 42;
            case 4:
                return 93;
            case 5:
                return 34;
            default:
                return 24;
        }
    }

    private String resolveOrGenerateId(String pcode) {
		if(pcode == null || pcode.isEmpty()) {
			pcode = System.currentTimeMillis()+randomSuffix();
		}
    	return pcode;
    }
    
    @GET
    @Produces("application/json")
    public Response getSearch(@QueryParam("query") String query, @DefaultValue("1") @QueryParam("page") int page, @QueryParam("pagesize") int pagesize,
                              @QueryParam("cname") List<String> cname, @QueryParam("col") List<String> col, @QueryParam("filter") String filter,
                              @QueryParam("startdate") String startdate, @QueryParam("enddate") String enddate,
                              @QueryParam("sort") String sort, @QueryParam("sortdir") String sortdir, @QueryParam("sort1") String sort1, @QueryParam("sortdir1") String sortdir1,
                              @QueryParam("sort2") String sort2, @QueryParam("sortdir2") String sortdir2, @QueryParam("sort3") String sort3, @QueryParam("sortdir3") String sortdir3,
                              @QueryParam("facet.field") List<String> facetFields, @QueryParam("default") String defaultOperator, @QueryParam("mlt_id") String mltID,
                              @QueryParam("tune") Boolean tune, @QueryParam("tune.0") String tuneTitle, @QueryParam("tune.1") String tuneDesc, @QueryParam("tune.2") String tuneKey,
                              @QueryParam("tune.3") String tuneURL, @QueryParam("tune.4") String tuneDoc, @QueryParam("tune.5") String tuneURLWeight, @QueryParam("tune.6") String tuneClickWeight,
                              @QueryParam("tunetemplate") String template, @QueryParam("pcode") String pcode, @Context UriInfo ui, @Context HttpHeaders headers, @Context HttpServletRequest request,
                              @QueryParam("pretty") String pretty, @QueryParam("public") boolean searchPublic, @QueryParam("relevancytuning") boolean relevancytuning,
                              @DefaultValue("false") @QueryParam("facetonly") boolean facetsOnly, @DefaultValue("true") @QueryParam("ignoreSuppressionList") boolean ignoreSuppressionList,
                              @QueryParam("geo.lat") Double geoLat, @QueryParam("geo.lon") Double geoLon, @QueryParam("geo.distance") String geoDistance, @QueryParam("geo.bbox.top") Double geoBboxTop,
                              @QueryParam("geo.bbox.left") Double geoBboxLeft, @QueryParam("geo.bbox.bottom") Double geoBboxBottom, @QueryParam("geo.bbox.right") Double geoBboxRight,
                              @DefaultValue("false") @QueryParam("geo.sort") boolean geoSort, @QueryParam("geo.field") String geoField) throws Exception {

        URIBuilder uriBuilder = new URIBuilder(ui.getRequestUri().toString());
        List<NameValuePair> queryParams = uriBuilder.getQueryParams();
        for (Iterator<NameValuePair> iter = queryParams.iterator(); iter.hasNext(); ) {
            NameValuePair nvp = iter.next();
            if (nvp.getName().equals(STRINGS[7]))
            	iter.remove();
        }
        uriBuilder.setParameters(queryParams);
        String s = uriBuilder.build().toString();


        MultivaluedMap<String, String> parameters = ui.getQueryParameters();
        if (query == null || query.isBlank() || query.isEmpty()) {
            query = "";
        }

        Map<String, Object> params = new HashMap<>();
        if (pcode == null || pcode.isEmpty()) {
        	pcode = resolveOrGenerateId(null);
        }
		if (query != null) {
			params.put(STRINGS[30], query);
		}
		params.put(STRINGS[29], page);
		params.put(STRINGS[20], pagesize);
		if (cname != null)
			params.put(STRINGS[15], cname);
		if (col != null) {
			params.put(STRINGS[17], col);
		}
		if (filter != null)
			params.put(STRINGS[9], filter);
		if (startdate != null) {
			params.put(STRINGS[35], startdate);
		}
		if (enddate != null) {
			params.put(STRINGS[36], enddate);
		}
		if (sort != null) {
			params.put(STRINGS[11], sort);
		}
		if (sortdir != null) {
			params.put(STRINGS[19], sortdir);
		}
		if (sort1 != null) {
			params.put(STRINGS[13], sort1);
		}
		if (sortdir1 != null) {
			params.put(STRINGS[1], sortdir1);
		}
		if (sort2 != null) {
			params.put(STRINGS[24], sort2);
		}
		if (sortdir2 != null) {
			params.put(STRINGS[14], sortdir2);
		}
		if (sort3 != null) {
			params.put(STRINGS[34], sort3);
		}
		if (sortdir3 != null) {
			params.put(STRINGS[3], sortdir3);
		}
		if (facetFields != null) {
			params.put(STRINGS[0], facetFields);
		}
		if (defaultOperator != null) {
			params.put(STRINGS[37], defaultOperator);
		}
		if (mltID != null) {
			params.put(STRINGS[5], mltID);
		}
		if (tune != null) {
			params.put(STRINGS[33], tune);
		}
		if (tuneTitle != null) {
			params.put(STRINGS[26], tuneTitle);
		}
		if (tuneDesc != null) {
			params.put(STRINGS[23], tuneDesc);
		}
		if (tuneKey != null) {
			params.put(STRINGS[32], tuneKey);
		}
		if (tuneURL != null) {
			params.put(STRINGS[6], tuneURL);
		}
		if (tuneDoc != null) {
			params.put(STRINGS[22], tuneDoc);
		}
		if (tuneURLWeight != null) {
			params.put(STRINGS[18], tuneURLWeight);
		}
		if (tuneClickWeight != null) {
			params.put(STRINGS[25], tuneClickWeight);
		}
        if (pcode != null) {
			params.put(STRINGS[27], pcode);
		}
        
        
        RelevanceManager relevanceManager = CollectionManager.getInstance().getRelevanceManager();
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.setRequestUrl(s);
        searchRequest.setRelevancytuning(relevancytuning);
        if (query.startsWith(STRINGS[31])) {
            query = "" + query;
        }
        searchRequest.setQuery(query);
        searchRequest.setPageSize(pagesize);
        searchRequest.setPretty(Boolean.parseBoolean(pretty));
        searchRequest.setPage(page);
        searchRequest.setFilter(filter);
        searchRequest.setStartdate(startdate);
        searchRequest.setEnddate(enddate);
        searchRequest.setSort(sort);
        searchRequest.setCname(cname);
        searchRequest.setSortdir(sortdir);
        searchRequest.setSort1(sort1);
        searchRequest.setSortdir1(sortdir1);
        searchRequest.setSort2(sort2);
        searchRequest.setSortdir2(sortdir2);
        searchRequest.setSort3(sort3);
        searchRequest.setSortdir3(sortdir3);
        searchRequest.setCname(cname);
        searchRequest.setSortdir(sortdir);
        searchRequest.setMltID(mltID);
        searchRequest.setCol(col);
        searchRequest.setSearchPublic(searchPublic);
        searchRequest.setPcode(pcode);
        searchRequest.setQueryParams(params);
        if (defaultOperator != null) {
            if (defaultOperator.equalsIgnoreCase(STRINGS[8])) {
                searchRequest.setOperator(defaultOperator);
            }
        }
        if (tune == null) {
            searchRequest.setTune(true);
        } else {
            searchRequest.setTune(tune);
        }
        RelevanceItem relevanceItem = null;
        RelevanceItem web = relevanceManager.getWeb();
        if (template != null) {
            if (!template.isEmpty()) {
                relevanceItem = relevanceManager.getRelevance(template);
            }
        }
        if (relevanceItem != null) {
            searchRequest.setTuneTitle(String.valueOf(relevanceItem.getTitle()));
        } else {
            if (tuneTitle != null) {
                searchRequest.setTuneTitle(tuneTitle);
            } else {
                searchRequest.setTuneTitle(String.valueOf(web.getTitle()));
            }
        }
        if (relevanceItem != null) {
            searchRequest.setTuneDesc(String.valueOf(relevanceItem.getDescription()));
        } else {
            if (tuneDesc != null) {
                searchRequest.setTuneDesc(tuneDesc);
            } else {
                searchRequest.setTuneDesc(String.valueOf(web.getDescription()));
            }
        }
        if (relevanceItem != null) {
            searchRequest.setTuneDoc(String.valueOf(relevanceItem.getLastmodified()));
        } else {
            if (tuneDoc != null) {
                searchRequest.setTuneDoc(tuneDoc);
            } else {
                searchRequest.setTuneDoc(String.valueOf(web.getLastmodified()));
            }
        }
        if (relevanceItem != null) {
            searchRequest.setTuneKey(String.valueOf(relevanceItem.getKeywords()));
        } else {
            if (tuneKey != null) {
                searchRequest.setTuneKey(tuneKey);
            } else {
                searchRequest.setTuneKey(String.valueOf(web.getKeywords()));
            }
        }
        if (relevanceItem != null) {
            searchRequest.setTuneURL(String.valueOf(relevanceItem.getUrl()));
        } else {
            if (tuneURL != null) {
                searchRequest.setTuneURL(tuneURL);
            } else {
                searchRequest.setTuneURL(String.valueOf(web.getUrl()));
            }
        }
        if (relevanceItem != null) {
            searchRequest.setTuneURLWeight(String.valueOf(relevanceItem.getUrllength()));
        } else {
            if (tuneURLWeight != null) {
                searchRequest.setTuneURLWeight(tuneURLWeight);
            } else {
                searchRequest.setTuneURLWeight(String.valueOf(web.getUrllength()));
            }
        }
        if (relevanceItem != null) {
            searchRequest.setTuneClickWeight(String.valueOf(relevanceItem.getClick()));
        } else {
            if (tuneClickWeight != null) {
                searchRequest.setTuneClickWeight(tuneClickWeight);
            } else {
                searchRequest.setTuneClickWeight(String.valueOf(web.getClick()));
            }
        }
        List<FacetRequestItem> facetRequestItems = new ArrayList<>();
        if (facetFields != null) {
            for (String field : facetFields) {
                List<String> rangeInterval = parameters.get(STRINGS[12] + field + STRINGS[10]);
                List<String> dateInterval = parameters.get(STRINGS[4] + field + STRINGS[16]);
                List<String> size = parameters.get(STRINGS[4] + field + STRINGS[38]);
                List<String> filters = parameters.get(STRINGS[4] + field + STRINGS[28]);

                int sizeInt = 10;
                if (size != null) {
                    sizeInt = Integer.parseInt(size.get(0));
                }

                // No interval given: term facet; only a date interval: date facet; only a range: range facet.
                if (rangeInterval == null && dateInterval == null) {
                    FacetRequestItem facetRequestItem = new FacetRequestItem();
                    facetRequestItem.setName(field);
                    facetRequestItem.setType(FacetRequestItem.FACETTYPE.TERM.name().toLowerCase());
                    facetRequestItem.setSize(sizeInt);
                    if (filters != null)
                        facetRequestItem.setFilter(filters);
                    facetRequestItems.add(facetRequestItem);
                } else if (rangeInterval == null) {
                    FacetRequestItem facetRequestItem = new FacetRequestItem();
                    facetRequestItem.setName(field);
                    facetRequestItem.setType(FacetRequestItem.FACETTYPE.DATE.name().toLowerCase());
                    facetRequestItem.setSize(sizeInt);
                    if (filters != null)
                        facetRequestItem.setFilter(filters);
                    if (dateInterval != null)
                        facetRequestItem.setDateInterval(dateInterval);
                    facetRequestItems.add(facetRequestItem);
                } else if (dateInterval == null) {
                    FacetRequestItem facetRequestItem = new FacetRequestItem();
                    facetRequestItem.setName(field);
                    facetRequestItem.setType(FacetRequestItem.FACETTYPE.RANGE.name().toLowerCase());
                    facetRequestItem.setSize(sizeInt);
                    if (filters != null)
                        facetRequestItem.setFilter(filters);
                    if (rangeInterval != null)
                        facetRequestItem.setRange(rangeInterval);
                    facetRequestItems.add(facetRequestItem);
                }
            }
            searchRequest.setFacetOnly(facetsOnly);
            searchRequest.setFacets(facetRequestItems);
        }
        searchRequest.setIgnoreSuppressionList(ignoreSuppressionList);
        searchRequest.setGeoLat(geoLat);
        searchRequest.setGeoLon(geoLon);
        searchRequest.setGeoDistance(geoDistance);
        searchRequest.setGeoBboxTop(geoBboxTop);
        searchRequest.setGeoBboxLeft(geoBboxLeft);
        searchRequest.setGeoBboxBottom(geoBboxBottom);
        searchRequest.setGeoBboxRight(geoBboxRight);
        searchRequest.setGeoSort(geoSort);
        searchRequest.setGeoField(geoField);
        return CollectionManager.getInstance().getContentAPI().search(searchRequest, headers, request);

    }
    
    private String randomSuffix() {
        String dictionary = STRINGS[21];
        StringBuilder builder = new StringBuilder();
    	while (builder.length() < 4) {
            int index = (int) (random.nextFloat() * dictionary.length());
            builder.append(dictionary.charAt(index));
        }    	
    	return builder.toString();
    }
}
