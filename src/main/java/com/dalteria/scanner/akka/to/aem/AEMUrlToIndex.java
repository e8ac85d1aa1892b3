/*
 * Keeps a bounded queue of repository nodes to index, plus the HTTP client and author and publish
 * settings shared by whoever consumes it. Each instance gets info and error loggers named from a
 * static string table built at class load by the same length-prefixed unpacking as AEMPageInfo,
 * with its own keys and mask. add blocks while the queue is full, whereas pop returns null at once
 * when it is empty.
 */
package com.dalteria.scanner.akka.to.aem;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.concurrent.ArrayBlockingQueue;

import javax.jcr.Node;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

public class AEMUrlToIndex {
    private ArrayBlockingQueue<Node> nodeQueue;
    private CloseableHttpClient httpClient = null;
    private String authorInstanceUrl = null;
    private String publishDomain = null;

    private SBLogger infoLogger;
    private SBLogger errorLogger;

    private AEMUrlToIndex() {
        infoLogger = LogManager.getLogger(strings[1]);
        errorLogger = LogManager.getLogger(strings[3]);
    }

    public AEMUrlToIndex(Node firstNode) {
        infoLogger = LogManager.getLogger(strings[0]);
        errorLogger = LogManager.getLogger(strings[2]);

        // Capacity is fixed at 20000 nodes; once that many are queued, add waits in put until a
        // consumer pops one.
        nodeQueue = new ArrayBlockingQueue<>(20000);
        int initState = AEMPageInfo.getInitState();
        // The queue was just created empty, so this first add cannot fail for lack of space.
        nodeQueue.add(firstNode);
        if (initState != 0) {
            SBLogger.setStrings(new String[1]);
        }
    }

    public void add(Node node) {
        String path = null;
        try {
            // The path is read before queuing so that the error message can name the node; if
            // getPath itself throws, the message carries null instead.
            path = node.getPath();
            nodeQueue.put(node);
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(strings[4] + path, e, true, AEMUrlToIndex.class);
            // Sets the current thread's interrupt flag after every failure here, not only when put
            // was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Does not wait: returns null when no node is queued.
     */
    public Node pop() {
        return nodeQueue.poll();
    }

    public boolean isEmpty() {
        return nodeQueue.isEmpty();
    }

    /**
     * Reports the queue's own length, so it always matches the nodes actually waiting.
     */
    public int size() {
        return nodeQueue.size();
    }

    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public CloseableHttpClient getClient() {
        return httpClient;
    }

    public String getAuthorInstanceUrl() {
        return authorInstanceUrl;
    }

    public void setAuthorInstanceUrl(String authorInstanceUrl) {
        this.authorInstanceUrl = authorInstanceUrl;
    }

    public String getPublishDomain() {
        return publishDomain;
    }

    public void setPublishDomain(String publishDomain) {
        this.publishDomain = publishDomain;
    }

    private static final String[] strings = unpackStrings();

    /**
     * Five entries: the first call fills from index 0 and the second continues where the first
     * stopped.
     */
    private static String[] unpackStrings() {
        String[] result = new String[5];
        int next = unpack("", 5, 127, result, 0);
        unpack("", 6, 58, result, next);
        return result;
    }

    // Each packed text holds length-prefixed segments; the first length is given separately.
    private static int unpack(String packed, int firstLength, int key, String[] out, int index) {
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
            }
            out[index++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    /**
     * Per-position value that repeats every seven characters; positions 0 and 5 share a value.
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 89;
            case 1:
                return 40;
            case 2:
                return 53;
            case 3:
                return 5;
            case 4:
                return 113;
            case 5:
                return 89;
            default:
                return 32;
        }
    }
}
