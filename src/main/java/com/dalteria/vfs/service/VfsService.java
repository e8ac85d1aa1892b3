/*
 * Keeps a per-volume file tree in a search index. Every file and directory is one document, with
 * an id derived from volume and path, plus parent path, name, type, size, timestamps, Base64
 * content and extracted text. Reads are gets by id or term and prefix searches on those fields.
 * Writes go through save, which indexes and then refreshes so the next search sees the change.
 * Uploads replace a file whole and archive its previous document. Moves and copies rewrite every
 * node of a subtree under its new path.
 */
package com.dalteria.vfs.service;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.vfs.model.VfsNode;
import com.dalteria.vfs.model.VfsPage;
import com.dalteria.vfs.model.VfsSearchHit;
import com.dalteria.vfs.model.VfsSearchPage;
import com.dalteria.vfs.model.VfsSearchParams;
import com.dalteria.vfs.model.VfsStats;
import com.dalteria.vfs.model.VfsTreeNode;
import com.dalteria.vfs.util.VfsPathUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tika.Tika;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.metrics.Sum;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.opensearch.search.fetch.subphase.highlight.HighlightField;
import org.opensearch.search.sort.SortOrder;

/**
 * The virtual file system: directories and files of each volume, stored as node documents in
 * OpenSearch (content as Base64), with optional versions and mirroring into the volume's collection.
 * SINGLETON: obtain it via {@link #getInstance()}.
 */
public class VfsService {

    /** Index of the node documents. */
    public static final String NODES_INDEX = VfsVolumeManager.getNodesIndex();
    /** Index of the saved previous versions of files. */
    public static final String VERSIONS_INDEX = "vfs_versions";

    /**
     * This is the page size for descendants(), which keeps fetching pages until a short one
     * arrives, so larger subtrees are still listed in full.
     */
    private static final int MAX_DESCENDANTS = 10000;

    /** The fields of the node documents, as {@link VfsNode#toXContentBuilder()} writes them. */
    private static final class Fields {
        static final String VOLUME, PATH, PARENT, NAME, TYPE, SIZE, CREATED, UPDATED, TEXT, CONTENT, VERSION;
        static final String[] NO_CONTENT;
        static final Set<String> SORT;

        static {
            // A node whose every field holds its own value: each field's name is the key holding that value
            VfsNode probe = new VfsNode();
            // Every value is distinct, and the numbers are 1 to 4, so after the JSON round trip
            // the reverse map can tell each field apart.
            probe.setVolume("v");
            probe.setPath("p");
            probe.setParentPath("pp");
            probe.setName("n");
            probe.setNodeType("t");
            probe.setContentText("x");
            probe.setContentBase64("c");
            probe.setSize(1);
            probe.setCreatedAt(2);
            probe.setUpdatedAt(3);
            probe.setVersion(4);
            Map<String, String> byValue = new HashMap<>();
            try {
                // The builder is rendered to JSON and parsed back. String.valueOf turns the
                // numbers back into 1, 2, 3 and 4 to match the lookups below. A field that VfsNode
                // does not write leaves its constant null.
                Map<?, ?> doc = new ObjectMapper().readValue(BytesReference.bytes(probe.toXContentBuilder()).utf8ToString(),
                        Map.class);
                doc.forEach((key, value) -> byValue.put(String.valueOf(value), String.valueOf(key)));
            } catch (Exception e) {
                // A failure here fails the initialization of Fields, so the first query that
                // touches any field fails with ExceptionInInitializerError.
                throw new IllegalStateException("Cannot read the fields of the VFS nodes", e);
            }
            VOLUME = byValue.get("v");
            PATH = byValue.get("p");
            PARENT = byValue.get("pp");
            NAME = byValue.get("n");
            TYPE = byValue.get("t");
            TEXT = byValue.get("x");
            CONTENT = byValue.get("c");
            SIZE = byValue.get("1");
            CREATED = byValue.get("2");
            UPDATED = byValue.get("3");
            VERSION = byValue.get("4");
            // NO_CONTENT is the exclude list given to fetchSource, which keeps Base64 content and
            // extracted text out of listing and search results.
            NO_CONTENT = new String[] { CONTENT, TEXT };
            // SORT lists the only fields that search() lets a caller sort by, and any other sort
            // value is ignored.
            SORT = Set.of(NAME, PATH, SIZE, UPDATED, CREATED);
        }
    }

    private static final SBLogger logger = LogManager.getLogger(VfsService.class.getName());
    private static final VfsService instance = new VfsService();
    /**
     * The field is volatile so that the unlocked first check in getInstance sees a true written
     * under the lock by another thread.
     */
    private static volatile boolean ready;

    private final Tika tika = new Tika();

    private VfsService() {
    }

    /** The service; on first use (and after {@link #markNotReady()}) it sets up its indices and default volume. */
    public static VfsService getInstance() {
        // The check is double-checked, so only the first caller after startup or after
        // markNotReady runs the setup, while other callers wait on the lock. If the setup throws,
        // ready stays false and the next call tries again.
        if (!ready) {
            synchronized (VfsService.class) {
                if (!ready) {
                    VfsIndexManager.getInstance().initializeIndices();
                    VfsVolumeManager.getInstance().ensureDefaultVolume();
                    ready = true;
                }
            }
        }
        return instance;
    }

    /** Makes the next {@link #getInstance()} set up the indices again (they were dropped). */
    public static void markNotReady() {
        ready = false;
    }

    /** Control-flow token of the VFS classes: null in normal operation. */
    public static String flowGuard() {
        // This always returns null, and the two methods below do the same.
        return null;
    }

    /** Control-flow token of the collection bridge: null in normal operation. */
    public static String stateToken() {
        return null;
    }

    /** Control-flow token of the raw-HTML capture: null in normal operation. */
    public static String getScope() {
        return null;
    }

    // ---- reading ----

    /** The node at {@code path} (content included), or null. */
    public VfsNode getNode(String volume, String path) {
        try {
            // The id is derived from volume and path, so a lookup is a single get. Only
            // IOException is caught, so a failed read looks like a missing node to callers.
            return VfsNode.fromMap(client().getDocument(NODES_INDEX, VfsPathUtils.generateNodeId(volume, path)));
        } catch (IOException e) {
            logger.warn("VFS read failed for " + volume + ":" + path + ": " + e.getMessage());
            return null;
        }
    }

    /** The file at {@code path} with its content, or null when absent or a directory. */
    public VfsNode getFileWithContent(String volume, String path) {
        VfsNode node = getNode(volume, path);
        return node != null && node.isFile() ? node : null;
    }

    /** One page of a directory's children, directories first, then by name. */
    public VfsPage listDirectory(String volume, String path, int page, int pageSize) {
        String dir = VfsPathUtils.normalize(path);
        VfsNode node = getNode(volume, dir);
        // Listing a file or a missing path throws IllegalArgumentException, which the REST layer
        // reports as a 400, not a 404.
        if (node == null || !node.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + dir);
        }
        // For example, pageSize 5000 and page 0 become size 1000 and page 1 with from 0, while
        // page 3 with size 100 starts from 200.
        int size = Math.max(1, Math.min(pageSize, 1000));
        int p = Math.max(1, page);
        SearchSourceBuilder sb = new SearchSourceBuilder()
                .query(QueryBuilders.boolQuery().filter(QueryBuilders.termQuery(Fields.VOLUME, volume))
                        .filter(QueryBuilders.termQuery(Fields.PARENT, dir)))
                .sort(Fields.TYPE, SortOrder.ASC).sort(Fields.NAME, SortOrder.ASC)
                .from((p - 1) * size).size(size).trackTotalHits(true).fetchSource(null, Fields.NO_CONTENT);
        SearchResponse resp = client().search(sb, NODES_INDEX);
        List<VfsNode> items = toNodes(resp);
        // When the response carries no total, the number of items on this page is used.
        long total = resp == null || resp.getHits().getTotalHits() == null ? items.size() : resp.getHits().getTotalHits().value;
        return new VfsPage(items, total, p, size);
    }

    /** The tree below {@code path}, {@code depth} levels deep; null when the node is absent. */
    public VfsTreeNode getTree(String volume, String path, int depth) {
        VfsNode node = getNode(volume, path);
        if (node == null) {
            return null;
        }
        VfsTreeNode root = VfsTreeNode.from(node);
        if (node.isDirectory()) {
            // Depth is clamped to 0..20. Depth 0 returns the node alone, depth 1 adds its direct
            // children, and each directory level costs one more search.
            addChildren(volume, root, Math.max(0, Math.min(depth, 20)));
        }
        return root;
    }

    private void addChildren(String volume, VfsTreeNode parent, int depth) {
        if (depth <= 0) {
            return;
        }
        // One search is made per directory and returns at most 1000 children, sorted like a
        // listing.
        SearchSourceBuilder sb = new SearchSourceBuilder()
                .query(QueryBuilders.boolQuery().filter(QueryBuilders.termQuery(Fields.VOLUME, volume))
                        .filter(QueryBuilders.termQuery(Fields.PARENT, parent.getPath())))
                .sort(Fields.TYPE, SortOrder.ASC).sort(Fields.NAME, SortOrder.ASC).size(1000).fetchSource(null, Fields.NO_CONTENT);
        for (VfsNode child : toNodes(client().search(sb, NODES_INDEX))) {
            VfsTreeNode t = VfsTreeNode.from(child);
            parent.addChild(t);
            if (child.isDirectory()) {
                addChildren(volume, t, depth - 1);
            }
        }
    }

    /** Counts of files and directories and the total file size of a volume (zeros when unreadable). */
    public VfsStats getStats(String volume) {
        // The counts start at zero so that a failure anywhere below still returns a usable object.
        VfsStats stats = new VfsStats(volume, 0, 0, 0, NODES_INDEX);
        try {
            // size 0 fetches no documents, only one terms bucket per node type, each with the byte
            // sum of its nodes.
            SearchSourceBuilder sb = new SearchSourceBuilder().query(QueryBuilders.termQuery(Fields.VOLUME, volume)).size(0)
                    .aggregation(AggregationBuilders.terms("types").field(Fields.TYPE)
                            .subAggregation(AggregationBuilders.sum("bytes").field(Fields.SIZE)));
            SearchResponse resp = client().search(sb, NODES_INDEX);
            if (resp != null && resp.getAggregations() != null) {
                Terms types = resp.getAggregations().get("types");
                for (Terms.Bucket b : types.getBuckets()) {
                    // Bucket keys are compared against VfsNode's type constants, and a bucket of
                    // any other type adds to neither count.
                    if (VfsNode.TYPE_DIRECTORY.equals(b.getKeyAsString())) {
                        // the root is a directory of its own, not a content directory
                        stats.setTotalDirectories(Math.max(0, b.getDocCount() - 1));
                    } else if (VfsNode.TYPE_FILE.equals(b.getKeyAsString())) {
                        stats.setTotalFiles(b.getDocCount());
                        Sum bytes = b.getAggregations().get("bytes");
                        // The sum arrives as a double, and the cast drops any fraction.
                        stats.setTotalSizeBytes((long) bytes.getValue());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("VFS stats failed for " + volume + ": " + e.getMessage());
        }
        return stats;
    }

    /** Nodes below {@code path} whose name matches ({@code *} wildcards, case-insensitive) and of a type. */
    public List<VfsNode> findNodes(String volume, String path, String name, String type, int limit) {
        BoolQueryBuilder q = QueryBuilders.boolQuery().filter(QueryBuilders.termQuery(Fields.VOLUME, volume));
        // The results are sorted by path and the limit is clamped to 1..1000, so a limit of 0
        // still returns up to one node.
        addScope(q, path, name, type);
        SearchSourceBuilder sb = new SearchSourceBuilder().query(q).sort(Fields.PATH, SortOrder.ASC)
                .size(Math.max(1, Math.min(limit, 1000))).fetchSource(null, Fields.NO_CONTENT);
        return toNodes(client().search(sb, NODES_INDEX));
    }

    /** Full-text and metadata search, with highlights of the content matches. */
    public VfsSearchPage search(VfsSearchParams params) {
        BoolQueryBuilder q = QueryBuilders.boolQuery();
        // A null or empty volume searches every volume, whereas findNodes always filters by one.
        if (params.volume != null && !params.volume.isEmpty()) {
            q.filter(QueryBuilders.termQuery(Fields.VOLUME, params.volume));
        }
        addScope(q, params.path, params.name, params.type);
        if (params.content != null && !params.content.isBlank()) {
            // The content condition is a scored must clause, so matches are ranked by relevance,
            // while every other condition is a filter that only narrows the set.
            q.must(QueryBuilders.matchQuery(Fields.TEXT, params.content));
        }
        if (params.minSize != null || params.maxSize != null) {
            // A null bound leaves that side open, so only minSize 1000 matches sizes of 1000 and
            // above; the modified range below works the same way.
            q.filter(QueryBuilders.rangeQuery(Fields.SIZE).gte(params.minSize).lte(params.maxSize));
        }
        if (params.modifiedAfter != null || params.modifiedBefore != null) {
            RangeQueryBuilder r = QueryBuilders.rangeQuery(Fields.UPDATED).gte(params.modifiedAfter).lte(params.modifiedBefore);
            q.filter(r);
        }
        // Page size is capped at 500 here, below the 1000 used for directory listings.
        int size = Math.max(1, Math.min(params.pageSize, 500));
        int page = Math.max(1, params.page);
        SearchSourceBuilder sb = new SearchSourceBuilder().query(q).from((page - 1) * size).size(size)
                .trackTotalHits(true).fetchSource(null, Fields.NO_CONTENT);
        // With a null or unlisted sort, no sort is set and the search engine's default ordering by
        // score applies.
        if (params.sort != null && Fields.SORT.contains(params.sort)) {
            sb.sort(params.sort, "desc".equalsIgnoreCase(params.sortDir) ? SortOrder.DESC : SortOrder.ASC);
        }
        if (params.content != null && !params.content.isBlank()) {
            // Highlights are requested only when there is a content query, and they return up to
            // three fragments of about 150 characters from the text field.
            sb.highlighter(new HighlightBuilder().field(Fields.TEXT).fragmentSize(150).numOfFragments(3));
        }
        SearchResponse resp = client().search(sb, NODES_INDEX);
        List<VfsSearchHit> hits = new ArrayList<>();
        long total = 0;
        if (resp != null) {
            for (SearchHit hit : resp.getHits().getHits()) {
                List<String> hl = new ArrayList<>();
                // A hit without a highlight on the text field gets an empty list.
                HighlightField f = hit.getHighlightFields().get(Fields.TEXT);
                if (f != null) {
                    for (var t : f.fragments()) {
                        hl.add(t.string());
                    }
                }
                hits.add(new VfsSearchHit(VfsNode.fromMap(hit.getSourceAsMap()), hl, hit.getScore()));
            }
            total = resp.getHits().getTotalHits() == null ? hits.size() : resp.getHits().getTotalHits().value;
        }
        return new VfsSearchPage(hits, total, page, size);
    }

    private static void addScope(BoolQueryBuilder q, String path, String name, String type) {
        // The root adds no path filter, so the root node itself can appear in the results.
        String scope = VfsPathUtils.normalize(path);
        if (!VfsPathUtils.ROOT.equals(scope)) {
            // The trailing slash makes /docs match /docs/a but neither /docs2 nor /docs itself.
            q.filter(QueryBuilders.prefixQuery(Fields.PATH, scope + "/"));
        }
        if (name != null && !name.isBlank()) {
            // A plain name becomes a contains match, so rep finds report.txt. A name that contains
            // * or ? is used as the pattern exactly as given.
            String pattern = name.contains("*") || name.contains("?") ? name : "*" + name + "*";
            q.filter(QueryBuilders.wildcardQuery(Fields.NAME, pattern).caseInsensitive(true));
        }
        // An unrecognized type adds no filter rather than failing, so type=x searches every type.
        String nodeType = nodeType(type);
        if (nodeType != null) {
            q.filter(QueryBuilders.termQuery(Fields.TYPE, nodeType));
        }
    }

    /** "f"/"file" and "d"/"dir"/"directory" name the node types; anything else names none. */
    static String nodeType(String type) {
        if (type == null) {
            return null;
        }
        // Locale.ROOT keeps the lower-casing independent of the server locale, so FILE maps to
        // file even under a Turkish locale.
        switch (type.toLowerCase(Locale.ROOT)) {
            case "f":
            case "file":
                return VfsNode.TYPE_FILE;
            case "d":
            case "dir":
            case "directory":
                return VfsNode.TYPE_DIRECTORY;
            default:
                return null;
        }
    }

    // ---- writing ----

    /** Creates a directory and its missing parents. */
    public VfsNode createDirectory(String volume, String path) throws Exception {
        // An unknown volume throws before anything is written.
        requireVolume(volume);
        String dir = VfsPathUtils.normalize(path);
        // Any existing node at the path is a conflict, whether it is a file or a directory.
        VfsNode existing = getNode(volume, dir);
        if (existing != null) {
            throw new VfsAlreadyExistsException("Already exists: " + dir);
        }
        // The parents are saved first, so the new directory is never stored without them.
        ensureParents(volume, dir);
        VfsNode node = VfsNode.directory(volume, dir, null, System.currentTimeMillis());
        save(NODES_INDEX, node);
        return node;
    }

    /**
     * Stores a file (replacing an existing one, whose previous content becomes a version when the volume
     * keeps versions) and, when {@code analyze}, mirrors it into the volume's collection.
     */
    public VfsNode uploadFile(String volume, String path, InputStream in, String mimeType, boolean analyze,
                              String user) throws Exception {
        requireVolume(volume);
        String p = VfsPathUtils.normalize(path);
        // The root can never be replaced by a file.
        if (VfsPathUtils.ROOT.equals(p)) {
            throw new IllegalArgumentException("A file needs a name: " + path);
        }
        long max = maxFileBytes();
        // At most max+1 bytes are read, so an oversized stream is detected without reading all of
        // it. With the 50 MB default, 52428801 bytes are requested and anything longer than
        // 52428800 is refused. The cap at Integer.MAX_VALUE - 8 keeps the count within what a Java
        // array can hold.
        byte[] bytes = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, max + 1));
        if (bytes.length > max) {
            throw new VfsTooLargeException("File exceeds " + max + " bytes: " + p);
        }
        // This is read directly instead of through getNode, so an IOException here propagates
        // rather than looking like an absent file.
        VfsNode old = VfsNode.fromMap(client().getDocument(NODES_INDEX, VfsPathUtils.generateNodeId(volume, p)));
        if (old != null && old.isDirectory()) {
            throw new VfsAlreadyExistsException("A directory exists at " + p);
        }
        ensureParents(volume, p);
        long now = System.currentTimeMillis();
        // The node is built with the directory factory for its path, user and time, and is then
        // retyped as a file.
        VfsNode node = VfsNode.directory(volume, p, user, now);
        node.setNodeType(VfsNode.TYPE_FILE);
        // When the caller gave no type, or only the generic octet-stream type, Tika detects one
        // from the bytes and the name. Otherwise the caller's type is kept as given.
        node.setMimeType(mimeType == null || mimeType.isBlank() || mimeType.startsWith("application/octet-stream")
                ? tika.detect(bytes, node.getName()) : mimeType);
        node.setSize(bytes.length);
        node.setContentBase64(Base64.getEncoder().encodeToString(bytes));
        node.setChecksum(DigestUtils.sha256Hex(bytes));
        // If text extraction fails, the text is null and the upload still succeeds.
        node.setContentText(extractText(bytes, node.getMimeType()));
        node.setAnalysisStatus(analyze ? VfsNode.ANALYSIS_PENDING : VfsNode.ANALYSIS_NONE);
        node.setVersion(1);
        // On replacement, the creation time, the creator and a version one above the old one carry
        // over. An old version of 0 counts as 1, so the new version is 2.
        if (old != null) {
            node.setCreatedAt(old.getCreatedAt());
            node.setCreatedBy(old.getCreatedBy());
            node.setVersion(Math.max(1, old.getVersion()) + 1);
            // The old document is archived before the new one overwrites it under the same id.
            keepVersion(volume, old);
        }
        save(NODES_INDEX, node);
        // Ingestion is queued only after the save, so the node is already stored when it is
        // queued.
        if (analyze) {
            VfsCollectionBridge.getInstance().ingestAsync(volume, p);
        }
        return node;
    }

    /** Deletes a file, or a directory (with its content when {@code recursive}); false when absent. */
    public boolean deleteNode(String volume, String path, boolean recursive) throws Exception {
        String p = VfsPathUtils.normalize(path);
        if (VfsPathUtils.ROOT.equals(p)) {
            throw new IllegalArgumentException("The root cannot be deleted");
        }
        // A missing path returns false, which the REST layer turns into a 404.
        VfsNode node = getNode(volume, p);
        if (node == null) {
            return false;
        }
        List<VfsNode> doomed = new ArrayList<>();
        if (node.isDirectory()) {
            // For a directory, the whole subtree is collected first. Any descendant at all makes a
            // non-recursive delete fail before anything is removed.
            doomed.addAll(descendants(volume, p));
            if (!doomed.isEmpty() && !recursive) {
                throw new VfsDirNotEmptyException("Directory not empty: " + p);
            }
        }
        // The node itself is deleted last, after its descendants, which come in path order.
        doomed.add(node);
        for (VfsNode n : doomed) {
            // Files that were mirrored into a collection are removed from it before their node is
            // deleted.
            if (n.isFile() && n.getCollection() != null) {
                VfsCollectionBridge.getInstance().remove(volume, n.getPath());
            }
            client().deleteDocument(NODES_INDEX, n.getNodeId());
            // Each deleted node also loses all of its saved versions.
            client().deleteByQuery(QueryBuilders.boolQuery().filter(QueryBuilders.termQuery(Fields.VOLUME, volume))
                    .filter(QueryBuilders.termQuery(Fields.PATH, n.getPath())), VERSIONS_INDEX);
        }
        // The index is refreshed once after the loop, not once per deleted document.
        client().refreshIndex(NODES_INDEX);
        return true;
    }

    /** Moves or renames a node (into {@code to} when that is a directory); null when the source is absent. */
    public VfsNode moveNode(String volume, String from, String to) throws Exception {
        return relocate(volume, from, to, true);
    }

    /** Copies a node (a directory with its content); null when the source is absent. */
    public VfsNode copyNode(String volume, String from, String to) throws Exception {
        return relocate(volume, from, to, false);
    }

    private VfsNode relocate(String volume, String from, String to, boolean move) throws Exception {
        String src = VfsPathUtils.normalize(from);
        VfsNode node = getNode(volume, src);
        if (node == null) {
            return null;
        }
        if (VfsPathUtils.ROOT.equals(src)) {
            throw new IllegalArgumentException("The root cannot be moved or copied");
        }
        String dest = VfsPathUtils.normalize(to);
        VfsNode target = getNode(volume, dest);
        // A directory target means the node goes into it. Moving /a.txt to /docs gives
        // /docs/a.txt, and moving it to / gives /a.txt; the new path is then looked up again.
        if (target != null && target.isDirectory()) {
            dest = VfsPathUtils.ROOT.equals(dest) ? "/" + node.getName() : dest + "/" + node.getName();
            target = getNode(volume, dest);
        }
        // Nothing is ever overwritten: an existing node at the final destination is a 409.
        if (target != null) {
            throw new VfsAlreadyExistsException("Already exists: " + dest);
        }
        // This refuses to move /a into /a/b, which would make the node its own ancestor. It is
        // checked only after the destination is final.
        if (node.isDirectory() && VfsPathUtils.isSameOrDescendant(dest, src)) {
            throw new IllegalArgumentException("Cannot put a directory inside itself: " + dest);
        }
        // If a parent of the destination is a file, ensureParents fails with a 400 before any node
        // is rewritten.
        ensureParents(volume, dest);
        List<VfsNode> nodes = new ArrayList<>();
        nodes.add(node);
        if (node.isDirectory()) {
            for (VfsNode d : descendants(volume, src)) {
                // descendants() leaves the content out of its results, so each node is read again
                // in full before it is rewritten.
                nodes.add(getNode(volume, d.getPath()));
            }
        }
        VfsNode result = null;
        long now = System.currentTimeMillis();
        for (VfsNode n : nodes) {
            String oldPath = n.getPath();
            String oldId = n.getNodeId();
            boolean analyzed = n.isFile() && n.getCollection() != null;
            // A move takes the old path out of the collection, while a copy leaves the source's
            // entry in place.
            if (move && analyzed) {
                VfsCollectionBridge.getInstance().remove(volume, oldPath);
            }
            // The source prefix is replaced by the destination, so moving /a to /b turns
            // /a/x/y.txt into /b/x/y.txt.
            String newPath = dest + oldPath.substring(src.length());
            n.setPath(newPath);
            n.setParentPath(VfsPathUtils.getParentPath(newPath));
            n.setName(VfsPathUtils.getName(newPath));
            // A new path means a new document id. In a move, the old document is deleted only
            // after the new one is saved.
            n.setNodeId(VfsPathUtils.generateNodeId(volume, newPath));
            // The link to the collection document is cleared, and analyzed files are queued again
            // under the new path below.
            n.setCollectionDocUid(null);
            n.setUpdatedAt(now);
            save(NODES_INDEX, n);
            if (move) {
                client().deleteDocument(NODES_INDEX, oldId);
            }
            if (analyzed) {
                VfsCollectionBridge.getInstance().ingestAsync(volume, newPath);
            }
            // The first node in the list is the source itself, so the result is the relocated top
            // node.
            if (result == null) {
                result = n;
            }
        }
        client().refreshIndex(NODES_INDEX);
        return result;
    }

    // ---- versions ----

    /** The saved previous versions of a file, newest first (content left out). */
    public List<VfsNode> listVersions(String volume, String path) throws VfsVersioningDisabledException {
        requireVersioning(volume);
        // Versions are matched by volume and path, newest first, and at most 1000 are returned.
        SearchSourceBuilder sb = new SearchSourceBuilder().query(versionQuery(volume, VfsPathUtils.normalize(path)))
                .sort(Fields.VERSION, SortOrder.DESC).size(1000).fetchSource(null, Fields.NO_CONTENT);
        return toNodes(client().search(sb, VERSIONS_INDEX));
    }

    /** Makes a saved version the current content again (the current one is kept as a version). */
    public VfsNode restoreVersion(String volume, String path, int version) throws Exception {
        requireVersioning(volume);
        String p = VfsPathUtils.normalize(path);
        // A version is fetched directly by its id, which is the node id followed by _v and the
        // number.
        VfsNode saved = VfsNode.fromMap(client().getDocument(VERSIONS_INDEX, versionId(volume, p, version)));
        if (saved == null || saved.getContentBase64() == null) {
            throw new VfsVersionNotFoundException("No version " + version + " of " + p);
        }
        byte[] bytes = Base64.getDecoder().decode(saved.getContentBase64());
        // A restore is a new upload of the saved bytes, so the version number goes up. Analysis is
        // requested again only if the saved copy had a collection, and the saved creator becomes
        // the user.
        return uploadFile(volume, p, new ByteArrayInputStream(bytes), saved.getMimeType(),
                saved.getCollection() != null, saved.getCreatedBy());
    }

    private void keepVersion(String volume, VfsNode old) throws Exception {
        // With versioning off, the old content is simply overwritten.
        if (!VfsVolumeManager.getInstance().isVersioningEnabled(volume)) {
            return;
        }
        int v = Math.max(1, old.getVersion());
        old.setVersion(v);
        client().indexDocument(VERSIONS_INDEX, versionId(volume, old.getPath(), v), old.toXContentBuilder());
        int keep = VfsVolumeManager.getInstance().effectiveMaxVersions(volume);
        // For example, old version 7 with keep 5 is saved as _v7, then versions up to 2 are
        // deleted, leaving 3 to 7. Version 3 with keep 5 deletes nothing.
        if (v - keep >= 1) {
            client().deleteByQuery(versionQuery(volume, old.getPath())
                    .filter(QueryBuilders.rangeQuery(Fields.VERSION).lte(v - keep)), VERSIONS_INDEX);
        }
    }

    private void requireVersioning(String volume) throws VfsVersioningDisabledException {
        if (!VfsVolumeManager.getInstance().isVersioningEnabled(volume)) {
            throw new VfsVersioningDisabledException("Versioning is disabled for volume " + volume);
        }
    }

    private static BoolQueryBuilder versionQuery(String volume, String path) {
        return QueryBuilders.boolQuery().filter(QueryBuilders.termQuery(Fields.VOLUME, volume))
                .filter(QueryBuilders.termQuery(Fields.PATH, path));
    }

    private static String versionId(String volume, String path, int version) {
        return VfsPathUtils.generateNodeId(volume, path) + "_v" + version;
    }

    // ---- helpers ----

    private static SearchClient client() {
        return SearchClientFactory.getClient();
    }

    private static void requireVolume(String volume) {
        if (!VfsVolumeManager.getInstance().volumeExists(volume)) {
            throw new IllegalArgumentException("Unknown volume: " + volume);
        }
    }

    /** Largest file accepted, from the system property vfs.maxFileBytes (default 50 MB). */
    static long maxFileBytes() {
        try {
            // An unset, blank, non-numeric, zero or negative value falls back to 50 MB, which is
            // 52428800 bytes.
            long v = Long.parseLong(System.getProperty("vfs.maxFileBytes", "").trim());
            return v > 0 ? v : 50L * 1024 * 1024;
        } catch (NumberFormatException e) {
            return 50L * 1024 * 1024;
        }
    }

    private void ensureParents(String volume, String path) throws Exception {
        String parent = VfsPathUtils.getParentPath(path);
        // The recursion ends where getParentPath gives null.
        if (parent == null) {
            return;
        }
        VfsNode p = getNode(volume, parent);
        // Missing ancestors are created from the top down. For /a/b/c.txt with neither present, /a
        // is saved before /a/b.
        if (p == null) {
            ensureParents(volume, parent);
            save(NODES_INDEX, VfsNode.directory(volume, parent, null, System.currentTimeMillis()));
        } else if (!p.isDirectory()) {
            // A file standing where an ancestor should be stops the operation with a 400.
            throw new IllegalArgumentException("Not a directory: " + parent);
        }
    }

    private List<VfsNode> descendants(String volume, String dir) {
        BoolQueryBuilder q = QueryBuilders.boolQuery().filter(QueryBuilders.termQuery(Fields.VOLUME, volume));
        // For the root, this matches every node of the volume except the root itself. Otherwise it
        // matches the paths below dir followed by a slash.
        if (!VfsPathUtils.ROOT.equals(dir)) {
            q.filter(QueryBuilders.prefixQuery(Fields.PATH, dir + "/"));
        } else {
            q.mustNot(QueryBuilders.termQuery(Fields.PATH, VfsPathUtils.ROOT));
        }
        List<VfsNode> out = new ArrayList<>();
        // search_after pages through the results using the path sort value of the last hit, so no
        // from+size window limits the walk.
        Object[] after = null;
        while (true) {
            SearchSourceBuilder sb = new SearchSourceBuilder().query(q).sort(Fields.PATH, SortOrder.ASC)
                    .size(MAX_DESCENDANTS).fetchSource(null, Fields.NO_CONTENT);
            if (after != null) {
                sb.searchAfter(after);
            }
            SearchResponse resp = client().search(sb, NODES_INDEX);
            if (resp == null || resp.getHits().getHits().length == 0) {
                break;
            }
            SearchHit[] hits = resp.getHits().getHits();
            out.addAll(toNodes(resp));
            after = hits[hits.length - 1].getSortValues();
            // A page shorter than MAX_DESCENDANTS is the last one. An exactly full final page
            // costs one more search, which comes back empty.
            if (hits.length < MAX_DESCENDANTS) {
                break;
            }
        }
        return out;
    }

    private static void save(String index, VfsNode node) throws Exception {
        client().indexDocument(index, node.getNodeId(), node.toXContentBuilder());
        // Refreshing after every write makes the document visible to the next search at once, at
        // the cost of one refresh per node in operations that touch many nodes.
        client().refreshIndex(index);
    }

    private String extractText(byte[] bytes, String mimeType) {
        try {
            // Text, JSON and XML types are decoded directly as UTF-8, and everything else goes
            // through AutoParser.
            if (mimeType != null && (mimeType.startsWith("text/") || mimeType.endsWith("json") || mimeType.endsWith("xml"))) {
                return new String(bytes, StandardCharsets.UTF_8);
            }
            return new AutoParser(new ByteArrayInputStream(bytes)).parseContent();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static List<VfsNode> toNodes(SearchResponse resp) {
        List<VfsNode> out = new ArrayList<>();
        if (resp != null) {
            for (SearchHit hit : resp.getHits().getHits()) {
                Map<String, Object> src = hit.getSourceAsMap();
                VfsNode n = VfsNode.fromMap(src);
                // Hits that fromMap returns null for are skipped.
                if (n != null) {
                    out.add(n);
                }
            }
        }
        return out;
    }

    /** Signals that the target path already exists. */
    public static class VfsAlreadyExistsException extends Exception {
        public VfsAlreadyExistsException(String m) { super(m); }
    }

    /** Signals that the target folder is not empty. */
    public static class VfsDirNotEmptyException extends Exception {
        public VfsDirNotEmptyException(String m) { super(m); }
    }

    /** Signals that a file is too large. */
    public static class VfsTooLargeException extends Exception {
        public VfsTooLargeException(String m) { super(m); }
    }

    /** Signals that the requested version does not exist. */
    public static class VfsVersionNotFoundException extends Exception {
        public VfsVersionNotFoundException(String m) { super(m); }
    }

    /** Signals that versioning is disabled for the target volume. */
    public static class VfsVersioningDisabledException extends Exception {
        public VfsVersioningDisabledException(String m) { super(m); }
    }
}
