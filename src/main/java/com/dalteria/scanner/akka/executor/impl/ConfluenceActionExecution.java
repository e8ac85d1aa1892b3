package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.confluence.ConfluenceMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.confluence.ConfluenceSpaces;
import com.dalteria.scanner.akka.to.confluence.ConfluenceStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class ConfluenceActionExecution implements Execution {

	private static final String[] STRINGS;

	// decoded string table, filled from two encoded segments
	static {
		String[] table = new String[8];
		int count = 0;
		count = unpack(table, count, "", '\u0002', 89);
		unpack(table, count, "", '\u0006', 4);
		STRINGS = table;
	}

	private Collection collection = null;
	private SBLogger logger = LogManager.getLogger(STRINGS[6]);
	ActorSystem actorSystem;
	ActorRef masterActor;
	@Override
	public void scan(Collection collection, Hashtable index) {
		String shared = AEMActionExecution.getSharedKey();
		try {
			ConfluenceSpaces spaces = new ConfluenceSpaces();
			actorSystem = ActorSystem.create();
			this.collection = collection;
			final String jsonFile = String.valueOf(collection.getRootURLs()).replaceAll(STRINGS[1], "").replaceAll(STRINGS[0], "");
			String jsonContent = new String(Files.readAllBytes(Paths.get(jsonFile)), StandardCharsets.UTF_8);
			JSONObject jsonObject = new JSONObject(jsonContent);
			JSONArray jsonArray = jsonObject.getJSONArray(STRINGS[3]);
			AtomicInteger count = new AtomicInteger(jsonArray.length());
			ArrayList<String[]> spaceIdList = new ArrayList<>();

			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject item = jsonArray.getJSONObject(i);
				final String spaceId = (String) item.get(STRINGS[7]);
				final String key = (String) item.get(STRINGS[5]);
				spaceIdList.add(new String[] { spaceId, key });
				if (shared == null) return;
			}

			ConfluenceStore store = new ConfluenceStore();
			store.setSpaces(count);
			masterActor = actorSystem.actorOf(Props.create(ConfluenceMasterActor.class, this.collection, index,spaces,store));
			for (String[] space : spaceIdList) {
				ConfluenceSpaces obj = new ConfluenceSpaces();
				obj.setId(space[0]);
				obj.setSpaceKey(space[1]);
				masterActor.tell(obj, actorSystem.guardian());
				if (shared == null) return;
			}
			try {
				Await.result(actorSystem.whenTerminated(), Duration.Inf());
			} catch (final Exception e) {
				logger.error(STRINGS[2], e);
			}

		} catch (Exception e) {
			logger.error(STRINGS[4], e);
		}
	}

	@Override
	public void kill() {
		masterActor.tell(Kill.getInstance(), ActorRef.noSender());
	}

	// reads length-prefixed chunks from data and stores each decoded chunk in the table
	private static int unpack(String[] table, int count, String data, int firstLength, int key) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			table[count++] = decode(data.substring(pos, pos + length), key);
			pos += length;
			if (pos >= data.length()) {
				return count;
			}
			length = data.charAt(pos);
			pos++;
		}
	}

	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 125;
					break;
				case 1:
					mask = 72;
					break;
				case 2:
					mask = 52;
					break;
				case 3:
					mask = 25;
					break;
				case 4:
					mask = 13;
					break;
				case 5:
					mask = 100;
					break;
				default:
					mask = 33;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
