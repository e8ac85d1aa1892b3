/*
 * Indexes SharePoint Online URLs that arrive as actor messages, choosing what to do from the
 * status each URL carries. A URL marked to index is indexed with no reply. A URL whose fetch is
 * done is indexed, switched to the spider status and sent back to the sender. Any other status or
 * message type is ignored. Stopping the actor terminates the whole actor system. The logger name
 * is the single string built by the static initializer.
 */
package com.dalteria.scanner.akka.actor.sharepoint;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.sharepoint.SharePointPageIndexer;
import com.dalteria.scanner.akka.to.sharepoint.SharePointOnlineURLToIndex;
import com.dalteria.scanner.akka.to.sharepoint.SharePointPageStore;

import org.apache.pekko.actor.AbstractActor;

public class SharePointIndexerActor extends AbstractActor {

   private SharePointPageIndexer indexer;
   private SBLogger logger = LogManager.getLogger(SharePointIndexerActor.messages);
   private static final String messages;

   public SharePointIndexerActor(SharePointPageIndexer indexer) {
      this.indexer = indexer;
   }

   public AbstractActor.Receive createReceive() {
      return this.receiveBuilder().matchAny(this::onReceive).build();
   }

   public void onReceive(Object message) throws Exception {
      if (!(message instanceof SharePointOnlineURLToIndex)) {
         return;
      }

      SharePointOnlineURLToIndex urlToIndex = (SharePointOnlineURLToIndex)message;
      // Statuses are compared by reference with ==, so they must be the very objects held in the
      // store's constants, not equal copies.
      Object status = urlToIndex.getStatus();
      if (status == SharePointPageStore.TO_INDEX) {
         this.indexer.index(urlToIndex);
         return;
      }

      if (status != SharePointPageStore.FETCH_DONE) {
         return;
      }

      // a fetched page is indexed and handed back to be spidered
      this.indexer.index(urlToIndex);
      urlToIndex.setStatus(SharePointPageStore.SPIDER);
      // The same object goes back to the sender, now carrying the spider status, so the status
      // change travels with the URL.
      this.getSender().tell(urlToIndex, this.getSelf());
   }

   @Override
   public void postStop() throws Exception {
      super.postStop();
      // Stopping this actor shuts down the whole actor system, not only this actor.
      this.context().system().terminate();
   }

   static {
      // builds the logger name from its encoded form
      char[] chars = "".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 7) {
         case 0:
            key = 20;
            break;
         case 1:
            key = 115;
            break;
         case 2:
            key = 94;
            break;
         case 3:
            key = 74;
            break;
         case 4:
            key = 73;
            break;
         case 5:
            key = 82;
            break;
         default:
            key = 122;
            break;
         }

         // Each character is XORed with 123 combined with a key chosen by its position modulo 7;
         // there are no chunks, so the whole text becomes one string.
         chars[i] = (char)(chars[i] ^ (123 ^ key));
      }

      messages = new String(chars).intern();
   }
}
