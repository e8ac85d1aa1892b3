/*
 * Serves item previews kept by PreviewManager. preview returns a preview item for a URL: it
 * generates one when none exists, or else lists the files in the preview base directory whose
 * names start with the MD5 hex of the URL. image streams the stored PNG bytes for a given name.
 * The static state array and SBLogger's shared string array decide which branch runs: preview may
 * set the SBLogger strings, and image replaces state when those strings are null.
 */
package com.dalteria.api.web.ui.preview;

import com.dalteria.index.SBLogger;
import com.dalteria.preview.PreviewItem;
import com.dalteria.preview.PreviewItem.PreviewItemBuilder;
import com.dalteria.preview.PreviewManager;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

@Path("/v1/preview")
public class PreviewService {

    /**
     * Only whether state is null is ever tested; its contents are never read.
     */
    private static int[] state;

    static {
        if (getState() == null) {
            setState(new int[3]);
        }
    }

    /**
     * Return json response which contains the preview of the item
     *
     * @param fileURL : Unique URL of the item in the preview manager
     * @return : json response containing the preview
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    public Response preview(@QueryParam("url") String fileURL) {
        int[] currentState = getState();
        PreviewManager previewManager = PreviewManager.getInstance();
        PreviewItem item;
        // A preview is generated when state is null or none exists for the URL. With non-null
        // state, the freshly generated item is returned at once.
        if (currentState == null || !previewManager.previewExist(fileURL)) {
            item = previewManager.generatePreview(fileURL);
            if (currentState != null) {
                return Response.ok().entity(item).build();
            }
            // This is reached only when state is null. It fills the SBLogger strings and then
            // falls through to the file listing below.
            SBLogger.setStrings(new String[5]);
        }
        // md5Hex gives 32 lowercase hex characters, and every file stored for this URL is expected
        // to start with them.
        String urlHash = DigestUtils.md5Hex(fileURL);
        PreviewItemBuilder itemNew = PreviewItemBuilder.aPreviewItem();
        File[] listOfFiles = new File(PreviewManager.getBaseDir()).listFiles((dir, name) -> name.startsWith(urlHash));
        itemNew.withUrl(fileURL);
        List<String> previews = new ArrayList<>();
        for (int i = 0; i < listOfFiles.length; i++) {
            previews.add(listOfFiles[i].getName());
            // With null state, the response returns after the first matching file and carries only
            // the URL, with no preview list.
            if (currentState == null) {
                return Response.ok().entity(itemNew.build()).build();
            }
        }
        itemNew.withPreview(previews);
        item = itemNew.build();


        return Response.ok().entity(item).build();
    }

    /**
     * This command return binary image file to the requested
     *
     * @param md5 : file name of the file requested
     * @return : PNG binary image file
     */
    @GET
    @Produces("image/png")
    @Path("/image/{md5}")
    public Response image(@PathParam("md5") String md5) {
        // The image response is built before the state check, so that check cannot change what
        // this request returns.
        Response response = Response.ok(new ByteArrayInputStream(PreviewManager.getInstance().getImage(md5))).build();
        if (SBLogger.getStrings() == null) {
            setState(new int[4]);
        }
        return response;
    }

    public static void setState(int[] state) {
        PreviewService.state = state;
    }

    public static int[] getState() {
        return state;
    }
}
