/*
 * Exposes a volume-based virtual file system as MCP tools. The constructor registers the schemas.
 * execute first requires the volume argument and checks it against the access rules of its backing
 * collection, then passes each tool to the VfsService singleton. Read tools return the service's
 * objects as JSON trees, and tools that change content return a short summary of the affected
 * node.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;
import com.dalteria.mcp.security.McpSecurityContext;
import com.dalteria.vfs.model.VfsNode;
import com.dalteria.vfs.service.VfsService;
import com.dalteria.vfs.service.VfsVolumeManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * MCP tools over the virtual file system: list, browse, find, read, write, create, move, copy and delete files
 * and directories of a volume, through {@link VfsService}. A volume backed by a collection follows the
 * collection's access rules.
 */
public class VfsHandler extends BaseToolHandler {

    public VfsHandler() {
        super(VfsHandler.class.getName());
        // pathSchema always adds both the volume and path properties; its arguments only decide
        // which of them, plus any added later, are required.
        ObjectNode path = pathSchema("volume", "path");
        registerTool("vfs_get", "A file or directory of a volume (a file's content as text when it is text)", path);
        ObjectNode list = pathSchema("volume", "path");
        McpTool.addIntegerProperty(list, "page", "Page number, from 1 (default 1)");
        McpTool.addIntegerProperty(list, "pageSize", "Entries per page (default 50)");
        registerTool("vfs_list", "The entries of a directory", list);
        ObjectNode tree = pathSchema("volume", "path");
        McpTool.addIntegerProperty(tree, "depth", "Depth of the tree (default 2)");
        registerTool("vfs_tree", "The directory tree under a path", tree);
        ObjectNode stats = McpTool.createSchema("volume");
        McpTool.addStringProperty(stats, "volume", "Volume name");
        registerTool("vfs_stats", "Counts and sizes of a volume", stats);
        ObjectNode find = pathSchema("volume", "path");
        McpTool.addStringProperty(find, "name", "Part of the name to find");
        McpTool.addStringProperty(find, "type", "file or directory");
        McpTool.addIntegerProperty(find, "limit", "Maximum entries (default 50)");
        registerTool("vfs_find", "Find files or directories by name under a path", find);
        // The write tool requires content as well, a name whose property is added just below.
        ObjectNode write = pathSchema("volume", "path", "content");
        McpTool.addStringProperty(write, "content", "File content (text, or base64 when base64 is true)");
        McpTool.addBooleanProperty(write, "base64", "The content is base64 encoded");
        McpTool.addStringProperty(write, "mimeType", "MIME type (default text/plain)");
        McpTool.addBooleanProperty(write, "analyze", "Also index the file in the volume's collection");
        registerTool("vfs_write", "Create or replace a file", write);
        registerTool("vfs_mkdir", "Create a directory", pathSchema("volume", "path"));
        ObjectNode delete = pathSchema("volume", "path");
        McpTool.addBooleanProperty(delete, "recursive", "Delete a directory with its content");
        registerTool("vfs_delete", "Delete a file or directory", delete);
        ObjectNode move = McpTool.createSchema("volume", "from", "to");
        McpTool.addStringProperty(move, "volume", "Volume name");
        McpTool.addStringProperty(move, "from", "Source path");
        McpTool.addStringProperty(move, "to", "Target path");
        registerTool("vfs_move", "Move or rename a file or directory", move);
        // Move and copy take the same from and to arguments, so copy reuses a deep copy of the
        // move schema.
        registerTool("vfs_copy", "Copy a file or directory", move.deepCopy());
    }

    /**
     * Builds a schema with the given required names and always defines volume and path. Callers
     * add any other property afterwards.
     */
    private static ObjectNode pathSchema(String... required) {
        ObjectNode schema = McpTool.createSchema(required);
        McpTool.addStringProperty(schema, "volume", "Volume name");
        McpTool.addStringProperty(schema, "path", "Path in the volume (/ for the root)");
        return schema;
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        VfsService vfs = VfsService.getInstance();
        // Every tool, vfs_stats included, needs a volume, and the access check runs before the
        // tool name is examined.
        String volume = getRequiredString(args, "volume");
        checkVolumeAccess(volume);
        // The path defaults to the root for read tools. Tools that change content read it again
        // with getRequiredString, so for them a missing path is an error rather than "/".
        String path = getString(args, "path", "/");
        switch (toolName) {
            case "vfs_get": {
                VfsNode node = vfs.getNode(volume, path);
                if (node == null) {
                    return errorResult("No " + path + " in " + volume);
                }
                ObjectNode result = mapper.valueToTree(node);
                String base64 = node.getContentBase64();
                // Content is returned as text only for text/ MIME types, and it is always decoded
                // as UTF-8. Other nodes carry only their serialized fields.
                if (base64 != null && node.getMimeType() != null && node.getMimeType().startsWith("text/")) {
                    result.put("content", new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
                }
                return result;
            }
            case "vfs_list":
                // page and pageSize are raised to at least 1, so page 0 becomes 1 and pageSize -5
                // becomes 1. Large values pass unchanged.
                return mapper.valueToTree(vfs.listDirectory(volume, path, Math.max(1, getInt(args, "page", 1)),
                        Math.max(1, getInt(args, "pageSize", 50))));
            case "vfs_tree":
                // Depth is raised to at least 1 in the same way.
                return mapper.valueToTree(vfs.getTree(volume, path, Math.max(1, getInt(args, "depth", 2))));
            case "vfs_stats":
                return mapper.valueToTree(vfs.getStats(volume));
            case "vfs_find":
                return mapper.valueToTree(vfs.findNodes(volume, path, getString(args, "name", null),
                        getString(args, "type", null), Math.max(1, getInt(args, "limit", 50))));
            case "vfs_write": {
                String content = getRequiredString(args, "content");
                // With base64 true, the content is decoded as base64. Otherwise it is encoded as
                // UTF-8, so "hi" becomes 2 bytes. Invalid base64 makes the decoder throw
                // IllegalArgumentException, which is not caught here.
                byte[] bytes = getBoolean(args, "base64", false) ? Base64.getDecoder().decode(content)
                        : content.getBytes(StandardCharsets.UTF_8);
                VfsNode node = vfs.uploadFile(volume, getRequiredString(args, "path"), new ByteArrayInputStream(bytes),
                        getString(args, "mimeType", "text/plain"), getBoolean(args, "analyze", false), user());
                return summary(node);
            }
            case "vfs_mkdir":
                return summary(vfs.createDirectory(volume, getRequiredString(args, "path")));
            case "vfs_delete": {
                String target = getRequiredString(args, "path");
                // A false result from deleteNode is reported as the path not being found in the
                // volume.
                return vfs.deleteNode(volume, target, getBoolean(args, "recursive", false))
                        ? successResult(target + " deleted") : errorResult("No " + target + " in " + volume);
            }
            case "vfs_move":
                return summary(vfs.moveNode(volume, getRequiredString(args, "from"), getRequiredString(args, "to")));
            case "vfs_copy":
                return summary(vfs.copyNode(volume, getRequiredString(args, "from"), getRequiredString(args, "to")));
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }

    /** A volume backed by a collection is open to the callers who may access the collection. */
    private void checkVolumeAccess(String volume) throws McpException {
        // resolveCollection yields a collection name or null. A volume with no collection, or with
        // a name CollectionManager does not know, gets no check here.
        String name = VfsVolumeManager.getInstance().resolveCollection(volume);
        Collection collection = name == null ? null : CollectionManager.getInstance().getCollection(name);
        if (collection != null) {
            checkCollectionAccess(collection.getCollectionID(), name);
        }
    }

    private ObjectNode summary(VfsNode node) {
        // This summary is the reply of every content-changing tool, so write, mkdir, move and copy
        // all answer with the same four fields.
        ObjectNode result = createResult();
        result.put("path", node.getPath());
        result.put("type", node.getNodeType());
        result.put("size", node.getSize());
        result.put("version", node.getVersion());
        return result;
    }

    private String user() {
        // Returns null when there is no security context, and the upload then records a null user.
        McpSecurityContext ctx = getSecurityContext();
        return ctx != null ? ctx.getUsername() : null;
    }
}
