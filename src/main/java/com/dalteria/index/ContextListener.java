/*
 * Runs the web application's startup and shutdown as a servlet context listener.
 * contextInitialized sets system properties and silences some loggers, then sets up logging and
 * creates or reuses a named Hazelcast instance. It then checks the license and copies its features
 * into CollectionManager, creates the working folders and waits for the search cluster. After that
 * it loads the collections, starts the agent, knowledge-graph, A/B-test, security and logging
 * services and resumes the per-collection schedules. contextDestroyed stops those services only if
 * startupComplete was set. Both methods share servletContext, logger and elastic, and initLogging
 * must run before the later logger calls.
 */
package com.dalteria.index;

import com.hazelcast.config.Config;
import com.hazelcast.config.YamlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.database.PooledDatabaseConnection;
import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.abtest.ProductABTestPersistenceService;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.logging.ILMScheduler;
import com.dalteria.logging.LoggingConfigPersistence;
import com.dalteria.logging.SystemMetricsService;
import com.dalteria.scheduler.ScheduleManager;
import com.dalteria.searchai.agents.callbacks.AgentCallbackRegistry;
import com.dalteria.searchai.agents.callbacks.AgentEventPublisher;
import com.dalteria.searchai.agents.callbacks.EventPublisherCallback;
import com.dalteria.searchai.agents.checkpoint.AgentCheckpointService;
import com.dalteria.searchai.agents.store.CustomAgentStore;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.search.RerankerModelSingleton;
import com.dalteria.searchai.utils.SearchAIManager;
import com.dalteria.security.providers.integration.SecurityProviderIntegration;
import com.dalteria.service.Elastic;
import com.dalteria.smartfaq.SmartFAQManager;
import com.normenix.license.License;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseNotFoundException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.opensearch.client.opensearch.OpenSearchClient;

/**
 * Keeps its per-deployment state in instance fields, while the text constants live in static
 * fields built once when the class loads.
 */
public final class ContextListener implements ServletContextListener {

	private static final String headerText;
	private static final String dividerText;
	private static final String loggerName;
	private static final String footerText;
	/**
	 * Table of 123 text constants, filled once by the static initializer and read by fixed index
	 * for property keys, logger names, resource paths and messages.
	 */
	private static final String[] stringTable;

	static {
		// Builds the table chunk by chunk. Each chunk's length is taken from the character just
		// before it, every character is transformed with a key and a position mask, and the
		// interned result goes into the next free slot.
		String[] table = new String[123];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0019';
		int pos = -1;
		decode: while (true) {
			int key = 106;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int phase = -1;
			while (true) {
				int mode = phase;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						// Mode -1 is the first pass with key 106. When its source runs out, the
						// code switches to a second source with key 86 and phase 0. That second
						// pass stores the finished table, assigns the four named constants and
						// leaves the outer loop.
						switch (mode) {
						case 0:
							table[count++] = value;
							if ((pos += chunkLength) < dataLength) {
								chunkLength = data.charAt(pos);
								break;
							}
							stringTable = table;
							headerText = stringTable[52];
							footerText = stringTable[44];
							dividerText = stringTable[115];
							loggerName = stringTable[62];
							break decode;
						default:
							table[count++] = value;
							if ((pos += chunkLength) < dataLength) {
								chunkLength = data.charAt(pos);
								continue decode;
							}
							data = "";
							dataLength = "".length();
							chunkLength = '\u0013';
							pos = -1;
							break;
						}
						key = 86;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						phase = 0;
						break;
					}
					int mask;
					// The mask repeats every 7 characters, and positions 0 and 6 of each cycle
					// share the same mask.
					switch (index % 7) {
					case 0:
						mask = 96;
						break;
					case 1:
						mask = 50;
						break;
					case 2:
						mask = 72;
						break;
					case 3:
						mask = 29;
						break;
					case 4:
						mask = 64;
						break;
					case 5:
						mask = 107;
						break;
					default:
						mask = 96;
						break;
					}
					// Each character is XORed with key XOR mask, so running the same step again
					// would give back the input.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	/**
	 * Set by both lifecycle methods. contextInitialized also shares it through the static
	 * BaseCollection.context.
	 */
	private ServletContext servletContext = null;

	// Application logger
	private SBLogger logger = null;

	// Debug related
	private boolean debugMode = false;

	// Startup flag
	private boolean startupComplete = false;

	/**
	 * Read from the table when the instance is created. It is handed to
	 * CollectionManager.setConfigFile only after the license is accepted.
	 */
	private final String configFileName = stringTable[121];

	/**
	 * Elasticsearch cluster
	 */
	private boolean clusterRetryNeeded = false;

	/**
	 * Assigned only for an embedded deployment, and contextDestroyed stops it only when it is
	 * non-null.
	 */
	private Elastic elastic = null;

	/**
	 * 
	 * Invoked when the application is deployed. Starts the cluster services, checks
	 * the license, initializes the collections and resumes the scheduler.
	 * 
	 */
	public void contextInitialized(ServletContextEvent ev) {

		// These properties are set before logging, Hazelcast or any service starts, so code that
		// runs later already sees them.
		System.setProperty(stringTable[79], stringTable[30]);
		System.setProperty(stringTable[10], stringTable[116]);

		// Turn off these loggers
		Configurator.setLevel(stringTable[120], String.valueOf(Level.OFF));
		Configurator.setLevel(stringTable[114], String.valueOf(Level.OFF));
		Configurator.setLevel(stringTable[95], String.valueOf(Level.OFF));
		Configurator.setLevel(stringTable[100], String.valueOf(Level.OFF));
		Configurator.setLevel(stringTable[113], String.valueOf(Level.OFF));
		Configurator.setLevel(stringTable[31], String.valueOf(Level.OFF));
		Configurator.setLevel(stringTable[70], String.valueOf(Level.OFF));

		System.setProperty(stringTable[0], stringTable[2]);

		String code_path = stringTable[53];
		servletContext = ev.getServletContext();
		// Static assignment, so collections can reach the servlet context without holding a
		// reference to this listener.
		BaseCollection.context = servletContext;

		try {
			// If the target folder is missing, the older path is moved onto it with
			// REPLACE_EXISTING. A failed move goes to the error branch, and startup carries on.
			File targetPath = new File(servletContext.getRealPath(stringTable[98]));
			if (!targetPath.exists()) {
				String oldPath = servletContext.getRealPath(stringTable[29]);
				File oldFile = new File(oldPath);
				try {
					Files.move(oldFile.toPath(), targetPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ex) {
					logger.error(stringTable[9], ex);
				}
			}

			// The webapp root's real path is the base for every folder built below.
			CollectionManager.setRealBasePath(servletContext.getRealPath(""));
			String propertyPath = CollectionManager.getRealBasePath() + stringTable[119] + File.separator;

			// Points at the configuration folder, ending with a separator. It is set before
			// initLogging and before CollectionManager is first asked for its configuration.
			System.setProperty(stringTable[55], propertyPath);

			// Assigns this.logger. Every later logger call in this method depends on it.
			initLogging();

			String elasticHome = CollectionManager.getInstance().getDalteRiaConfig().getElasticHome();
			String deploymentType = CollectionManager.getInstance().getDalteRiaConfig().getDeploymentType();

			// Elastic is started here only when a home folder is configured and the deployment
			// type matches. Otherwise an error is logged, except on AWS.
			if (elasticHome != null && deploymentType.equalsIgnoreCase(stringTable[105])) {
				elastic = CollectionManager.getInstance().getElastic();
				elastic.start();
			} else if (!ConfigFile.isAWS()) {
				logger.error(stringTable[16]);
			}

			Config config = null;
			String file = stringTable[64];
			InputStream ins = servletContext.getResourceAsStream(file);
			config = new YamlConfigBuilder(ins).build();
			config.setProperty(stringTable[36], stringTable[19]);
			config.setInstanceName(stringTable[45]);
			config.setLiteMember(false);
			// Returns the running instance with this name if one already exists, so a redeploy in
			// the same JVM reuses it instead of starting a second one.
			HazelcastInstance hazelcast = Hazelcast.getOrCreateHazelcastInstance(config);

			// The license stream is set statically on License before the license manager checks
			// it.
			License.instream = servletContext.getResourceAsStream(code_path);
			LicenseManager licenseManager = LicenseManager.getInstance();
			// AWS deployments whose type differs from the one named here use the AWS license
			// check. All others use the standard check with debugMode.
			int lmCheckResult = ConfigFile.isAWS() && !ConfigFile.getAWSType().equalsIgnoreCase(stringTable[91])
					? licenseManager.checkAWSLicense() : licenseManager.checkLicense(debugMode);

			// Codes 100 to 105 continue startup. Any other code returns at once, which leaves
			// startupComplete false, so contextDestroyed later skips the service shutdowns.
			switch (lmCheckResult) {
			case 101:
			case 103:
			case 105:
			case 104:
			case 100:
			case 102:
				parseBuildDate();
				licenseManager.getSubscriptionExpiry();
				String dtype = licenseManager.getFeature(stringTable[34]);

				if (!dtype.equals(stringTable[66])) {
				}

				// Check for text analytics features
				String anal = licenseManager.getFeature(stringTable[78]);
				if (anal.startsWith(""))
					CollectionManager.getInstance().setTextAnalytics(true);

				// Check for encrypted content feature
				if (anal.startsWith(stringTable[40]))
					CollectionManager.getInstance().setEncryptionEnabled(true);
				else
					CollectionManager.getInstance().setEncryptionEnabled(false);

				// The customer is replaced only when the license carries that feature. The edition
				// below is stored even if it is null.
				String custId = licenseManager.getFeature(stringTable[69]);
				if (custId != null)
					CollectionManager.setCustomer(custId);

				String edition = licenseManager.getFeature(stringTable[80]);

				CollectionManager.setEdition(edition);

				// On AWS (apart from the excluded type), a role feature that matches the master
				// value sets the master flag. Any other role only logs and leaves the flag as it
				// was.
				if (ConfigFile.isAWS() && !ConfigFile.getAWSType().equalsIgnoreCase(stringTable[86])) {
					String role = licenseManager.getFeature(stringTable[15]);
					if (role != null && role.equalsIgnoreCase(stringTable[38])) {
						CollectionManager.getInstance().setMaster(true);

						System.out.println(stringTable[122]);
						logger.info(stringTable[67]);
					} else {
						System.out.println(stringTable[112]);
						logger.info(stringTable[42]);
					}
				}
				break;
			default:
				if (lmCheckResult == 103) {
					logger.error(stringTable[24]);
					System.out.println(stringTable[97]);
					return;
				}
				if (lmCheckResult == 101) {
					logger.error(stringTable[14]);
					System.out.println(stringTable[118]);
				}
				return;
			}

			// The application configuration is loaded only once the license check has passed.
			InputStream configIs = servletContext.getResourceAsStream(configFileName);
			CollectionManager.setConfigFile(configFileName, configIs);

			// Create required folders. If any of them is not writable an exception is thrown.
			String k_path = CollectionManager.getRealBasePath() + File.separator + stringTable[5];
			// Each folder is created only when missing, and mkdir makes a single level, so the
			// base path must already exist. A folder that already exists is not checked for write
			// access. The thrown IOException ends startup in the outer catch, which logs only its
			// message.
			File kPath = new File(k_path);
			if (!kPath.exists()) {
				kPath.mkdir();
				if (kPath.canWrite() == false) {
					throw new IOException(stringTable[33] + k_path);
				}
			}

			String c_path = CollectionManager.getRealBasePath() + File.separator + stringTable[85];
			File cPath = new File(c_path);
			if (!cPath.exists()) {
				cPath.mkdir();
				if (cPath.canWrite() == false) {
					throw new IOException(stringTable[48] + c_path);
				}
			}

			String r_path = CollectionManager.getRealBasePath() + File.separator + stringTable[87];
			File rPath = new File(r_path);
			if (!rPath.exists()) {
				rPath.mkdir();
				if (rPath.canWrite() == false) {
					throw new IOException(stringTable[3] + r_path);
				}
			}

			String d_path = CollectionManager.getRealBasePath() + File.separator + stringTable[6];
			File dPath = new File(d_path);
			if (!dPath.exists()) {
				dPath.mkdir();
				if (dPath.canWrite() == false) {
					throw new IOException(stringTable[102] + d_path);
				}
			}

			String t_path = CollectionManager.getRealBasePath() + File.separator + stringTable[43];
			File tPath = new File(t_path);
			if (!tPath.exists()) {
				tPath.mkdir();
				if (tPath.canWrite() == false) {
					throw new IOException(stringTable[35] + t_path);
				}
			}

			String s_path = CollectionManager.getRealBasePath() + File.separator + stringTable[103];
			File sPath = new File(s_path);
			if (!sPath.exists()) {
				sPath.mkdir();
				if (sPath.canWrite() == false) {
					throw new IOException(stringTable[110] + s_path);
				}
			}

			String u_path = CollectionManager.getRealBasePath() + File.separator + stringTable[20];
			File uPath = new File(u_path);
			if (!uPath.exists()) {
				uPath.mkdir();
				if (uPath.canWrite() == false) {
					throw new IOException(stringTable[13] + u_path);
				}
			}

			String x_path = CollectionManager.getRealBasePath() + File.separator + stringTable[90];
			File xPath = new File(x_path);
			if (!xPath.exists()) {
				xPath.mkdir();
				if (xPath.canWrite() == false) {
					throw new IOException(stringTable[77] + x_path);
				}
			}

			String a_path = CollectionManager.getRealBasePath() + File.separator + stringTable[54];
			File aPath = new File(a_path);
			if (!aPath.exists()) {
				aPath.mkdir();
				if (aPath.canWrite() == false) {
					throw new IOException(stringTable[49] + a_path);
				}
			}

			// Read init parameters
			try {
				// All three parameters share one try. The first missing or non-numeric value skips
				// the rest: if data_timeout fails, connection_timeout keeps its previous value.
				CollectionManager.data_timeout = Integer
						.parseInt(servletContext.getInitParameter(stringTable[1]));
				CollectionManager.connection_timeout = Integer
						.parseInt(servletContext.getInitParameter(stringTable[17]));
				Integer.parseInt(servletContext.getInitParameter(stringTable[111]));
			} catch (Exception e) {
				logger.error(stringTable[88] + e.getMessage());
			}

			CollectionManager lm = CollectionManager.getInstance();
			boolean clusterReady = false;
			// Wait until the cluster reports a usable health state
			while (!clusterRetryNeeded) {
				int clusterHealth = ElasticRestClient.getInstance().isClusterHealthOKWithRetry(20, 10000L);
				// Each pass allows up to 20 attempts with a 10000 ms argument. Health 0 or 1 means
				// ready. Health 2 or 3 logs an error and loops again, and any other value loops
				// without logging, so startup blocks until the cluster reports 0 or 1.
				if (clusterHealth == 2) {
					logger.error(stringTable[57]);
				} else if (clusterHealth == 1 || clusterHealth == 0) {
					clusterReady = true;
				} else if (clusterHealth == 3) {
					logger.error(stringTable[99]);
				}
				// Becomes true only once the cluster is ready, which ends the loop. The field then
				// stays true.
				clusterRetryNeeded = clusterReady;
			}

			if (clusterReady) {
				System.out.println(stringTable[7]);
			}

			// A failure while loading collections is logged, and startup continues.
			try {
				lm.initCollections();
			} catch (CollectionException e4) {
				logger.errorWithClassInfo("", e4, false, ContextListener.class);
			} catch (Exception e4) {
				e4.printStackTrace();
			}

			if (CollectionManager.getInstance().isEncryptionEnabled()) {
				String textEncryptionMsg = stringTable[74];
				logger.info(textEncryptionMsg);
			}

			// Start the agent, knowledge graph, A/B test, security and logging services on the search client and Hazelcast
			OpenSearchClient searchClient = OpensearchJavaClient.getInstance().getClient();
			CustomAgentStore.getInstance().initialize(searchClient);
			KnowledgeGraphConfig.initialize(searchClient);
			ProductKGConfig.initialize(searchClient);
			ProductABTestPersistenceService.getInstance().initialize(searchClient);
			// These services share the Hazelcast instance created before the license check.
			AgentCheckpointService.getInstance().initialize(hazelcast);
			AgentEventPublisher.getInstance().initialize(hazelcast);
			EventPublisherCallback eventCallback = new EventPublisherCallback();
			// The callback is registered under the name it reports about itself.
			AgentCallbackRegistry.getInstance().register(eventCallback.getName(), eventCallback);
			SecurityProviderIntegration.getInstance().initialize(hazelcast);
			LoggingConfigPersistence.initialize();
			ILMScheduler.start();
			SystemMetricsService.startCollection(10);

			// The return values are discarded. These calls are made so the shared instances are
			// set up during startup.
			SmartFAQManager.getInstance();
			SearchAIManager.getInstance();
			LLMService.getInstance();
			EmbeddingModelSingleton.getInstance();
			RerankerModelSingleton.getInstance();


			// The same startup message is sent to two named loggers, to standard output and to the
			// application logger.
			String msg = stringTable[104];
			SBLogger extraLogger = LogManager.getLogger(stringTable[41]);
			extraLogger.info(msg);
			SBLogger logger1 = LogManager.getLogger(stringTable[62]);
			logger1.info(msg);
			System.out.println(msg);
			logger.info(msg);
			msg = stringTable[25] + ConfigFile.checkIsMaster();

			logger.info(msg);
			// Set before scheduling starts, so a scheduling failure below still lets
			// contextDestroyed run the full shutdown.
			startupComplete = true;

			ElasticRestClient.getInstance().enableNewSQEngine();

			ScheduleManager sm = null;
			try {
				// Each collection key is turned into an int through its string form, for example
				// key 7 becomes "7" and then 7. Collections without schedules are skipped.
				Iterator keys = CollectionManager.getInstance().getCollectionList().entrySet().iterator();
				sm = ScheduleManager.getInstance();
				for (Iterator it = keys; it.hasNext();) {
					Map.Entry en = (Map.Entry) it.next();
					int cId = Integer.valueOf("" + en.getKey());
					BaseCollection bc = CollectionManager.getInstance().getCollection(cId);
					Hashtable schedules = bc.getSchedules();
					if (schedules != null) {
						sm.setSchedules(cId, schedules);
					}
				}
				// The scheduler resumes only after every collection's schedules are registered.
				sm.resume();
				CollectionManager.getInstance().getStormCluster();
				CollectionManager.getInstance().startCollectionListManager();
			} catch (Exception ex) {
				logger.errorWithClassInfo("", ex, false, ContextListener.class);
			}
		} catch (MalformedURLException mue) {
			logger.error(stringTable[63], mue);
			System.out.println(stringTable[83] + mue);
		} catch (LicenseNotFoundException e) {
			// The message includes the license resource path that could not be found.
			logger.error(stringTable[60] + code_path + stringTable[117]);
			System.out.println(stringTable[96] + code_path + stringTable[59]);
		} catch (IOException io) {
			logger.error(io.getMessage());
		} catch (InterruptedException e4) {
			// The interrupt flag is set again so code further up the call stack can still see the
			// interruption.
			logger.error(e4.getMessage());
			// Restore interrupted state
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Points LogManager at the log folder and properties file, starts it, assigns this.logger,
	 * records runtime and server details to the log and standard output, and loads the languages.
	 */
	private void initLogging() {
		LogManager.logDirectory = CollectionManager.getRealBasePath() + File.separator + stringTable[107];
		String propFile = CollectionManager.getRealBasePath() + stringTable[21] + File.separator + stringTable[93];
		LogManager.propFile = propFile;
		LogManager.initialize(debugMode);
		logger = LogManager.getLogger(stringTable[75]);

		String inetStrings = "";
		try {
			// If the host lookup fails, inetStrings stays empty and the address lines print
			// nothing after their label.
			inetStrings = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
		}

		// Runtime info, memory
		Runtime rt = Runtime.getRuntime();
		String infoText = stringTable[94];
		logger.info(stringTable[61] + infoText);
		String value = System.getProperty(stringTable[109]);
		logger.info(stringTable[47] + value);
		value = System.getProperty(stringTable[84]);
		logger.info(stringTable[58] + value);
		value = servletContext.getServerInfo() + stringTable[4]
				+ servletContext.getMajorVersion() + "" + servletContext.getMinorVersion();
		logger.info(stringTable[71] + value);
		value = System.getProperty(stringTable[76]) + "" + System.getProperty(stringTable[89]) + ""
				+ System.getProperty(stringTable[72]);
		logger.info(stringTable[26] + value);
		logger.info(stringTable[108] + inetStrings);

		System.out.println(stringTable[46] + infoText);
		System.out.println(stringTable[56] + System.getProperty(stringTable[11]));
		System.out.println(stringTable[106] + System.getProperty(stringTable[50]));

		System.out.println(stringTable[51] + servletContext.getServerInfo() + stringTable[68]
				+ servletContext.getMajorVersion() + "" + servletContext.getMinorVersion());
		System.out.println(stringTable[82] + System.getProperty(stringTable[37]) + ""
				+ System.getProperty(stringTable[73]) + stringTable[32]
				+ System.getProperty(stringTable[101]));
		System.out.println(stringTable[23] + inetStrings);
		// byteCountToDisplaySize rounds down to whole units, so 1610612736 bytes prints as "1 GB".
		System.out.println(stringTable[27] + FileUtils.byteCountToDisplaySize(rt.maxMemory())
				+ stringTable[28] + FileUtils.byteCountToDisplaySize(rt.freeMemory()));
		logger.info(stringTable[39] + FileUtils.byteCountToDisplaySize(rt.maxMemory()) + stringTable[28]
				+ FileUtils.byteCountToDisplaySize(rt.freeMemory()));

		// Load languages
		CollectionManager.loadLanguages(stringTable[22], servletContext);

	}

	/**
	 * 
	 * Called when the webapp is undeployed. Shuts down the services and cleans up.
	 * 
	 */
	public void contextDestroyed(ServletContextEvent arg0) {
		servletContext = arg0.getServletContext();

		// The shutdowns run in a fixed order. CollectionManager and ConfigFile close before the
		// embedded Elastic stops, and the database pool closes just before the 30000 ms wait.
		if (startupComplete) {
			ILMScheduler.stop();
			SystemMetricsService.stopCollection();
			AgentEventPublisher.getInstance().shutdown();
			ProductABTestPersistenceService.getInstance().shutdown();
			ProductKGConfig.shutdown();
			KnowledgeGraphConfig.shutdown();
			CollectionManager clm = CollectionManager.getInstance();
			clm.close();
			ConfigFile.close();
			if (elastic != null) {
				elastic.stop();
			}
			LLMService.shutdown();
			// The Storm cluster is fetched again from CollectionManager so it can be shut down.
			CollectionManager.getInstance().getStormCluster().shutdown();
			PooledDatabaseConnection connection = PooledDatabaseConnection.getInstance();
			connection.closeAll();
			try {
				Thread.sleep(30000L);
			} catch (InterruptedException e) {
				logger.errorWithClassInfo("", e, false, ContextListener.class);
				Thread.currentThread().interrupt();
			}
		}
		// Runs whether or not startup finished.
		System.out.println(stringTable[65]);
		logger.info(dividerText);

		logger.info(stringTable[8]);
		// This local logger hides the field, and the final line uses this.logger to reach the
		// field again.
		SBLogger logger = LogManager.getLogger(stringTable[18]);
		logger.info(dividerText);
		logger.info(footerText);
		logger = LogManager.getLogger(stringTable[62]);
		logger.info(dividerText);
		logger.info(footerText);

		LogManager.shutdown();
		// Stops every Hazelcast instance in this JVM, not only the one created at startup.
		Hazelcast.shutdownAll();

		this.logger.info(stringTable[81]);
	}

	/**
	 * Parse the build date
	 */

	private Date parseBuildDate() {
		// Returns null if the text does not match the format, because the ParseException is
		// swallowed.
		Date buildDate = null;
		try {
			String date = stringTable[92];
			String format = stringTable[12];
			buildDate = new SimpleDateFormat(format).parse(date);

		} catch (ParseException ex) {
		}
		return buildDate;
	}

}
