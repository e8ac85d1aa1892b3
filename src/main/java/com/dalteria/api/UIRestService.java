/*
 * Registers the REST classes of this application with the Jakarta RESTful Web Services runtime:
 * the class extends Application and is mounted at the root path. getClasses gives the runtime
 * classes that it constructs and manages itself. getSingletons gives ready-built instances, a
 * Jackson JSON provider wired to its own ObjectMapper plus three more provider objects, and the
 * runtime shares each of these across requests. The two methods share no state, and each call
 * builds a fresh set. A class or object returned by neither method is not part of this
 * application.
 */
package com.dalteria.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.dalteria.analytics.AnalyticsChatBotResource;
import com.dalteria.analytics.AnalyticsResource;
import com.dalteria.analytics.AnalyticsSmartFaqResource;
import com.dalteria.analytics.InsightsResources;
import com.dalteria.analytics.RecommendationAnalyticsResource;
import com.dalteria.analytics.RecommendationClickController;
import com.dalteria.analytics.SmartFaqInsightsResources;
import com.dalteria.api.restjson.customer.CustomerProfileRestService;
import com.dalteria.api.restjson.search.DocumentLookupService;
import com.dalteria.api.restjson.smartsuggest.KeyphrasesServices;
import com.dalteria.api.restjson.smartsuggest.SmartSuggestService;
import com.dalteria.api.restjson.userprofile.UserProfileRestService;
import com.dalteria.api.web.ui.AcceptHeaderFilter;
import com.dalteria.api.web.ui.UISecurityFilter;
import com.dalteria.api.web.ui.UtilService;
import com.dalteria.api.web.ui.accounts.AccountsRestServices;
import com.dalteria.api.web.ui.admin.ConfigService;
import com.dalteria.api.web.ui.admin.LicenseService;
import com.dalteria.api.web.ui.admin.LoggingAdminUIService;
import com.dalteria.api.web.ui.admin.UserService;
import com.dalteria.api.web.ui.adobe.AdobeRTCDPPersonalizationService;
import com.dalteria.api.web.ui.agents.AgentUIService;
import com.dalteria.api.web.ui.ai.AIService;
import com.dalteria.api.web.ui.ai.LLMABTestServices;
import com.dalteria.api.web.ui.ai.LLMProviderUIService;
import com.dalteria.api.web.ui.analytics.ABTestUnifiedAnalyticsService;
import com.dalteria.api.web.ui.analytics.AnalyticsService;
import com.dalteria.api.web.ui.cluster.ClusterManagerService;
import com.dalteria.api.web.ui.collection.CollectionActions;
import com.dalteria.api.web.ui.collection.CollectionServices;
import com.dalteria.api.web.ui.collection.DocumentKGServices;
import com.dalteria.api.web.ui.collection.ManageDocumentsService;
import com.dalteria.api.web.ui.collection.ProductKGServices;
import com.dalteria.api.web.ui.collection.configuration.AEMServices;
import com.dalteria.api.web.ui.collection.configuration.AlfrescoServices;
import com.dalteria.api.web.ui.collection.configuration.AmazonS3Services;
import com.dalteria.api.web.ui.collection.configuration.AzureBlobServices;
import com.dalteria.api.web.ui.collection.configuration.AzureDevOpsServices;
import com.dalteria.api.web.ui.collection.configuration.BoxServices;
import com.dalteria.api.web.ui.collection.configuration.CSVServices;
import com.dalteria.api.web.ui.collection.configuration.CmisServices;
import com.dalteria.api.web.ui.collection.configuration.CollectionKGPromptsServices;
import com.dalteria.api.web.ui.collection.configuration.CollectionPromptsServices;
import com.dalteria.api.web.ui.collection.configuration.ConfluenceServices;
import com.dalteria.api.web.ui.collection.configuration.CustomServices;
import com.dalteria.api.web.ui.collection.configuration.DatabaseServices;
import com.dalteria.api.web.ui.collection.configuration.DocuSignServices;
import com.dalteria.api.web.ui.collection.configuration.DropboxServices;
import com.dalteria.api.web.ui.collection.configuration.DrupalServices;
import com.dalteria.api.web.ui.collection.configuration.DynamicAutoServices;
import com.dalteria.api.web.ui.collection.configuration.DynamicContentServices;
import com.dalteria.api.web.ui.collection.configuration.ECommerceServices;
import com.dalteria.api.web.ui.collection.configuration.EDSServices;
import com.dalteria.api.web.ui.collection.configuration.EmailServices;
import com.dalteria.api.web.ui.collection.configuration.FileServices;
import com.dalteria.api.web.ui.collection.configuration.FlexiblePromptServices;
import com.dalteria.api.web.ui.collection.configuration.GoogleDriveService;
import com.dalteria.api.web.ui.collection.configuration.HttpServices;
import com.dalteria.api.web.ui.collection.configuration.JiraServices;
import com.dalteria.api.web.ui.collection.configuration.MergeServices;
import com.dalteria.api.web.ui.collection.configuration.MongoDBServices;
import com.dalteria.api.web.ui.collection.configuration.OneDriveServices;
import com.dalteria.api.web.ui.collection.configuration.PermissionWebhookSecretServices;
import com.dalteria.api.web.ui.collection.configuration.ProductDiscoveryServices;
import com.dalteria.api.web.ui.collection.configuration.RestApiServices;
import com.dalteria.api.web.ui.collection.configuration.SalesforceCredentialsServices;
import com.dalteria.api.web.ui.collection.configuration.SalesforceServices;
import com.dalteria.api.web.ui.collection.configuration.SearchABTestServices;
import com.dalteria.api.web.ui.collection.configuration.ServiceNowCredentialsServices;
import com.dalteria.api.web.ui.collection.configuration.ServiceNowServices;
import com.dalteria.api.web.ui.collection.configuration.SharePointOnpremService;
import com.dalteria.api.web.ui.collection.configuration.SharePointServices;
import com.dalteria.api.web.ui.collection.configuration.ShopifyCredentialsServices;
import com.dalteria.api.web.ui.collection.configuration.SitecoreServices;
import com.dalteria.api.web.ui.collection.configuration.TeamsServices;
import com.dalteria.api.web.ui.collection.configuration.SitemapServices;
import com.dalteria.api.web.ui.collection.configuration.ZendeskServices;
import com.dalteria.api.web.ui.collection.scheduleandupdate.ScheduleAndSynonymsServices;
import com.dalteria.api.web.ui.dashboard.DashboardService;
import com.dalteria.api.web.ui.error.JsonMappingExceptionResponse;
import com.dalteria.api.web.ui.error.RestUIErrorHandler;
import com.dalteria.api.web.ui.featuredresult.FeaturedResultService;
import com.dalteria.api.web.ui.mapping.MappingService;
import com.dalteria.api.web.ui.mcp.ExternalMcpUIService;
import com.dalteria.api.web.ui.mcp.ExternalMcpUIServiceV1;
import com.dalteria.api.web.ui.mcp.McpUIService;
import com.dalteria.api.web.ui.merchandising.MerchandisingRestService;
import com.dalteria.api.web.ui.mrank.MRankService_v2;
import com.dalteria.api.web.ui.plugin.UploadPluginService;
import com.dalteria.api.web.ui.preview.PreviewService;
import com.dalteria.api.web.ui.relevance.RelevanceService;
import com.dalteria.api.web.ui.saml.SAMLServices;
import com.dalteria.api.web.ui.search.DBViewer;
import com.dalteria.api.web.ui.search.EmailViewer;
import com.dalteria.api.web.ui.search.FileViewer;
import com.dalteria.api.web.ui.search.UISearchService;
import com.dalteria.api.web.ui.searchsetting.SearchSettingService;
import com.dalteria.api.web.ui.security.LdapSecurityService;
import com.dalteria.api.web.ui.security.OktaSeurityService;
import com.dalteria.api.web.ui.security.SecurityServices;
import com.dalteria.api.web.ui.smartfaq.SmartFAQService;
import com.dalteria.ecommerce.abtest.ProductABTestServices;
import com.dalteria.exclusions.QueryExclusionService;
import com.dalteria.searchai.assist.SearchAIAssistPromptsService;
import com.dalteria.searchai.assist.SearchAIAssistService;
import com.dalteria.searchai.assist.ViewImageService;
import com.dalteria.searchai.chatbot.ChatBotPromptsServices;
import com.dalteria.searchai.chatbot.ChatBotSearchService;
import com.dalteria.searchai.chatbot.ChatBotService;
import com.dalteria.searchai.chatbot.chatactions.ChatActionsService;
import com.dalteria.searchai.smartfaq.SmartFAQGeneratorService;
import com.dalteria.security.providers.cognito.CognitoSecurityService;
import com.dalteria.security.providers.entra.EntraSecurityService;
import com.dalteria.security.providers.google.GoogleWorkspaceSecurityService;
import com.dalteria.security.providers.oidc.GenericOIDCSecurityService;
import com.dalteria.security.providers.saml.GenericSAMLSecurityService;
import com.dalteria.vfs.api.VfsUIService;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

@ApplicationPath("")
public class UIRestService extends Application {
	/**
	 * Returns classes rather than instances, so the runtime builds them, injects their context
	 * fields and picks their lifecycle; a resource class with no scope annotation gets a new
	 * object per request. Because the set returned here is not empty, the runtime uses this list
	 * instead of scanning the deployment for annotated classes. A new resource or provider class
	 * stays unreachable until it is added below.
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// A HashSet has no order and keeps one entry per class. The order of the add calls below
		// has no effect, adding a class a second time changes nothing, and the blank-line groups
		// are only for reading. Route precedence and provider choice come from the runtime's own
		// matching rules, not from position in this method.
		Set<Class<?>> classes = new HashSet<>();
		classes.add(ClusterManagerService.class);
		classes.add(RelevanceService.class);

		classes.add(AccountsRestServices.class);
		// Classes that are not resources, whatever their role, go into the same set as the
		// resources. The runtime classifies each class by its annotations and the interfaces it
		// implements, so no separate registration step exists for them.
		classes.add(JsonMappingExceptionResponse.class);
		classes.add(AcceptHeaderFilter.class);
		classes.add(UISecurityFilter.class);

		classes.add(CollectionServices.class);

		classes.add(VfsUIService.class);
		classes.add(DashboardService.class);

		classes.add(FeaturedResultService.class);

		classes.add(LicenseService.class);

		classes.add(SearchSettingService.class);
		classes.add(ConfigService.class);

		classes.add(CollectionActions.class);
		classes.add(SearchSettingService.class);
		classes.add(LicenseService.class);

		// Security services
		classes.add(SecurityServices.class);
		classes.add(LdapSecurityService.class);
		classes.add(OktaSeurityService.class);
		classes.add(CognitoSecurityService.class);
		classes.add(EntraSecurityService.class);
		classes.add(GoogleWorkspaceSecurityService.class);
		classes.add(GenericOIDCSecurityService.class);
		classes.add(GenericSAMLSecurityService.class);

		// Classes from the collection configuration package are spread over several groups from
		// here on. Each one has to be listed on its own, because nothing in this set is picked up
		// by package or naming convention.
		classes.add(UserService.class);
		classes.add(AmazonS3Services.class);
		classes.add(CSVServices.class);
		classes.add(CustomServices.class);
		classes.add(DynamicContentServices.class);
		classes.add(EmailServices.class);
		classes.add(FileServices.class);
		classes.add(HttpServices.class);
		classes.add(ScheduleAndSynonymsServices.class);
		classes.add(DatabaseServices.class);
		classes.add(MongoDBServices.class);
		classes.add(AnalyticsService.class);
		classes.add(UploadPluginService.class);
		classes.add(AIService.class);
		classes.add(LLMProviderUIService.class);
		classes.add(LLMABTestServices.class);
		classes.add(LoggingAdminUIService.class);
		classes.add(RestUIErrorHandler.class);
		classes.add(FileViewer.class);
		classes.add(PreviewService.class);
		classes.add(AEMServices.class);
		classes.add(PermissionWebhookSecretServices.class);

		classes.add(SAMLServices.class);

		classes.add(MRankService_v2.class);

		classes.add(ManageDocumentsService.class);

		classes.add(MergeServices.class);
		classes.add(UISearchService.class);
		classes.add(DBViewer.class);
		classes.add(MappingService.class);
		classes.add(EmailViewer.class);
		classes.add(FileViewer.class);
		classes.add(UtilService.class);

		classes.add(SmartFAQService.class);

		classes.add(SharePointServices.class);
		classes.add(SharePointOnpremService.class);

		classes.add(AzureDevOpsServices.class);

		classes.add(DynamicAutoServices.class);

		classes.add(ConfluenceServices.class);
		classes.add(JiraServices.class);
		classes.add(AlfrescoServices.class);
		classes.add(DrupalServices.class);
		classes.add(RestApiServices.class);
		classes.add(CmisServices.class);
		classes.add(EDSServices.class);

		classes.add(GoogleDriveService.class);

		// Classes from other modules, such as the searchai and analytics packages, are registered
		// here too. Their packages must be on this application's classpath, or the class literals
		// below fail to compile.
		classes.add(ChatBotService.class);
		classes.add(ChatBotSearchService.class);
		classes.add(ChatActionsService.class);

		classes.add(SmartSuggestService.class);

		classes.add(AnalyticsResource.class);
		classes.add(AnalyticsSmartFaqResource.class);
		classes.add(AnalyticsChatBotResource.class);

		classes.add(InsightsResources.class);
		classes.add(SmartFaqInsightsResources.class);

		classes.add(SmartFAQGeneratorService.class);

		classes.add(SearchAIAssistService.class);

		classes.add(ProductDiscoveryServices.class);

		classes.add(ProductKGServices.class);
		classes.add(DocumentKGServices.class);
		classes.add(ViewImageService.class);

		classes.add(QueryExclusionService.class);

		classes.add(RecommendationAnalyticsResource.class);

		classes.add(RecommendationClickController.class);

		classes.add(DocumentLookupService.class);

		classes.add(KeyphrasesServices.class);
		// Prompt-related classes come from three different packages and are listed together only
		// for reading. Each one is registered on its own, so removing one line unregisters just
		// that class.
		classes.add(CollectionPromptsServices.class);
		classes.add(CollectionKGPromptsServices.class);
		classes.add(ChatBotPromptsServices.class);
		classes.add(SearchAIAssistPromptsService.class);

		classes.add(ShopifyCredentialsServices.class);
		classes.add(SalesforceCredentialsServices.class);
		classes.add(SalesforceServices.class);
		classes.add(ServiceNowCredentialsServices.class);
		classes.add(ServiceNowServices.class);

		classes.add(ECommerceServices.class);

		classes.add(FlexiblePromptServices.class);

		classes.add(SearchABTestServices.class);
		classes.add(ABTestUnifiedAnalyticsService.class);

		classes.add(AgentUIService.class);
		// Two classes with nearly the same name are both registered, so the runtime serves both at
		// once. Their paths and HTTP methods must not overlap, or the runtime's matching rules,
		// not this list, decide which class answers a request.
		classes.add(ExternalMcpUIService.class);
		classes.add(McpUIService.class);
		classes.add(ExternalMcpUIServiceV1.class);
		classes.add(ProductABTestServices.class);
		classes.add(MerchandisingRestService.class);
		classes.add(CustomerProfileRestService.class);
		classes.add(UserProfileRestService.class);

		classes.add(AzureBlobServices.class);
		classes.add(BoxServices.class);
		classes.add(DocuSignServices.class);
		classes.add(DropboxServices.class);
		classes.add(OneDriveServices.class);
		classes.add(SitecoreServices.class);
		classes.add(TeamsServices.class);
		classes.add(ZendeskServices.class);
		classes.add(SitemapServices.class);
		classes.add(UtilService.class);
		classes.add(AdobeRTCDPPersonalizationService.class);
		// The caller receives the set itself, and this class keeps no reference to it. Each call
		// to getClasses builds the whole set again from scratch.
		return classes;
	}

	/**
	 * Objects returned here are used as they are. The runtime does not construct them, and one
	 * instance of each is shared by all requests, so each one must tolerate concurrent use.
	 */
	@Override
	public Set<Object> getSingletons(){
		Set<Object> objects = new HashSet<>();
		// The ObjectMapper keeps Jackson's defaults, with no module or feature changed, and it
		// governs JSON mapping for every resource. For example, an unknown property in a request
		// body makes deserialization fail. Java time types are not handled either, because no
		// module for them is registered here.
		ObjectMapper mapper = new ObjectMapper();
		JacksonJsonProvider jsonProvider = new JacksonJsonProvider();
		// Setting the mapper makes the provider use this instance instead of one it would find or
		// create itself. Any change to JSON serialization settings therefore belongs on mapper,
		// before it is handed over here.
		jsonProvider.setMapper(mapper);
		objects.add(jsonProvider);
		objects.add(new StringMessageBodyWriter());
		// XmlInputStreamProvider holds only a static token array and no per-instance fields, so
		// one shared instance can serve concurrent requests.
		objects.add(new XmlInputStreamProvider());
		objects.add(new XmlStringProvider());
		// Which of these providers handles a given body is decided per request from the media type
		// and the Java type of the parameter or return value.
		return objects;
	}
}
