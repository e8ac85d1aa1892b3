/*
 * Exposes sitemaps as two MCP tools. parse_sitemap checks that the URL is http or https and
 * optionally resolves a collection. It builds a Sitemap from the URL and its base, lets
 * SitemapParser read it, and returns at most the limit of the listed URLs with the full count and
 * a validity flag. sync_sitemap resolves the collection and asks CollectionManager to reindex it.
 * Both tools go through the private collection helper, which rejects unknown names and checks
 * access.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;
import com.dalteria.scanner.http.sitemap.Sitemap;
import com.dalteria.scanner.http.sitemap.SitemapParser;
import com.dalteria.scanner.http.sitemap.SitemapUrl;

import java.net.URI;
import java.util.List;

/**
 * MCP tools over sitemaps: read the URLs a sitemap lists, and start the crawl of a collection from its sitemaps,
 * through {@link SitemapParser} and the {@link CollectionManager}.
 */
public class SitemapHandler extends BaseToolHandler {

    public SitemapHandler() {
        super(SitemapHandler.class.getName());
        ObjectNode parse = McpTool.createSchema("url");
        McpTool.addStringProperty(parse, "url", "Sitemap URL (XML or gzip)");
        McpTool.addStringProperty(parse, "collection", "Collection whose URL filters apply");
        McpTool.addIntegerProperty(parse, "limit", "Maximum URLs returned (default 100)");
        registerTool("parse_sitemap", "The URLs (or child sitemaps) a sitemap lists", parse);

        ObjectNode sync = McpTool.createSchema("collection");
        McpTool.addStringProperty(sync, "collection", "Collection name");
        registerTool("sync_sitemap", "Crawl a collection again from its sitemaps", sync);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        switch (toolName) {
            case "parse_sitemap": {
                String url = getRequiredString(args, "url");
                // URI.create throws IllegalArgumentException on a string that is not valid URI
                // syntax, before the scheme is checked.
                URI uri = URI.create(url);
                // A relative URI has a null scheme, and equalsIgnoreCase(null) is false, so it is
                // rejected along with schemes such as ftp.
                if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
                    throw new McpException(-32602, "Not an http(s) URL: " + url);
                }
                String name = getString(args, "collection", null);
                // The collection is optional, but a name that is given must exist and be
                // accessible.
                Collection collection = name == null ? null : collection(name);
                // The base is the scheme plus the authority, meaning the host and any port, with
                // the path dropped.
                Sitemap sitemap = new Sitemap(url, uri.getScheme() + "://" + uri.getAuthority(), collection);
                SitemapParser parser = new SitemapParser(sitemap);
                List<SitemapUrl> urls = parser.getParsedSiteMap().getSitemap_urls();
                // A limit of 0 or below is raised to 1, so at least one URL is returned whenever
                // the sitemap lists any.
                int limit = Math.max(1, getInt(args, "limit", 100));
                ArrayNode list = createArray();
                // Only the first limit entries are copied. With 350 URLs and the default limit,
                // "urls" holds 100 entries while "total" still reports 350.
                urls.stream().limit(limit).forEach(u -> list.addObject()
                        .put("location", u.getLocation())
                        .put("changeFreq", u.getChangeFreq())
                        .put("priority", u.getPriority()));
                ObjectNode result = createResult();
                result.put("type", sitemap.getSitemap_type());
                // Both the Sitemap and the parser have to report valid for "valid" to be true.
                result.put("valid", sitemap.isSitemapValid() && parser.isSitemapValid());
                result.put("total", urls.size());
                result.set("urls", list);
                return result;
            }
            case "sync_sitemap": {
                Collection collection = collection(getRequiredString(args, "collection"));
                // The message says the crawl has started; the tool returns after reindex does.
                CollectionManager.getInstance().reindex(collection.getCollectionID());
                return successResult("Sitemap crawl of " + collection.getName() + " started");
            }
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }

    /**
     * Shared by both tools. It throws -32602 for an unknown name and otherwise checks access
     * before returning the collection.
     */
    private Collection collection(String name) throws McpException {
        Collection collection = CollectionManager.getInstance().getCollection(name);
        if (collection == null) {
            throw new McpException(-32602, "Unknown collection: " + name);
        }
        checkCollectionAccess(collection.getCollectionID(), name);
        return collection;
    }
}
