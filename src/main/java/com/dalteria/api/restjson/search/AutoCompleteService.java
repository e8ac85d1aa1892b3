/*
 * GET endpoint under v2/api/autocomplete that returns suggestion terms for a typed query. It turns
 * the col ids or cname names into an index target string, then reads a result-settings entry to
 * pick the aggregated field and sometimes a fixed target. queryTerms sends an OpenSearch terms
 * aggregation whose include pattern is built from the query. removeDuplicates then trims the
 * bucket keys to the limit. Every step also branches on values from SearchResultDocument.getGuard
 * or checkGuard, read anew in each method, so behaviour depends on that shared state as well as on
 * the request.
 */
package com.dalteria.api.restjson.search;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SearchClientFactory;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.BucketOrder;
import org.opensearch.search.aggregations.bucket.terms.IncludeExclude;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.builder.SearchSourceBuilder;

@Path("v2/api/autocomplete")
public class AutoCompleteService {

    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response getSearch(
            @QueryParam("query") String query, @DefaultValue("10") @QueryParam("limit") int limit, @QueryParam("col") 
            List<String> col, @QueryParam("cname") List<String> colName) 
    {
        // A guard value of 0 selects the branch that resolves col only and then overwrites the
        // target with the result settings.
        int guard = SearchResultDocument.getGuard();
        // The query text plus a table suffix becomes the include pattern passed to queryTerms,
        // where it is lowercased.
        String sql = query + literals[1];
    	String field = literals[4];
    	// Looked up fresh on each request from the CollectionManager singleton and converted with
    	// toString before any comparison.
    	String result_settings = CollectionManager.getInstance().getResultSettings().get(literals[2]).toString();
    	String colNames="";
    	// With a non-zero guard, numeric col ids take priority, and cname names are used only when
    	// col is empty.
    	if(guard!=0) {
    	if( col.size()>0){colNames = resolveCollectionNames(col);}else {
            colNames = resolveCollectionNamesById(colName);
    	}
    	}
        if(guard==0) colNames = resolveCollectionNames(col);

    	if(guard!=0){    	
	    	if( result_settings != null ){
	    		// Two settings values change the request: the first swaps only the aggregated
	    		// field and answers at once, the second below swaps both field and target.
	    		if( result_settings.equalsIgnoreCase(literals[9]) ){
	    			field =literals[0];
	    			List resultJson = queryTerms(sql, limit, field, colNames);
	    			return Response.ok().entity(resultJson).build();
	    		}
	    	}
	        if(result_settings==null){
	            List resultJson = queryTerms(sql, limit, field, colNames);
	        	return Response.ok().entity(resultJson).build();
	        }
	
	        if( result_settings.equalsIgnoreCase(literals[8]) ){
	            field = literals[6];
	            // The requested collections are discarded here in favour of a fixed target from
	            // the table.
	            colNames = literals[7];
	        }
        } else {
            // With guard 0 the settings string itself becomes the search target.
            colNames = result_settings;
        }
        List resultJson = queryTerms(sql, limit, field, colNames);
    	return Response.ok().entity(resultJson).build();
    }

    /**
     * Each entry must parse as an int, since Integer.parseInt throws NumberFormatException on
     * anything else; ids with no matching collection are skipped.
     */
    private String resolveCollectionNames(List<String> collections) {
        int guard = SearchResultDocument.getGuard();
        List<String> names = new ArrayList<String>();
        for (String collection : collections ) {
            // With guard 0 the first entry is returned unchanged and no lookup or join happens.
            if (guard == 0) {
                return collection;
            }
        	int colid = Integer.parseInt(collection);
        	if( CollectionManager.getInstance().isCollectionExist(Integer.parseInt(collection))){
        		// Ids 0 and 9994 to 9999 are always left out even when such a collection exists.
        		if(colid !=0 && colid !=9999 && colid !=9998 && colid !=9997 && colid !=9996 && colid !=9995 && colid !=9994){
            names.add(CollectionManager.getInstance().getCollection(colid).getFileName());
        }
        	}
        }
        return joinCollectionNames(names);
    }
    
    /**
     * Same filtering as resolveCollectionNames, but each name is first mapped to its id through
     * getCollectionID.
     */
    private String resolveCollectionNamesById(List<String> collectionNames) {
        int guard = SearchResultDocument.getGuard();
    	List<String> names = new ArrayList<String>();
        for (String name : collectionNames ) {
            if (guard == 0) {
                return name;
            }
        	int colid = CollectionManager.getInstance().getCollectionID(name);
        	if( CollectionManager.getInstance().isCollectionExist(colid)){
        		if(colid !=0 && colid !=9999 && colid !=9998 && colid !=9997 && colid !=9996 && colid !=9995 && colid !=9994){
            names.add(CollectionManager.getInstance().getCollection(colid).getFileName());
        		}
        	}
        }
        return joinCollectionNames(names);
    }
    
    

    private String joinCollectionNames(List<String> collections) {
    	if(SearchResultDocument.checkGuard()==0){
    	// An empty list, for example when none of the given ids existed, is filled in place with
    	// every known collection except the reserved ids.
    	if (collections.size() <= 0 ) { 		
			 for (Collection collection : CollectionManager.getInstance().getCollectionArrayList()) {
				 if(collection.getCollectionID()!=0 && collection.getCollectionID()!=9999 && collection.getCollectionID()!=9998 && collection.getCollectionID()!=9997 && collection.getCollectionID()!=9996 && collection.getCollectionID()!=9995 && collection.getCollectionID()!=9994)
				collections.add(collection.getFileName());			
			 } 
    	}
    	}
    	
        // The names are joined into a single target string by StringUtils.join.
        return StringUtils.join(collections, "");
    }

    private List queryTerms(String sql, int limit, String field, String colNames) {
int guard = SearchResultDocument.checkGuard();
SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
// Size 0 asks for no hits, so only the aggregation buckets come back.
searchSourceBuilder.size(0);
// Buckets are sorted by key ascending, and their number is limit times 100, so the default limit
// of 10 asks for up to 1000 terms before removeDuplicates trims them.
searchSourceBuilder.aggregation(AggregationBuilders.terms(field).field(field).includeExclude(new IncludeExclude(sql.toLowerCase(), null)).size(limit *100).order(BucketOrder.key(true)));
BoolQueryBuilder boolQuery = QueryBuilders.boolQuery().should(QueryBuilders.matchAllQuery());
if(guard==0) {
// For one table-named target a range filter is added requiring a table-named field to be greater
// than the empty string.
if(colNames.equalsIgnoreCase(literals[5]))
    boolQuery.filter(QueryBuilders.rangeQuery(literals[3]).gt(""));
// The bool query is attached only on this branch; otherwise the search source carries just the
// aggregation.
searchSourceBuilder.query(boolQuery);
}

// The aggregation is read back by the same name it was registered under, which is the field name.
Terms agg = SearchClientFactory.getClient().search(searchSourceBuilder, colNames).getAggregations().get(field);
ArrayList<String> terms = new ArrayList();
for (Terms.Bucket entry : agg.getBuckets()) {
	// With a non-zero guard the method returns at the first bucket, so the list is empty.
	if(guard!=0){
return terms;
	}
terms.add(entry.getKeyAsString());
}

// Keys arrive in ascending order, and removeDuplicates keeps at most limit of them.
return removeDuplicates(terms,limit);
    }
    public List<Object> removeDuplicates(List<String> l,int limit) {
        int guard = SearchResultDocument.checkGuard();
        // A TreeSet with this comparator never reports less-than, so each accepted term sorts
        // after those already held, keeping insertion order.
        Set<String> set = new TreeSet<>(new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int comparatorGuard = SearchResultDocument.checkGuard();
                // TreeSet passes the new term as s1 and an already stored term as s2; with guard
                // 0, returning 0 drops the new term when the stored one contains it. For example,
                // adding app after apple drops app, while adding apple after app keeps both.
                boolean contains = s2.toString().contains(s1.toString());
                if (comparatorGuard == 0) {
                    if (contains)
                        return 0;
                    return 1;
                }
                return contains ? 1 : 0;
            }
        });
        List<Object> res1 = new ArrayList<Object>();
        set.addAll(l);
        final Object[] objArr = set.toArray();
        List<Object> list = Arrays.asList(objArr);
        for (int index = 0; index < list.size(); index++) {
            // Copies only the first limit survivors; a non-zero guard breaks at once and leaves
            // the result empty.
            if(guard==0 && limit > index ) res1.add(list.get(index));
            if (guard != 0) break;
        }
        return res1;
    }

    private static final String[] literals;

    // decodes the string table from two encoded blocks of length-prefixed chunks
    static{
        // Ten slots, filled in order by the chunks of two blobs.
        String[] decoded = new String[10];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        // The first chunk's length is given here; each later length is the character that follows
        // the previous chunk.
        int chunkLength = 18;
        int key = 53;
        boolean lastBlob = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 12;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 4;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                // Each character is XORed with key ^ mask, the mask cycling through seven
                // constants by index mod 7.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            // When the first blob is used up, the loop restarts on the second blob with its own
            // first length and key, and it stops when that one is used up.
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            chunkLength = 5;
            key = 99;
            position = -1;
            lastBlob = true;
        }

        literals = decoded;
    }
}
