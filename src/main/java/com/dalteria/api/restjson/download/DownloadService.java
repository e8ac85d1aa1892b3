/*
 * Exposes a JSON POST endpoint that passes the raw request body and the base URI to
 * DownloadServiceImpl and returns its response unchanged. Afterwards it increments the LogManager
 * counter when the DownloadURLs marker was null.
 */
package com.dalteria.api.restjson.download;

import com.dalteria.index.LogManager;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

@Path("v2/api/files/")
public class DownloadService {
	/**
	 * Injected by the JAX-RS runtime; it supplies the base URI printed and passed below.
	 */
	@Context
    UriInfo uriInfo;
    @SuppressWarnings("unchecked")
	@POST
    @Path("download")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
     public Response downloadFiles(String requestbody){

        // The marker is read before the download runs, so the counter check uses its value from
        // that moment.
        String isUrl = DownloadItem.DownloadURLs.getMarker();        
        System.out.println(uriInfo.getBaseUri().toString());
        Response response = null;
        response = DownloadServiceImpl.downloadFiles(requestbody, uriInfo.getBaseUri().toString());
        
        if(isUrl == null) {
            // Read, add one and write back are separate calls.
            int key = LogManager.getCounter();
            key = key + 1;
            LogManager.setCounter(key);
        }        
     
        return response;
        
    }
}
