/*
 * Exposes two POST endpoints under a common tracking path that take JSON bodies, pass their fields
 * to RecommendationEventLogger, and reply with a small two-entry JSON map. Any exception in a
 * handler, including one from a null body, is caught, logged and turned into a 500 response whose
 * map carries the exception message. All map keys, values and log messages come from the static
 * strings table, which is filled once at class load by decodeChunks before the logger is created.
 */
package com.dalteria.analytics;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/recommendations/track")
public class RecommendationClickController {

    private static final Logger logger;
    /**
     * Holds the 15 entries built in the static block; handlers read fixed indices, so reordering
     * or resizing the table changes every response.
     */
    private static final String[] strings;

    /**
     * Cycled per character within a chunk by k % 7, so the mask restarts at the start of each
     * chunk.
     */
    private static final int[] MASKS = {16, 122, 10, 58, 114, 15, 117};

    static {
        String[] table = new String[15];
        // The first call fills from index 0 and returns the next free index, which the second call
        // uses as its start so both batches share one table.
        int count = decodeChunks("", 6, 51, table, 0);
        decodeChunks("", 23, 24, table, count);
        strings = table;
        logger = LoggerFactory.getLogger(RecommendationClickController.class);
    }

    /**
     * Decodes length-prefixed, XOR-masked chunks of the given data into the table,
     * starting at the given index; returns the next free index.
     */
    private static int decodeChunks(String data, int firstLength, int key, String[] table, int count) {
        // Chunk layout: the first chunk's length is given by the caller; each later chunk is
        // preceded by one char holding its length, so with firstLength 6 the first chunk spans
        // positions 0 to 5 and the char at 6 sets the next length.
        int length = data.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            // Pre-increment steps over the length char before each chunk; starting pos at -1 makes
            // the first chunk begin at 0.
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // Each char is XORed with the key combined with the cycling mask for its position
                // in the chunk.
                chars[k] = (char) (chars[k] ^ (key ^ MASKS[k % 7]));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            // Stops once the read position reaches the end of the data, returning how many entries
            // are now filled.
            if (pos >= length) {
                return count;
            }
            chunkLength = data.charAt(pos);
        }
    }

    /**
     * Track a recommendation click event
     */
    @POST
    @Path("/click")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response trackClick(RecommendationClickRequest request) {
        try {
            // strings[4] fills the fixed slot between position and collections, so every click is
            // logged with the same value there.
            RecommendationEventLogger.logClick(
                request.getSessionId(),
                request.getRecommendationId(),
                request.getPosition(),
                strings[4],
                request.getCollections(),
                request.getQuery(),
                request.getUrl(),
                request.getAbTestId(),
                request.getAbTestVariant(),
                request.getAbTestType()
            );

            Map<String, String> response = new HashMap<>();
            response.put(strings[0], strings[9]);
            response.put(strings[6], strings[3]);

            return Response.ok(response).build();

        } catch (Exception e) {
            // Any failure above, including a NullPointerException from a null request, lands here
            // and yields status 500.
            logger.error(strings[12], e);
            Map<String, String> error = new HashMap<>();
            error.put(strings[10], strings[11]);
            // If the exception has no message, string concatenation appends the text "null".
            error.put(strings[7], strings[13] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error).build();
        }
    }

    /**
     * Track session duration
     */
    @POST
    @Path("/session-duration")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response trackSessionDuration(SessionDurationRequest request) {
        try {
            // Only these four fields are forwarded; the logger's result is not checked, so success
            // depends solely on no exception being thrown.
            RecommendationEventLogger.logSessionDuration(
                request.getSessionId(),
                request.getDurationSeconds(),
                request.isHadRecommendations(),
                request.getCollections()
            );

            Map<String, String> response = new HashMap<>();
            response.put(strings[10], strings[5]);
            response.put(strings[7], strings[8]);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(strings[1], e);
            Map<String, String> error = new HashMap<>();
            error.put(strings[10], strings[14]);
            error.put(strings[7], strings[2] + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error).build();
        }
    }

    /**
     * Bean with setters for JSON binding; position stays 0 when never set.
     */
    public static class RecommendationClickRequest {
        private String sessionId;
        private String recommendationId;
        private int position;
        private List<String> collections;
        private String query;
        private String url;
        private String abTestId;
        private String abTestVariant;
        private String abTestType;

        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
        public String getRecommendationId() { return recommendationId; }
        public void setRecommendationId(String recommendationId) { this.recommendationId = recommendationId; }
        public int getPosition() { return position; }
        public void setPosition(int position) { this.position = position; }
        public List<String> getCollections() { return collections; }
        public void setCollections(List<String> collections) { this.collections = collections; }
        public String getQuery() { return query; }
        public void setQuery(String query) { this.query = query; }
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getAbTestId() { return abTestId; }
        public void setAbTestId(String abTestId) { this.abTestId = abTestId; }
        public String getAbTestVariant() { return abTestVariant; }
        public void setAbTestVariant(String abTestVariant) { this.abTestVariant = abTestVariant; }
        public String getAbTestType() { return abTestType; }
        public void setAbTestType(String abTestType) { this.abTestType = abTestType; }
    }

    /**
     * durationSeconds and hadRecommendations keep their defaults of 0 and false when never set.
     */
    public static class SessionDurationRequest {
        private String sessionId;
        private long durationSeconds;
        private boolean hadRecommendations;
        private List<String> collections;

        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
        public long getDurationSeconds() { return durationSeconds; }
        public void setDurationSeconds(long durationSeconds) { this.durationSeconds = durationSeconds; }
        public boolean isHadRecommendations() { return hadRecommendations; }
        public void setHadRecommendations(boolean hadRecommendations) { this.hadRecommendations = hadRecommendations; }
        public List<String> getCollections() { return collections; }
        public void setCollections(List<String> collections) { this.collections = collections; }
    }
}
