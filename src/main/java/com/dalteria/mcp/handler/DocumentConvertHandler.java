package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.mcp.McpTool;
import com.dalteria.parser.convert.DocumentConverter;
import com.dalteria.vfs.model.VfsNode;
import com.dalteria.vfs.service.VfsService;

import java.io.ByteArrayInputStream;
import java.util.Base64;

/**
 * Handler for the document convert MCP tool.
 *
 * Converts a document given either as base64 content or as a VFS file. The
 * converted result is returned inline or, for VFS sources with a target path,
 * saved back to the VFS.
 */
public class DocumentConvertHandler extends BaseToolHandler {

    private static final String[] strings;

    static {
        String[] decoded = new String[44];
        int index = 0;
        String encoded = "";
        int length = "".length();
        char chunkSize = '\u0007';
        int offset = -1;
        outer:
        while (true) {
            int key = 118;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkSize);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 58;
                            break;
                        case 1:
                            mask = 123;
                            break;
                        case 2:
                            mask = 64;
                            break;
                        case 3:
                            mask = 50;
                            break;
                        case 4:
                            mask = 113;
                            break;
                        case 5:
                            mask = 85;
                            break;
                        default:
                            mask = 27;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[index++] = value;
                        if ((offset += chunkSize) < length) {
                            chunkSize = encoded.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((offset += chunkSize) < length) {
                            chunkSize = encoded.charAt(offset);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        chunkSize = '\u0006';
                        offset = -1;
                        break;
                }
                key = 15;
                offset++;
                chunk = encoded.substring(offset, offset + chunkSize);
                pass = 0;
            }
        }
    }

    public DocumentConvertHandler() {
        super(strings[16]);
        defineTool();
    }

    private void defineTool() {
        ObjectNode schema = McpTool.createSchema();

        McpTool.addStringProperty(schema, strings[4], strings[31]);
        McpTool.addStringProperty(schema, strings[13], strings[5]);
        McpTool.addStringProperty(schema, strings[14], strings[38]);
        McpTool.addStringProperty(schema, strings[32], strings[37]);
        McpTool.addStringProperty(schema, strings[17], strings[7]);
        McpTool.addStringProperty(schema, strings[23], strings[21]);
        McpTool.addBooleanProperty(schema, strings[41], strings[28]);

        registerTool(strings[19], strings[36], schema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        try {
            if (strings[12].equals(toolName)) {
                return convert(arguments);
            }
            return errorResult(strings[2] + toolName);
        } catch (Exception e) {
            throw e;
        }
    }

    private JsonNode convert(JsonNode arguments) {
        try {
            String format = DocumentConverter.normalizeFormat(getString(arguments, strings[25], strings[29]));
            if (format == null) {
                return errorResult(strings[3] + getString(arguments, strings[25], "") + strings[1]);
            }
            String base64 = getString(arguments, strings[34], null);
            String path = getString(arguments, strings[39], null);

            byte[] bytes;
            String filename;
            String mimeType = null;
            String sourceLabel;

            if (base64 != null && !base64.isBlank()) {
                bytes = Base64.getDecoder().decode(base64);
                filename = getString(arguments, strings[15], null);
                sourceLabel = filename != null ? filename : strings[22];
            } else if (path != null && !path.isBlank()) {
                String vfsPath = getString(arguments, strings[10], strings[0]);
                VfsNode file = VfsService.getInstance().getFileWithContent(vfsPath, path);
                if (file == null || file.getContentBase64() == null) {
                    return errorResult(strings[30] + vfsPath + "" + path);
                }
                bytes = Base64.getDecoder().decode(file.getContentBase64());
                filename = file.getName();
                mimeType = file.getMimeType();
                sourceLabel = vfsPath + "" + path;
            } else {
                return errorResult(strings[26]);
            }

            DocumentConverter.Result result = DocumentConverter.convert(bytes, filename, mimeType, format);

            ObjectNode data = createResult();
            data.put(strings[27], true);
            data.put(strings[42], sourceLabel);
            data.put(strings[25], format);

            String targetPath = getString(arguments, strings[40], null);
            // Saving to the VFS only happens for VFS sources
            if (targetPath != null && !targetPath.isBlank() && path != null) {
                String targetDir = getString(arguments, strings[10], strings[18]);
                boolean overwrite = getBoolean(arguments, strings[24], false);
                VfsNode saved = VfsService.getInstance().uploadFile(targetDir, targetPath,
                        new ByteArrayInputStream(result.data), result.mimeType, overwrite, strings[9]);
                data.put(strings[6], saved.getPath());
                data.put(strings[20], true);
            } else if (result.binary) {
                data.put(strings[43], Base64.getEncoder().encodeToString(result.data));
                data.put(strings[8], result.mimeType);
            } else {
                data.put(strings[11], result.asText());
            }

            return data;
        } catch (IllegalArgumentException e) {
            return errorResult(e.getMessage());
        } catch (Exception e) {
            logger.error(strings[35] + e.getMessage(), e);
            return errorResult(strings[33] + e.getMessage());
        }
    }
}
