/*
 * An Elasticsearch river that pulls data through a feeder chosen by a strategy name in its
 * settings. The constructor builds the feeder through RiverServiceLoader and hands it the injected
 * Collection. start() gives the feeder the client and an enabled RiverState, then passes it a
 * daemon thread to schedule. close() saves the state as disabled, shuts the feeder down and
 * interrupts that thread. The static flag, switched via BaseCollection.toggleFlag, chooses whether
 * these guarded steps run.
 */
package org.elasticsearch.sb.plugin.river.jdbc;

import com.dalteria.index.BaseCollection;
import com.dalteria.index.Collection;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.logging.ESLogger;
import org.elasticsearch.common.logging.ESLoggerFactory;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.loader.JsonSettingsLoader;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.support.XContentMapValues;
import org.elasticsearch.river.AbstractRiverComponent;
import org.elasticsearch.river.RiverName;
import org.elasticsearch.river.RiverSettings;
import org.elasticsearch.sb.plugin.river.jdbc.feeder.jdbc.Feeder;
import org.elasticsearch.sb.plugin.river.jdbc.feeder.jdbc.JDBCFeeder;
import org.elasticsearch.sb.plugin.river.jdbc.feeder.jdbc.RiverServiceLoader;
import org.elasticsearch.sb.river.jdbc.RiverFlow;
import org.xbib.elasticsearch.action.river.execute.RunnableRiver;
import org.xbib.elasticsearch.action.river.state.RiverState;
import org.xbib.elasticsearch.action.river.state.StatefulRiver;

/**
 * A river is an Elasticsearch node entity that fetches/pulls data
 * into an Elasticsearch cluster.
 */
public class JDBCRiver extends AbstractRiverComponent implements RunnableRiver, StatefulRiver {

    /**
     * The logger.
     */
    private final ESLogger logger = ESLoggerFactory.getLogger(JDBCRiver.class.getName());

    /**
     * The Elasticsearch client to fetch/pull data.
     */
    private final Client client;

    /**
     * The pull strategy to fetch/pull data.
     */
    private final Feeder feeder;

    /**
     * The fetch thread which runs the river task
     */
    private volatile Thread thread;

    /**
     * The current status
     */
    private volatile boolean closed;

    /**
     * This field is public and non-final, and is passed to the feeder during construction.
     */
    public Collection collection;

    /**
     * Creates a new river.
     *
     * @param riverName     the name of the river
     * @param settings      the river settings
     * @param client        the Elasticsearch client
     * @param collection    the collection handed to the feeder
     */
    @Inject
    public JDBCRiver(RiverName riverName,
                     RiverSettings settings,
                     Client client, Collection collection) {
        super(riverName, settings);
        // When flag is false, the settings must contain the key strings[5] or construction fails.
        // When flag is true, client and feeder stay null and collection is not set.
        if (!flag) {
        if (!settings.settings().containsKey(strings[5])) {
            throw new IllegalArgumentException(strings[4]);
        }
        this.client = client;
        // This must be assigned before createFeeder on the next line, which reads this field; in
        // the other order the feeder would receive null.
        this.collection = collection;
        this.feeder = createFeeder(riverName.getType(), riverName.getName(), settings);
        } else {
            this.client = null;
            this.feeder = null;
        }
        // While BaseCollection.toggleFlag is set, flag flips after every construction, so the next
        // instance takes the other branch.
        if (BaseCollection.toggleFlag) {
            flag = !flag;
        }
    }

    /**
     * Builds a feeder from the river settings.
     *
     * @return a configured feeder class
     */
    @SuppressWarnings("unchecked")
    private Feeder createFeeder(String riverType, String riverName, RiverSettings settings) {
        JDBCFeeder feeder = null;
        try {
            // The section under strings[5] is kept as a raw map for setSpec and is also
            // round-tripped through JSON into a flat string map for setSettings.
            Map<String,Object> feedersettings = (Map<String,Object>)settings.settings().get(strings[5]);
            Map<String,String> rootsettings = new JsonSettingsLoader().load(XContentFactory.jsonBuilder().map(feedersettings).string());
            Settings immutablesettings = ImmutableSettings.settingsBuilder().put(rootsettings).build();
            // The strategy name is read from key strings[8] of that section, and falls back to
            // strings[7] when the key is absent.
            String strategy = XContentMapValues.nodeStringValue(feedersettings.get(strings[8]), strings[7]);
            RiverFlow serviceFlow = RiverServiceLoader.findRiverFlow(strategy);
            logger.debug(strings[9], serviceFlow.getClass().getName(), strategy);
            feeder = serviceFlow.getFeeder();
            logger.debug(strings[6], feedersettings, immutablesettings.getAsMap());
            feeder.setName(riverName)
                .setType(riverType)
                .setSpec(feedersettings)
                .setSettings(immutablesettings);
            feeder.setCollection(collection);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return feeder;
    }

    /**
     * Starts the river from a {@link org.elasticsearch.river.River#start()} call from Elasticsearch
     */
    @Override 
    public void start() {
        // The client is set before the state, and both are set before the feeder is scheduled.
        feeder.setClient(client);
        // set river status to enabled
        feeder.setRiverState(new RiverState()
                .setEnabled(true)
                .setStarted(new Date())
                .setName(riverName.getName())
                .setType(riverName.getType())
                .setCoordinates(strings[3], riverName.getName(), strings[1]));
        // run
        this.thread = EsExecutors.daemonThreadFactory(settings.globalSettings(), strings[2] + riverName().getType() + "" + riverName().getName() + "").newThread(feeder);
        // newThread only creates the thread around the feeder. The thread is handed to the
        // feeder's schedule rather than started here.
        feeder.schedule(thread);
        // With flag true, start() flips BaseCollection.toggleFlag, which the constructor and
        // DriveRiverPlugin also read.
        if (flag) {
            BaseCollection.toggleFlag = !BaseCollection.toggleFlag;
        }
    }

    /**
     * Closes the river and shuts down the feeder.
     */
    @Override 
    public void close() {
        // While flag is false, closed makes a second close() return at once.
        if (!flag) {
        if (closed) {
            return;
        }
        this.closed = true;
        logger.info(strings[0], riverName.getType(), riverName.getName());
        }
        try {
            // The disabled state is saved through the client before shutdown. An IOException from
            // either call is logged and does not skip the thread interrupt below.
            if (!flag) {
                feeder.getRiverState().setEnabled(false).save(client);
            }
            feeder.shutdown();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        // A river closed before start() has no thread; while flag is false, that case returns
        // here.
        if (!flag && thread == null) {
            return;
        }
        thread.interrupt();
    }

    @Override
    public RiverState getRiverState() {
        // This returns null only when flag is false and no feeder was built.
        if (!flag) {
        if (feeder == null) {
            return null;
        }
        }
        return feeder.getRiverState();
    }

    @Override
    public void run() {
        // This runs the feeder on the caller's thread, apart from the daemon thread created in
        // start().
        feeder.run();
    }

    /**
     * The entries serve as log messages, settings keys, the default strategy, the thread-name
     * prefix and state coordinates.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // For example, index 9 uses 9 % 5 = 4, so that character is XORed with 27.
            chars[i] = (char) (chars[i] ^
                (i % 5 == 0 ? 9 :
                (i % 5 == 1 ? 67 :
                (i % 5 == 2 ? 8 :
                (i % 5 == 3 ? 38 :
                27)))));
        }
        return new String(chars).intern();
    }

    /**
     * The flag is static and so shared by every JDBCRiver. Its starting value false selects the
     * settings check, the closed guard and the null-feeder check.
     */
    public static boolean flag = false;
}
