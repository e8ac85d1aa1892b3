/*
 * Indexes Jira issues and tells the sender once the shared JiraStore counters reach their totals.
 * The branch taken depends on JiraMasterActor.isTraceEnabled(), which is read again for every
 * message. In the enabled branch, each issue is indexed and counted, and a JiraNextPage is sent
 * back unchanged. Stopping the actor also terminates the whole actor system.
 */
package com.dalteria.scanner.akka.actor.jira;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.jira.JiraIssueIndexer;
import com.dalteria.scanner.akka.to.jira.JiraIssue;
import com.dalteria.scanner.akka.to.jira.JiraNextPage;
import com.dalteria.scanner.akka.to.jira.JiraStore;

import org.apache.pekko.actor.AbstractActor;

public class JiraIndexerActor extends AbstractActor {

    private static final String[] strings;
    private JiraIssueIndexer indexer;
    private JiraStore store;
    /**
     * The logger name comes from the string table, which the static block fills at class load,
     * before any instance runs this initializer.
     */
    private SBLogger logger = LogManager.getLogger(strings[1]);

    // Decodes the class's string table from length-prefixed chunks.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = ' ';
        int index = -1;
        while (true) {
            // Steps past the length character so that the substring starts at the chunk's first
            // character.
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 110;
                        break;
                    case 2:
                        key = 73;
                        break;
                    case 3:
                        key = 37;
                        break;
                    case 4:
                        key = 78;
                        break;
                    case 5:
                        key = 108;
                        break;
                    default:
                        key = 88;
                        break;
                }
                // Each character is XORed with a key that repeats every seven positions, combined
                // with a fixed per-class constant.
                chars[k] = (char) (chars[k] ^ (92 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            // The character right after a chunk gives the next chunk's length, and reaching the
            // end of the packed text ends the loop.
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
            } else {
                break;
            }
        }
        strings = decoded;
    }

    public JiraIndexerActor(JiraIssueIndexer indexer,JiraStore store){
        this.indexer = indexer;
        this.store = store;
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object object) throws Exception {
        boolean traceEnabled = JiraMasterActor.isTraceEnabled();
        if(traceEnabled){
            if(object instanceof JiraIssue){
                JiraIssue jiraIssue = (JiraIssue)object;
                indexer.index(jiraIssue);
                store.incrementIndexedDocs();
                // Both totals must be reached: with 4 projects and 120 docs, the message goes out
                // only after 4 projects are processed and the 120th issue is indexed, and again
                // for each later issue.
                if(store.getProcessIssuesInProjects().get()>=store.getProjects().get()
                        && store.getIndexedDocs().get()>=store.getDocs().get()){
                    getSender().tell(JiraStore.INDEX_COMPLETED_MSG,getSelf());
                }
            }
            // Only a JiraNextPage goes on to be echoed back to its sender; every other message
            // ends here.
            if(object instanceof JiraNextPage){}else{return;}
        }else{
            if(object instanceof JiraIssue){}else{return;}
        }
        JiraNextPage jiraNextPage = (JiraNextPage) object;
        getSender().tell(jiraNextPage,getSelf());
    }

    @Override
    public void postStop() throws Exception {
        super.postStop();
        context().system().terminate();
        Thread.sleep(5000);
        logger.info(strings[0]);
        indexer = null;

    }
}
