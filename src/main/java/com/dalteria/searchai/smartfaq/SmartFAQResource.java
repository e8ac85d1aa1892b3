/*
 * A JAX-RS resource that serves FAQ entries as one HTML page: the root path returns every entry,
 * and /{term} returns entries matched by a single-letter prefix or by a keyword. Both endpoints
 * request pages of 100 entries from SmartFAQServiceImpl until a page comes back null or empty, and
 * gather them into one list. buildHtml then reads a template file under the base path and fills
 * its placeholders with an HTML body and a JSON block from buildFaqJson. Every constant text comes
 * from STRINGS, which the static initializer fills once, before the logger is created.
 */
package com.dalteria.searchai.smartfaq;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.smartfaq.SmartFAQServiceImpl;
import com.dalteria.smartfaq.dto.SmartFAQListDto;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import jakarta.annotation.security.PermitAll;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The class-level root path is combined with each method's own path, so the two endpoints are /
 * and /{term}.
 */
@Path("/")
public class SmartFAQResource {

    /**
     * Assigned at the very end of the static block because its name is read from STRINGS, which
     * must be filled first.
     */
    private static final SBLogger logger;
    /**
     * Forty slots that the rest of the class reads by fixed index; each decoded chunk fills the
     * next slot in order.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string table from two encoded segments; each chunk is prefixed by its length
        String[] table = new String[40];
        int index = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 4;
        // Starts at -1 because the loop increments before reading: the first chunk is chars 0 to
        // 3, position then becomes 4, the char at 4 gives the next length, and the next pass
        // starts reading at 5.
        int position = -1;
        int key = 67;
        boolean secondSegment = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles with the character's index, so the eighth character reuses the
                // first character's mask, and each character is XORed with the segment key
                // combined with that mask.
                switch (j % 7) {
                    case 0:
                        mask = 85;
                        break;
                    case 1:
                        mask = 121;
                        break;
                    case 2:
                        mask = 86;
                        break;
                    case 3:
                        mask = 55;
                        break;
                    case 4:
                        mask = 69;
                        break;
                    case 5:
                        mask = 38;
                        break;
                    default:
                        mask = 54;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning makes equal entries share one instance.
            table[index++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                // The length of the next chunk is the numeric value of the single character that
                // follows the current chunk.
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondSegment) {
                break;
            }
            // Resets for the second segment, with a first chunk length of 5 and a new key; the
            // flag makes the next exhausted segment end the loop.
            data = "";
            dataLength = data.length();
            chunkLength = 5;
            position = -1;
            key = 105;
            secondSegment = true;
        }
        STRINGS = table;
        logger = LogManager.getLogger(STRINGS[12]);
    }

    /**
     * GET /
     * Returns an HTML page with all FAQ entries
     */
    @GET
    @Produces("text/html")
    @PermitAll
    public Response getFaqForLlm(@Context final HttpServletRequest httpServletRequest) {
        // Any exception from the service or from buildHtml becomes a 500 response whose body is
        // the exception message.
        try {
            List<SmartFaqDto> allFaqs = new ArrayList<>();
            int page = 1;
            int size = 100;

            while (true) {
                // The filter arguments are fixed and identical on every page; only the page number
                // changes.
                SmartFAQListDto result = SmartFAQServiceImpl.getInstance().getSmartFAQ(
                        page, size, STRINGS[22], STRINGS[37],
                        null, new String[]{STRINGS[15],
                                STRINGS[35]},
                        null, STRINGS[8]);
                if (result != null && result.getSmartFaq() != null && !result.getSmartFaq().isEmpty()) {
                    allFaqs.addAll(result.getSmartFaq());
                }
                page++;
                // The loop stops only at the first null or empty page; with 230 entries, pages 1
                // to 3 return 100, 100 and 30, and a fourth, empty request ends it.
                if (result == null || result.getSmartFaq() == null || result.getSmartFaq().isEmpty()) {
                    break;
                }
            }

            String html = buildHtml(allFaqs);
            return Response.ok(html).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(e.getMessage()).build();
        }
    }

    /**
     * GET /{term}
     * Returns matching FAQs by term
     */
    @GET
    @Path("/{term}")
    @Produces("text/html")
    @PermitAll
    public Response getFaqForLlmByTerm(@Context final HttpServletRequest httpServletRequest,
                                        @PathParam("term") final String term) {
        try {
            // A null, empty or whitespace-only term gets a 400 response before any service call.
            if (term == null || term.trim().isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(STRINGS[14]).build();
            }
            List<SmartFaqDto> allFaqs = new ArrayList<>();
            int page = 1;
            int size = 100;
            SmartFAQListDto result = null;
            // Only a single letter takes the prefix route, lowercased so that "A" and "a" match
            // alike; a single digit or a longer term uses the keyword search.
            if (term.length() == 1 && Character.isLetter(term.toLowerCase().charAt(0))) {
                // Single alphabet search - use prefix search
                do {
                    result = SmartFAQServiceImpl.getInstance()
                            .getSmartFaqByPrefix(page, size, term.toLowerCase(), STRINGS[11]);
                    if (result != null && result.getSmartFaq() != null && !result.getSmartFaq().isEmpty()) {
                        allFaqs.addAll(result.getSmartFaq());
                    }
                    page++;
                    // The break leaves the loop before the while condition could ever be false, so
                    // the loop always ends here.
                    if (result == null || result.getSmartFaq() == null || result.getSmartFaq().isEmpty()) {
                        break;
                    }

                } while (result != null && result.getSmartFaq() != null && !result.getSmartFaq().isEmpty());
            } else {
                // Word/phrase keyword search
                do {
                    result = SmartFAQServiceImpl.getInstance()
                            .getSmartFaqByKeyword(page, size, term, STRINGS[15]);
                    // Unlike the prefix branch, this adds an empty page too, which leaves the list
                    // unchanged.
                    if(result!=null&&result.getSmartFaq()!=null) {
                        allFaqs.addAll(result.getSmartFaq());
                    }
                    page++;
                    if (result == null || result.getSmartFaq() == null || result.getSmartFaq().isEmpty()) {
                        break;
                    }
                } while (result != null && result.getSmartFaq()!=null&&!result.getSmartFaq().isEmpty());
            }

            String html = buildHtml(allFaqs);
            return Response.ok(html).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(e.getMessage()).build();
        }
    }

    /**
     * Builds the full HTML page from the template, the FAQ JSON block and the FAQ content
     */
    private String buildHtml(final List<SmartFaqDto> faqs) {
        try {
            // The template location is the collection base path plus two fixed segments, joined
            // with the platform separator.
            String templatePath = CollectionManager.getRealBasePath() +
                    File.separator + STRINGS[31] +
                    File.separator + STRINGS[25];
            // The whole template is read into memory as UTF-8; a read failure is handled by the
            // catch below.
            String template = new String(Files.readAllBytes(Paths.get(templatePath)), StandardCharsets.UTF_8);

            // Build HTML FAQ body content
            StringBuilder faqBody = new StringBuilder();
            // Each entry is wrapped in fixed markup pieces, with question and answer passed
            // through sanitizeText; an empty list still yields a filled template with an empty
            // body.
            for (SmartFaqDto faq : faqs) {
                faqBody.append(STRINGS[32]);
                faqBody.append(STRINGS[36])
                        .append(sanitizeText(faq.getQuestion())).append(STRINGS[7]);
                faqBody.append(STRINGS[23])
                        .append(sanitizeText(faq.getAnswer())).append(STRINGS[38]);
                faqBody.append(STRINGS[27]);
            }

            // Build JSON block
            String schemaJson = buildFaqJson(faqs);


            // Replace placeholders
            String result = template.replace(STRINGS[3], STRINGS[6])
                    .replace(STRINGS[10], schemaJson)
                    .replace(STRINGS[4], faqBody.toString());

            return result;
        } catch (IOException e) {
            // The failure is logged, and the fixed fallback text is still returned, so the caller
            // sends it with a 200 status.
            logger.error(STRINGS[5] + e.getMessage(), e);
            return STRINGS[24];
        }
    }

    /**
     * Builds the FAQ list as indented JSON, wrapped by a fixed prefix and suffix
     */
    private String buildFaqJson(final List<SmartFaqDto> faqs) {
        JSONObject json = new JSONObject();
        // Two fixed top-level keys are set before the list of entries is attached.
        json.put(STRINGS[19], STRINGS[29]);
        json.put(STRINGS[33], STRINGS[16]);
        List<JSONObject> mainEntity = new ArrayList<>();
        for (SmartFaqDto faq : faqs) {
            JSONObject questionObj = new JSONObject();
            questionObj.put(STRINGS[39], STRINGS[9]);
            // Question and answer go in raw, without sanitizeText, and the JSON library escapes
            // them for JSON.
            questionObj.put(STRINGS[0], faq.getQuestion());
            JSONObject acceptedAnswer = new JSONObject();
            acceptedAnswer.put(STRINGS[39], STRINGS[13]);
            acceptedAnswer.put(STRINGS[20], faq.getAnswer());
            // Each answer is nested as its own object under the question object.
            questionObj.put(STRINGS[30], acceptedAnswer);
            mainEntity.add(questionObj);
        }
        json.put(STRINGS[1], mainEntity);
        // toString(2) indents with two spaces, and the fixed prefix and suffix wrap the result for
        // insertion into the template.
        return STRINGS[34] + json.toString(2) + STRINGS[17];
    }

    /**
     * Applies the text replacements used for the FAQ body; null becomes an empty string
     */
    private String sanitizeText(String text) {
        // A null question or answer becomes an empty string, so a missing field never appears as
        // the text "null".
        if (text == null) return "";
        return text.replace("", STRINGS[18])
                .replace("", STRINGS[2])
                .replace("", STRINGS[21])
                .replace("", STRINGS[26])
                .replace("", STRINGS[28]);

    }
}
