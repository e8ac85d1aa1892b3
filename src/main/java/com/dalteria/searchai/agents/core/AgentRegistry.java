/*
 * Resolves agent names to runnable agents from three sources, merged by a trimmed, lower-cased
 * key. Registered agents live in a concurrent map. Built-in configurations are rebuilt from their
 * factories and saved ones re-read from the store on every lookup, and a saved one replaces a
 * built-in of the same key. An agent made from a configuration is a new SimpleLlmAgent on every
 * call, so callers get a different object each time for a name that is not registered.
 */
package com.dalteria.searchai.agents.core;

import com.dalteria.searchai.agents.custom.ABTestAnalyzerAgent;
import com.dalteria.searchai.agents.custom.CartAnalyticsAgent;
import com.dalteria.searchai.agents.custom.ClickstreamAnalyzerAgent;
import com.dalteria.searchai.agents.custom.ContentReviewAgent;
import com.dalteria.searchai.agents.custom.ConversationAnalyzerAgent;
import com.dalteria.searchai.agents.custom.ConversionOptimizerAgent;
import com.dalteria.searchai.agents.custom.CustomerSegmentationAgent;
import com.dalteria.searchai.agents.custom.EcommercePlatformOpsAgent;
import com.dalteria.searchai.agents.custom.EmailCampaignAgent;
import com.dalteria.searchai.agents.custom.FeaturedResultAgent;
import com.dalteria.searchai.agents.custom.InventoryForecasterAgent;
import com.dalteria.searchai.agents.custom.KGAnalyzerAgent;
import com.dalteria.searchai.agents.custom.KGBuilderAgent;
import com.dalteria.searchai.agents.custom.KGExplorerAgent;
import com.dalteria.searchai.agents.custom.MarketplaceOptimizerAgent;
import com.dalteria.searchai.agents.custom.MetadataReviewAgent;
import com.dalteria.searchai.agents.custom.MultiChannelSyncAgent;
import com.dalteria.searchai.agents.custom.ProductAnalyzerAgent;
import com.dalteria.searchai.agents.custom.ProductRecommendationsAgent;
import com.dalteria.searchai.agents.custom.PromotionAnalyzerAgent;
import com.dalteria.searchai.agents.custom.SearchRelevanceAgent;
import com.dalteria.searchai.agents.custom.SmartFaqCreatorAgent;
import com.dalteria.searchai.agents.custom.SmartFaqGeneratorAgent;
import com.dalteria.searchai.agents.custom.WebSearchAgent;
import com.dalteria.searchai.agents.session.HazelcastSessionService;
import com.dalteria.searchai.agents.store.CustomAgentStore;
import com.dalteria.searchai.agents.tools.McpToolBridge;
import com.dalteria.searchai.agents.workflow.WorkflowAgentFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The agents of the application by name (case-insensitive), shared by the orchestrator, the workflows and the API:
 * the agents registered here, the custom agents saved in {@link CustomAgentStore} and the built-in agent
 * configurations, in that order of precedence. Saved and built-in configurations run as {@link SimpleLlmAgent}s.
 */
public class AgentRegistry {

	private static final AgentRegistry INSTANCE = new AgentRegistry();

	/** The configurations of the built-in agents. */
	private static final List<Supplier<AgentConfig>> BUILT_IN = List.of(WorkflowAgentFactory::createContentReviewAgent,
			WorkflowAgentFactory::createSearchRelevanceAgent, WorkflowAgentFactory::createDataQualityAgent,
			WorkflowAgentFactory::createResearchAgent, WorkflowAgentFactory::createSummaryAgent,
			ABTestAnalyzerAgent::createConfig, CartAnalyticsAgent::createConfig, ClickstreamAnalyzerAgent::createConfig,
			ContentReviewAgent::createConfig, ConversationAnalyzerAgent::createConfig,
			ConversionOptimizerAgent::createConfig, CustomerSegmentationAgent::createConfig,
			EcommercePlatformOpsAgent::createConfig, EmailCampaignAgent::createConfig, FeaturedResultAgent::createConfig,
			InventoryForecasterAgent::createConfig, KGAnalyzerAgent::createConfig, KGBuilderAgent::createConfig,
			KGExplorerAgent::createConfig, MarketplaceOptimizerAgent::createConfig, MetadataReviewAgent::createConfig,
			MultiChannelSyncAgent::createConfig, ProductAnalyzerAgent::createConfig,
			ProductRecommendationsAgent::createConfig, PromotionAnalyzerAgent::createConfig,
			SearchRelevanceAgent::createConfig,
			SmartFaqCreatorAgent::createConfig, SmartFaqGeneratorAgent::createConfig, WebSearchAgent::createConfig);

	/**
	 * Holds only agents added through register, keyed by key(name); the ConcurrentHashMap allows
	 * registration and lookup from several threads.
	 */
	private final Map<String, BaseAgent> agents = new ConcurrentHashMap<>();

	public static AgentRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * " Report Bot " and "report bot" share a key. A null or blank name throws, which is why
	 * getAgent checks blank names first and returns null instead.
	 */
	private static String key(String name) {
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("An agent needs a name");
		}
		return name.trim().toLowerCase(Locale.ROOT);
	}

	/** Adds the agent under its name, replacing an agent of the same name; returns the replaced one or null. */
	public BaseAgent register(BaseAgent agent) {
		// An agent with a null or blank name throws before the map is touched.
		return agents.put(key(agent.getName()), agent);
	}

	public BaseAgent unregister(String name) {
		// Removes only a registered agent; a saved or built-in agent of that name is still found
		// by getAgent.
		return agents.remove(key(name));
	}

	/** The agent of that name: a registered one, else a saved custom agent, else a built-in one; or null. */
	public BaseAgent getAgent(String name) {
		if (name == null || name.isBlank()) {
			return null;
		}
		BaseAgent agent = agents.get(key(name));
		if (agent != null) {
			return agent;
		}
		// When no agent is registered under the name, every configuration is rebuilt and re-read
		// here, so each such lookup makes a full pass over the factories and the store.
		AgentConfig config = configs().get(key(name));
		return config == null ? null : build(config);
	}

	/** Every agent, one a name, a registered one before a saved custom agent before a built-in one. */
	public List<BaseAgent> getAgents() {
		Map<String, BaseAgent> all = new LinkedHashMap<>();
		// Configurations go in first and registered agents over them. A registered agent replaces
		// a configured one of the same key but keeps that one's place in the order, because
		// LinkedHashMap keeps the first insertion position.
		configs().forEach((name, config) -> all.put(name, build(config)));
		all.putAll(agents);
		return new ArrayList<>(all.values());
	}

	public int getAgentCount() {
		// Counts distinct keys across both sources, the same number getAgents returns.
		Set<String> names = new HashSet<>(configs().keySet());
		names.addAll(agents.keySet());
		return names.size();
	}

	/** The built-in and the saved configurations by name, a saved one replacing a built-in one of its name. */
	private static Map<String, AgentConfig> configs() {
		Map<String, AgentConfig> configs = new LinkedHashMap<>();
		for (Supplier<AgentConfig> builtIn : BUILT_IN) {
			AgentConfig config = builtIn.get();
			// A configuration with a null or blank name makes key throw here, which fails every
			// lookup that reaches configs.
			configs.put(key(config.getName()), config);
		}
		// Saved configurations come after built-ins, so a saved one overwrites a built-in of the
		// same key.
		for (AgentConfig config : CustomAgentStore.getInstance().getAllAgents()) {
			configs.put(key(config.getName()), config);
		}
		return configs;
	}

	private static BaseAgent build(AgentConfig config) {
		// A new agent each call, sharing the one tool bridge and session service instances.
		return new SimpleLlmAgent(config, McpToolBridge.getInstance(), HazelcastSessionService.getInstance());
	}
}
