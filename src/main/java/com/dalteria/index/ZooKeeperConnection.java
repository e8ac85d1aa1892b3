package com.dalteria.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.ZooDefs.Perms;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;

/**
 * Creates a Zookeeper session.
 *
 */
public class ZooKeeperConnection {

	// declare zookeeper instance to access ZooKeeper ensemble
	private static ZooKeeper zoo;

	static final CountDownLatch connectedLatch = new CountDownLatch(1);

	
	public static ZooKeeper connect(String host) throws IOException,
			InterruptedException {
		zoo = new ZooKeeper(host, 5000, new ConnectionWatcher());

		connectedLatch.await();
		return zoo;
	}
	public static void setACL() throws Exception{
		List<ACL> acls= new ArrayList<ACL>();
		Id id=null;
		id= new Id(strings[1], strings[0]);
		acls.add(new ACL(Perms.ALL, id));
		zoo.setACL("", acls, -1); 
	}

	// Method to disconnect from zookeeper server
	public static void close() throws InterruptedException {
		zoo.close();
	}


	private static final String[] strings;

	static {
		String[] decoded = new String[2];
		decodeStrings("", 9, 113, decoded, 0);
		strings = decoded;
	}

	/**
	 * Decodes the chunks of <code>encoded</code> into <code>target</code>,
	 * starting at index <code>count</code>. Each chunk after the first is
	 * preceded by a character holding its length.
	 * @return the next free index of <code>target</code>
	 */
	private static int decodeStrings(String encoded, int firstLength, int key, String[] target, int count) {
		int position = 0;
		int chunkLength = firstLength;
		while (true) {
			char[] charAry = encoded.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < charAry.length; i++) {
				charAry[i] = (char) (charAry[i] ^ (key ^ xorMask(i)));
			}
			target[count++] = new String(charAry).intern();
			position += chunkLength;
			if (position >= encoded.length()) {
				return count;
			}
			chunkLength = encoded.charAt(position++);
		}
	}

	private static int xorMask(int index) {
		switch (index % 7) {
			case 0:
				return 97;
			case 1:
				return 97;
			case 2:
				return 30;
			case 3:
				return 103;
			case 4:
				return 35;
			case 5:
				return 119;
			default:
				return 74;
		}
	}
}
