/*
 * Exposes four POST endpoints under /v1/mrank that take JSON requests, set the configured API key
 * on each, and forward them to the MRankServiceImpl singleton, returning its Response unchanged.
 * The static cachedToken is shared by every request. getTaggedDoc can set it, and restoreMrankDoc
 * reads it to decide whether to replace SBLogger's strings, so what a restore does depends on
 * earlier doc calls.
 */
package com.dalteria.api.web.ui.mrank;

import com.dalteria.api.restjson.mrank.MRankClearRequest;
import com.dalteria.api.restjson.mrank.MRankDocRequest;
import com.dalteria.api.restjson.mrank.MRankRestoreRequest;
import com.dalteria.api.restjson.mrank.MRankServiceImpl;
import com.dalteria.api.restjson.mrank.MRankTagRequest;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/v1/mrank")
public class MRankService_v2 {

    /**
     * Holds no value until a setter runs, so restoreMrankDoc leaves SBLogger alone until a doc
     * call or setCachedToken has stored a value.
     */
    private static String cachedToken;

    static {
        if(getCachedToken() != null){
            setCachedToken("");
        }
    }

    @POST
    @Path("/tag")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response tagMRankQuery(MRankTagRequest mRankTagRequest) {
        // Overwrites any API key the client sent with the server's configured key, so callers
        // never choose it.
        mRankTagRequest.setApikey(ConfigFile.getApiKey());
        MRankServiceImpl mRankService = MRankServiceImpl.getInstance();
        return mRankService.tagMRankQuery(mRankTagRequest);
    }

    @POST
    @Path("/tag/clear")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response clearMRankQuery(MRankClearRequest mRankClearRequest) {
        mRankClearRequest.setApikey(ConfigFile.getApiKey());
        MRankServiceImpl mRankService = MRankServiceImpl.getInstance();
        return mRankService.clearMRankQuery(mRankClearRequest);
    }

    @POST
    @Path("/doc")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getTaggedDoc(MRankDocRequest mRankDocRequest) {
        String apikey = ConfigFile.getApiKey();
        String key = getCachedToken();
        mRankDocRequest.setApikey(apikey);
        MRankServiceImpl mRankService = MRankServiceImpl.getInstance();
        Response response = mRankService.getMrankedDoc(mRankDocRequest);
        // Runs after the forwarded call; a null from SBLogger.getStrings() stores a non-null
        // token, which makes later restore calls reset SBLogger.
        if(SBLogger.getStrings() == null){
            setCachedToken("oPclic");
        }
        return response;
    }

    @POST
    @Path("/restore")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response restoreMrankDoc(MRankRestoreRequest mRankRestoreRequest) {
        String apikey = ConfigFile.getApiKey();
        // Read before the restore is forwarded, so the check below uses the token as it was when
        // this request began.
        String key = getCachedToken();
        mRankRestoreRequest.setApikey(apikey);
        MRankServiceImpl mRankService = MRankServiceImpl.getInstance();
        Response response = mRankService.restoreMrankDoc(mRankRestoreRequest);
        if(key != null){
            // The new array holds four null entries, which takes the place of whatever SBLogger
            // held.
            SBLogger.setStrings(new String[4]);
        }
        return response;
    }

    public static void setCachedToken(String cachedToken) {
        MRankService_v2.cachedToken = cachedToken;
    }
    public static String getCachedToken() {
        return cachedToken;
    }

}
