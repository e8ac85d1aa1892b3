/*
 * Exposes the OpenAI-style chat completions, completions and models routes under a second base
 * path. Each call is handed unchanged to a SearchAINativeOpenAICompatibleService that this class
 * owns: the body and both credential headers (SB-PKEY and Authorization) pass straight through.
 * Both base paths therefore give the same responses.
 */
package com.dalteria.searchai.api;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

/**
 * The native OpenAI-compatible endpoints under the short base path that OpenAI clients expect
 * ({@code base_url = .../v2/api/ai/v1}); every call is served by {@link SearchAINativeOpenAICompatibleService}.
 */
@Path("/v2/api/ai/v1")
public class SearchAIOpenAIAliasService {
    /**
     * One delegate per resource instance; all request handling happens in it.
     */
    private final SearchAINativeOpenAICompatibleService target = new SearchAINativeOpenAICompatibleService();

    /**
     * Chat completions can answer as JSON or as a server-sent event stream, using the delegate's
     * SSE media type; the other two routes answer JSON only.
     */
    @POST
    @Path("/chat/completions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON, SearchAINativeOpenAICompatibleService.SSE})
    public Response chatCompletions(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey,
                                    @HeaderParam("Authorization") String authorization) {
        return target.chatCompletions(body, apiKey, authorization);
    }

    @POST
    @Path("/completions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response completions(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey,
                                @HeaderParam("Authorization") String authorization) {
        return target.completions(body, apiKey, authorization);
    }

    @GET
    @Path("/models")
    @Produces(MediaType.APPLICATION_JSON)
    public Response models(@HeaderParam("SB-PKEY") String apiKey, @HeaderParam("Authorization") String authorization) {
        return target.models(apiKey, authorization);
    }
}
