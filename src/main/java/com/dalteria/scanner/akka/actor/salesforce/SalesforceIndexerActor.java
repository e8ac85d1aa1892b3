/*
 * Indexes Salesforce records that arrive as actor messages. Each record goes to the record indexer
 * and bumps the shared index store's counter. Once the store reports that indexing has stopped,
 * the actor replies to the sender with the store's completion message. Messages of any other type
 * are ignored. Stopping the actor terminates the whole actor system, waits, logs, and drops its
 * indexer reference. The logger name and log text come from a string table that the static
 * initializer builds once, before any instance field reads it.
 */
package com.dalteria.scanner.akka.actor.salesforce;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.salesforce.SalesforceRecordIndexer;
import com.dalteria.scanner.akka.to.salesforce.SalesforceIndexStore;
import com.dalteria.scanner.akka.to.salesforce.SalesforceRecord;

import org.apache.pekko.actor.AbstractActor;

public class SalesforceIndexerActor extends AbstractActor {

   private SalesforceRecordIndexer indexer;
   private SalesforceIndexStore indexStore;
   /**
    * The static block fills the table during class initialization, which finishes before any
    * instance exists, so this read always sees the filled array.
    */
   private SBLogger logger = LogManager.getLogger(SalesforceIndexerActor.messages[1]);
   private static final String[] messages;

   public SalesforceIndexerActor(SalesforceRecordIndexer indexer, SalesforceIndexStore indexStore) {
      this.indexer = indexer;
      this.indexStore = indexStore;
   }

   public AbstractActor.Receive createReceive() {
      return this.receiveBuilder().matchAny(this::onReceive).build();
   }

   public void onReceive(Object message) throws Exception {
      if (!(message instanceof SalesforceRecord)) {
         return;
      }

      SalesforceRecord record = (SalesforceRecord)message;
      // If index throws, the counter and the reply are both skipped and the exception propagates
      // to the actor's supervisor.
      this.indexer.index(record);
      // The counter goes up for every record indexed without error; the sender gets a reply only
      // for the record after which isIndexing returns false.
      this.indexStore.incrementIndexedDocs();
      if (this.indexStore.isIndexing()) {
         return;
      }

      this.getSender().tell(SalesforceIndexStore.INDEX_COMPLETED_MSG, this.getSelf());
   }

   @Override
   public void postStop() throws Exception {
      super.postStop();
      // Terminating the system shuts down every actor in it, not only this one; the five-second
      // sleep then blocks this thread before the stop is logged.
      this.context().system().terminate();
      Thread.sleep(5000L);
      this.logger.info(messages[0]);
      this.indexer = null;
   }

   static {
      // builds the string table from its encoded form, chunk by chunk
      String[] decoded = new String[2];
      int index = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      // The first chunk length is fixed here; after each chunk, the character just past it gives
      // the next chunk's length, and the loop ends once that position reaches the end of the
      // encoded text.
      int chunkLength = 38;
      int offset = -1;

      while(true) {
         // Starting at -1 and incrementing first makes the first chunk begin at position 0; later
         // iterations skip the length character that precedes each chunk.
         ++offset;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

         for(int i = 0; i < chars.length; ++i) {
            int key;
            switch(i % 7) {
            case 0:
               key = 64;
               break;
            case 1:
               key = 6;
               break;
            case 2:
               key = 12;
               break;
            case 3:
               key = 119;
               break;
            case 4:
               key = 106;
               break;
            case 5:
               key = 99;
               break;
            default:
               key = 7;
               break;
            }

            // Each character is XORed with 61 combined with a key chosen by its position modulo 7,
            // with positions restarting at 0 in each chunk; for example, position 9 uses the case
            // 2 key because 9 % 7 is 2.
            chars[i] = (char)(chars[i] ^ (61 ^ key));
         }

         decoded[index++] = new String(chars).intern();
         if ((offset += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(offset);
            continue;
         }

         break;
      }

      messages = decoded;
   }
}
