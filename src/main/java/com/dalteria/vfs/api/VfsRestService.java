/*
 * Exposes the virtual file system over JAX-RS, answering with JSON built from what the VfsService
 * singleton returns. Nearly every handler passes a lambda to run. run checks the key, calls the
 * lambda and maps the service's exceptions to HTTP statuses and VfsErrorCode values. Inside those
 * lambdas, found turns a null result into a 404. Download handles its key check and errors itself.
 * Every endpoint that takes a volume defaults it to "default".
 */
package com.dalteria.vfs.api;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.vfs.api.dto.request.VfsCopyRequest;
import com.dalteria.vfs.api.dto.request.VfsMkdirRequest;
import com.dalteria.vfs.api.dto.request.VfsMoveRequest;
import com.dalteria.vfs.api.dto.request.VfsUploadBase64Request;
import com.dalteria.vfs.api.dto.request.VfsVolumeRequest;
import com.dalteria.vfs.api.dto.response.VfsVolumeDTO;
import com.dalteria.vfs.model.VfsNode;
import com.dalteria.vfs.model.VfsVolume;
import com.dalteria.vfs.service.VfsCollectionBridge;
import com.dalteria.vfs.service.VfsService;
import com.dalteria.vfs.service.VfsVolumeManager;
import com.dalteria.vfs.util.VfsPathUtils;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Virtual file system — public REST API (private key in the SB-PKEY header), used by the VFS shell.
 */
@Path("vfs")
public class VfsRestService extends BaseWinkAPIController {

    /**
     * The header name is shared by all endpoints, and its value is checked by checkPKHeader.
     */
    private static final String KEY = "SB-PKEY";

    @GET
    @Path("/ls")
    @Produces(MediaType.APPLICATION_JSON)
    public Response ls(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                       @QueryParam("path") @DefaultValue("/") String path, @QueryParam("page") @DefaultValue("1") int page,
                       @QueryParam("pagesize") @DefaultValue("100") int pageSize) {
        // page and pageSize reach the service unchecked, and listDirectory clamps them to a page
        // of at least 1 and a size of 1 to 1000.
        return run(pKey, () -> VfsNodeMapper.toListResponse(service().listDirectory(volume, path, page, pageSize)));
    }

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    public Response info(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                         @QueryParam("path") String path) {
        // getNode loads the whole document, content included, and a missing node becomes a 404
        // through found.
        return run(pKey, () -> VfsNodeMapper.toDTO(found(service().getNode(volume, path), path)));
    }

    @GET
    @Path("/tree")
    @Produces(MediaType.APPLICATION_JSON)
    public Response tree(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                         @QueryParam("path") @DefaultValue("/") String path, @QueryParam("depth") @DefaultValue("3") int depth) {
        // The service clamps depth to 0..20 and returns null for a missing node, which found turns
        // into a 404.
        return run(pKey, () -> found(service().getTree(volume, path, depth), path));
    }

    @GET
    @Path("/stats")
    @Produces(MediaType.APPLICATION_JSON)
    public Response stats(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume) {
        // getStats catches its own failures and returns zero counts, so this endpoint answers 200
        // even when the search fails.
        return run(pKey, () -> service().getStats(volume));
    }

    @GET
    @Path("/cat")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cat(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                        @QueryParam("path") String path) {
        return run(pKey, () -> {
            // found is applied twice: once for a missing path or a directory, and once for a file
            // with no stored content. Both cases give a 404.
            VfsNode node = found(service().getFileWithContent(volume, path), path);
            // Malformed Base64 throws IllegalArgumentException, which run reports as a 400.
            VfsContentType.CatContent cc = VfsContentType.readable(node.getName(), node.getMimeType(),
                    Base64.getDecoder().decode(found(node.getContentBase64(), path)));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("path", node.getPath());
            out.put("content", cc.content());
            out.put("contentType", cc.contentType());
            out.put("extracted", cc.extracted());
            return out;
        });
    }

    @GET
    @Path("/download")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response download(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                             @QueryParam("path") String path) {
        // This endpoint does not go through run, so an exception from the service or from Base64
        // decoding is not mapped to a status here and reaches the JAX-RS runtime as it is.
        if (!checkPKHeader(pKey == null ? "" : pKey)) {
            return error(401, VfsErrorCode.AUTH_INVALID, "Invalid private key");
        }
        VfsNode node = service().getFileWithContent(volume, path);
        if (node == null || node.getContentBase64() == null) {
            return error(404, VfsErrorCode.PATH_NOT_FOUND, "File not found: " + path);
        }
        byte[] bytes = Base64.getDecoder().decode(node.getContentBase64());
        // The name passes through sanitizeHeaderFilename before it is quoted into
        // Content-Disposition. Content-Length is the decoded size, not the Base64 length.
        return Response.ok(bytes, MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename=\"" + VfsPathUtils.sanitizeHeaderFilename(node.getName()) + "\"")
                .header("Content-Length", bytes.length).build();
    }

    @GET
    @Path("/find")
    @Produces(MediaType.APPLICATION_JSON)
    public Response find(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                         @QueryParam("path") @DefaultValue("/") String path, @QueryParam("name") String name,
                         @QueryParam("type") String type, @QueryParam("limit") @DefaultValue("100") int limit) {
        return run(pKey, () -> {
            // total counts the nodes returned, which the service caps at 1 to 1000 through limit,
            // not every match in the volume.
            List<VfsNode> nodes = service().findNodes(volume, path, name, type, limit);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("total", nodes.size());
            out.put("items", VfsNodeMapper.toDTOList(nodes));
            return out;
        });
    }

    @POST
    @Path("/mkdir")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response mkdir(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                          VfsMkdirRequest req) {
        // createDirectory also creates any missing parents, and it gives a 409 when something
        // already exists at the path.
        return run(pKey, () -> VfsNodeMapper.toDTO(service().createDirectory(volume, req.getPath())));
    }

    @POST
    @Path("/upload")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response upload(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                           @QueryParam("analyze") String analyze, VfsUploadBase64Request req) {
        return run(pKey, () -> {
            // The check is made inside the lambda so that its IllegalArgumentException reaches run
            // and becomes a 400.
            if (req == null || req.getPath() == null || req.getContent() == null) {
                throw new IllegalArgumentException("path and content are required");
            }
            // Malformed Base64 also throws IllegalArgumentException and is reported as a 400.
            byte[] bytes = Base64.getDecoder().decode(req.getContent());
            // An analyze query value that is present wins, and any text other than true, ignoring
            // case, means false. When the value is absent or empty, the volume's analyzeDefault
            // decides.
            boolean doAnalyze = analyze != null && !analyze.isEmpty() ? Boolean.parseBoolean(analyze)
                    : isAnalyzeDefault(volume);
            // The user recorded on the node is always the fixed string api.
            return VfsNodeMapper.toDTO(service().uploadFile(volume, req.getPath(), new ByteArrayInputStream(bytes),
                    req.getMimeType(), doAnalyze, "api"));
        });
    }

    @DELETE
    @Path("/delete")
    @Produces(MediaType.APPLICATION_JSON)
    public Response delete(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                           @QueryParam("path") String path, @QueryParam("recursive") @DefaultValue("false") boolean recursive) {
        return run(pKey, () -> {
            // deleteNode returns false only for a missing node, and mapping false to null lets
            // found produce the 404 message. A non-empty directory without recursive gives a 409
            // instead.
            found(service().deleteNode(volume, path, recursive) ? Boolean.TRUE : null, path);
            return new CommonResponse(200, "Deleted " + path, true);
        });
    }

    @PUT
    @Path("/move")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response move(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                         VfsMoveRequest req) {
        // When to names an existing directory, the node moves into it. A null result means the
        // source is missing and is reported with the from path.
        return run(pKey, () -> VfsNodeMapper.toDTO(found(service().moveNode(volume, req.getFrom(), req.getTo()), req.getFrom())));
    }

    @POST
    @Path("/copy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response copy(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                         VfsCopyRequest req) {
        // The rules are the same as for move, but the source stays in place.
        return run(pKey, () -> VfsNodeMapper.toDTO(found(service().copyNode(volume, req.getFrom(), req.getTo()), req.getFrom())));
    }

    @POST
    @Path("/reindex")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reindex(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                            @QueryParam("path") String path) {
        return run(pKey, () -> {
            // found turns directories and missing paths into a 404 before anything is queued; the
            // 200 reports only that the path was handed to ingestAsync.
            found(service().getFileWithContent(volume, path), path);
            VfsCollectionBridge.getInstance().ingestAsync(volume, path);
            return new CommonResponse(200, "Queued " + path, true);
        });
    }

    @GET
    @Path("/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response versions(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                             @QueryParam("path") String path) {
        // Throws VfsVersioningDisabledException, reported as a 409, when the volume keeps no
        // versions.
        return run(pKey, () -> VfsNodeMapper.toDTOList(service().listVersions(volume, path)));
    }

    @POST
    @Path("/versions/restore")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restore(@HeaderParam(KEY) String pKey, @QueryParam("volume") @DefaultValue("default") String volume,
                            @QueryParam("path") String path, @QueryParam("version") int version) {
        // A missing version parameter binds to 0, because JAX-RS gives a primitive its default. A
        // restore re-uploads the saved bytes, so the current content becomes a version in turn.
        return run(pKey, () -> VfsNodeMapper.toDTO(service().restoreVersion(volume, path, version)));
    }

    @GET
    @Path("/volumes")
    @Produces(MediaType.APPLICATION_JSON)
    public Response volumes(@HeaderParam(KEY) String pKey) {
        return run(pKey, () -> {
            List<VfsVolumeDTO> out = new ArrayList<>();
            for (VfsVolume v : VfsVolumeManager.getInstance().listVolumes()) {
                // getStats runs one aggregation search per volume, so this listing costs one
                // search for each volume.
                out.add(VfsVolumeDTO.from(v, service().getStats(v.getName())));
            }
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("total", out.size());
            resp.put("items", out);
            return resp;
        });
    }

    @POST
    @Path("/volumes")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createVolume(@HeaderParam(KEY) String pKey, VfsVolumeRequest req) {
        return run(pKey, () -> {
            // A name that is already taken gives a 409 through VfsAlreadyExistsException.
            if (VfsVolumeManager.getInstance().volumeExists(req.getName())) {
                throw new VfsService.VfsAlreadyExistsException("Volume exists: " + req.getName());
            }
            // Every setting of the volume is copied from the request as given, and api is recorded
            // as the creating user.
            VfsVolume v = new VfsVolume(req.getName());
            v.setDescription(req.getDescription());
            v.setCollection(req.getCollection());
            v.setAnalyzeDefault(req.isAnalyzeDefault());
            v.setRagEnabled(req.isRagEnabled());
            v.setKgEnabled(req.isKgEnabled());
            v.setVersioningEnabled(req.isVersioningEnabled());
            v.setMaxVersions(req.getMaxVersions());
            VfsVolume saved = VfsVolumeManager.getInstance().createVolume(v, "api");
            return VfsVolumeDTO.from(saved, service().getStats(saved.getName()));
        });
    }

    /**
     * The file name of a multipart part's Content-Disposition header: the RFC 5987 {@code filename*}
     * value when present, else {@code filename}; without any directory part; "upload" when none.
     */
    public static String extractFilename(String contentDisposition) {
        String name = null;
        if (contentDisposition != null) {
            // The parameters are scanned in order. filename* ends the scan at once, so it wins
            // even when filename comes after it, while a later filename replaces an earlier one.
            for (String part : contentDisposition.split(";")) {
                String p = part.trim();
                int eq = p.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = p.substring(0, eq).trim().toLowerCase();
                String value = p.substring(eq + 1).trim();
                if (key.equals("filename*")) {
                    // The value has the form charset'language'encoded-text. Everything up to the
                    // two quotes is dropped and the rest is percent-decoded as UTF-8, whatever
                    // charset is named. For example, UTF-8''na%C3%AFve.txt gives naïve.txt.
                    // URLDecoder also turns + into a space.
                    int q = value.indexOf("''");
                    name = URLDecoder.decode(q >= 0 ? value.substring(q + 2) : value, StandardCharsets.UTF_8);
                    break;
                }
                if (key.equals("filename")) {
                    // Surrounding double quotes are removed only when both are present and the
                    // value is at least two characters long.
                    name = value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                            ? value.substring(1, value.length() - 1) : value;
                }
            }
        }
        if (name != null) {
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        }
        // A name that ends up empty, for example from dir/, falls back to upload.
        return name == null || name.isEmpty() ? "upload" : name;
    }

    // ---- helpers ----

    private static VfsService service() {
        // On first use getInstance also sets up the indices and the default volume, so the first
        // request can be slower.
        return VfsService.getInstance();
    }

    private static boolean isAnalyzeDefault(String volume) {
        // An unknown volume counts as analysis switched off.
        VfsVolume v = VfsVolumeManager.getInstance().getVolume(volume);
        return v != null && v.isAnalyzeDefault();
    }

    /**
     * Being generic lets it wrap any service result inline. Its checked NotFound is the reason the
     * actions are Callables, which may throw checked exceptions.
     */
    private static <T> T found(T value, String path) throws NotFound {
        if (value == null) {
            throw new NotFound("Not found: " + path);
        }
        return value;
    }

    /**
     * A null header is checked as an empty key. The handler runs only after the key passes, and
     * its return value becomes the 200 entity.
     */
    private Response run(String pKey, Callable<Object> action) {
        if (!checkPKHeader(pKey == null ? "" : pKey)) {
            return error(401, VfsErrorCode.AUTH_INVALID, "Invalid private key");
        }
        try {
            return Response.ok(action.call()).build();
        } catch (NotFound e) {
            return error(404, VfsErrorCode.PATH_NOT_FOUND, e.getMessage());
        } catch (VfsService.VfsTooLargeException e) {
            return error(413, VfsErrorCode.FILE_TOO_LARGE, e.getMessage());
        } catch (VfsService.VfsDirNotEmptyException e) {
            return error(409, VfsErrorCode.DIR_NOT_EMPTY, e.getMessage());
        } catch (VfsService.VfsAlreadyExistsException e) {
            return error(409, VfsErrorCode.ALREADY_EXISTS, e.getMessage());
        } catch (VfsService.VfsVersionNotFoundException e) {
            return error(404, VfsErrorCode.VERSION_NOT_FOUND, e.getMessage());
        } catch (VfsService.VfsVersioningDisabledException e) {
            return error(409, VfsErrorCode.VERSIONING_DISABLED, e.getMessage());
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Illegal arguments and states from the service all share INVALID_PATH with status
            // 400. These include an unknown volume, a bad path, a Base64 error and a missing
            // filename on upload.
            return error(400, VfsErrorCode.INVALID_PATH, e.getMessage());
        } catch (Exception e) {
            // Everything else becomes a 500, including runtime exceptions such as
            // NullPointerException. The exception's message is used, or Server error when it has
            // none.
            return error(500, VfsErrorCode.SERVER_ERROR, e.getMessage() == null ? "Server error" : e.getMessage());
        }
    }

    /**
     * The body is a CommonResponse with success set to false, which carries the VFS error code;
     * the HTTP status is set separately.
     */
    private static Response error(int status, int code, String message) {
        return Response.status(status).entity(new CommonResponse(code, message, false)).build();
    }

    /** A missing node or file. */
    private static final class NotFound extends Exception {
        NotFound(String m) {
            super(m);
        }
    }
}
