package com.dalteria.api.web.ui.dashboard;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.smartsuggest.SmartSuggestImpl;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.query.ProductGraphQueryService;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.DalteRiaConfig;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.query.GraphQueryService;
import com.dalteria.searchai.agents.core.AgentRegistry;
import com.dalteria.smartfaq.SmartFAQServiceImpl;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.jboss.resteasy.spi.HttpRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;

@Path("v1/dashboard")
public class DashboardService {

    private static final SBLogger logger;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/overview")
    @PermitAll
    public Response overview(@Context HttpRequest request) throws DalteRiaException {
        int stateFlag = DashboardStatusItem.getStateFlag();
        long clicks = 0, collections = 0, searches = 0, documents = 0;
        long chatbots = 0;
        long agents = 0, smartFaqs = 0, smartSuggests = 0;
        long kgEntities = 0, kgTriples = 0, kgContexts = 0;
        long productKgEntities = 0, productKgRelationships = 0, productKgContexts = 0;
        try {
            List<Collection> collectionList = CollectionManager.getInstance().getCollectionArrayList();
            Map<String, Integer> indexDocs = SearchClientFactory.getClient().getIndicesDocs();
            String user = request.getAttribute(lookupStrings[14]).toString();
            String role = request.getAttribute(lookupStrings[6]).toString();
            Boolean isAdmin = Boolean.parseBoolean(request.getAttribute(lookupStrings[1])
                    .toString());
            Integer count;
            for (int col = 0; col < collectionList.size(); col++) {
                Collection collection = collectionList.get(col);
                if ((stateFlag == 0) && (collection.getCollectionID() != 9999 && collection.getCollectionID() != 9998 && collection.getCollectionID() != 9997
                        && collection.getCollectionID() != 9996 && collection.getCollectionID() != 9995 && collection.getCollectionID() != 9994
                        && collection.getCollectionID() != 9993 && collection.getCollectionID() != 9992)) {
                    if (RestUIUtils.isCollectionAllowed(collection, user, role)) {
                        collections++;
                        count = (Integer) indexDocs.get(collection.getFileName());
                        if (count != null) {
                            documents += count;
                        }
                    }
                }
            }
            if (indexDocs.get(lookupStrings[15]) != null) {
                Integer value = indexDocs.get(lookupStrings[8]);
                searches = value.intValue();
            }
            clicks = SearchClientFactory.getClient().getTotalClicks();
            if (isAdmin && collections > 1) {
                collections = 1;
            }
        } catch (NumberFormatException e) {
            logger.error(lookupStrings[4] + e.getMessage(), e);
        }

        try {
            chatbots = ConfigFile.getChatBots().size();
        } catch (Exception e) {
            logger.error(lookupStrings[13] + e.getMessage());
        }

        try {
            agents = AgentRegistry.getInstance().getAgentCount();
        } catch (Exception e) {
            logger.error(lookupStrings[21] + e.getMessage());
        }

        try {
            smartFaqs = SmartFAQServiceImpl.getInstance().getSmartFAQ(0, 0, 0).getMaxSmartFaq();
        } catch (Exception e) {
            logger.error(lookupStrings[2] + e.getMessage());
        }

        try {
            smartSuggests = SmartSuggestImpl.getInstance().filterSmartSuggestIndices().size();
        } catch (Exception e) {
            logger.error(lookupStrings[12] + e.getMessage());
        }

        try {
            if (KnowledgeGraphConfig.isAvailable()) {
                List<Collection> collectionList = CollectionManager.getInstance().getCollectionArrayList();
                for (Collection collection : collectionList) {
                    int id = collection.getCollectionID();
                    boolean enabled = ((stateFlag == 0) && (id < 9993 || id > 9999)) && KnowledgeGraphConfig.isEnabledForCollection(collection);
                    if (enabled) {
                        Map<String, Object> stats = GraphQueryService.getInstance().getStatistics(id);
                        Object entitiesVal = stats.get(lookupStrings[7]);
                        if (stateFlag != 0 || entitiesVal instanceof Number) {
                            kgEntities += ((Number) entitiesVal).longValue();
                        }
                        Object relsVal = stats.get(lookupStrings[18]);
                        if (stateFlag != 0 || relsVal instanceof Number) {
                            kgTriples += ((Number) relsVal).longValue();
                        }
                        Object contextsVal = stats.get(lookupStrings[20]);
                        if (stateFlag != 0 || contextsVal instanceof Number) {
                            kgContexts += ((Number) contextsVal).longValue();
                        }
                    }
                    if (stateFlag != 0) break;
                }
            }
        } catch (Exception e) {
            logger.error(lookupStrings[9] + e.getMessage());
        }

        try {
            if (ProductKGConfig.isAvailable()) {
                List<Collection> collectionList = CollectionManager.getInstance().getCollectionArrayList();
                for (Collection collection : collectionList) {
                    int id = collection.getCollectionID();
                    boolean enabled = ((stateFlag == 0) && (id < 9993 || id > 9999)) && ProductKGConfig.isEnabledForCollection(collection);
                    if (enabled) {
                        Map<String, Object> stats = ProductGraphQueryService.getInstance().getStatistics(collection.getFileName());
                        Object entitiesVal = stats.get(lookupStrings[10]);
                        if (stateFlag != 0 || entitiesVal instanceof Number) {
                            productKgEntities += ((Number) entitiesVal).longValue();
                        }
                        Object relsVal = stats.get(lookupStrings[11]);
                        if (stateFlag != 0 || relsVal instanceof Number) {
                            productKgRelationships += ((Number) relsVal).longValue();
                        }
                        Object contextsVal = stats.get(lookupStrings[16]);
                        if (stateFlag != 0 || contextsVal instanceof Number) {
                            productKgContexts += ((Number) contextsVal).longValue();
                        }
                    }
                    if (stateFlag != 0) break;
                }
            }
        } catch (Exception e) {
            logger.error(lookupStrings[22] + e.getMessage());
        }

        DashboardItem dashboardItem = new DashboardItem();
        dashboardItem.setClicks(clicks);
        dashboardItem.setCollections(collections);
        dashboardItem.setSearches(searches);
        dashboardItem.setDocuments(documents);
        dashboardItem.setChatbots(chatbots);
        dashboardItem.setAgents(agents);
        dashboardItem.setSmartFaqs(smartFaqs);
        dashboardItem.setSmartSuggests(smartSuggests);
        dashboardItem.setKgEntities(kgEntities);
        dashboardItem.setKgTriples(kgTriples);
        dashboardItem.setKgContexts(kgContexts);
        dashboardItem.setProductKgEntities(productKgEntities);
        dashboardItem.setProductKgRelationships(productKgRelationships);
        dashboardItem.setProductKgContexts(productKgContexts);
        return Response.ok().entity(dashboardItem).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/status")
    @PermitAll
    public Response Status() throws DalteRiaException {
        int stateFlag = DashboardStatusItem.stateFlagZero();
        ClusterHealthResponse clusterInfo = SearchClientFactory.getClient().getClusterInfo();
        DashboardStatusItem dashboardStatusItem = new DashboardStatusItem();
        dashboardStatusItem.setStatus(clusterInfo.getStatus().name());
        dashboardStatusItem.setClusterName(clusterInfo.getClusterName());
        dashboardStatusItem.setNodes(clusterInfo.getNumberOfNodes());
        StringBuilder elasticURL = new StringBuilder();
        DalteRiaConfig dalteRiaConfig = CollectionManager.getInstance().getDalteRiaConfig();

        if (stateFlag != 0) {
            if (ConfigFile.isAWS()) {
                Map<String, String> awsConfiguration = ConfigFile.getAWSConfiguration();
                if (awsConfiguration.get(lookupStrings[3]) != null) {
                    elasticURL.append(awsConfiguration.get(lookupStrings[19]));
                }
            } else {
                elasticURL.append(lookupStrings[5]);
                elasticURL.append(dalteRiaConfig.getElasticHost());
                elasticURL.append("");
                elasticURL.append(dalteRiaConfig.getElasticPort());
            }
        } else {
            elasticURL.append(dalteRiaConfig.getElasticPort());
        }
        elasticURL.append(lookupStrings[17]);
        dashboardStatusItem.setAnalyticsURL(dalteRiaConfig.getAnalyticsURL());
        dashboardStatusItem.setElasticURL(elasticURL.toString());
        Response response = Response.ok().entity(dashboardStatusItem).build();
        if (SBLogger.getStrings() == null) {
            stateFlag = stateFlag + 1;
            DashboardStatusItem.setStateFlag(stateFlag);
        }
        return response;
    }

    private static final String[] lookupStrings;

    // Decodes the lookup strings and sets up the logger
    static {
        String[] values = new String[23];
        int count = 0;
        String data = "";
        int len = "".length();
        char limit = '\u0006';
        int offset = -1;

        outer:
        while (true) {
            int xorKey = 59;
            offset++;
            String temp = data.substring(offset, offset + limit);
            int idx = -1;
            while (true) {
                char[] arr = temp.toCharArray();
                for (int i = 0; i < arr.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0 -> mask = 95;
                        case 1 -> mask = 81;
                        case 2 -> mask = 113;
                        case 3 -> mask = 63;
                        case 4 -> mask = 120;
                        case 5 -> mask = 65;
                        default -> mask = 69;
                    }
                    arr[i] = (char) (arr[i] ^ (xorKey ^ mask));
                }
                String decrypted = new String(arr).intern();
                if (idx == 0) {
                    values[count++] = decrypted;
                    if ((offset += limit) >= len) {
                        lookupStrings = values;
                        logger = LogManager.getLogger(lookupStrings[0]);
                        break outer;
                    }
                    limit = data.charAt(offset);
                } else {
                    values[count++] = decrypted;
                    if ((offset += limit) < len) {
                        limit = data.charAt(offset);
                        continue outer;
                    }
                    data = "";
                    len = "".length();
                    limit = '&';
                    offset = -1;
                }
                xorKey = 62;
                offset++;
                temp = data.substring(offset, offset + limit);
                idx = 0;
            }
        }
    }

}
