package com.dalteria.ecommerce.visualsearch;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

//Restful API Class
@Path("/v2/api/visual-search")
public class VisualSearchService extends BaseWinkAPIController {

    private static final SBLogger logger;

    private final VisualSearchHandler handler = new VisualSearchHandler();
    private static final Semaphore requestSemaphore;
    private static final String[] strings;

    @POST
    @PermitAll
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response visualSearch(VisualSearchRequest request) {
        if (!requestSemaphore.tryAcquire()) {
            logger.warn(strings[5]);
            return Response.status(Response.Status.TOO_MANY_REQUESTS)
                    .entity(Map.of(strings[11], false, strings[6], strings[22]))
                    .build();
        }
        try {
            Map<String, Object> result = handler.processRequest(request);
            return Response.ok(result).build();
        } catch (IllegalArgumentException e) {
            logger.warn(strings[23] + e.getMessage() + "");
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(strings[11], false, strings[6], e.getMessage()))
                    .build();
        } catch (IllegalStateException e) {
            logger.warn(strings[20] + e.getMessage() + "");
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(Map.of(strings[11], false, strings[6], e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(strings[13] + e.getMessage() + "", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[11], false, strings[6], e.getMessage() != null ? e.getMessage() : strings[28]))
                    .build();
        } finally {
            requestSemaphore.release();
        }
    }

    @POST
    @Path("/upload")
    @PermitAll
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response visualSearchUpload(MultipartFormDataInput input) {
        if (!requestSemaphore.tryAcquire()) {
            logger.warn(strings[18]);
            return Response.status(Response.Status.TOO_MANY_REQUESTS)
                    .entity(Map.of(strings[17], false, strings[27], strings[1]))
                    .build();
        }
        try {
            Map<String, List<InputPart>> formData = input.getFormDataMap();

            if (formData.containsKey(strings[3]) && !formData.get(strings[21]).isEmpty()) {
                InputPart imagePart = formData.get(strings[21]).get(0);
                InputStream imageStream = imagePart.getBody(InputStream.class, null);

                String id = getFormValue(formData, strings[4], null);
                String encoding = getFormValue(formData, strings[7], null);
                int k;
                try {
                    k = Integer.parseInt(getFormValue(formData, strings[19], strings[16]));
                } catch (NumberFormatException e) {
                    k = 10;
                }
                String productFacet = getFormValue(formData, strings[12], null);

                if (id == null || id.isBlank()) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(Map.of(strings[11], false, strings[6], strings[25]))
                            .build();
                }
                if (encoding == null || encoding.isBlank()) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(Map.of(strings[11], false, strings[6], strings[26]))
                            .build();
                }

                Map<String, Object> result = handler.processMultipart(imageStream, id, encoding, k, productFacet);
                return Response.ok(result).build();
            } else {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(strings[11], false, strings[6], strings[10]))
                        .build();
            }
        } catch (IllegalArgumentException e) {
            logger.warn(strings[9] + e.getMessage() + "");
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(strings[11], false, strings[6], e.getMessage()))
                    .build();
        } catch (IllegalStateException e) {
            logger.warn(strings[0] + e.getMessage() + "");
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(Map.of(strings[11], false, strings[6], e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(strings[14] + e.getMessage() + "", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(strings[11], false, strings[6], e.getMessage() != null ? e.getMessage() : strings[15]))
                    .build();
        } finally {
            requestSemaphore.release();
        }
    }

    private String getFormValue(Map<String, List<InputPart>> formData, String key, String defaultValue) {
        try {
            if (!formData.containsKey(key) || formData.get(key).isEmpty()) {
                return defaultValue;
            }
            return formData.get(key).get(0).getBodyAsString().trim();
        } catch (Exception e) {
            logger.warn(strings[24] + key + strings[2] + e.getMessage());
            return defaultValue;
        }
    }

    // Decodes the string table, then sets up the logger and the request limiter
    static {
        String[] values = new String[29];
        int index = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char step = '(';
        int pos = -1;
        decode:
        while (true) {
            int seed = 25;
            pos++;
            String chunk = encoded.substring(pos, pos + step);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int i = 0;
                while (true) {
                    if (charCount <= i) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                values[index++] = value;
                                if ((pos += step) < encodedLength) {
                                    step = encoded.charAt(pos);
                                    break;
                                }
                                strings = values;
                                logger = LogManager.getLogger(strings[8]);
                                requestSemaphore = new Semaphore(10);
                                break decode;
                            default:
                                values[index++] = value;
                                if ((pos += step) < encodedLength) {
                                    step = encoded.charAt(pos);
                                    continue decode;
                                }
                                encoded = "";
                                encodedLength = encoded.length();
                                step = '\u0005';
                                pos = -1;
                                break;
                        }
                        seed = 109;
                        pos++;
                        chunk = encoded.substring(pos, pos + step);
                        mode = 0;
                        break;
                    }
                    int key;
                    switch (i % 7) {
                        case 0:
                            key = 116;
                            break;
                        case 1:
                            key = 20;
                            break;
                        case 2:
                            key = 66;
                            break;
                        case 3:
                            key = 27;
                            break;
                        case 4:
                            key = 66;
                            break;
                        case 5:
                            key = 59;
                            break;
                        default:
                            key = 89;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (seed ^ key));
                    i++;
                }
            }
        }
    }
}
