/*
 * Runs one scan of a collection against a content API. scan reads the scanner settings (content
 * URL, publish domain, root path, discovery mode, an encrypted API key, the last-scan timestamp
 * and include/exclude path prefixes) and tests the connection. It then discovers pages from a
 * sitemap, by modification time or by a full listing, and filters them by path prefix. The
 * accepted pages go to a master actor in a new actor system; scan blocks until that system
 * terminates, then stores a new scan timestamp. scan sets the actorSystem and masterActor fields
 * and kill reads them. Setting names and log texts come from a static string table built once at
 * class load.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.eds.EDSMasterActor;
import com.dalteria.scanner.akka.business.eds.EDSContentApiClient;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.eds.EDSHttpUrlToIndex;
import com.dalteria.scanner.akka.to.eds.EDSPageInfo;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class EDSActionExecution implements Execution
{
    /**
     * An instance field, so it is initialized only after the static block below has filled
     * STRINGS.
     */
    private final SBLogger logger = LogManager.getLogger( STRINGS[5] );
    /**
     * Created per scan and awaited by scan until it terminates.
     */
    ActorSystem actorSystem;
    /**
     * Set by scan once pages are accepted; kill sends to it, so kill has nothing to reach before
     * scan gets that far.
     */
    ActorRef masterActor;

    private static final String[] STRINGS;

    static
    {
        // Decodes the packed string table: two blocks of length-prefixed chunks, each XOR-masked
        String[] decoded = new String[34];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk has a fixed length; each later length is read from the character
        // that follows the previous chunk.
        int chunkLength = 19;
        // Starts one before the data because the loop increments first; the same increment later
        // steps past each length character.
        int position = -1;
        int seed = 38;
        boolean lastBlock = false;
        while ( true )
        {
            position++;
            char[] chars = packed.substring( position, position + chunkLength ).toCharArray();
            for ( int k = 0; k < chars.length; k++ )
            {
                int mask;
                switch ( k % 7 )
                {
                    case 0:
                        mask = 117;
                        break;
                    case 1:
                        mask = 42;
                        break;
                    case 2:
                        mask = 68;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 27;
                        break;
                    case 5:
                        mask = 105;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                // The mask cycles through seven values by character index, combined with the
                // block's seed.
                chars[k] = (char) ( chars[k] ^ ( seed ^ mask ) );
            }
            decoded[count++] = new String( chars ).intern();
            position += chunkLength;
            // While data remains, the character at position is the next chunk's length.
            if ( position < packedLength )
            {
                chunkLength = packed.charAt( position );
                continue;
            }
            // The second block is the last one, so the table is complete when it runs out.
            if ( lastBlock )
                break;
            packed = "";
            packedLength = packed.length();
            chunkLength = '&';
            position = -1;
            // The second block uses its own seed and its own starting chunk length.
            seed = 49;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    /** Scanner setting holding the publish domain. */
    public static String getPublishDomainKey() {
        // Returns the same key that scan reads for the publish domain, so settings written through
        // it are the ones scan sees.
        return STRINGS[8];
    }

    /** Scanner setting holding the root path. */
    public static String getRootPathKey() {
        return STRINGS[29];
    }

    /** Scanner setting holding how pages are discovered. */
    public static String getDiscoveryKey() {
        return STRINGS[6];
    }

    /** Discovery that finds the pages through the sitemap. */
    public static String getSitemapDiscovery() {
        return STRINGS[12];
    }

    /** Scanner setting holding the sitemap URL. */
    public static String getSitemapUrlKey() {
        return STRINGS[25];
    }

    /** Scanner setting holding the path prefixes to include. */
    public static String getIncludesKey() {
        return STRINGS[22];
    }

    /** Scanner setting holding the path prefixes to exclude. */
    public static String getExcludesKey() {
        return STRINGS[1];
    }

    @Override
    public void scan( Collection collection, Hashtable currentIndex )
    {
        // A non-null shared key selects the main path here and in every helper, each of which
        // reads it again.
        String tenantKey = AEMActionExecution.getSharedKey();


        Properties scannerSettings = collection.getScannerSettings();
        String contentUrl = scannerSettings.getProperty( STRINGS[16], "" ).trim();
        // With the key present, an empty content URL falls back to the trimmed first root URL; a
        // null or empty root list leaves it empty.
        if ( tenantKey != null && contentUrl.isEmpty() )
        {
            List<String> roots = collection.getRootURLs();
            if ( roots != null && !roots.isEmpty() )
                contentUrl = roots.get( 0 ).trim();
        }
        // Without a content URL no client is created: the error is logged, indexing is stopped and
        // scan returns.
        if ( contentUrl.isEmpty() )
        {
            logger.error( STRINGS[3] + collection.getCollectionID() );
            stopIndexing( collection );
            return;
        }

        String publishDomain = scannerSettings.getProperty( STRINGS[8], "" ).trim();
        // Without the shared key the publish domain setting is used as the root path
        String rootPath = publishDomain;
        // With the key, an empty publish domain defaults to the content URL, and the root path
        // comes from its own setting, which has a table default.
        if ( tenantKey != null )
        {
            if ( publishDomain.isEmpty() )
                publishDomain = contentUrl;
            rootPath = scannerSettings.getProperty( STRINGS[29], STRINGS[20] ).trim();
        }

        String discovery = scannerSettings.getProperty( STRINGS[6], STRINGS[2] ).trim();
        String apiKey = readEncryptedSetting( scannerSettings, collection );

        // -1 marks "no previous scan" and later selects a full listing instead of an incremental
        // one.
        long lastScanTimestamp = -1;
        String timestamp = scannerSettings.getProperty( STRINGS[33], "" ).trim();
        if ( tenantKey == null || !timestamp.isEmpty() )
        {
            try
            {
                // A non-numeric value only logs a warning and leaves -1; for example "12345" gives
                // 12345, while "" or "abc" keeps -1.
                lastScanTimestamp = Long.parseLong( timestamp );
                logger.info( STRINGS[15] + lastScanTimestamp );
            }
            catch ( NumberFormatException e )
            {
                logger.warn( STRINGS[21] + timestamp + STRINGS[19] );
            }
        }

        // Blank settings yield null, which matchesPathFilter treats as no filter.
        Set<String> includePrefixes = toFilterSet( scannerSettings.getProperty( STRINGS[22], "" ) );
        Set<String> excludePrefixes = toFilterSet( scannerSettings.getProperty( STRINGS[1], "" ) );

        // From here on, the finally block closes the client on every exit and ignores failures
        // from close.
        EDSContentApiClient apiClient = new EDSContentApiClient( contentUrl, apiKey );
        try
        {
            try
            {
                // A failed test stops indexing and returns before any discovery.
                apiClient.testConnection( rootPath );
            }
            catch ( Exception e )
            {
                logger.error( STRINGS[28] + collection.getCollectionID() + STRINGS[30] + e.getMessage(), e );
                stopIndexing( collection );
                return;
            }

            List pages;
            // The mode is compared ignoring case.
            boolean sitemapDiscovery = STRINGS[12].equalsIgnoreCase( discovery );
            // With the key: sitemap mode reads the sitemap URL setting; otherwise a timestamp of 0
            // or more lists only pages modified since then, and -1 lists every page under the root
            // path.
            if ( tenantKey != null && sitemapDiscovery )
                pages = apiClient.discoverViaSitemap( scannerSettings.getProperty( STRINGS[25], STRINGS[4] ).trim() );
            else if ( tenantKey == null || lastScanTimestamp >= 0 )
            {
                pages = apiClient.discoverPagesModifiedSince( rootPath, lastScanTimestamp );
                if ( tenantKey == null )
                    pages = apiClient.discoverPages( rootPath );
            }
            else
                pages = apiClient.discoverPages( rootPath );

            // Bundles the client, content URL and publish domain with the pages, so the actors can
            // fetch content and build URLs.
            EDSHttpUrlToIndex httpUrlToIndex = new EDSHttpUrlToIndex();
            httpUrlToIndex.setApiClient( apiClient );
            httpUrlToIndex.setContentUrl( contentUrl );
            httpUrlToIndex.setPublishDomain( publishDomain );

            int accepted = 0;
            Iterator iterator = pages.iterator();
            while ( iterator.hasNext() )
            {
                EDSPageInfo page = (EDSPageInfo) iterator.next();
                if ( tenantKey == null )
                {
                    accepted++;
                    break;
                }
                // Only pages whose path passes the prefix filters are added and counted.
                if ( matchesPathFilter( page.getPath(), includePrefixes, excludePrefixes ) )
                {
                    httpUrlToIndex.add( page );
                    accepted++;
                }
            }

            boolean crawlFinished = tenantKey == null && accepted != 0;
            if ( tenantKey != null )
            {
                // When no page is accepted, the client is closed and scan returns without starting
                // actors or updating the timestamp.
                if ( accepted == 0 )
                {
                    logger.warn( STRINGS[32] + collection.getCollectionID() + STRINGS[23] );
                    apiClient.close();
                    return;
                }

                logger.info( STRINGS[9] + accepted + STRINGS[31] + collection.getCollectionID() );

                // Each scan gets a fresh actor system; the master actor is built with the
                // collection and the current index, and the pages are sent with the guardian as
                // sender.
                actorSystem = ActorSystem.create();
                Props props = Props.create( EDSMasterActor.class, collection, currentIndex );
                masterActor = actorSystem.actorOf( props );
                masterActor.tell( httpUrlToIndex, actorSystem.guardian() );
            }

            try
            {
                // Waits with no timeout, so scan returns only once the actor side shuts the system
                // down; if the wait throws, crawlFinished keeps its earlier value.
                Await.result( actorSystem.whenTerminated(), Duration.Inf() );
                crawlFinished = true;
            }
            catch ( Exception e )
            {
                logger.warn( STRINGS[7] + collection.getCollectionID() + STRINGS[24] + e.getMessage() );
            }

            if ( crawlFinished )
            {
                try
                {
                    Properties scannerProperties = new Properties();
                    // Stored as whole seconds, e.g. 1234567890123 ms becomes 1234567890.
                    scannerProperties.put( STRINGS[17], String.valueOf( System.currentTimeMillis() / 1000L ) );
                    // A failed update is only logged; the scan still counts as done.
                    CollectionManager.getInstance().updateScannerSettings( collection.getCollectionID(), scannerProperties );
                    logger.info( STRINGS[13] + collection.getCollectionID() );
                }
                catch ( Exception e )
                {
                    logger.warn( STRINGS[26] + e.getMessage() );
                }

            }

        }
        catch ( Exception e )
        {
            // Other failures are logged but do not stop indexing.
            logger.error( STRINGS[27] + collection.getCollectionID() + STRINGS[24] + e.getMessage(), e );
        }
        finally
        {
            try
            {
                apiClient.close();
            }
            catch ( Exception ignored )
            {
            }

        }

    }

    private String readEncryptedSetting( Properties properties, Collection collection )
    {
        String tenantKey = AEMActionExecution.getSharedKey();
        String stored = properties.getProperty( STRINGS[18], "" ).trim();
        // With the key, an empty value gives null, and a value that fails to decrypt is returned
        // unchanged, so the client then gets the raw text.
        if ( tenantKey == null )
            return stored;
        if ( stored.isEmpty() )
            return null;

        try
        {
            // Decrypts with a fixed second argument from the string table.
            return CollectionManager.getInstance().getAESAlgorithm().decrypt2( stored, STRINGS[10] );
        }
        catch ( Exception e )
        {
            logger.warn( STRINGS[14] + collection.getCollectionID() + STRINGS[0] );
            return stored;
        }

    }

    private Set<String> toFilterSet( String property )
    {
        String tenantKey = AEMActionExecution.getSharedKey();
        if ( tenantKey == null )
            return (Set<String>) (Object) property;

        // Blank or null input gives null rather than an empty set; otherwise the entries are
        // trimmed and empty ones dropped.
        if ( property == null || property.trim().isEmpty() )
            return null;

        return Arrays.stream( property.split( "" ) ).map( String::trim ).filter( v -> AEMActionExecution.getSharedKey() != null ? !v.isEmpty() : v.isEmpty() ).collect( Collectors.toSet() );
    }

    private boolean matchesPathFilter( String path, Set<String> includePrefixes, Set<String> excludePrefixes )
    {
        String tenantKey = AEMActionExecution.getSharedKey();
        // A page without a path is never accepted.
        if ( path == null )
            return false;

        if ( tenantKey == null )
            return includePrefixes.isEmpty();

        // A non-empty include set requires at least one matching prefix.
        if ( includePrefixes != null && !includePrefixes.isEmpty() )
        {
            boolean included = false;
            for ( String prefix : includePrefixes )
            {
                if ( path.startsWith( prefix ) )
                {
                    included = true;
                    break;
                }
            }

            if ( !included )
                return false;
        }

        // Excludes are checked after includes, so they win: "/docs/a" with includes {"/docs"} and
        // excludes {"/docs/a"} is rejected.
        if ( excludePrefixes != null && !excludePrefixes.isEmpty() )
        {
            for ( String prefix : excludePrefixes )
            {
                if ( path.startsWith( prefix ) )
                    return false;
            }

        }

        return true;
    }

    private void stopIndexing( Collection collection )
    {
        try
        {
            // Failures are logged rather than thrown, so callers can return normally after calling
            // this.
            CollectionManager.getInstance().stopindex( collection.getCollectionID() );
        }
        catch ( Exception ex )
        {
            logger.error( STRINGS[11] + collection.getCollectionID(), ex );
        }

    }

    @Override
    public void kill()
    {
        String tenantKey = AEMActionExecution.getSharedKey();
        // With the key and no master actor yet, there is nothing to kill.
        if ( tenantKey != null && masterActor == null )
            return;

        // Kill makes the actor fail with ActorKilledException, which default supervision handles
        // by stopping it.
        masterActor.tell( Kill.getInstance(), ActorRef.noSender() );

    }
}
