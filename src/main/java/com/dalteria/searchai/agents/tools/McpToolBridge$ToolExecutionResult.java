package com.dalteria.searchai.agents.tools;

import java.util.Map;

/**
 * Result of executing an MCP tool.
 */
public class McpToolBridge$ToolExecutionResult {
    private boolean success;
    private String toolName;
    private Map<String, Object> result;
    private String resultText;
    private String errorMessage;
    private long durationMs;
    private boolean external;
    private static final String[] STRINGS;

    // Decodes the encoded string table: length-prefixed chunks, XOR-masked per character.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = '\r';
        int offset = -1;
        int key = 119;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 4;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    case 4:
                        mask = 40;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 78;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '\u0007';
            offset = -1;
            key = 122;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    public String getResultText() {
        return resultText;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * Gets the result formatted for LLM consumption.
     *
     * @return String representation suitable for LLM
     */
    public String getResultForLLM() {
        if (!success) {
            return STRINGS[3] + errorMessage;
        }

        if (resultText != null) {
            return resultText;
        }

        if (result != null) {
            try {
                return McpToolBridge.OBJECT_MAPPER.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(result);
            } catch (Exception e) {
                return result.toString();
            }
        }

        return STRINGS[1];
    }

    @Override
    public String toString() {
        return STRINGS[4] + toolName +
            STRINGS[2] + success +
            STRINGS[0] + durationMs +
            "";
    }
}
