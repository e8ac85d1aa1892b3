/*
 * Exposes featured results as MCP tools backed by FeaturedResultDAO. Listing pages through results
 * filtered by a text query over title, keywords and URL, and by one optional collection id. Saving
 * builds an Advertisement from the arguments, checks access to each numeric collection id it names
 * and upserts it; the other tools read, delete or retire results. DAO failures come back as error
 * results, while access denials and unknown tools throw.
 */
package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.featuredresult.FeaturedResultDAO;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.mcp.McpTool;
import com.dalteria.mcp.McpToolRegistry.McpException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * MCP tools over the featured results (results promoted for keywords): list, read, save and delete them,
 * and retire the expired ones, through {@link FeaturedResultDAO}.
 */
public class FeaturedResultHandler extends BaseToolHandler {

    public FeaturedResultHandler() {
        super(FeaturedResultHandler.class.getName());
        ObjectNode list = McpTool.createSchema();
        McpTool.addStringProperty(list, "query", "Text searched in the title, keywords and URL");
        McpTool.addStringProperty(list, "collection", "Only results shown in this collection id");
        McpTool.addIntegerProperty(list, "page", "Page number, from 1 (default 1)");
        McpTool.addIntegerProperty(list, "size", "Results per page (default 20)");
        registerTool("list_featured_results", "List featured results", list);

        ObjectNode get = McpTool.createSchema("uid");
        McpTool.addStringProperty(get, "uid", "Featured result id");
        registerTool("get_featured_result", "Read a featured result", get);
        registerTool("delete_featured_result", "Delete a featured result", get.deepCopy());

        ObjectNode save = McpTool.createSchema("title", "url", "keywords");
        McpTool.addStringProperty(save, "uid", "Id of the featured result to replace");
        McpTool.addStringProperty(save, "title", "Title shown");
        McpTool.addStringProperty(save, "url", "Target URL");
        McpTool.addStringProperty(save, "keywords", "Comma separated keywords that show the result");
        McpTool.addStringProperty(save, "description", "Description shown");
        McpTool.addStringProperty(save, "imageUrl", "Image URL");
        McpTool.addStringProperty(save, "collections", "Comma separated collection ids it is shown in");
        McpTool.addStringProperty(save, "status", "Status (active by default)");
        registerTool("save_featured_result", "Create or replace a featured result", save);

        registerTool("deactivate_expired_featured_results", "Retire the featured results whose dates are over",
                McpTool.createSchema());
    }

    @Override
    public JsonNode execute(String toolName, JsonNode args) throws Exception {
        FeaturedResultDAO dao = FeaturedResultDAO.getInstance();
        switch (toolName) {
            case "list_featured_results": {
                String collection = getString(args, "collection", null);
                // A single collection id is wrapped in an array; without one, null is passed and
                // the list is not narrowed by collection.
                String[] collections = collection == null ? null : new String[] {collection};
                String query = getString(args, "query", null);
                String[] fields = {"title", "keywords", "url"};
                // Page defaults to 1 and size to 20, sorted on fid ascending.
                List<Advertisement> ads = dao.getAdList(getInt(args, "page", 1), getInt(args, "size", 20), "fid", "asc",
                        query, fields, collections);
                ObjectNode result = createResult();
                result.set("featuredResults", mapper.valueToTree(ads));
                // total comes from a separate DAO call over the same query, fields and collections
                // as the page above.
                result.put("total", dao.getFilterAdList(1, "fid", "asc", query, fields, collections));
                return result;
            }
            case "get_featured_result": {
                Map<String, String> ad = dao.getAd(getRequiredString(args, "uid"));
                // An empty map means there is no such result; args.get("uid") is non-null here
                // because getRequiredString already succeeded.
                return ad.isEmpty() ? errorResult("No featured result " + args.get("uid").asText()) : mapper.valueToTree(ad);
            }
            case "delete_featured_result": {
                String uid = getRequiredString(args, "uid");
                return dao.deleteFeaturedResult(uid) ? successResult("Featured result " + uid + " deleted")
                        : errorResult("No featured result " + uid);
            }
            case "save_featured_result": {
                Advertisement ad = new Advertisement();
                // Without a uid a new random UUID is used, so the call creates a result; with a
                // uid, the result of that id is replaced.
                ad.setUid(getString(args, "uid", UUID.randomUUID().toString()));
                ad.setTitle(getRequiredString(args, "title"));
                ad.setUrl(getRequiredString(args, "url"));
                ad.setKeywords(getRequiredString(args, "keywords"));
                ad.setDescription(getString(args, "description", null));
                ad.setImageUrl(getString(args, "imageUrl", null));
                String collections = getString(args, "collections", null);
                if (collections != null) {
                    // Each comma-separated entry is trimmed and only all-digit entries are looked
                    // up; non-numeric or unknown ids are skipped without error, so for "3, x, 12"
                    // only collections 3 and 12 are checked, if they exist.
                    for (String id : collections.split(",")) {
                        Collection collection = id.trim().matches("\\d+")
                                ? CollectionManager.getInstance().getCollection(Integer.parseInt(id.trim())) : null;
                        if (collection != null) {
                            // An access failure throws here, before anything is saved.
                            checkCollectionAccess(collection.getCollectionID(), collection.getName());
                        }
                    }
                }
                // The string is stored as given, untrimmed and including any entries skipped
                // above.
                ad.setCollections(collections);
                // Status defaults to AD_CATEGORY_ACTIVE when none is given.
                ad.setStatus(getString(args, "status", Advertisement.AD_CATEGORY_ACTIVE));
                if (!dao.upsertFeaturedResult(ad)) {
                    return errorResult("Featured result not saved");
                }
                ObjectNode result = successResult("Featured result saved");
                result.put("uid", ad.getUid());
                return result;
            }
            case "deactivate_expired_featured_results": {
                ObjectNode result = successResult("Expired featured results retired");
                result.put("deactivated", dao.deactivateExpiredAds());
                return result;
            }
            default:
                throw new McpException(-32601, "Unknown tool: " + toolName);
        }
    }
}
