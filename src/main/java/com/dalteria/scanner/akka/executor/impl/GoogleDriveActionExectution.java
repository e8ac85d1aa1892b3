/*
 * Lists the first page of a collection's Google Drive files and hands that page, the Drive client
 * and the next-page token to a GoogleDriveMasterActor in a new actor system, then blocks until the
 * system terminates. Credentials come from GoogleDriveCredentialsProvider, keyed by the collection
 * ID. A failure while authenticating or listing is logged, and the index message is still sent
 * with whatever fields were set before it.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.googledrive.GoogleDriveMasterActor;
import com.dalteria.scanner.akka.business.googledrive.GoogleDriveCredentialsProvider;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.googledrive.DriveURLToIndex;

import java.util.Hashtable;
import java.util.List;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class GoogleDriveActionExectution implements Execution {

    /**
     * Instance initializers run after the static block, so lookupStrings is filled when this
     * logger name is read.
     */
    private SBLogger logger = LogManager.getLogger(lookupStrings[1]);
    private Collection collection = null;

    @Override
    public void scan(Collection collection, Hashtable currentIndex) {
        try {
            this.actorSystem = ActorSystem.create();
            this.masterActor = this.actorSystem.actorOf(Props.create(GoogleDriveMasterActor.class, new Object[]{collection, currentIndex}));
            DriveURLToIndex index = new DriveURLToIndex();

            try {
                // When credentials fail this returns null, the drive.files() call below then
                // throws, and the catch logs it and falls through.
                Drive drive = this.authenticateGoogleDriveAccount(collection.getCollectionID());
                index.setService(drive);
                // Asks for at most 100 files with a field selector from the lookup table; execute
                // makes the HTTP call and may throw IOException.
                FileList fileList = (FileList) drive.files().list().setPageSize(100).setFields(lookupStrings[4]).execute();
                List files = fileList.getFiles();
                // The Drive API returns a null token when no further pages exist; the token is
                // stored beside the first page's files.
                String nextPageToken = fileList.getNextPageToken();
                index.setFileList(files);
                index.setToken(nextPageToken);
            } catch (Exception e) {
                this.logger.errorWithClassInfo(lookupStrings[0], e, true, GoogleDriveActionExectution.class);
            }

            // Sent once, after the inner try, so the actor gets the index whether or not listing
            // succeeded.
            this.masterActor.tell(index, this.actorSystem.guardian());
            try {
                // Waits with no timeout; any exception from the wait is ignored.
                Await.result(this.actorSystem.whenTerminated(), Duration.Inf());
            } catch (Exception e) {
            }

        } catch (Exception e) {
            // Catches failures from creating the actor system or the master actor.
            this.logger.error(lookupStrings[3] + e.getMessage(), e);
        }
    }

    @Override
    public void kill() {
        this.masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }


    /**
     * Any exception from the provider is logged with class info and becomes a null return, so
     * callers must handle null.
     */
    public Drive authenticateGoogleDriveAccount(int colId) {
        try {
            return GoogleDriveCredentialsProvider.getDriveService(colId);
        } catch (Exception ex) {
            logger.errorWithClassInfo(lookupStrings[2], ex, true, GoogleDriveActionExectution.class);
        }
        return null;
    }

    ActorSystem actorSystem;
    ActorRef masterActor;
    private static final String[] lookupStrings;

    // Decodes the lookup strings used by this class.
    static {
        // Chunks are length-prefixed (the first length is 56, from '8'), and each char is XORed
        // with key ^ mask. Key 55 decodes the first segment, then a second segment with key 3 and
        // length 32 follows before case 0 publishes the five-entry array.
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '8';
        int offset = -1;
        outer:
        while (true) {
            int key = 55;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int seed = key;
                int position = 0;
                while (true) {
                    if (charCount <= position) {
                        String value = new String(chars).intern();
                        switch (currentPass) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(offset);
                                    break;
                                }
                                lookupStrings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(offset);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = ' ';
                                offset = -1;
                                break;
                        }
                        key = 3;
                        offset++;
                        chunk = data.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    char ch = chars[position];
                    int mask;
                    // The mask repeats every seven positions, e.g. position 9 gives 9 % 7 = 2,
                    // mask 46, and with key 55 the char is XORed with 55 ^ 46 = 25.
                    switch (position % 7) {
                        case 0:
                            mask = 58;
                            break;
                        case 1:
                            mask = 40;
                            break;
                        case 2:
                            mask = 46;
                            break;
                        case 3:
                            mask = 52;
                            break;
                        case 4:
                            mask = 82;
                            break;
                        case 5:
                            mask = 22;
                            break;
                        default:
                            mask = 107;
                            break;
                    }
                    chars[position] = (char) (ch ^ (seed ^ mask));
                    position++;
                }
            }
        }
    }
}
