package com.dalteria.database;

import com.dalteria.database.connector.ConnectorRegistry;
import com.dalteria.database.connector.JdbcConnector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Database utility class for common operations
 * Provides pagination support for different database types
 */
public class DatabaseUtils {

	private static final String DATABASE_TYPE;
	private static final String[] STRINGS;

	// Decodes the string table used by this class
	static {
		String[] strings = new String[53];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		int chunkLength = '2';
		int position = -1;
		int key = 95;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 88;
						break;
					case 1:
						mask = 73;
						break;
					case 2:
						mask = 77;
						break;
					case 3:
						mask = 59;
						break;
					case 4:
						mask = 18;
						break;
					case 5:
						mask = 51;
						break;
					default:
						mask = 50;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			data = "";
			dataLength = ""
					.length();
			chunkLength = '\u0011';
			position = -1;
			key = 12;
		}
		STRINGS = strings;
		DATABASE_TYPE = STRINGS[19];
		FORBIDDEN_PATTERN = Pattern.compile(STRINGS[45], Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Constructs a full database connection URL from connection settings
	 * @param databaseSettings Connection properties
	 * @return Full JDBC connection URL
	 */
	public static String getConnectionString(Properties databaseSettings){
		String hostname = databaseSettings.getProperty(STRINGS[3]);
		String port = databaseSettings.getProperty(STRINGS[38]);
		String databaseType = databaseSettings.getProperty(STRINGS[22]);
		String dbname = databaseSettings.getProperty(STRINGS[28]);
		String url = databaseSettings.getProperty(STRINGS[37]);
		String connset = STRINGS[2]+hostname+""+port+""+dbname;
		boolean typeMatches = databaseType.equalsIgnoreCase(STRINGS[6]);
		if(typeMatches){
			return STRINGS[32]+hostname+""+port+""+dbname;
		}
		typeMatches = databaseType.equalsIgnoreCase(STRINGS[41]);
		if (typeMatches) {
			return STRINGS[20]+hostname+""+port+STRINGS[27]+dbname+"";
		}
		typeMatches = databaseType.equalsIgnoreCase(STRINGS[19]);
		if(typeMatches){
			return STRINGS[7]+hostname+""+port+""+dbname;
		}
		typeMatches = databaseType.equalsIgnoreCase(STRINGS[52]);
		if(typeMatches){
			return STRINGS[26]+hostname+""+port+""+dbname;
		}

		if (url != null && !url.isEmpty())
			connset = url;
		return connset;
	}

	/**
	 * Returns the first SQL part, shortened by its last character when it ends with the terminator
	 * @param sqlList SQL parts
	 * @return SQL string
	 */
	public static String getSQL(ArrayList sqlList) {
		String sql = sqlList.get(0).toString();
		if(sql.endsWith("")){
			sql = sql.substring(0, sql.length() - 1);
		}
		return sql;
	}

	/**
	 * Returns database-specific SQL with pagination syntax
	 * Delegates to JDBC connector system for supported databases
	 * 
	 * @param sql The SQL query to paginate
	 * @param type Database type
	 * @param index Offset (number of rows to skip)
	 * @param fetchSize Number of rows to return
	 * @param tablename Table name used by some pagination forms
	 * @param dbVersion Database version
	 * @return SQL with appropriate pagination clause
	 */
	public static String getSQLWithLimit(String sql, String type, int index, int fetchSize, String tablename, int dbVersion){

		JdbcConnector connector = ConnectorRegistry.getInstance().find(type);
		if (connector != null) {
			return connector.paginate(sql, index, fetchSize, tablename, dbVersion);
		}

		if(type.equalsIgnoreCase(STRINGS[4]) || type.equalsIgnoreCase(STRINGS[30])){
			return sql+STRINGS[21]+fetchSize+STRINGS[12]+index;
		}
		if(type.equalsIgnoreCase(STRINGS[44])){
			String finalQuery = sql;
			finalQuery = finalQuery.replaceAll(STRINGS[23], "");
			finalQuery = finalQuery.replaceAll(STRINGS[14], "");
			int n = finalQuery.indexOf(STRINGS[10]);
			if (n!=-1) {
				finalQuery = finalQuery.substring(0, finalQuery.indexOf(STRINGS[50]));
			}
			n = finalQuery.indexOf(STRINGS[43]);
			if (n!=-1) {
				finalQuery = finalQuery.substring(0, finalQuery.indexOf(STRINGS[39]));
			}
			String queryBuilder = STRINGS[46] + finalQuery + STRINGS[1] + tablename + STRINGS[17] + index + STRINGS[25] + (index + fetchSize);
			return queryBuilder;
		}
		if(type.equalsIgnoreCase(STRINGS[33])){
			if (dbVersion<12) {
				String queryBuilder = STRINGS[24] + sql + STRINGS[9] + index + STRINGS[5]
						+ (fetchSize+index);
				return queryBuilder;
			}
		}
		if(type.equalsIgnoreCase(STRINGS[19])){
			return sql + STRINGS[42] + index + STRINGS[51]
					+ fetchSize + STRINGS[47];
		}
		return sql;
	}

	/**
	 * Extracts table name from a SQL SELECT query using the JSQLParser library.
	 * <p>
	 * Uses JSQLParser to parse the SQL and find all table names. If parsing fails,
	 * falls back to {@link #getTableNameFromSQL(String)}.
	 * </p>
	 *
	 * @param sql The SELECT SQL query to parse
	 * @return The name of the first table found, or the fallback name if none is found
	 */
	public static String getTableName(final String sql) {
		String tableName = "";
		List<String> tableList = null;
		try {
			Select selectStatement = (Select) CCJSqlParserUtil.parse(sql);
			TablesNamesFinder tablesNamesFinder = new TablesNamesFinder();
			tableList = tablesNamesFinder.getTableList((Statement) selectStatement);
		} catch (JSQLParserException e) {
			tableName = getTableNameFromSQL(sql);
		}
		if(tableList == null || tableList.isEmpty()) {
			return tableName;
		}else{
		tableName = tableList.get(0);
		return tableName;
		}
	}

	/**
	 * Extract table name from SQL as the text after the table marker
	 *
	 * @param sql SQL query
	 * @return Table name extracted from the query
	 */
	public static String getTableNameFromSQL(final String sql) {
		int tableStartindex = sql.indexOf(STRINGS[36]);
		return sql.substring(tableStartindex + 5).trim();
	}

	/** Pattern that must never match a query */
	private static final Pattern FORBIDDEN_PATTERN;

	/**
	 * Validates and sanitizes a SQL query before execution.
	 *
	 * @param sql The raw SQL string to inspect
	 * @return The sanitized (trimmed) SQL string
	 * @throws SQLException when the query is null/empty, not a SELECT, or matches the forbidden pattern
	 */
	public static String validateAndSanitizeSQL(final String sql) throws SQLException {
		if (sql == null || sql.trim().isEmpty()) {
			throw new SQLException(STRINGS[11]);
		}
		String sanitized = sql.trim();
		if (FORBIDDEN_PATTERN.matcher(sanitized).find()) {
			throw new SQLException(STRINGS[35]);
		}
		try {
			Statement stmt = CCJSqlParserUtil.parse(sanitized);
			if (!(stmt instanceof Select)) {
				throw new SQLException(STRINGS[31]);
			}
		} catch (JSQLParserException e) {
			throw new SQLException(STRINGS[34] + e.getMessage(), e);
		}
		return sanitized;
	}

	/**
	 * Validates that a table name is legitimate and not vulnerable to SQL injection.
	 * <p>This method validates that:</p>
	 * <ul>
	 * <li>The table name is unchanged by identifier escaping</li>
	 * <li>The table exists in the database (DatabaseMetaData lookup with case variations)</li>
	 * </ul>
	 * 
	 * @param conn Database connection for metadata lookup
	 * @param tableName The table name to validate
	 * @return true if table is valid and exists, false otherwise
	 */
	public static boolean isValidTable(final Connection conn, final String tableName) {
		String sanitizedTable = tableName != null ? (tableName.trim()) : "";
		if(sanitizedTable.isEmpty()) {
			return false;
		}
		sanitizedTable = escapeIdentifier(tableName);
		if(!sanitizedTable.equals(tableName.trim())) {
			return false;
		}
		try {
			DatabaseMetaData dbmd = conn.getMetaData();
			try (ResultSet tableRs = dbmd.getTables(null, null, tableName, new String[]{STRINGS[40], STRINGS[15]})) {
				if (tableRs.next()) {
					return true;
				}
			}
			try (ResultSet upperRs = dbmd.getTables(null, null, tableName.toUpperCase(), new String[]{STRINGS[16], STRINGS[48]})) {
				if (upperRs.next()) {
					return true;
				}
			}
			try (ResultSet lowerRs = dbmd.getTables(null, null, tableName.toLowerCase(), new String[]{STRINGS[16], STRINGS[48]})) {
				return lowerRs.next();
			}
		} catch (SQLException e) {
		  return false;
		}
	}

	/**
	 * Escapes special characters in table/column names for use in SQL queries
	 * by removing the characters matched by the identifier filter.
	 * 
	 * @param identifier The table or column name to escape
	 * @return Escaped identifier, or an empty string for null
	 */
	public static String escapeIdentifier(final String identifier) {
		if(identifier == null){
			return "";
		}
		return identifier.replaceAll(STRINGS[49], "");
	}

	/**
	 * Builds a COUNT query after validating the SQL statement with JSQLParser.
	 * <p>The statement must be a SELECT that references at least one table and
	 * has a FROM part that can be extracted.</p>
	 * 
	 * @param originalSql The original SELECT statement to validate
	 * @return A COUNT query string
	 * @throws SQLException if the query is invalid or unsupported
	 */
    public static String buildSafeCountQuery(final String originalSql) throws SQLException {
        validateAndSanitizeSQL(originalSql);

        try {
            Statement statement = CCJSqlParserUtil.parse(originalSql);
            if (!(statement instanceof Select)) {
                throw new SQLException(STRINGS[0]);
            }
            Select selectStatement = (Select) statement;
            TablesNamesFinder tablesNamesFinder = new TablesNamesFinder();
            List<String> tableList = tablesNamesFinder.getTableList((Statement) selectStatement);
            
            if (tableList == null || tableList.isEmpty()) {
                throw new SQLException(STRINGS[0]);
            }
            
            String fromClause = extractFromClause(originalSql);
 
            if (fromClause == null || fromClause.isEmpty()) {
                throw new SQLException(STRINGS[0]);
            }
            
            return STRINGS[29] + fromClause;
            
        } catch (JSQLParserException e) {
            throw new SQLException(STRINGS[13] + e.getMessage(), e);
        }
    }

	/**
	 * Extracts the part of a SQL statement that starts at the FROM marker.
	 * <p>This is a simple string-based extraction; the fallback marker is only
	 * accepted at the very start of the statement.</p>
	 * 
	 * @param sql The complete SQL statement
	 * @return The FROM clause portion, or null if not found
	 */
	private static String extractFromClause(final String sql) {
		String upperSql = sql != null ? sql.toUpperCase() : null;
		if(upperSql == null) {
			return null;
		}
		int fromIndex = upperSql.indexOf(STRINGS[8]);
		if (fromIndex == -1) {
			fromIndex = upperSql.indexOf(STRINGS[18]);
			if (fromIndex != 0) {
				fromIndex = -1;
			}
		}

		if(fromIndex != -1) {
			return sql.substring(fromIndex).trim();
		}
		else {
			return null;
		}
	}

}
