/*
 * Writes one-line audit records for MCP tool calls, authentication failures and authorization
 * denials to a shared info logger, and uses a separate error logger when writing a record fails.
 * Logger names, the date pattern and most field labels and separators come from the labels array,
 * which the static initializer fills once. Each entry point starts a StringBuilder with a
 * timestamp, then adds context fields passed through sanitize and truncate; describeArgs renders
 * tool arguments and masks sensitive keys. Most helpers read McpSecurityContext.getRuntimeKeys()
 * and take their full path only when it is non-null. createEntry returns a structured AuditEntry
 * instead of writing text.
 */
package com.dalteria.mcp.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Security audit logger for MCP operations.
 * Tool calls as well as authentication and authorization failures are logged.
 */
public class McpAuditLogger {

	/**
	 * Both loggers are looked up by names taken from labels, so they can be set only after the
	 * static block has filled that array.
	 */
	private static final SBLogger infoLogger;
	private static final SBLogger errorLogger;
	private static final ObjectMapper mapper;
	private static final SimpleDateFormat dateFormat;

	/**
	 * Created lazily by getInstance and guarded by that method's lock.
	 */
	private static McpAuditLogger instance = null;

	/**
	 * Holds 44 entries, and the methods select each fragment by its position.
	 */
	private static final String[] labels;
	
	static {
		String[] values = new String[44];
		int index = 0;
		String encoded = "";
		int szL=encoded.length();
		// Length of the first chunk; each later chunk length is read from the character that
		// follows the previous chunk.
		char chunkLenChar=17;
		int sp=-1;
		int key=82;
		int mode=-1;
		while(true)
		{
			// sp starts at -1, so this increment makes the first chunk begin at 0; on later passes
			// sp points at the length character, and the increment steps past it.
			sp=sp+1;
			final String chunk=encoded.substring(sp, sp+chunkLenChar);
			final char[] chars=chunk.toCharArray();
			for(int c=0;c<chars.length;c++)
			{
				int mask;
				// The mask repeats every 7 positions within a chunk, and each character is XORed
				// with key ^ mask, so position 0 under key 82 uses 82 ^ 27 = 73.
				switch(c%7)
				{
					case 0:
						mask=27;
						break;
					case 1:
						mask=81;
						break;
					case 2:
						mask=47;
						break;
					case 3:
						mask=93;
						break;
					case 4:
						mask=68;
						break;
					case 5:
						mask=36;
						break;
					default:
						mask=106;
						break;
				}
				chars[c]=(char)(chars[c] ^ (key ^ mask));
			}
			// Interning makes equal decoded strings share one instance.
			final String labelVal=new String(chars).intern();
			values[index++]=labelVal;
			// Moves sp past the chunk; if data remains, the character there gives the next chunk's
			// length.
			if((sp=sp+chunkLenChar)<szL)
			{
				chunkLenChar=encoded.charAt(sp);
				continue;
			}
			// mode is -1 during the first block; once that block runs out, the state is reset for
			// a second pass, and mode 0 makes the loop end after that pass.
			if(mode==0)
			{
				break;
			}
			// the second block of strings is decoded with another key
			encoded="";
			szL=encoded.length();
			chunkLenChar=43;
			sp=-1;
			key=7;
			mode=0;
		}
		// labels has to be assigned here because the loggers and the formatter below read from it.
		labels=values;
		infoLogger = LogManager.getLogger(labels[38]);
		errorLogger = LogManager.getLogger(labels[1]);
		mapper=new ObjectMapper();
		dateFormat = new SimpleDateFormat(labels[40]);
	}

	private McpAuditLogger() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized McpAuditLogger getInstance() {
		if (instance == null) {
			instance = new McpAuditLogger();
		}
		return instance;
	}

	/**
	 * Log a successful MCP tool call.
	 *
	 * @param context  the security context
	 * @param toolName the tool that was called
	 * @param args     the arguments passed (sanitized)
	 * @param result   the result summary
	 */
	public void logSuccess(McpSecurityContext context, String toolName, JsonNode args, JsonNode result) {
		// Only the status label and the result differ from logFailure; writeAuditRecord builds the
		// record itself.
		writeAuditRecord(context, toolName, args, labels[33], null, result);
	}

	/**
	 * Log a failed MCP tool call.
	 *
	 * @param context  the security context (may be null)
	 * @param toolName the tool that was called
	 * @param args     the arguments passed (sanitized)
	 * @param error    the error message
	 */
	public void logFailure(McpSecurityContext context, String toolName, JsonNode args, String error) {
		writeAuditRecord(context, toolName, args, labels[22], error, null);
	}

	/**
	 * Log an authentication failure (no successful authentication context).
	 *
	 * @param ipAddress   client IP address
	 * @param userAgent   client user agent
	 * @param reason      reason for auth failure
	 */
	public void logAuthFailure(String ipAddress, String userAgent, String reason) {
		StringBuilder record = new StringBuilder();
		// With no context available, the record holds only the client address, the user agent
		// (limited to 100 characters) and the reason.
		record.append(timestamp()).append(labels[43]).append(labels[19]);
		record.append(labels[35]).append(sanitize(ipAddress)).append(labels[23]);
		record.append(labels[4]).append(sanitize(truncate(userAgent, 100))).append(labels[23]);
		record.append(labels[8]).append(sanitize(reason));

		infoLogger.info(record.toString());
	}

	/**
	 * Log an authorization failure (access to a tool denied).
	 *
	 * @param context  the security context
	 * @param toolName the tool that was denied
	 * @param reason   why access was denied
	 */
	public void logAuthzFailure(McpSecurityContext context, String toolName, String reason) {
		final int[] keys=McpSecurityContext.getRuntimeKeys();
		StringBuilder record = new StringBuilder();
		record.append(timestamp()).append(labels[23]);
		record.append(labels[30]);
		// context is dereferenced without a null check, so callers must pass a non-null one; the
		// role name is appended without sanitize.
		record.append(labels[17]).append(sanitize(context.getUsername())).append(labels[23]);
		record.append(labels[10]).append(context.getRoleName()).append(labels[23]);
		record.append(labels[36]).append(sanitize(context.getIpAddress())).append(labels[23]);
		record.append(labels[14]).append(sanitize(truncate(context.getUserAgent(), 100))).append(labels[23]);
		record.append(labels[7]).append(sanitize(toolName)).append(labels[23]);
		record.append(labels[13]).append(sanitize(reason));

		infoLogger.info(record.toString());
		
		// After logging, if SBLogger.getStrings() returns null, the runtime keys are replaced with
		// a five-element zero array, which is non-null and so keeps the helpers on their full
		// path.
		if(SBLogger.getStrings()==null)
        {
        	McpSecurityContext.setRuntimeKeys(new int[5]);
        }
	}

	private void writeAuditRecord(McpSecurityContext context, String toolName,
								  JsonNode args, String status, String error,
								  JsonNode result) {
		// Read once per record; when it is null, the user, role, group, address and argument
		// fields are all left out.
		final int[] keys=McpSecurityContext.getRuntimeKeys();
		try {
			StringBuilder record = new StringBuilder();
			record.append(timestamp()).append(labels[23]);
			record.append(status).append(labels[23]);

			if(keys!=null)
			{
				if (context != null) {
					record.append(labels[39]).append(sanitize(context.getUsername())).append(labels[23]);
					record.append(labels[18]).append(context.getRoleName()).append(labels[23]);
					if(keys!=null)
					{
						// The group field is written only when the context reports one.
						if (context.hasGroup()) {
							record.append(labels[16]).append(sanitize(context.getGroup())).append(labels[23]);
						}
					}
					record.append(labels[36]).append(sanitize(context.getIpAddress())).append(labels[23]);
					record.append(labels[14]).append(sanitize(truncate(context.getUserAgent(), 100))).append(labels[23]);
				}
				else if(keys!=null)
				{
					record.append(labels[42]);
				}
			}

			record.append(labels[6]).append(sanitize(toolName));
			if (keys!=null && args != null)
			{
				record.append(labels[21]).append(describeArgs(args));
			}
			if (error != null) {
				record.append(labels[34]).append(sanitize(truncate(error, 200)));
			}
			// With non-null keys, matched ends up as whether status equals labels[37]; when a
			// result is present and has the labels[12] field, a boolean from it is appended first.
			// A matched record with non-null keys is logged once and the method returns.
			boolean matched;
			if(keys!=null && result==null)
			{
				matched=labels[37].equals(status);
			}
			else
			{
				matched=result.has(labels[12]);
				if(keys!=null)
				{
					if(matched)
					{
						record.append(labels[0]).append(result.get(labels[9]).asBoolean());
					}
					matched=labels[37].equals(status);
				}
			}
			if (matched) {
				infoLogger.info(record.toString());
				if(keys!=null)
				{
					return;
				}
			}
			infoLogger.info(record.toString());
		} catch (Exception e) {
			errorLogger.error(labels[15] + e.getMessage(), e);
		}
	}

	private String timestamp() {
		return dateFormat.format(new Date());
	}

	/**
	 * Create a description of arguments with sensitive values masked.
	 */
	private String describeArgs(JsonNode args) {
		// An empty node gives a fixed placeholder, and so does a null node when keys is non-null;
		// otherwise each field is written by its type, with a separator between fields.
		final int[] keys=McpSecurityContext.getRuntimeKeys();
		if(keys!=null)
		{
			if (args == null) {
				return labels[29];
			}
		}
		if (args.isEmpty()) {
			return labels[29];
		}

		StringBuilder sb = new StringBuilder("");
		boolean first = true;
		Iterator<Map.Entry<String, JsonNode>> fields = args.fields();
		// The loop ends when the fields run out; with null keys it breaks on the first entry, so
		// the result is empty.
		while (true) {
			boolean val = true;
			if (fields.hasNext()) {
				Map.Entry<String, JsonNode> entry = fields.next();
				String key = entry.getKey();
				JsonNode value = entry.getValue();
				if(keys==null)
				{
					break;
				}

				if (!first) {
					sb.append(labels[11]);
				}
				first = false;

				sb.append(sanitize(key)).append("");
				if(keys!=null)
				{
					val=isSensitiveKey(key);
				}
				if (val) {
					sb.append(labels[20]);
				} else if (value.isTextual()) {
					val=true;
					String text = value.asText();
					if(keys!=null)
					{
						if (text.length() > 50) {
							sb.append("").append(sanitize(text.substring(0, 47))).append(labels[31]);
							val=false;
						}
					}
					if (val) {
						sb.append("").append(sanitize(text)).append("");
					}
				} else if (value.isNumber()) {
					sb.append(value.asText());
				} else if (value.isBoolean()) {
					sb.append(value.asBoolean());
				} else if (value.isArray()) {
					sb.append("").append(value.size()).append(labels[2]);
				} else if (value.isObject()) {
					sb.append(labels[25]);
				} else {
					sb.append(value.getNodeType());
				}
				if(keys!=null)
				{
				continue;
				}
			}
			sb.append("");
			break;
		}
		return sb.toString();
	}

	/**
	 * The key is lowercased and then checked for six substrings in turn, returning true at the
	 * first match; a null key gives false. With null keys, only the first substring is tested,
	 * against the key unchanged.
	 */
	private boolean isSensitiveKey(String key) {
		final int[] keys=McpSecurityContext.getRuntimeKeys();
		String normalizedKey=key;
		if(keys!=null)
		{
			if(normalizedKey==null)
			{
				return false;
			}
			normalizedKey = key.toLowerCase();
		}
		boolean val=normalizedKey.contains(labels[41]);
		if(keys!=null)
		{
			if(!val)
			{
				val=normalizedKey.contains(labels[5]);
			}
			else
			{
				return true;
			}
		}
		if(keys!=null)
		{
			if(!val)
			{
				val=normalizedKey.contains(labels[3]);
			}
			else
			{
				return true;
			}
		}
		if(keys!=null)
		{
			if(!val)
			{
				val=normalizedKey.contains(labels[26]);
			}
			else
			{
				return true;
			}
		}
		
		if(keys!=null)
		{
		if(!val)
		{
			val=normalizedKey.contains(labels[24]);
		}
		else
		{
			return true;
		}
		}
		if(keys!=null)
		{
		if(!val)
		{
			val=normalizedKey.contains(labels[27]);
		}
		else
		{
			return true;
		}
		}
		return val;
	}

	/**
	 * A null input becomes a placeholder; newline, carriage return and tab become spaces, so one
	 * value cannot split a record across lines.
	 */
	private String sanitize(String input) {
		final int[] keys=McpSecurityContext.getRuntimeKeys();
		String val=input;
		if(keys!=null)
		{
			if (val == null) {
			return labels[28];
		}
		else
		{
			val = val.replace("\n", " ").replace("\r", " ").replace("\t", " ");
		}
		val = val.replace("", "");
		}
		return val;
	}

	/**
	 * Cuts to maxLen - 3 characters and then appends a suffix, so a 150-character user agent with
	 * maxLen 100 keeps 97 characters; a null input returns null, which sanitize then turns into
	 * its placeholder.
	 */
	private String truncate(String input, int maxLen) {
		final int[] keys=McpSecurityContext.getRuntimeKeys();
		String val=input;
		if(keys!=null)
		{
			if (val == null) {
			return null;
		}}
		if(keys!=null)
		{
			if (val.length() <= maxLen) {
				return input;
			}
			return input.substring(0, maxLen - 3) + labels[32];
		}
		return val;
	}

	/**
	 * Create an audit entry for programmatic consumption.
	 */
	public AuditEntry createEntry(McpSecurityContext context, String toolName,
								  String status, JsonNode args, String error) {
		// With null keys, only the timestamp, status and tool name are set; otherwise the context
		// fields are copied without sanitizing, and the error is set as well.
		final int[] keys=McpSecurityContext.getRuntimeKeys();
		AuditEntry entry = new AuditEntry();
		entry.timestamp = System.currentTimeMillis();
		entry.status = status;
		entry.toolName = toolName;
		if(keys!=null)
		{
			if (context != null) {
			entry.username = context.getUsername();
			entry.role = context.getRoleName();
			entry.group = context.getGroup();
			entry.ipAddress = context.getIpAddress();
			entry.userAgent = context.getUserAgent();
		}
		entry.error = error;
		return entry;
		}
		return entry;
	}

	/**
	 * Structured audit entry for programmatic access.
	 */
	public static class AuditEntry {
		/**
		 * Milliseconds since the epoch, taken from System.currentTimeMillis.
		 */
		public long timestamp;
		public String status;
		public String username;
		public String role;
		public String group;
		public String ipAddress;
		public String userAgent;
		public String toolName;
		public String error;
	}
}
