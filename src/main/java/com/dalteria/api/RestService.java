/*
 * Configures the main JAX-RS application. getClasses lists the resource classes and the exception
 * mapper, which the runtime creates itself. getSingletons supplies ready-made provider instances
 * that handle request and response bodies for all of those resources: a Jackson JSON provider and
 * the String reader and writer. Together the two sets form the whole registry, so a resource or
 * provider missing from both is never served. getClasses also replaces the static flags array on
 * StringMessageBodyWriter when SBLogger.getStrings() returns null.
 */
package com.dalteria.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.dalteria.api.restjson.DalteRiaRestException;
import com.dalteria.api.restjson.LoggingExternalAPIController;
import com.dalteria.api.restjson.chatbot.ChatBotRestService;
import com.dalteria.api.restjson.collection.CollectionListPublicService;
import com.dalteria.api.restjson.collection.RestCollectionService;
import com.dalteria.api.restjson.customer.CustomerProfilePublicService;
import com.dalteria.api.restjson.download.DownloadService;
import com.dalteria.api.restjson.email.EmailService;
import com.dalteria.api.restjson.location.TrLocatorService;
import com.dalteria.api.restjson.mrank.MRankService;
import com.dalteria.api.restjson.querylogs.QueryServices;
import com.dalteria.api.restjson.related.RelatedQueryService;
import com.dalteria.api.restjson.search.AutoCompleteService;
import com.dalteria.api.restjson.search.ContentSearchService;
import com.dalteria.api.restjson.search.SearchService;
import com.dalteria.api.restjson.secured.SecuredService;
import com.dalteria.api.restjson.smartsuggest.SmartSuggestSearchService;
import com.dalteria.api.restjson.smartsuggest.SmartSuggestService;
import com.dalteria.api.ucp.UCPCatalogServices;
import com.dalteria.api.ucp.UCPCheckoutServices;
import com.dalteria.api.ucp.UCPDiscoveryServices;
import com.dalteria.api.ucp.UCPFulfillmentServices;
import com.dalteria.api.web.ui.SpeechService;
import com.dalteria.api.web.ui.collection.DocumentKGServices;
import com.dalteria.api.web.ui.collection.ProductKGServices;
import com.dalteria.api.web.ui.collection.configuration.AEMWebhookService;
import com.dalteria.api.web.ui.collection.configuration.ECommerceWebhookService;
import com.dalteria.api.web.ui.collection.configuration.ShopifyWebhookService;
import com.dalteria.api.web.ui.collection.configuration.SitemapServices;
import com.dalteria.api.web.ui.featuredresult.ads.RestAdService;
import com.dalteria.ecommerce.visualsearch.VisualSearchService;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.api.KnowledgeGraphRestService;
import com.dalteria.kg.api.KnowledgeGraphService;
import com.dalteria.mcp.McpService;
import com.dalteria.mcp.external.ExternalMcpRestService;
import com.dalteria.searchai.agents.api.AgentRestService;
import com.dalteria.searchai.agents.api.AgentScheduleRestService;
import com.dalteria.searchai.api.LLMProviderRestService;
import com.dalteria.searchai.api.SearchAINativeOpenAICompatibleService;
import com.dalteria.searchai.api.SearchAIOpenAIAliasService;
import com.dalteria.searchai.assist.SearchAIAssistService;
import com.dalteria.searchai.search.AIOverviewService;
import com.dalteria.searchai.search.DocumentKGPublicService;
import com.dalteria.searchai.search.HybridSearchService;
import com.dalteria.searchai.search.ProductCategorization.ProductCategorizationBansedOnQueryController;
import com.dalteria.searchai.search.ProductKGPublicService;
import com.dalteria.searchai.search.RAGSearchService;
import com.dalteria.searchai.search.SmartSearchService;
import com.dalteria.searchai.search.recommendations.RecommendationsController;
import com.dalteria.searchai.smartfaq.SmartFAQGeneratorService;
import com.dalteria.security.api.AuthRestService;
import com.dalteria.security.api.PermissionConfigService;
import com.dalteria.security.providers.integration.SSOCallbackService;
import com.dalteria.security.service.SecureHybridSearchService;
import com.dalteria.security.service.SecureRagService;
import com.dalteria.security.service.SecureSearchService;
import com.dalteria.security.service.SecureVectorSearchService;
import com.dalteria.security.sync.PermissionSyncWebhookService;
import com.dalteria.security.webhook.PermissionWebhookService;
import com.dalteria.vfs.api.VfsRestService;
import com.dalteria.web.CollectionController;
import com.dalteria.web.CustomCollectionController;
import com.dalteria.web.CustomCollectionControllerJSON;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

@ApplicationPath("")
public class RestService extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        // A fresh HashSet is built on each call, so the order of the add calls below has no
        // meaning and a class added twice is kept once. Because the returned set is not empty, the
        // runtime does not scan for annotated classes and serves only what is listed here and in
        // getSingletons, so a new endpoint needs its own line below.
        final Set<Class<?>> classes = new HashSet<Class<?>>();
        // register resources and providers here
        classes.add(CollectionController.class);
        classes.add(CustomCollectionController.class);
        classes.add(CustomCollectionControllerJSON.class);
        classes.add(RestCollectionService.class);
        classes.add(CollectionListPublicService.class);
        classes.add(SSOCallbackService.class);
        classes.add(RestAdService.class);
        classes.add(RelatedQueryService.class);
        classes.add(QueryServices.class);
        classes.add(SearchService.class);
        classes.add(ContentSearchService.class);
        classes.add(SecuredService.class);
        classes.add(AutoCompleteService.class);
        classes.add(EmailService.class);
        classes.add(MRankService.class);
        classes.add(SpeechService.class);
        classes.add(DownloadService.class);
        classes.add(SmartSuggestService.class);
        classes.add(VfsRestService.class);
        classes.add(TrLocatorService.class);
        classes.add(SmartSuggestSearchService.class);
        classes.add(HybridSearchService.class);
        classes.add(RAGSearchService.class);
        classes.add(AIOverviewService.class);
        classes.add(SmartSearchService.class);
        classes.add(ProductKGPublicService.class);
        classes.add(DocumentKGPublicService.class);
        classes.add(SecureSearchService.class);
        classes.add(SecureHybridSearchService.class);
        classes.add(SecureRagService.class);
        classes.add(SecureVectorSearchService.class);
        classes.add(AuthRestService.class);
        classes.add(PermissionConfigService.class);
        classes.add(ChatBotRestService.class);
        classes.add(SmartFAQGeneratorService.class);
        classes.add(SearchAIAssistService.class);
        classes.add(RecommendationsController.class);
        classes.add(ProductCategorizationBansedOnQueryController.class);
        classes.add(McpService.class);
        classes.add(KnowledgeGraphService.class);
        classes.add(KnowledgeGraphRestService.class);
        classes.add(ShopifyWebhookService.class);
        classes.add(ECommerceWebhookService.class);
        classes.add(AEMWebhookService.class);
        classes.add(ProductKGServices.class);
        classes.add(DocumentKGServices.class);
        classes.add(SitemapServices.class);
        classes.add(LoggingExternalAPIController.class);

        classes.add(AgentRestService.class);
        classes.add(AgentScheduleRestService.class);
        classes.add(ExternalMcpRestService.class);
        classes.add(LLMProviderRestService.class);
        classes.add(SearchAINativeOpenAICompatibleService.class);
        classes.add(SearchAIOpenAIAliasService.class);
        // Fully qualified names here denote the same classes as the matching imports, so writing
        // them either way registers the same class.
        classes.add(com.dalteria.security.webhook.PermissionWebhookService.class);
        classes.add(com.dalteria.security.sync.PermissionSyncWebhookService.class);
        // UCP endpoints
        classes.add(com.dalteria.api.ucp.UCPDiscoveryServices.class);
        classes.add(com.dalteria.api.ucp.UCPCatalogServices.class);
        classes.add(com.dalteria.api.ucp.UCPCheckoutServices.class);
        classes.add(com.dalteria.api.ucp.UCPFulfillmentServices.class);
        classes.add(VisualSearchService.class);
        classes.add(CustomerProfilePublicService.class);
        // Maps a DalteRiaException thrown by a resource to a 400 response
        classes.add(DalteRiaRestException.class);

        // This check runs on every getClasses call, not once per class load. Its only effect is to
        // put a new four-element array into StringMessageBodyWriter's static field. Nothing in
        // this method reads that array back, and the returned set is the same either way.
        if(SBLogger.getStrings() == null)
        {
        	StringMessageBodyWriter.setFlags(new int[4]);
        }
        return classes;
    }

    /**
     * Objects returned here are registered as instances, so the runtime reuses these same provider
     * objects for every request instead of creating one per request. The providers shown keep no
     * per-request instance state, which such sharing requires.
     */
    @Override
    public Set<Object> getSingletons() {
        final Set<Object> singletons = new HashSet<Object>();

        // A plain ObjectMapper with no modules or features changed, so Jackson's default settings
        // govern every JSON body this provider reads or writes. For example, a request field with
        // no matching property makes deserialization fail. Configure the mapper here to change
        // that for all resources.
        ObjectMapper objectMapper = new ObjectMapper();
        JacksonJsonProvider provider = new JacksonJsonProvider();
        provider.setMapper(objectMapper);
        // Jackson handles JSON bodies for types other than String. The two String providers
        // registered next give String entities under application/json a reader and writer that
        // pass the text through as raw UTF-8.
        singletons.add(provider);

        // Add the StringMessageBodyWriter to handle String objects
        singletons.add(new StringMessageBodyWriter());

        // Add the StringMessageBodyReader to handle String objects
        singletons.add(new StringMessageBodyReader());

        return singletons;
    }
}
