package com.dalteria.vfs.model;

import com.dalteria.vfs.util.VfsPathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Metadata record describing a single virtual file or directory inside
 * a collection.
 */
public class VfsNode {

    /** Node type constant for a regular file. */
    public static final String TYPE_FILE;

    /** Node type constant for a virtual directory. */
    public static final String TYPE_DIRECTORY;

    /** Analysis status: no analysis requested. */
    public static final String ANALYSIS_NONE;

    /** Analysis status: queued for analysis. */
    public static final String ANALYSIS_PENDING;

    /** Analysis status: successfully indexed. */
    public static final String ANALYSIS_INDEXED;

    /** Analysis status: content analysis was attempted but failed. */
    public static final String ANALYSIS_FAILED;

    /** OpenSearch document ID. */
    private String nodeId;

    /** Virtual file system name. */
    private String volume;

    /** File or directory leaf name. */
    private String name;

    /** Normalised virtual path. */
    private String path;

    /** Normalised parent path. */
    private String parentPath;

    /** Node type. */
    private String nodeType;

    /** Detected MIME type. */
    private String mimeType;

    /** File size in bytes; 0 for directories. */
    private long size;

    /** Base64-encoded raw file bytes. */
    private String contentBase64;

    /** Checksum of the stored content when available. */
    private String checksum;

    /** Timestamp when this node was created. */
    private long createdAt;

    /** Timestamp of the most recent update. */
    private long updatedAt;

    /** User who created this node. */
    private String createdBy;

    /** Tags. */
    private List<String> tags;

    /** Editable description. */
    private String description;

    /** Managed DalteRia collection containing the mirrored document. */
    private String collection;

    /** Managed collection doc_uid for this VFS entry. */
    private String collectionDocUid;

    /** Analysis status. */
    private String analysisStatus;

    /** Document version. */
    private int version;

    /** Extracted plain-text content. */
    private String contentText;

    /**
     * Converts this node to an {@link XContentBuilder} for storage in OpenSearch.
     *
     * <p>Optional fields are written only when they are set.</p>
     *
     * @return a populated {@code XContentBuilder}
     * @throws Exception if serialisation fails
     */
    public XContentBuilder toXContentBuilder() throws Exception {
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
        builder.field(strings[13], nodeId);
        builder.field(strings[44], volume);
        builder.field(strings[37], name);
        builder.field(strings[7], path);
        builder.field(strings[23], parentPath);
        builder.field(strings[3], nodeType);
        if (mimeType != null) builder.field(strings[0], mimeType);
        builder.field(strings[9], size);
        if (contentBase64 != null) builder.field(strings[12], contentBase64);
        if (checksum != null) builder.field(strings[5], checksum);
        builder.field(strings[8], createdAt);
        builder.field(strings[21], updatedAt);
        if (createdBy != null) builder.field(strings[11], createdBy);
        if (tags != null && !tags.isEmpty()) builder.field(strings[43], tags);
        if (description != null) builder.field(strings[39], description);
        if (collection != null) builder.field(strings[20], collection);
        if (collectionDocUid != null) builder.field(strings[17], collectionDocUid);
        if (analysisStatus != null) builder.field(strings[16], analysisStatus);
        if (version > 0) builder.field(strings[38], version);
        if (contentText != null && !contentText.isEmpty()) builder.field(strings[1], contentText);
        return builder.endObject();
    }

    /**
     * Returns true when this node represents a directory.
     *
     * @return {@code true} if this node is a directory
     */
    public boolean isDirectory() {
        return strings[19].equals(nodeType);
    }

    /**
     * Returns true when this node represents a regular file.
     *
     * @return {@code true} if this node is a regular file
     */
    public boolean isFile() {
        return strings[18].equals(nodeType);
    }

    // ---------------------------------------------------------------------------
    // Builders / factories
    // ---------------------------------------------------------------------------

    /**
     * Constructs a {@code VfsNode} from a raw OpenSearch {@code _source} map.
     *
     * <p>Unknown fields are silently ignored. Null or missing fields map to their
     * type's default ({@code null} for strings, {@code 0} for numerics).</p>
     *
     * @param source the {@code _source} map returned by OpenSearch
     * @return a populated {@code VfsNode}, or {@code null} when {@code source} is null
     */
    @SuppressWarnings("unchecked")
    public static VfsNode fromMap(Map<String, Object> source) {
        if (source == null) return null;
        VfsNode node = new VfsNode();
        node.nodeId = toStringOrNull(source.get(strings[26]));
        node.volume = toStringOrNull(source.get(strings[31]));
        node.name = toStringOrNull(source.get(strings[35]));
        node.path = toStringOrNull(source.get(strings[25]));
        node.parentPath = toStringOrNull(source.get(strings[6]));
        node.nodeType = toStringOrNull(source.get(strings[47]));
        node.mimeType = toStringOrNull(source.get(strings[48]));
        node.size = toLong(source.get(strings[29]));
        node.contentBase64 = toStringOrNull(source.get(strings[32]));
        node.checksum = toStringOrNull(source.get(strings[41]));
        node.createdAt = toLong(source.get(strings[4]));
        node.updatedAt = toLong(source.get(strings[34]));
        node.createdBy = toStringOrNull(source.get(strings[15]));
        Object tagsObj = source.get(strings[40]);
        if (tagsObj instanceof List) {
            node.tags = new ArrayList<>();
            for (Object t : (List<Object>) tagsObj) {
                node.tags.add(String.valueOf(t));
            }
        }
        node.description = toStringOrNull(source.get(strings[2]));
        node.collection = toStringOrNull(source.get(strings[22]));
        node.collectionDocUid = toStringOrNull(source.get(strings[46]));
        node.analysisStatus = toStringOrNull(source.get(strings[30]));
        node.version = (int) toLong(source.get(strings[10]));
        node.contentText = toStringOrNull(source.get(strings[36]));
        return node;
    }

    /**
     * Creates a minimal directory node ready to be persisted.
     *
     * @param volume    the VFS name
     * @param path      virtual path
     * @param createdBy the creating user
     * @param now       current timestamp
     * @return a directory {@code VfsNode} with a computed {@code nodeId}
     */
    public static VfsNode directory(String volume, String path, String createdBy, long now) {
        VfsNode node = new VfsNode();
        node.volume = volume;
        node.path = VfsPathUtils.normalize(path);
        node.parentPath = VfsPathUtils.getParentPath(node.path);
        node.name = VfsPathUtils.getName(node.path);
        node.nodeType = TYPE_DIRECTORY;
        node.size = 0L;
        node.createdAt = now;
        node.updatedAt = now;
        node.createdBy = createdBy;
        node.analysisStatus = strings[14];
        node.nodeId = VfsPathUtils.generateNodeId(volume, node.path);
        return node;
    }

    private static String toStringOrNull(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static long toLong(Object value) {
        if (value == null) return 0L;
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // ---------------------------------------------------------------------------
    // Getters / Setters
    // ---------------------------------------------------------------------------

    /**
     * Returns the OpenSearch document ID.
     * @return node ID
     */
    public String getNodeId() {
        return nodeId;
    }

    /**
     * Sets the OpenSearch document ID.
     * @param nodeId node ID
     */
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Returns the VFS name.
     * @return volume
     */
    public String getVolume() {
        return volume;
    }

    /**
     * Sets the VFS name.
     * @param volume volume
     */
    public void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * Returns the leaf name of this node.
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the leaf name of this node.
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the normalised virtual path of this node.
     * @return path
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the normalised virtual path.
     * @param path path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the normalised path of the parent directory.
     * @return parent path
     */
    public String getParentPath() {
        return parentPath;
    }

    /**
     * Sets the parent path.
     * @param parentPath parent path
     */
    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    /**
     * Returns the node type.
     * @return node type
     */
    public String getNodeType() {
        return nodeType;
    }

    /**
     * Sets the node type.
     * @param nodeType node type
     */
    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Returns the detected MIME type.
     * @return MIME type
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Sets the MIME type.
     * @param mimeType MIME type
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Returns the file size in bytes.
     * @return size
     */
    public long getSize() {
        return size;
    }

    /**
     * Sets the file size in bytes.
     * @param size size
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Returns the Base64-encoded raw file bytes.
     * @return content Base64
     */
    public String getContentBase64() {
        return contentBase64;
    }

    /**
     * Sets the Base64-encoded raw file bytes.
     * @param contentBase64 content Base64
     */
    public void setContentBase64(String contentBase64) {
        this.contentBase64 = contentBase64;
    }

    /**
     * Returns the content checksum.
     * @return checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * Sets the content checksum.
     * @param checksum checksum
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Returns the creation timestamp.
     * @return created-at timestamp
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Sets the creation timestamp.
     * @param createdAt created-at timestamp
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Returns the most recent update timestamp.
     * @return updated-at timestamp
     */
    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Sets the most recent update timestamp.
     * @param updatedAt updated-at timestamp
     */
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Returns the creator.
     * @return created-by value
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Sets the creator.
     * @param createdBy created-by value
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Returns the tags associated with this node.
     * @return tag list
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * Sets the tag list.
     * @param tags tag list
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Returns the editable description.
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the editable description.
     * @param description description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the managed collection name used for mirrored DalteRia indexing.
     * @return collection name
     */
    public String getCollection() {
        return collection;
    }

    /**
     * Sets the managed collection name used for mirrored DalteRia indexing.
     * @param collection collection name
     */
    public void setCollection(String collection) {
        this.collection = collection;
    }

    /**
     * Returns the mirrored collection document UID.
     * @return collection doc UID
     */
    public String getCollectionDocUid() {
        return collectionDocUid;
    }

    /**
     * Sets the mirrored collection document UID.
     * @param collectionDocUid collection doc UID
     */
    public void setCollectionDocUid(String collectionDocUid) {
        this.collectionDocUid = collectionDocUid;
    }

    /**
     * Returns the analysis status.
     * @return analysis status
     */
    public String getAnalysisStatus() {
        return analysisStatus;
    }

    /**
     * Sets the analysis status.
     * @param analysisStatus analysis status
     */
    public void setAnalysisStatus(String analysisStatus) {
        this.analysisStatus = analysisStatus;
    }

    /**
     * Returns the document version.
     * @return version
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sets the document version.
     * @param version version
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns the extracted plain-text content.
     * @return content text
     */
    public String getContentText() {
        return contentText;
    }

    /**
     * Sets the extracted plain-text content.
     * @param contentText content text
     */
    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    private static String context;

    private static final String[] strings;

    // Decodes the packed string table used for field keys and constants.
    static {
        String[] decoded = new String[49];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        setContext("");
        char chunkLength = '\t';
        int position = -1;
        int seed = 40;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 109;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 42;
                        break;
                    case 5:
                        mask = 84;
                        break;
                    default:
                        mask = 13;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\t';
            position = -1;
            seed = 52;
            lastPart = true;
        }
        strings = decoded;
        ANALYSIS_PENDING = strings[28];
        ANALYSIS_NONE = strings[45];
        ANALYSIS_INDEXED = strings[24];
        TYPE_DIRECTORY = strings[33];
        TYPE_FILE = strings[42];
        ANALYSIS_FAILED = strings[27];
    }

    public static void setContext(String value) {
        context = value;
    }

    public static String getContext() {
        return context;
    }
}
