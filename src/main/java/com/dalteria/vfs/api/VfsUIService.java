/*
 * Exposes the virtual filesystem over REST under v1/vfs. Each endpoint reads query parameters or a
 * JSON or multipart body, calls the VfsService or VfsVolumeManager singleton, and wraps the result
 * in a JSON map, a DTO or a byte response. Mutating endpoints log an activity through RestUIUtils
 * only after the service call has returned without throwing. Most endpoints catch exceptions and
 * pass them to toErrorResponse, which maps service exception types to HTTP statuses and numeric
 * codes. JSON keys, messages and header names are read from the texts table, which the static
 * initializer fills when the class is initialized.
 */
package com.dalteria.vfs.api;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.vfs.api.dto.request.VfsMkdirRequest;
import com.dalteria.vfs.api.dto.request.VfsMoveRequest;
import com.dalteria.vfs.api.dto.request.VfsVolumeRequest;
import com.dalteria.vfs.api.dto.response.VfsVolumeDTO;
import com.dalteria.vfs.model.VfsNode;
import com.dalteria.vfs.model.VfsSearchHit;
import com.dalteria.vfs.model.VfsSearchPage;
import com.dalteria.vfs.model.VfsSearchParams;
import com.dalteria.vfs.model.VfsTreeNode;
import com.dalteria.vfs.model.VfsVolume;
import com.dalteria.vfs.service.VfsService;
import com.dalteria.vfs.service.VfsVolumeManager;
import com.dalteria.vfs.util.VfsPathUtils;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.spi.HttpRequest;

/**
 * Virtual FileSystem — UI / application REST endpoints.
 *
 * <h3>Routes</h3>
 * <table>
 *   <tr><th>Method</th><th>Path</th><th>Role</th><th>Purpose</th></tr>
 *   <tr><td>GET</td><td>/ls</td>      <td>BUSINESS_USER+</td><td>list directory (paginated)</td></tr>
 *   <tr><td>GET</td><td>/tree</td>    <td>BUSINESS_USER+</td><td>recursive tree</td></tr>
 *   <tr><td>GET</td><td>/info</td>    <td>BUSINESS_USER+</td><td>node metadata</td></tr>
 *   <tr><td>GET</td><td>/cat</td>     <td>BUSINESS_USER+</td><td>file content as readable text</td></tr>
 *   <tr><td>GET</td><td>/find</td>    <td>BUSINESS_USER+</td><td>name/type search</td></tr>
 *   <tr><td>GET</td><td>/search</td>  <td>BUSINESS_USER+</td><td>full-text + metadata search</td></tr>
 *   <tr><td>GET</td><td>/stats</td>   <td>BUSINESS_USER+</td><td>volume stats</td></tr>
 *   <tr><td>GET</td><td>/volumes</td> <td>BUSINESS_USER+</td><td>list volumes + stats</td></tr>
 *   <tr><td>GET</td><td>/download</td><td>BUSINESS_USER+</td><td>binary content (octet-stream)</td></tr>
 *   <tr><td>POST</td><td>/mkdir</td><td>MANAGER+</td><td>create directory</td></tr>
 *   <tr><td>POST</td><td>/upload</td><td>MANAGER+</td><td>upload file (multipart)</td></tr>
 *   <tr><td>DELETE</td><td>/delete</td><td>MANAGER+</td><td>delete file or directory</td></tr>
 *   <tr><td>PUT</td><td>/move</td><td>MANAGER+</td><td>move / rename</td></tr>
 *   <tr><td>POST</td><td>/volumes</td><td>MANAGER+</td><td>create volume</td></tr>
 *   <tr><td>DELETE</td><td>/volumes</td><td>ADMIN+</td><td>delete volume</td></tr>
 * </table>
 */
@Path("v1/vfs")
public class VfsUIService {


	// ---- read operations (BUSINESS_USER+) ----

	@GET
	@Path("/ls")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response ls(
			@QueryParam("volume") @DefaultValue("default") String volume,
			@QueryParam("path") @DefaultValue("/") String path,
			@QueryParam("page") @DefaultValue("1") int page,
			@QueryParam("pagesize") @DefaultValue("100") int pageSize) {
		// Paging is passed straight to the service; with the defaults, a bare request lists page 1
		// with up to 100 entries of the volume's root.
		try {
			return Response.ok(VfsNodeMapper.toListResponse(
					VfsService.getInstance().listDirectory(volume, path, page, pageSize))).build();
		} catch (Exception e) {
			// Any failure from listing or mapping becomes a status and code chosen by
			// toErrorResponse instead of propagating.
			return toErrorResponse(e);
		}
	}

	@GET
	@Path("/info")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response info(
			@QueryParam("volume") @DefaultValue("default") String volume,
			@QueryParam("path") String path) {
		
		// No try block here, so an exception from getNode reaches the JAX-RS runtime instead of
		// toErrorResponse; only a null result produces the 404 body.
		VfsNode node = VfsService.getInstance().getNode(volume, path);
		if (node == null) return notFound(texts[11] + path);
		return Response.ok(VfsNodeMapper.toDTO(node)).build();
	}

	@GET
	@Path("/tree")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response tree(
			@QueryParam("volume") @DefaultValue("default") String volume,
			@QueryParam("path") @DefaultValue("/") String path,
			@QueryParam("depth") @DefaultValue("3") int depth) {
		
		// Depth defaults to 3 and is handed to the service unchanged; a null tree for the start
		// path is reported as not found.
		VfsTreeNode tree = VfsService.getInstance().getTree(volume, path, depth);
		if (tree == null) return notFound(texts[11] + path);
		return Response.ok(tree).build();
	}

	@GET
	@Path("/stats")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response stats(@QueryParam("volume") @DefaultValue("default") String volume) {
		// Stats are returned as the service builds them, with no not-found check for an unknown
		// volume name.
		return Response.ok(VfsService.getInstance().getStats(volume)).build();
	}

	@GET
	@Path("/download")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response download(
			@QueryParam("volume") @DefaultValue("default") String volume,
			@QueryParam("path") String path) {
		try {
			// The node must carry Base64 content; a node without content is answered with the same
			// 404 as a missing node.
			VfsNode node = VfsService.getInstance().getFileWithContent(volume, path);
			if (node == null || node.getContentBase64() == null) return notFound(texts[18] + path);
			// Malformed Base64 makes the decoder throw IllegalArgumentException, which
			// toErrorResponse turns into a 400 with code 41000.
			byte[] bytes = Base64.getDecoder().decode(node.getContentBase64());
			// The file name from the node passes through sanitizeHeaderFilename before it goes
			// into the header, and the length header uses the decoded byte count, not the Base64
			// length.
			return Response.ok(bytes, texts[0])
					.header(texts[21], texts[38] + VfsPathUtils.sanitizeHeaderFilename(node.getName()) + "")
					.header(texts[37], bytes.length)
					.build();
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	@GET
	@Path("/cat")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response cat(
			@QueryParam("volume") @DefaultValue("default") String volume,
			@QueryParam("path") String path) {
		try {
			// Reads the same content as download, but returns it as JSON text instead of raw
			// bytes.
			VfsNode node = VfsService.getInstance().getFileWithContent(volume, path);
			if (node == null || node.getContentBase64() == null) return notFound(texts[16] + path);
			byte[] bytes = Base64.getDecoder().decode(node.getContentBase64());
			Map<String, Object> out = new LinkedHashMap<>();
			out.put(texts[29], node.getPath());
			// When the readable content was extracted from a binary file,
			// an extra flag is added so the viewer can tell.
			VfsContentType.CatContent cc = VfsContentType.readable(node.getName(), node.getMimeType(), bytes);
			out.put(texts[30], cc.content());
			out.put(texts[7], cc.contentType());
			// The flag is only added when it is true, so clients must treat its absence as false.
			if (cc.extracted()) out.put(texts[34], true);
			return Response.ok(out).build();
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	@GET
	@Path("/find")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response find(
			@QueryParam("volume") @DefaultValue("default") String volume,
			@QueryParam("path") @DefaultValue("/") String path,
			@QueryParam("name") String name,
			@QueryParam("type") String type,
			@QueryParam("limit") @DefaultValue("100") int limit) {
		
		// Nothing here catches exceptions, so a service failure does not pass through
		// toErrorResponse.
		List<VfsNode> nodes = VfsService.getInstance().findNodes(volume, path, name, type, limit);
		Map<String, Object> out = new LinkedHashMap<>();
		// The count is the size of the returned list, so it is capped by limit rather than being a
		// total match count.
		out.put(texts[39], nodes.size());
		out.put(texts[42], VfsNodeMapper.toDTOList(nodes));
		return Response.ok(out).build();
	}

	@GET
	@Path("/search")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response search(
			@QueryParam("volume") @DefaultValue("default") String volume,
			@QueryParam("allVolumes") @DefaultValue("false") boolean allVolumes,
			@QueryParam("path") @DefaultValue("/") String path,
			@QueryParam("name") String name,
			@QueryParam("type") String type,
			@QueryParam("content") String content,
			@QueryParam("minSize") Long minSize,
			@QueryParam("maxSize") Long maxSize,
			@QueryParam("modifiedAfter") Long modifiedAfter,
			@QueryParam("modifiedBefore") Long modifiedBefore,
			@QueryParam("sort") String sort,
			@QueryParam("sortdir") @DefaultValue("asc") String sortDir,
			@QueryParam("page") @DefaultValue("1") int page,
			@QueryParam("pagesize") @DefaultValue("50") int pageSize) {
		try {
			VfsSearchParams params = new VfsSearchParams();
			// When allVolumes is true the volume parameter is ignored and a null volume is passed
			// to the search.
			params.volume = allVolumes ? null : volume;
			params.path = path;
			params.name = name;
			params.type = type;
			params.content = content;
			params.minSize = minSize;
			params.maxSize = maxSize;
			params.modifiedAfter = modifiedAfter;
			params.modifiedBefore = modifiedBefore;
			params.sort = sort;
			params.sortDir = sortDir;
			params.page = page;
			params.pageSize = pageSize;

			// The page, page size and total in the reply come from the result, not from the
			// request parameters.
			VfsSearchPage result = VfsService.getInstance().search(params);
			// Per-hit envelope: node metadata, score and optional highlights
			List<Map<String, Object>> hitsOut = new java.util.ArrayList<>();
			for (VfsSearchHit hit : result.getItems()) {
				Map<String, Object> h = new LinkedHashMap<>();
				h.put(texts[43], VfsNodeMapper.toDTO(hit.getNode()));
				h.put(texts[31], hit.getScore());
				// Highlights are left out entirely when null or empty, so the key only appears for
				// hits that have some.
				if (hit.getHighlights() != null && !hit.getHighlights().isEmpty()) {
					h.put(texts[9], hit.getHighlights());
				}
				hitsOut.add(h);
			}
			Map<String, Object> out = new LinkedHashMap<>();
			out.put(texts[3], result.getTotal());
			out.put(texts[26], result.getPage());
			out.put(texts[10], result.getPageSize());
			out.put(texts[40], hitsOut);
			return Response.ok(out).build();
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	// ---- mutating operations (MANAGER+) ----

	@POST
	@Path("/mkdir")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response mkdir(
			@QueryParam("volume") @DefaultValue("default") String volume,
			VfsMkdirRequest req,
			@Context HttpRequest request) {
		try {
			// A directory that already exists surfaces as VfsAlreadyExistsException and becomes a
			// 409 with code 41003.
			VfsNode node = VfsService.getInstance().createDirectory(volume, req.getPath());
			// Logging happens after creation, so a failed mkdir leaves no activity entry.
			RestUIUtils.logactivity(request, texts[14], volume + "" + req.getPath(), texts[20]);
			return Response.ok(VfsNodeMapper.toDTO(node)).build();
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	@POST
	@Path("/upload")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public Response upload(
			@QueryParam("volume") @DefaultValue("default") String volume,
			@QueryParam("analyze") String analyzeFlag,
			MultipartFormDataInput input,
			@Context HttpRequest request) {
		try {
			Map<String, List<InputPart>> form = input.getFormDataMap();
			List<InputPart> fileParts = form.get(texts[32]);
			List<InputPart> pathParts = form.get(texts[41]);
			// A missing file part throws IllegalArgumentException, which the outer catch turns
			// into a 400.
			if (fileParts == null || fileParts.isEmpty()) {
				throw new IllegalArgumentException(texts[22]);
			}
			if (pathParts == null || pathParts.isEmpty()) {
				throw new IllegalArgumentException(texts[5]);
			}

			// Only the first file part and the first path part are used; further parts with the
			// same names are ignored.
			InputPart filePart = fileParts.get(0);
			String explicitPath = pathParts.get(0).getBodyAsString();
			// The file name comes from the file part's header via VfsRestService.extractFilename,
			// so the client's path part names only the target directory.
			String filename = VfsRestService.extractFilename(
					filePart.getHeaders().getFirst(texts[19]));
			String dest = explicitPath.endsWith("") ? explicitPath + filename
					: explicitPath + "" + filename;

			// A part without a media type passes null, leaving the MIME choice to the upload
			// service.
			String partMime = filePart.getMediaType() != null ? filePart.getMediaType().toString() : null;
			// Analysis is decided per request by shouldAnalyze, before the body stream is opened.
			boolean analyze = shouldAnalyze(volume, analyzeFlag);

			// The try-with-resources closes the part's stream after uploadFile returns or throws.
			try (InputStream in = filePart.getBody(InputStream.class, null)) {
				// An oversized body surfaces as VfsTooLargeException and is answered with 413 and
				// code 41004.
				VfsNode saved = VfsService.getInstance().uploadFile(volume, dest, in, partMime, analyze, texts[33]);
				RestUIUtils.logactivity(request, texts[36], volume + "" + dest, texts[20]);
				return Response.ok(VfsNodeMapper.toDTO(saved)).build();
			}
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	@DELETE
	@Path("/delete")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response delete(
			@QueryParam("volume") @DefaultValue("default") String volume,
			@QueryParam("path") String path,
			@QueryParam("recursive") @DefaultValue("false") boolean recursive,
			@Context HttpRequest request) {
		try {
			// The recursive flag goes to the service unchanged; deleting a non-empty directory
			// without it can raise VfsDirNotEmptyException, which becomes a 409 with code 41008.
			boolean ok = VfsService.getInstance().deleteNode(volume, path, recursive);
			// A false result means nothing was deleted and is reported as 404, with no activity
			// logged.
			if (!ok) return notFound(texts[27] + path);
			RestUIUtils.logactivity(request, texts[47], volume + "" + path, texts[20]);
			return Response.ok(new CommonResponse(200, texts[48] + path, true)).build();
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	@PUT
	@Path("/move")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response move(
			@QueryParam("volume") @DefaultValue("default") String volume,
			VfsMoveRequest req,
			@Context HttpRequest request) {
		try {
			VfsNode moved = VfsService.getInstance().moveNode(volume, req.getFrom(), req.getTo());
			// A null result means the source was not found; the message names the from path, not
			// the destination.
			if (moved == null) return notFound(texts[15] + req.getFrom());
			// The log entry records both source and target paths, joined by an entry from the
			// texts table.
			RestUIUtils.logactivity(request, texts[4],
					volume + "" + req.getFrom() + texts[23] + req.getTo(), texts[20]);
			return Response.ok(VfsNodeMapper.toDTO(moved)).build();
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	// ---- volume operations ----

	@GET
	@Path("/volumes")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response listVolumes() {
		
		// Stats are fetched one volume at a time inside the loop, so the cost grows with the
		// number of volumes.
		List<VfsVolume> volumes = VfsVolumeManager.getInstance().listVolumes();
		List<VfsVolumeDTO> out = new java.util.ArrayList<>();
		for (VfsVolume v : volumes) {
			out.add(VfsVolumeDTO.from(v, VfsService.getInstance().getStats(v.getName())));
		}
		Map<String, Object> resp = new LinkedHashMap<>();
		// The count equals the list size because every volume is included without filtering.
		resp.put(texts[3], out.size());
		resp.put(texts[40], out);
		return Response.ok(resp).build();
	}

	@POST
	@Path("/volumes")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createVolume(VfsVolumeRequest req, @Context HttpRequest request) {
		try {
			// The request fields are copied onto a new VfsVolume before it is handed to the
			// manager; the manager's returned volume is used for the reply.
			VfsVolume v = new VfsVolume(req.getName());
			v.setDescription(req.getDescription());
			v.setCollection(req.getCollection());
			v.setAnalyzeDefault(req.isAnalyzeDefault());
			v.setRagEnabled(req.isRagEnabled());
			v.setKgEnabled(req.isKgEnabled());
			VfsVolume saved = VfsVolumeManager.getInstance().createVolume(v, texts[49]);
			RestUIUtils.logactivity(request, texts[35], req.getName(), texts[20]);
			// Stats are looked up under the saved volume's name, so the reply reflects whatever
			// name the manager stored.
			return Response.ok(VfsVolumeDTO.from(saved,
					VfsService.getInstance().getStats(saved.getName()))).build();
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	@DELETE
	@Path("/volumes")
	@RolesAllowed({"SUPER_ADMIN", "ADMIN"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteVolume(
			@QueryParam("volume") String volume,
			@QueryParam("purge") @DefaultValue("false") boolean purge,
			@QueryParam("dropCollection") @DefaultValue("false") boolean dropCollection,
			@Context HttpRequest request) {
		
		// The purge and dropCollection flags both default to false and are passed to the manager
		// unchanged; exceptions are not routed through toErrorResponse here.
		boolean ok = VfsVolumeManager.getInstance().deleteVolume(volume, purge, dropCollection);
		// A false result from the manager is reported as 404 for the named volume.
		if (!ok) return notFound(texts[1] + volume);
		RestUIUtils.logactivity(request, texts[45], volume, texts[13]);
		return Response.ok(new CommonResponse(200, texts[2] + volume, true)).build();
	}

	// ---- helpers ----

	private Response notFound(String msg) {
		// Every not-found reply uses HTTP 404 with body code 41001 and the success flag false.
		return Response.status(404)
				.entity(new CommonResponse(41001, msg, false))
				.build();
	}

	/**
	 * The three VfsService exception types are tested before the generic branch, so each keeps its
	 * own status and code even if it also extends a generic exception type.
	 */
	private Response toErrorResponse(Exception e) {
		if (e instanceof VfsService.VfsTooLargeException) {
			return Response.status(413).entity(new CommonResponse(41004, e.getMessage(), false)).build();
		}
		if (e instanceof VfsService.VfsDirNotEmptyException) {
			return Response.status(409).entity(new CommonResponse(41008, e.getMessage(), false)).build();
		}
		if (e instanceof VfsService.VfsAlreadyExistsException) {
			return Response.status(409).entity(new CommonResponse(41003, e.getMessage(), false)).build();
		}
		// Both argument and state exceptions map to a 400 with code 41000; the upload checks for
		// missing parts rely on this.
		if (e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
			return Response.status(400).entity(new CommonResponse(41000, e.getMessage(), false)).build();
		}
		// Anything else becomes a 500 with code 41099; a fixed message from the texts table is
		// used when the exception has none.
		return Response.status(500)
				.entity(new CommonResponse(41099, e.getMessage() == null ? texts[25] : e.getMessage(), false))
				.build();
	}

	/**
	 * An explicit, non-empty analyze flag wins: "true" in any letter case gives true, and any
	 * other text, such as "yes" or "1", gives false.
	 */
	private boolean shouldAnalyze(String volumeName, String analyzeFlag) {
		if (analyzeFlag != null && !analyzeFlag.isEmpty()) {
			return Boolean.parseBoolean(analyzeFlag);
		}
		// Without a flag, the volume's analyze default decides; an unknown volume yields false.
		VfsVolume v = VfsVolumeManager.getInstance().getVolume(volumeName);
		return v != null && v.isAnalyzeDefault();
	}

	private static final String[] roles;
	private static final String[] keys;
	private static final String[] texts;

	// Decodes the string table: two encoded blocks, each a run of parts
	// separated by length characters, XOR-ed with a per-block key and a
	// per-position mask.
	static {
		// The table has room for exactly 50 entries, and the endpoints index into it directly, so
		// the encoded data must produce at least that many parts in order.
		String[] decoded = new String[50];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int partLength = 24;
		int key = 108;
		boolean lastBlock = false;
		int index = -1;
		while (true) {
			index++;
			// Each part's characters are XOR-ed with the block key combined with a mask chosen by
			// the position modulo 7, so the same input character decodes differently at positions
			// 0 through 6.
			char[] chars = data.substring(index, index + partLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 8;
						break;
					case 1:
						mask = 63;
						break;
					case 2:
						mask = 13;
						break;
					case 3:
						mask = 72;
						break;
					case 4:
						mask = 20;
						break;
					case 5:
						mask = 51;
						break;
					default:
						mask = 67;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			// Decoded parts are interned and stored in the order they appear, which fixes which
			// index each endpoint reads.
			decoded[count++] = new String(chars).intern();
			// After a part, the index moves past it and the next character gives the length of the
			// following part; decoding continues until the block's data is used up.
			if ((index += partLength) < dataLength) {
				partLength = data.charAt(index);
				continue;
			}
			// After the second block finishes, the loop exits; after the first, it resets for the
			// second block.
			if (lastBlock) {
				break;
			}
			// The second block starts again at index -1 with first part length 9 and key 49,
			// replacing the first block's key of 108.
			data = "";
			dataLength = data.length();
			partLength = 9;
			key = 49;
			lastBlock = true;
			index = -1;
		}
		// roles and keys reuse entries from the decoded texts table rather than holding separate
		// strings.
		texts = decoded;
		roles = new String[]{texts[12], texts[44], texts[17], texts[8], texts[46]};
		keys = new String[]{texts[6], texts[24], texts[28]};
	}
}
