/*
 * Indexes ServiceNow records that arrive as actor messages and reports to the sender once the
 * shared index store says indexing has stopped. Each record goes to the indexer inside
 * try/finally, so a failure is logged with the record's sys id and still counted. The final reply
 * is one of two table messages, chosen by whether that last record succeeded. Other message types
 * are ignored. The logger name and log texts come from a six-entry string table that the static
 * initializer builds from two encoded parts.
 */
package com.dalteria.scanner.akka.actor.servicenow;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.servicenow.ServiceNowRecordIndexer;
import com.dalteria.scanner.akka.to.servicenow.ServiceNowIndexStore;
import com.dalteria.scanner.akka.to.servicenow.ServiceNowRecord;

import org.apache.pekko.actor.AbstractActor;

public class ServiceNowIndexerActor extends AbstractActor {

   private ServiceNowRecordIndexer indexer;
   private ServiceNowIndexStore indexStore;
   private SBLogger logger = LogManager.getLogger(ServiceNowIndexerActor.messages[5]);
   private static final String[] messages;

   public ServiceNowIndexerActor(ServiceNowRecordIndexer indexer, ServiceNowIndexStore indexStore) {
      this.indexer = indexer;
      this.indexStore = indexStore;
   }

   public AbstractActor.Receive createReceive() {
      return this.receiveBuilder().matchAny(this::onReceive).build();
   }

   public void onReceive(Object message) throws Exception {
      if (!(message instanceof ServiceNowRecord)) {
         return;
      }

      ServiceNowRecord record = (ServiceNowRecord)message;
      // Stays false unless index returns normally, which lets the finally block tell a failure
      // from a success.
      boolean indexed = false;

      try {
         this.indexer.index(record);
         indexed = true;
      } catch (Exception e) {
         // Only Exception is caught; an Error skips this log line, but the finally block still
         // counts the record before the Error propagates.
         this.logger.error(messages[3] + record.getSysId() + messages[4] + e.getMessage(), e);
      } finally {
         // Running in finally means each record raises the counter whether index succeeded or
         // threw.
         this.indexStore.incrementIndexedDocs();
         if (!this.indexStore.isIndexing()) {
            // the reply tells whether this last record was indexed successfully
            this.getSender().tell(indexed ? messages[0] : messages[1], this.getSelf());
         }
      }
   }

   @Override
   public void postStop() throws Exception {
      // This stop hook only logs and drops the indexer; it leaves the actor system running.
      super.postStop();
      this.logger.info(messages[2]);
      this.indexer = null;
   }

   static {
      // builds the string table from two encoded parts, chunk by chunk
      String[] decoded = new String[6];
      int index = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      int chunkLength = 15;
      int offset = -1;
      // The seed is part of every character's XOR mask and is changed for the second part, so the
      // same position gets a different mask in each part.
      int seed = 64;
      boolean secondPart = false;

      while(true) {
         ++offset;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

         for(int i = 0; i < chars.length; ++i) {
            int key;
            switch(i % 7) {
            case 0:
               key = 67;
               break;
            case 1:
               key = 28;
               break;
            case 2:
               key = 40;
               break;
            case 3:
               key = 17;
               break;
            case 4:
               key = 13;
               break;
            case 5:
               key = 53;
               break;
            default:
               key = 79;
               break;
            }

            // The mask is the seed XORed with a position key that cycles every 7 characters; for
            // example, position 8 uses the case 1 key because 8 % 7 is 1.
            chars[i] = (char)(chars[i] ^ (seed ^ key));
         }

         decoded[index++] = new String(chars).intern();
         if ((offset += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(offset);
            continue;
         }

         // When the first part is used up, the loop switches to the second part instead of
         // stopping; this flag makes the end of the second part end the loop.
         if (secondPart) {
            break;
         }

         secondPart = true;
         encoded = "";
         encodedLength = encoded.length();
         // The second part restarts at offset -1 with its own first chunk length, while index
         // keeps counting, so its strings fill the entries after those from the first part.
         chunkLength = 2;
         offset = -1;
         seed = 17;
      }

      messages = decoded;
   }
}
