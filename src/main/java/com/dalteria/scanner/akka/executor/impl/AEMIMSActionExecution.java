package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.aem.AEMIMSMasterActor;
import com.dalteria.scanner.akka.business.aem.AEMContentApiClient;
import com.dalteria.scanner.akka.business.aem.AEMIMSTokenManager;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.aem.AEMHttpUrlToIndex;
import com.dalteria.scanner.akka.to.aem.AEMPageInfo;
import com.dalteria.util.DateTimeUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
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

/**
 * Execution implementation for AEM with IMS authentication.
 *
 * <p>Acquires an IMS token either via JWT or via client credentials. All configuration
 * is read from the collection's scanner settings.</p>
 */
public class AEMIMSActionExecution implements Execution {

	ActorSystem actorSystem;
	ActorRef masterActor;

	private static final String[] STRINGS;

	private final SBLogger logger = LogManager.getLogger(STRINGS[69]);

	// Turns a root URL into a content path relative to the given instance URL.
	private String normalizeUrlPath(String rootUrl, String publishDomain) {
		if (rootUrl.startsWith(publishDomain)) {
			String path = rootUrl.substring(publishDomain.length());
			if (path.endsWith(STRINGS[34])) {
				path = path.substring(0, path.length() - 5);
			}
			return path.isEmpty() ? STRINGS[70] : path;
		}
		if (!rootUrl.startsWith("")) {
			try {
				String path = new URL(rootUrl).getPath();
				if (path.endsWith(STRINGS[72])) {
					path = path.substring(0, path.length() - 5);
				}
				return path.isEmpty() ? STRINGS[62] : path;
			} catch (Exception e) {
				return STRINGS[62];
			}
		}
		return rootUrl;
	}

	@Override
	public void scan(Collection collection, Hashtable currentIndex) {

		Properties settings = collection.getScannerSettings();
		String authorInstanceUrl = settings.getProperty(STRINGS[41], "");
		String publishDomain = settings.getProperty(STRINGS[7], "");
		String authMethod = settings.getProperty(STRINGS[58], STRINGS[17]);
		String imsClientId = settings.getProperty(STRINGS[47], "");
		String imsClientSecret = settings.getProperty(STRINGS[24], "");
		String clientCredentialsScope = settings.getProperty(STRINGS[22], STRINGS[13]);

		if(!imsClientId.isEmpty() && !imsClientSecret.isEmpty()) {
			try {
				imsClientSecret = CollectionManager.getInstance()
						.getAESAlgorithm().decrypt2(imsClientSecret, STRINGS[55]);
			} catch(Exception e) {
				logger.error(STRINGS[39]+collection.getCollectionID(), e);
				stopCollectionIndex(collection);
				return;
			}
			String imsOrgId = settings.getProperty(STRINGS[59], "");
			String orgId = settings.getProperty(STRINGS[3], "");
			String scopes = settings.getProperty(STRINGS[9], STRINGS[18]);
			String jwtPrivateKey = "";
			if (STRINGS[73].equals(authMethod)) {
				String encryptedJwtPrivateKey = settings.getProperty(STRINGS[6], "");
				if (!encryptedJwtPrivateKey.isEmpty()) {
					try {
						jwtPrivateKey = CollectionManager.getInstance()
								.getAESAlgorithm().decrypt2(encryptedJwtPrivateKey, STRINGS[48]);
					} catch(Exception e) {
						logger.error(STRINGS[56]+collection.getCollectionID(), e);
						stopCollectionIndex(collection);
						return;
					}
				}
			}
			try {
				if (STRINGS[50].equals(authMethod)) {
					AEMIMSTokenManager.getTokenViaJWT(imsClientId, imsClientSecret, imsOrgId, orgId, scopes, jwtPrivateKey);
					logger.info(STRINGS[23] + collection.getCollectionID());
				} else {
					AEMIMSTokenManager.getToken(imsClientId, imsClientSecret, clientCredentialsScope);
					logger.info(STRINGS[49] + collection.getCollectionID());
				}
			} catch(Exception e) {
				logger.error(STRINGS[2]+collection.getCollectionID() + STRINGS[43] + e.getMessage(), e);
				stopCollectionIndex(collection);
				return;
			}

			String crawlMode = settings.getProperty(STRINGS[42], STRINGS[51]);
			logger.info(STRINGS[64] + crawlMode + STRINGS[21] + collection.getCollectionID());

			String modifiedSince = settings.getProperty(STRINGS[19], "");
			boolean isDelta = !modifiedSince.isEmpty();
			if (isDelta) {
				logger.info(STRINGS[26] + modifiedSince);
			}

			AEMContentApiClient apiClient;
			if (STRINGS[50].equals(authMethod)) {
				apiClient = new AEMContentApiClient(authorInstanceUrl, imsClientId, imsClientSecret,
						imsOrgId, orgId, scopes, jwtPrivateKey);
			} else {
				apiClient = new AEMContentApiClient(authorInstanceUrl, imsClientId, imsClientSecret,
						clientCredentialsScope);
			}
			String additionalProperties = settings.getProperty(STRINGS[67], "");
			if (!additionalProperties.isEmpty()) {
				apiClient.setAdditionalProperties(additionalProperties);
				logger.info(STRINGS[20] + additionalProperties);
			}
			String includeAssetTypes = settings.getProperty(STRINGS[61], "");
			String includePageTypes = settings.getProperty(STRINGS[15], "");
			Set<String> imsAllowedAssetTypes = null;
			if (!includeAssetTypes.isEmpty()) {
				imsAllowedAssetTypes = Arrays.stream(includeAssetTypes.split(""))
						.map(String::trim)
						.filter(s -> !s.isEmpty())
						.collect(Collectors.toSet());
			}
			Set<String> imsAllowedPageTypes = null;
			if (!includePageTypes.isEmpty()) {
				imsAllowedPageTypes = Arrays.stream(includePageTypes.split(""))
						.map(String::trim)
						.filter(s -> !s.isEmpty())
						.collect(Collectors.toSet());
			}
			try {
				AEMHttpUrlToIndex aemHttpIndex = new AEMHttpUrlToIndex();
				aemHttpIndex.setApiClient(apiClient);
				aemHttpIndex.setAuthorInstanceUrl(authorInstanceUrl);
				aemHttpIndex.setPublishDomain(publishDomain);
				int totalContent = 0;
				boolean includeUnpublished = STRINGS[44].equals(crawlMode);
				if (includeUnpublished) {
					aemHttpIndex.setSkipPublishCheck(true);
				}
				List<String> rootURLs = collection.getRootURLs();
				if (!includeUnpublished) {
					if (rootURLs != null && !rootURLs.isEmpty()) {
						for (String rawRootUrl : rootURLs) {
							String rootPath = normalizeUrlPath(rawRootUrl.trim(), authorInstanceUrl);
							if (rootPath.isEmpty()) rootPath = STRINGS[62];
							logger.info(STRINGS[10] + (isDelta ? STRINGS[53] : STRINGS[40]) + STRINGS[46] + rootPath);
							try {
								List<AEMPageInfo> discoveredForRoot;
								if (isDelta) {
									discoveredForRoot = apiClient.discoverPagesModifiedSince(rootPath, modifiedSince);
								} else {
									discoveredForRoot = apiClient.discoverPublishedPages(rootPath);
								}
								for (AEMPageInfo dI : discoveredForRoot) {
									aemHttpIndex.add(dI);
									totalContent++;
								}
								if (rootPath.startsWith(STRINGS[4])) {
									List<AEMPageInfo> discoveredAssets;
									if (isDelta) {
										discoveredAssets = apiClient.discoverAssetsModifiedSince(rootPath, modifiedSince);
									} else {
										discoveredAssets = apiClient.discoverPublishedAssets(rootPath);
									}
									for (AEMPageInfo aI : discoveredAssets) {
										aemHttpIndex.add(aI);
										totalContent++;
									}
								}
							} catch (Exception e) {
								logger.error(STRINGS[36] + rootPath + STRINGS[54] + e.getMessage(), e);
							}
						}
					} else {
						logger.info(STRINGS[31]);
						try {
							List<AEMPageInfo> discoveredRoot;
							if (isDelta) {
								discoveredRoot = apiClient.discoverPagesModifiedSince(STRINGS[62], modifiedSince);
							} else {
								discoveredRoot = apiClient.discoverPublishedPages(STRINGS[62]);
							}
							for (AEMPageInfo rootPageInfo : discoveredRoot) {
								aemHttpIndex.add(rootPageInfo);
								totalContent++;
							}
						} catch (Exception e) {
							logger.error(STRINGS[14] + e.getMessage(), e);
						}
					}
					if (apiClient.wasDeltaFallback()) {
						logger.warn(STRINGS[37] + collection.getCollectionID());
					}
				}
				// Nothing found yet: discover everything under the root URLs.
				if (totalContent == 0 && !STRINGS[65].equals(crawlMode)) {
					if (STRINGS[30].equals(crawlMode)) {
						logger.warn(STRINGS[38] + collection.getCollectionID() + STRINGS[29]);
					} else {
						logger.info(STRINGS[35]);
					}
					List<String> urlsToProcess = rootURLs;
					if (urlsToProcess == null || urlsToProcess.isEmpty()) {
						urlsToProcess = Collections.singletonList(authorInstanceUrl + STRINGS[62]);
					}
					for (String rawUrl : urlsToProcess) {
						String rootPath = normalizeUrlPath(rawUrl.trim(), authorInstanceUrl);
						if (rootPath.isEmpty()) rootPath = STRINGS[62];
						try {
							if (rootPath.startsWith(STRINGS[57])) {
								for (AEMPageInfo assetInfo : apiClient.discoverAllAssets(rootPath)) {
									aemHttpIndex.add(assetInfo);
									totalContent++;
								}
							} else {
								for (AEMPageInfo pageInfo : apiClient.discoverAllPages(rootPath)) {
									aemHttpIndex.add(pageInfo);
									totalContent++;
								}
							}
						} catch (Exception e) {
							logger.error(STRINGS[8] + rootPath + STRINGS[54] + e.getMessage(), e);
						}
					}
					if (totalContent > 0) {
						aemHttpIndex.setSkipPublishCheck(true);
						logger.info(STRINGS[12] + totalContent + STRINGS[28]);
					} else {
						logger.warn(STRINGS[71] + collection.getCollectionID());
						apiClient.close();
						return;
					}
				}
				if (totalContent == 0) {
					logger.warn(STRINGS[27] + collection.getCollectionID() + STRINGS[63]);
					apiClient.close();
					return;
				}
				logger.info(STRINGS[45] + totalContent + STRINGS[5] + collection.getCollectionID());
				if ((imsAllowedAssetTypes != null && !imsAllowedAssetTypes.isEmpty())
						|| (imsAllowedPageTypes != null && !imsAllowedPageTypes.isEmpty())) {
					int typeFiltered = aemHttpIndex.filterByTemplate(imsAllowedAssetTypes, imsAllowedPageTypes);
					if (typeFiltered > 0) {
						logger.info(STRINGS[52] + typeFiltered
								+ STRINGS[11] + aemHttpIndex.size() + STRINGS[16]
								+ collection.getCollectionID());
					}
					if (aemHttpIndex.isEmpty()) {
						logger.warn(STRINGS[32] + collection.getCollectionID());
						apiClient.close();
						return;
					}
				}
				boolean indexingCompleted = false;
				actorSystem = ActorSystem.create();
				masterActor = actorSystem.actorOf(Props.create(AEMIMSMasterActor.class, new Object[] { collection, currentIndex } ));
				masterActor.tell(aemHttpIndex, actorSystem.guardian());
				try {
					// Wait for all workers and the master to finish before calling close().
					Await.result(actorSystem.whenTerminated(), Duration.Inf());
					indexingCompleted = true;
				} catch (Exception e) {
					logger.warn(STRINGS[25] + collection.getCollectionID() + STRINGS[54] + e.getMessage());
				}
				// Record the crawl time in the scanner settings.
				if (indexingCompleted) {
					try {
						Properties updateSettings = new Properties();
						updateSettings.put(STRINGS[66], DateTimeUtils.nowUtcString());
						CollectionManager.getInstance().updateScannerSettings(collection.getCollectionID(), updateSettings);
						logger.info(STRINGS[33] + collection.getCollectionID());
					} catch (Exception e) {
						logger.warn(STRINGS[1] + e.getMessage());
					}
				}
			} catch(Exception e) {
				logger.error(STRINGS[68] + collection.getCollectionID() + STRINGS[54] + e.getMessage(), e);
			} finally {
				try {
					apiClient.close();
				} catch (Exception e) {
				}
			}
			return;
		}
		logger.error(STRINGS[0] + collection.getCollectionID());
		stopCollectionIndex(collection);
	}

	private void stopCollectionIndex(Collection collection) {
		try {
			CollectionManager.getInstance().stopindex(collection.getCollectionID());
		} catch(Exception ee) {
			logger.error(STRINGS[60]+collection.getCollectionID(),ee);
		}
	}

	@Override
	public void kill() {
		if(masterActor!=null) {
			masterActor.tell(Kill.getInstance(), ActorRef.noSender());
		}
	}

	// Decodes the class's string table.
	static {
		String[] decoded = new String[74];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = 'B';
		int offset = -1;
		outer: while (true) {
			int mask = 14;
			offset++;
			String chunk = data.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int key;
					switch (pos % 7) {
						case 0:
							key = 82;
							break;
						case 1:
							key = 17;
							break;
						case 2:
							key = 92;
							break;
						case 3:
							key = 38;
							break;
						case 4:
							key = 34;
							break;
						case 5:
							key = 11;
							break;
						default:
							key = 25;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (mask ^ key));
				}
				decoded[count++] = new String(chars).intern();
				offset += chunkLength;
				if (stage == 0) {
					if (offset >= dataLength) {
						break outer;
					}
					chunkLength = data.charAt(offset);
				} else {
					if (offset < dataLength) {
						chunkLength = data.charAt(offset);
						continue outer;
					}
					data = "";
					dataLength = "".length();
					chunkLength = '\u0005';
					offset = -1;
				}
				mask = 82;
				offset++;
				chunk = data.substring(offset, offset + chunkLength);
				stage = 0;
			}
		}
		STRINGS = decoded;
	}
}
