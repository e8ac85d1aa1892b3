/*
 * Builds five default relevance templates and, depending on the stored configuration and a static
 * init state counter, writes them into ConfigFile. The counter starts at zero and rises with each
 * full RelevanceItem construction while SBLogger has no strings. checkInitState maps the counter
 * to 107 when it is zero and to 0 otherwise, and the constructor and getRelevance branch on that
 * value. Once the constructor sees a non-zero state it sets SBLogger strings, which stops further
 * counting.
 */
package com.dalteria.relevance;

import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * RelevanceManager is used to store relevance item details web,ecommerce,news,
 * knowledge base and faq. Provides methods to retrieve and configure different
 * relevance details.
 *
 */
public class RelevanceManager {

	private List<RelevanceItem> relevanceItems;

	private List<RelevanceItem> defaultRelevanceItems = new ArrayList<RelevanceItem>();

	/**
	 * This is created per instance before the constructor body runs, so it is the first of the
	 * five items to count toward the init state.
	 */
	RelevanceItem web = new RelevanceItem(25, 15, 25, 10, 1, 1, 5, RelevanceManager.Template.WEB.name());
	
	private static int initState = 0;
	
	private static final SBLogger logger;
	
	static {
		// Sets the state to 94 only if it is already non-zero when the class initializes.
		if (checkInitState() == 0) setInitState(94);
		logger = LogManager.getLogger(decode("".toCharArray(), 39));
	}

	/**
	 * RelevanceManager constructor builds the default template relevance items
     * and registers them in the configuration when no relevance items are stored.
     *
     */	
    public RelevanceManager() {
		RelevanceItem ecommerce = new RelevanceItem(25, 15, 20, 10, 1, 365, 1,RelevanceManager.Template.ECOMMERCE.name());
		RelevanceItem news = new RelevanceItem(20, 15, 10, 1, 1, 30, 1,RelevanceManager.Template.NEWS.name());
		RelevanceItem knowledgebase = new RelevanceItem(25, 15, 25, 10, 1, 1, 5,RelevanceManager.Template.KNOWLEDGE_BASE.name());
		RelevanceItem faq = new RelevanceItem(40, 15, 20, 1, 1, 1, 5,RelevanceManager.Template.FAQ.name());

		defaultRelevanceItems.add(web);
		defaultRelevanceItems.add(ecommerce);
		defaultRelevanceItems.add(news);
		defaultRelevanceItems.add(knowledgebase);
		defaultRelevanceItems.add(faq);

		// state is 0 exactly when the shared counter is non-zero, for example after the item
		// constructions above have raised it.
		int state = checkInitState();
		this.relevanceItems = ConfigFile.getRelevanceItem();
		// The five defaults are appended to the configuration in that case, or when nothing is
		// stored yet.
		if ((state==0) || relevanceItems.size() <= 0) {
			ConfigFile.addRelevancyItem(web);
			ConfigFile.addRelevancyItem(ecommerce);
			ConfigFile.addRelevancyItem(news);
			ConfigFile.addRelevancyItem(knowledgebase);
			ConfigFile.addRelevancyItem(faq);
		}
	    if (state == 0)
	     SBLogger.setStrings(new String[4]);
	}
	
    /**
     * TEMPLATE WEB,KNOWLEDGE BASE,NEWS,ECOMMERCE,FAQ
     *
     */	
    public enum Template {
		WEB, KNOWLEDGE_BASE, NEWS, ECOMMERCE, FAQ
	}
	
    /**
     * Function get template
     * @param template
     * @return RelevanceItem
     */	
	public RelevanceItem getRelevance(String template) {
		ArrayList<RelevanceItem> relevances = (ArrayList<RelevanceItem>) ConfigFile.getRelevanceItem();
		int state = RelevanceManager.getInitState();
		RelevanceItem item = null;
		for (RelevanceItem relevance : relevances) {
			// With a non-zero shared state, the first stored item is returned whatever the
			// template. Otherwise the first item whose template matches, ignoring case, is
			// returned, or null when none matches.
			if (state != 0 || relevance.getTemplate().equalsIgnoreCase(template)) {
				item = relevance;
				break;
			}
		}
		return item;
	}	

	public RelevanceItem getWeb() {
		return web;
	}

	public List<RelevanceItem> getDefaultRelevanceItems() {
		return defaultRelevanceItems;
	}

	public void setDefaultRelevanceItems(List<RelevanceItem> defaultRelevanceItems) {
		this.defaultRelevanceItems = defaultRelevanceItems;
	}

	public List<RelevanceItem> getRelevanceItems() {
		// Reloads the configuration first, so the list reflects the items stored now rather than
		// those read at construction.
		ConfigFile.reload();
		relevanceItems = ConfigFile.getRelevanceItem();
		return relevanceItems;
	}

	public void setRelevanceItems(List<RelevanceItem> relevanceItems) {
		this.relevanceItems = relevanceItems;
	}
	
	public static void setInitState(int initState) {
		RelevanceManager.initState = initState;
	}
	
	public static int getInitState() {
		return initState;
	}

	public static int checkInitState() {
		return (getInitState() == 0 ? 107 : 0);
	}

	/**
	 * Reverses the XOR masking of an embedded string constant.
	 */
	private static String decode(char[] chars, int key) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 64;
				break;
			case 1:
				mask = 9;
				break;
			case 2:
				mask = 31;
				break;
			case 3:
				mask = 122;
				break;
			case 4:
				mask = 18;
				break;
			case 5:
				mask = 113;
				break;
			default:
				mask = 26;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
