/*
 * A Storm bolt that reads a DatabaseItem from each tuple and may look up one extra value from a
 * JDBC table. It then turns the item's fields into an index document and adds it to its
 * collection's bulk batch. prepare must run before execute, because it stores the collector and
 * loggers that execute uses to ack or fail tuples and report errors. Items whose id and database
 * name both match fixed table entries are acked without indexing. The bolt declares no output
 * streams, so it ends the stream.
 */
package com.dalteria.database;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.DalteRiaDocument;
import com.dalteria.util.IndexUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;

public class DatabaseBolt extends BaseRichBolt{

	/**
	 * Filled once by the static initializer; execute reads its field names, SQL pieces, settings
	 * keys and log text by index from this table.
	 */
	private static final String[] strings;

/**
 * Transient, so it is not carried when Storm serializes the bolt; prepare creates it on the
 * worker.
 */
private  transient SBLogger errorLogger = null;
private transient SBLogger infoLogger = null;

	private transient OutputCollector collector;
	
	@SuppressWarnings("rawtypes")
	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		this.collector = collector;
		errorLogger = LogManager.getLogger(strings[9]);
		infoLogger = LogManager.getLogger(strings[2]);
	}

	@Override
	public void execute(Tuple input) {
		// The cast fails with a ClassCastException if the named field holds anything other than a
		// DatabaseItem.
		DatabaseItem databaseItem = (DatabaseItem) input.getValueByField(strings[10]);
		// The skip test is case-insensitive and needs both matches; a skipped item goes straight
		// to the ack at the end of the method.
		if (!(databaseItem.getId().equalsIgnoreCase(strings[6])
				&& databaseItem.getDbName().equalsIgnoreCase(strings[14]))) {
			Collection collection = CollectionManager.getInstance().getCollection(databaseItem.getCollectionID());
			Map<String, String> fields = databaseItem.getFields();
			// getFields returns the item's own map, not a copy, so this removal and the put below
			// change the DatabaseItem itself.
			fields.remove(strings[5]);
			
			if(databaseItem.getDbType().equalsIgnoreCase(strings[4])) {
				// replaceAll treats the table entry as a regular expression, and the result is
				// concatenated into the SQL text; only the id is bound as a parameter.
				String tableName = databaseItem.getDbName().replaceAll(strings[8], "");
				String query = strings[16] + tableName + strings[0];
				// The pooled connection, statement and result set are all closed by
				// try-with-resources, even when the query throws.
				try (Connection conn = PooledDatabaseConnection.getInstance().getJDBCConnection(collection,false)) {
					try (PreparedStatement stmt = conn.prepareStatement(query)) {
						stmt.setString(1, databaseItem.getId());
						try (ResultSet rs = stmt.executeQuery()) {
							// Each row writes the same key, so with several rows the last one
							// wins; with no rows the map keeps its earlier value or lacks the key.
							while (rs.next()) {
								String  id = rs.getString(strings[12]);
								fields.put(strings[3], id);
							}
						}
					}
				} catch (SQLException e) {
					// A SQL failure is only logged: indexing still proceeds, just without the
					// looked-up value.
					errorLogger.errorWithClassInfo("", e, false, DatabaseBolt.class);
				}
			}
			
			
			if(null != databaseItem.getId()) {
				String id = databaseItem.getId().trim();
				DalteRiaDocument indexedDocument = IndexUtils.getIndexDocument(fields, id, strings[13], collection, strings[15]);
				// The MD5 hex of the built content is passed as the duplicate-check key, and the
				// MD5 of the trimmed id is passed as the document key.
				String contentForCheckingDuplicate = DigestUtils.md5Hex(indexedDocument.getContent());
				try {
					String padd = collection.getSettings().getProperty(strings[1]);
					boolean added;
					// When this collection setting equals a fixed table value, each added id is
					// logged at info level before the bulk add.
					if (padd.equals(strings[11])) {
						infoLogger.info(collection.getName() + strings[7] + databaseItem.getId().trim().trim());
					}
					added = collection.addDocumentsToBulk(indexedDocument.getBuilder(collection), DigestUtils.md5Hex(databaseItem.getId().trim()), contentForCheckingDuplicate);
					// A false return from the bulk add fails the tuple and logs the rejected
					// content; only a true return acks it.
					if (!added) {
						collector.fail(input);
						errorLogger.info(strings[17] + indexedDocument.getContent());
					} else {
						collector.ack(input);
					}
				} catch (CollectionException e) {
					collector.fail(input);
					errorLogger.errorWithClassInfo("", e, false, DatabaseBolt.class);
				}
			}else{
				// A null id gives no document key, so the tuple is failed without being indexed.
				collector.fail(input);
			}
		} else {
			collector.ack(input);
		}
		
		
		
	}

	/**
	 * Left empty: this bolt emits nothing downstream.
	 */
	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {

	}
	
	// Decodes the XOR-masked string table used by this class.
	static { String[] decoded = new String[18];int index = 0;int lastPos = -1; String encoded = ""; int mask = encoded.length();char step = (char)11;
    outer:
    while (true) {
      int key = 1;
      lastPos++;
      String data = encoded.substring(lastPos,lastPos + step);

        int cur = -1;
        while(true) {
          char[] c = data.toCharArray();
          int len = c.length;
          for (int i = 0; i < len; i++) {    
            int num1;
            switch (i % 7) {
              case 0:
                num1 = 71;
                break;
              case 1:
                num1 = 53;
                break;
              case 2 :
                num1 = 117;
                break;
              case 3:
                 num1 = 53;
                 break;
              case 4:
                num1 = 36;
                break;
              case 5:
              num1 = 23;
              break;
              default:  
                num1 = 18;
                break;
            }
            c[i] ^= (char)(key ^ num1);
          } 
          String value = new String(c).intern();
          switch(cur) {
            case 0:
              decoded[index++] = value;
              lastPos += step;
              if (lastPos < mask) {
                step = encoded.charAt(lastPos);
                break;
              }
              break outer;
            default:
              decoded[index++] = value;
              lastPos += step;
              if (lastPos < mask) {
                step = encoded.charAt(lastPos);
                continue outer;
              }
              encoded = "";
              mask =  encoded.length();
              step = (char)24;
              lastPos = -1;
              break;        
          }
          key = 69;
          lastPos++;
          data = encoded.substring(lastPos,lastPos + step);
          cur = 0;
        }
    }
    strings = decoded;
  } 

       
	
}
