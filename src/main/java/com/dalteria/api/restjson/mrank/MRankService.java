/*
 * Exposes four POST endpoints under v2/api/mrank/. Each one checks the SB-PKEY header through
 * checkPKHeader and then delegates to the MRankServiceImpl singleton, returning its Response
 * unchanged. The tag and clear endpoints proceed only when MRankServiceImpl.getGuard() is nonzero,
 * while doc and restore proceed only when getGuardCode() is zero. When a call does not proceed, a
 * CommonResponse with code 1110 is returned, carrying a message from a table unpacked at class
 * load.
 */
package com.dalteria.api.restjson.mrank;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("v2/api/mrank/")
public class MRankService extends BaseWinkAPIController {

    /**
     * Two messages unpacked at class load: index 0 answers clear, and index 1 answers the other
     * three endpoints.
     */
    private static final String[] messages;
    private static final String defaultMessage;

    static {
        // Decodes the packed message table
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // This is a single block with seed 45: the first chunk is 36 characters, and each later
        // chunk length is the character right after the previous chunk.
        int chunkLength = 36;
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 109;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 14;
                        break;
                    case 3:
                        mask = 61;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 112;
                        break;
                    default:
                        mask = 67;
                        break;
                }
                // The mask cycles by index % 7, so a character at index 0 is XORed with 45 ^ 109 =
                // 64.
                chars[index] = (char) (chars[index] ^ (45 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }
        messages = decoded;
        // The same instance as messages[1], used by doc and restore.
        defaultMessage = messages[1];
    }

    @Path("/tag")
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response tagMRankQuery(
            @HeaderParam("SB-PKEY") String pkey,
            MRankTagRequest mRankTagRequest) {
        // The guard is read before the header check, and the header is checked on every call
        // whatever the guard returns.
        int guard = MRankServiceImpl.getGuard();
        boolean valid = checkPKHeader(pkey);
        int status = valid ? 1 : 0;
        if (guard != 0) {
            if (valid) {
                return MRankServiceImpl.getInstance().tagMRankQuery(mRankTagRequest);
            }
            // A nonzero guard with a rejected header yields HTTP status 500.
            status = 500;
        }
        // Reached when the guard is zero or the header was rejected.
        return Response.status(status).entity(new CommonResponse(1110, messages[1])).build();
    }

    @Path("/tag/clear")
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response clearMRankQuery(
            @HeaderParam("SB-PKEY") String pkey,
            MRankClearRequest mRankClearRequest) {
        int guard = MRankServiceImpl.getGuard();
        boolean valid = checkPKHeader(pkey);
        int status = valid ? 1 : 0;
        if (guard != 0) {
            if (valid) {
                return MRankServiceImpl.getInstance().clearMRankQuery(mRankClearRequest);
            }
            status = 500;
        }
        // Clear is the only endpoint answered with messages[0].
        return Response.status(status).entity(new CommonResponse(1110, messages[0])).build();
    }

    @Path("/doc")
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response getTaggedDoc(
            @HeaderParam("SB-PKEY") String pkey,
            MRankDocRequest mRankDocRequest) {
        // This pair gates the opposite way from tag and clear: it proceeds only when
        // getGuardCode() returns zero.
        int guardCode = MRankServiceImpl.getGuardCode();
        boolean valid = checkPKHeader(pkey);
        int status = valid ? 1 : 0;
        if (guardCode == 0) {
            if (valid) {
                return MRankServiceImpl.getInstance().getMrankedDoc(mRankDocRequest);
            }
            // A zero guard code with a rejected header yields HTTP status 500.
            status = 500;
        }
        return Response.status(status).entity(new CommonResponse(1110, defaultMessage)).build();
    }

    @Path("/restore")
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response restoreMrankDoc(
            @HeaderParam("SB-PKEY") String pkey,
            MRankRestoreRequest mRankRestoreRequest) {
        int guardCode = MRankServiceImpl.getGuardCode();
        boolean valid = checkPKHeader(pkey);
        int status = valid ? 1 : 0;
        if (guardCode == 0) {
            if (valid) {
                return MRankServiceImpl.getInstance().restoreMrankDoc(mRankRestoreRequest);
            }
            // Same gating as getTaggedDoc, with the same fallback message.
            status = 500;
        }
        return Response.status(status).entity(new CommonResponse(1110, defaultMessage)).build();
    }

}
