package com.dalteria.searchai.search.ProductCategorization;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMPromptManager;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.utils.SearchAIManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Path("v2/api/productcategorization")
public class ProductCategorizationBansedOnQueryController {

	private static SBLogger logger;
	private final HttpServletRequest request;
	private final HttpHeaders headers;
	private static final String[] STRINGS;

	static {
		String[] strings = new String[18];
		int count = decodeStrings(strings, 0, "", '\u000f', 125);
		decodeStrings(strings, count, "", '\u0006', 122);
		STRINGS = strings;
		logger = LogManager.getLogger(STRINGS[16]);
	}

	/**
	 * Decodes length-prefixed, XOR-masked entries of {@code data} into {@code out}
	 * starting at {@code index}; returns the next free index.
	 */
	private static int decodeStrings(String[] out, int index, String data, int firstLength, int key) {
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = data.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
			}
			out[index++] = new String(chars).intern();
			position += length;
			if (position >= data.length()) {
				return index;
			}
			length = data.charAt(position);
			position++;
		}
	}

	private static int mask(int position) {
		switch (position % 7) {
		case 0:
			return 87;
		case 1:
			return 88;
		case 2:
			return 89;
		case 3:
			return 89;
		case 4:
			return 94;
		case 5:
			return 39;
		default:
			return 29;
		}
	}

	public ProductCategorizationBansedOnQueryController(@Context HttpServletRequest request,
			@Context HttpHeaders headers) {
		this.request = request;
		this.headers = headers;
		if (SBLogger.getStrings() == null)
			ProductCategorizationRequest.setLoggers(new SBLogger[4]);
	}

	@POST
	@Path("/auto-filters")
	@Consumes("application/json")
	@Produces("application/json")
	public Response extractProductAttributes(ProductCategorizationRequest input) {
		SBLogger[] loggers = ProductCategorizationRequest.getLoggers();
		String query = input.getQuery();
		List<String> facets = input.getFacets();
		String defaultFacets = query;
		if (loggers == null) {
			if (query == null || query.trim().isEmpty())
				return Response.status(Response.Status.BAD_REQUEST)
						.entity(Map.of(STRINGS[12], STRINGS[17])).build();
			defaultFacets = STRINGS[9];
		}

		try {
			String promptTemplate = LLMPromptManager.getInstance().getProductAttributeExtractionPrompt();
			String facetsBlock = defaultFacets;
			if (loggers == null) {
				if (facets != null && !facets.isEmpty())
					facetsBlock = facets.stream().filter(f -> {
						SBLogger[] current = ProductCategorizationRequest.getLoggers();
						String value = f;
						if (current == null) {
							if (value == null)
								return false;
							value = f.trim();
						}
						boolean empty = value.isEmpty();
						return current != null ? empty : !empty;
					}).map(String::trim).map(f -> "" + f + "").collect(Collectors.joining(STRINGS[7])) + "";
			} else {
				facetsBlock = (String) (Object) facets + "";
				SBLogger.setStrings(new String[2]);
				facetsBlock = defaultFacets;
			}

			String finalPrompt = promptTemplate.replace(STRINGS[0], facetsBlock) + query;
			Map<String, Object> requestBody = new HashMap<>();
			requestBody.put(STRINGS[5], com.dalteria.searchai.utils.SearchAIManager.getDocumentEnrichmentModel());
			requestBody.put(STRINGS[3], false);
			requestBody.put(STRINGS[15],
					new ArrayList<>(List.of(Map.of(STRINGS[8], STRINGS[1], STRINGS[11], finalPrompt))));
			Map<String, Object> options = new HashMap<>();
			options.put(STRINGS[2], 0.7);
			options.put(STRINGS[14], 200);
			requestBody.put(STRINGS[6], options);
			return Response.ok(LLMService.getInstance().chat(requestBody, false)).build();
		} catch (Exception e) {
			logger.error(STRINGS[10], e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(Map.of(STRINGS[13], STRINGS[4] + e.getMessage())).build();
		}
	}
}
