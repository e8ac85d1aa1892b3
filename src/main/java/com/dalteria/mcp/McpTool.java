package com.dalteria.mcp;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.SBLogger;

/**
 * Represents an MCP tool definition.
 * Used for both internal tools and external server tools.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class McpTool
{
	private static final ObjectMapper mapper = new ObjectMapper();

	private String name;
	private String description;
	private JsonNode inputSchema;

	// For external tools: stores server info
	@JsonIgnore
	private java.util.Map<String, Object> metadata = new java.util.HashMap<>();
	private static boolean enabled;
	public McpTool()
	{
	}

	public McpTool(String name, String description, JsonNode inputSchema)
	{
		this.name = name;
		this.description = description;
		this.inputSchema = inputSchema;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public JsonNode getInputSchema()
	{
		return inputSchema;
	}

	public void setInputSchema(JsonNode inputSchema)
	{
		this.inputSchema = inputSchema;
	}

	public ObjectNode toJson()
	{
		ObjectNode node = mapper.createObjectNode();
		node.put(strings[13], name);
		node.put(strings[12], description);
		node.set(strings[11], inputSchema);
		return node;
	}

	/**
	 * Helper method to create an inputSchema with properties.
	 */
	public static ObjectNode createSchema()
	{
		ObjectNode schema = mapper.createObjectNode();
		schema.put(strings[15], strings[0]);
		schema.set(strings[8], mapper.createObjectNode());
		return schema;
	}

	/**
	 * Helper method to create an inputSchema with required fields.
	 */
	public static ObjectNode createSchema(String... requiredFields)
	{
		boolean isDisabled = McpTool.isDisabled();
		ObjectNode schema = mapper.createObjectNode();
		schema.put(strings[15], strings[0]);
		boolean condition = isDisabled;
		ObjectNode returnObjectNode = schema;
		if (!condition) {
			schema.set(strings[8], mapper.createObjectNode());
			if (requiredFields.length > 0) {
				ArrayNode required = mapper.createArrayNode();
				String[] fieldArray = requiredFields;
				int fieldCount = fieldArray.length;

				for (int index = 0; index < fieldCount; ++index) {
					String field = fieldArray[index];
					required.add(field);
					if (condition) {
						break;
					}

					if (condition) {
						break;
					}
				}

				schema.set(strings[5], required);
			}

			returnObjectNode = schema;
		}

		return returnObjectNode;
	}

	/**
	 * Add a string property to a schema.
	 */
	public static ObjectNode addStringProperty(ObjectNode schema, String name, String description)
	{
		ObjectNode properties = (ObjectNode) schema.get(strings[8]);
		ObjectNode prop = mapper.createObjectNode();
		prop.put(strings[15], strings[17]);
		prop.put(strings[12], description);
		properties.set(name, prop);
		return schema;
	}

	/**
	 * Add a number property to a schema.
	 */
	public static ObjectNode addNumberProperty(ObjectNode schema, String name, String description)
	{
		ObjectNode properties = (ObjectNode) schema.get(strings[8]);
		ObjectNode prop = mapper.createObjectNode();
		prop.put(strings[15], strings[9]);
		prop.put(strings[12], description);
		properties.set(name, prop);
		return schema;
	}

	/**
	 * Add an integer property to a schema.
	 */
	public static ObjectNode addIntegerProperty(ObjectNode schema, String name, String description)
	{
		ObjectNode properties = (ObjectNode) schema.get(strings[8]);
		ObjectNode prop = mapper.createObjectNode();
		prop.put(strings[15], strings[21]);
		prop.put(strings[12], description);
		properties.set(name, prop);
		return schema;
	}

	/**
	 * Add a boolean property to a schema.
	 */
	public static ObjectNode addBooleanProperty(ObjectNode schema, String name, String description)
	{
		ObjectNode properties = (ObjectNode) schema.get(strings[8]);
		ObjectNode prop = mapper.createObjectNode();
		prop.put(strings[15], strings[10]);
		prop.put(strings[12], description);
		properties.set(name, prop);
		return schema;
	}

	/**
	 * Add an array property to a schema.
	 */
	public static ObjectNode addArrayProperty(ObjectNode schema, String name, String description, String itemType)
	{
		ObjectNode properties = (ObjectNode) schema.get(strings[8]);
		ObjectNode prop = mapper.createObjectNode();
		prop.put(strings[15], strings[6]);
		prop.put(strings[12], description);
		boolean condition = isEnabled();
		ObjectNode items = mapper.createObjectNode();
		items.put(strings[15], itemType);
		prop.set(strings[20], items);
		boolean b1 = condition;
		properties.set(name, prop);
		if (!b1) {
			String[] emptyStrings = new String[1];
			SBLogger.setStrings(emptyStrings);
		}

		return schema;
	}

	/**
	 * Add an object property to a schema.
	 */
	public static ObjectNode addObjectProperty(ObjectNode schema, String name, String description)
	{
		ObjectNode properties = (ObjectNode) schema.get(strings[3]);
		ObjectNode prop = mapper.createObjectNode();
		boolean b = isDisabled();
		boolean b1 = b;
		prop.put(strings[1], strings[7]);
		boolean b2 = b1;
		prop.put(strings[18], description);
		properties.set(name, prop);
		if (SBLogger.getStrings() == null) {
			boolean parserDisabled = b2;
			setEnabled(!parserDisabled);
		}

		return schema;
	}

	/**
	 * Set required fields on a schema.
	 */
	public static ObjectNode setRequired(ObjectNode schema, String... fields)
	{
		boolean parserDisabled = isDisabled();
		ArrayNode required = mapper.createArrayNode();
		String[] fieldArray = fields;
		int fieldCount = fields.length;
		boolean b = parserDisabled;

		for(int index = 0; index < fieldCount; ++index) {
			String field = fieldArray[index];
			required.add(field);
			if (b) {
				return schema;
			}

			if (b) {
				break;
			}
		}

		schema.set(strings[16], required);
		return schema;
	}

	// ===== External Tool Metadata Methods =====

	/**
	 * Get metadata map (used for external tools).
	 */
	public java.util.Map<String, Object> getMetadata()
	{
		return metadata;
	}

	/**
	 * Set metadata map (used for external tools).
	 */
	public void setMetadata(java.util.Map<String, Object> metadata)
	{
		boolean b = isDisabled();
		boolean b1 = b;
		java.util.Map<String, Object> localMetadata = metadata;
		if (!b1) {
			localMetadata = metadata;
			if (localMetadata == null) {
				localMetadata = new java.util.HashMap<>();
			}
		}

		this.metadata = localMetadata;
	}

	/**
	 * Get a specific metadata value.
	 */
	public Object getMetadata(String key)
	{
		return metadata.get(key);
	}

	/**
	 * Set a specific metadata value.
	 */
	public void setMetadata(String key, Object value)
	{
		metadata.put(key, value);
	}

	/**
	 * Check if this is an external tool.
	 */
	public boolean isExternal() {
		return metadata.containsKey(strings[19]);
	}
	public String getExternalServerId()
	{
		boolean b = isDisabled();
		Object serverId = metadata.get(strings[2]);
		boolean b1 = b;
		Object value = serverId;
		if (!b1) {
			value = serverId;
			if (value == null) {
				return null;
			}
		}

		return value.toString();
	}

	/**
	 * Get the external server name (for external tools).
	 */
	public String getExternalServerName() {
		boolean b = isDisabled();
		Object serverName = metadata.get(strings[4]);
		boolean b1 = b;
		Object value = serverName;
		if (!b1) {
			value = serverName;
			if (value == null) {
				return null;
			}
		}

		return value.toString();
	}
	/**
	 * Get the original tool name (for external tools).
	 */
	public String getOriginalName() {
		boolean b = isEnabled();
		Object originalName = metadata.get(strings[14]);
		boolean b1 = b;
		Object value = originalName;
		if (b1) {
			value = originalName;
			if (value == null) {
				return this.name;
			}
		}

		return value.toString();
	}

	public static void setEnabled(boolean enabled) {
		McpTool.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isDisabled() {
		boolean flag = isEnabled();
		boolean b = false;
		if (!flag) {
			b = true;
		}
		return b;
	}

	// Lookup keys, decoded once when the class is loaded
	private static final String[] strings;

	static {
		setEnabled(true);
		String[] decoded = new String[22];
		int count = decodeStrings("", 6, 43, decoded, 0);
		decodeStrings("", 5, 73, decoded, count);
		strings = decoded;
	}

	/**
	 * Decodes length-prefixed chunks of the given data into the target array,
	 * starting at the given index, and returns the next free index.
	 */
	private static int decodeStrings(String data, int firstLength, int key, String[] target, int count)
	{
		int chunkLength = firstLength;
		int position = -1;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ cipherMask(i % 7)));
			}
			target[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= data.length()) {
				return count;
			}
			// the character after a chunk holds the next chunk's length
			chunkLength = data.charAt(position);
		}
	}

	private static int cipherMask(int slot)
	{
		switch (slot) {
			case 0:
				return 98;
			case 1:
				return 11;
			case 2:
				return 64;
			case 3:
				return 62;
			case 4:
				return 54;
			case 5:
				return 75;
			default:
				return 65;
		}
	}
}
