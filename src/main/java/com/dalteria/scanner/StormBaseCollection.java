package com.dalteria.scanner;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;

import java.time.Instant;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.generated.KillOptions;

public class StormBaseCollection {
	
	private static final String[] STRINGS;
	private static final int messageTimeoutSecs = 5 * 60;
	private static final int maxSpoutPending = 10000;
	private StormConfiguration configuration;
	private SBLogger logger = LogManager
			.getLogger(STRINGS[3]);
	public StormBaseCollection() {
		configuration = CollectionManager.getInstance()
				.getStormConfiguration();
	}

	protected Config getStormConfig(StormConfiguration.STORM_COLLECTION collection) {

	    SBLogger[] loggers = Scanner.getLoggers();
	    Config config = new Config();

	    config.setDebug(false);
	    // how long a tuple may stay unacked before it times out.
	    config.setMessageTimeoutSecs(messageTimeoutSecs);
	    /**
	     * The maximum number of messages to process at one time
	     */
	    config.setMaxSpoutPending(maxSpoutPending);
	    config.setNumWorkers(configuration
	        .getNumWorkers(collection));
	    config.setMaxTaskParallelism(configuration
	        .getMaxParallelism(collection));
	    // resets the logger flags when the scanner's logger table is unset
	    if (loggers == null) {
	        SBLogger.setFlags(new String[2]);
	    }

	    return config;
	  }

	protected String getTopologyName(StormConfiguration.STORM_COLLECTION STORM_COLLECTION_TYPE,
			String collectionName) {

		String curTime = String.valueOf(Instant.now().getEpochSecond());

		return (String.valueOf(STORM_COLLECTION_TYPE) + STRINGS[1] + curTime
				+ "".intern() + collectionName);
	}
	

	protected void stopTopology(String topName, LocalCluster localCluster) {
	    if (CollectionManager.getInstance().isTopologyAlive(
	        topName)) {
	      try {
	    	    KillOptions killOpts = new KillOptions();
	            killOpts.set_wait_secs(0);
	            if (localCluster != null) {
	                localCluster.killTopologyWithOpts(topName, killOpts);
	            } else {
	                logger.error(STRINGS[0]);
	            }
	      } catch (Exception e) {
	        logger.errorWithClassInfo(STRINGS[2] + topName, e,
	            true, StormBaseCollection.class);
	      }
	    }

	  }
	
	static {
		String[] strings = new String[4];
		int count = decodeStrings("", 37, 6, strings, 0);
		decodeStrings("", 33, 109, strings, count);
		STRINGS = strings;
	}

	/**
	 * Decodes a run of length-prefixed chunks into {@code target}, starting at
	 * {@code count}. The first chunk's length is given, every later chunk is
	 * preceded by a character holding its length.
	 *
	 * @return the next free index in {@code target}
	 */
	private static int decodeStrings(String encoded, int firstLength, int seed, String[] target, int count) {
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (seed ^ keyAt(i)));
			}
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= encoded.length()) {
				return count;
			}
			length = encoded.charAt(position);
			position++;
		}
	}

	private static int keyAt(int index) {
		switch (index % 7) {
			case 0:
				return 7;
			case 1:
				return 13;
			case 2:
				return 22;
			case 3:
				return 97;
			case 4:
				return 43;
			case 5:
				return 12;
			default:
				return 36;
		}
	}
}
