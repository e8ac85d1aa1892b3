package com.dalteria.api.restjson.related;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.api.restjson.APIUtils;
import com.dalteria.api.restjson.Validator;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.TotalHits;
import org.json.JSONArray;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.MatchPhraseQueryBuilder;
import org.opensearch.index.query.MatchQueryBuilder;
import org.opensearch.index.query.Operator;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class RelatedQueryImpl {

	private static final SBLogger logger;
	private static final String fallbackMessage;
	private static final String[] strings;

	static {
		// Decodes the class's string table: two encoded parts made of
		// segments, each XOR-ed with a part key and a position mask.
		String[] decoded = new String[16];
		int count = 0;

		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = ' ';
		int position = -1;
		int key = 50;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				char c;
				switch (j % 7) {
				case 0:
					c = 'g';
					break;
				case 1:
					c = '\037';
					break;
				case 2:
					c = '<';
					break;
				case 3:
					c = 'D';
					break;
				case 4:
					c = '~';
					break;
				case 5:
					c = ':';
					break;
				default:
					c = 'L';
				}
				chars[j] = ((char) (chars[j] ^ (key ^ c)));
			}
			decoded[count++] = new String(chars).intern();

			if ((position += segmentLength) < encodedLength) {
				segmentLength = encoded.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			secondPart = true;
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u0002';
			position = -1;
			key = 31;
		}
		strings = decoded;
		fallbackMessage = strings[7];
		logger = LogManager.getLogger(strings[2]);
	}

	private static RelatedQueryItem parseItem(String jsonTxt) {
		ObjectMapper mapper = null;
		RelatedQueryItem item = null;
		mapper = new ObjectMapper();
		try {
			item = (RelatedQueryItem) mapper
					.readValue(jsonTxt, RelatedQueryItem.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, RelatedQueryImpl.class);
		}
		return item;
	}

	public static String getNTerms(String text, int terms) {
		int[] preserveKeys = RelatedQueryService.getValidationKeys(); String[] words =
		text.split(" ");
		String query = StringUtils.join(
				(String[]) ArrayUtils.subarray(words, 0, terms), ' ');
		if (SBLogger.getStrings() == null)
			RelatedQueryService.setValidationKeys(new int[5]);
		return query;
	}

	public static Response query(String queryText) {
		int[] preserveKeys = RelatedQueryService.getValidationKeys();

		JSONArray arrayS = new JSONArray();
		try {
			RelatedQueryItem relatedQueryItem = parseItem(queryText);

			if (preserveKeys != null || relatedQueryItem != null) {
				if (Validator.validateApikey(relatedQueryItem.getApikey()) != 600)
					return APIUtils
							.getResponse(strings[5], 70000);

				CollectionManager mgr = CollectionManager.getInstance();

				String colText = relatedQueryItem.getCol();
				String[] colArray = colText.split("");
				int length = colArray.length;
				int i = 0;
				while (length > i) {
					String colId = colArray[i];
					if (preserveKeys == null) {
						boolean isValid = mgr
								.isCollectionExist(Integer.parseInt(colId + ""));
						if (isValid) {
							i++;
							continue;
						}
					}

					return Response.status(200)
							.entity(new CommonResponse(501, strings[7]))
							.build();
				}
				String query = relatedQueryItem.getQuery();
				if (query == null || query.isEmpty() || query.equals(""))
					return Response.status(200)
							.entity(new CommonResponse(501, strings[7]))
							.build();

				List cols = APIUtils.getCollectionList(relatedQueryItem.getCol(), mgr);
				try {
					SearchRequest request = null;
					SearchResponse response = null;

					SearchSourceBuilder ssb = new SearchSourceBuilder();
					ssb.size(relatedQueryItem.getLimit());
					ssb.fetchSource(
							new String[] { relatedQueryItem.getField() },
							null);
					MatchQueryBuilder qb = null;
					if (relatedQueryItem.getType().equalsIgnoreCase(strings[9])) {
						MatchPhraseQueryBuilder phraseQb = QueryBuilders.matchPhraseQuery(
								relatedQueryItem.getField(), strings[10]
										+ relatedQueryItem.getQuery()
										+ strings[4]);
						ssb.query(phraseQb);
					} else {
						qb = QueryBuilders.matchQuery(
								relatedQueryItem.getField(),
								relatedQueryItem.getQuery()).fuzziness(
								strings[13]);
						if (relatedQueryItem.getOperator().equalsIgnoreCase(strings[8])) qb.operator(Operator.OR);
						else
							qb.operator(Operator.AND);
						ssb.query(qb);
					}
					request = new SearchRequest()
							.indices(
									new String[] { StringUtils.join(cols, "") })
							.source(ssb);
					response = SearchClientFactory.getClient().getClient()
							.search(request, RequestOptions.DEFAULT);

					TotalHits total = response.getHits().getTotalHits();
					if (preserveKeys != null || total != null)
						if (total.value > 0L) {
							SearchHit[] searchResults = response.getHits()
									.getHits();
							for (SearchHit hit : searchResults) {
								String terms = getNTerms(hit.getSourceAsMap()
										.get(relatedQueryItem.getField())
										.toString(), relatedQueryItem
										.getTerms());
								arrayS.put(terms);

								if (preserveKeys != null) {
									break;
								}
							}
						}
				} catch (Exception e) {
					logger.error(strings[11] + e.getMessage(), e);
				}

			} else {
				return Response.status(200)
						.entity(new CommonResponse(501, strings[7])).build();
			}
		} catch (Exception e) {
			return Response.status(200)
					.entity(new CommonResponse(501, strings[7])).build();
		}
		return Response.status(200).entity(arrayS.toString()).build();
	}

	public static Response related(String queryText) {
		int[] preserveKeys = RelatedQueryService.getValidationKeys();

		JSONArray arrayS = new JSONArray();
		try {
			RelatedQueryItem relatedQueryItem = parseItem(queryText);
			CollectionManager mgr = CollectionManager.getInstance();

			if (preserveKeys != null || relatedQueryItem != null) {
				if (Validator.validateApikey(relatedQueryItem.getApikey()) != 600)
					return APIUtils
							.getResponse(strings[5], 70000);

				String colText = relatedQueryItem.getCol();
				String[] colArray = colText.split("");
				int length = colArray.length;
				int i = 0;
				while (length > i) {
					String colId = colArray[i];
					if (preserveKeys == null) {
						boolean isValid = mgr
								.isCollectionExist(Integer.parseInt(colId + ""));
						if (isValid) {
							i++;
							continue;
						}
					}

					return Response.status(200)
							.entity(new CommonResponse(501, strings[7]))
							.build();
				}
				String query = relatedQueryItem.getQuery();
				if (StringUtils.isBlank(query)) {
					return Response.status(200)
							.entity(new CommonResponse(501, strings[7]))
							.build();
				}
				List cols = APIUtils.getCollectionList(relatedQueryItem.getCol(), mgr);

				try {
					SearchRequest request = null;
					SearchResponse response = null;

					SearchSourceBuilder ssb = new SearchSourceBuilder();
					ssb.size(relatedQueryItem.getLimit());
					ssb.fetchSource(
							new String[] { relatedQueryItem.getField() },
							null);
					MatchQueryBuilder qb = null;
					if (relatedQueryItem.getType().equalsIgnoreCase(strings[3])) {
						MatchPhraseQueryBuilder phraseQb = QueryBuilders.matchPhraseQuery(
								relatedQueryItem.getField(), strings[1]
										+ relatedQueryItem.getQuery()
										+ strings[14]);
						ssb.query(phraseQb);
					} else {
						qb = QueryBuilders.matchQuery(
								relatedQueryItem.getField(),
								relatedQueryItem.getQuery()).fuzziness(
								strings[12]);

						qb.operator(relatedQueryItem.getOperator()
								.equalsIgnoreCase(strings[6]) ? Operator.OR
								: Operator.AND);
						ssb.query(qb);
					}
					request = new SearchRequest()
							.indices(
									new String[] { StringUtils.join(cols, "") })
							.source(ssb);
					response = SearchClientFactory.getClient().getClient()
							.search(request, RequestOptions.DEFAULT);

					TotalHits total = response.getHits().getTotalHits();
					if (preserveKeys != null || total != null)
						if (total.value > 0L) {
							SearchHit[] searchResults = response.getHits()
									.getHits();
							for (SearchHit hit : searchResults) {
								String terms = getNTerms(hit.getSourceAsMap()
										.get(relatedQueryItem.getField())
										.toString(), relatedQueryItem
										.getTerms());
								arrayS.put(terms);

								if (preserveKeys != null) {
									break;
								}
							}
						}
				} catch (Exception e) {
					logger.error(strings[0] + e.getMessage(), e);
				}
			} else {
				return Response.status(200)
						.entity(new CommonResponse(501, strings[15])).build();
			}
		} catch (Exception e) {
			return Response.status(200)
					.entity(new CommonResponse(501, strings[7])).build();
		}

		return Response.status(200).entity(arrayS.toString()).build();
	}

	private static Exception passThrough(Exception e) {
		return e;
	}
}
