/*
 * Implements a LangChain4j embedding store on one OpenSearch index, saving each embedding as a
 * document that holds the vector, optional text and an optional metadata map. The constructors
 * differ only in transport: a ready client, plain HTTP with an API key or basic credentials, or an
 * AWS-signed transport. The Builder chooses among them. addAll creates the k-NN index on first
 * use, sized to the first embedding, and bulk-indexes with a refresh wait. search runs a k-NN
 * query combined with term filters on metadata keyword fields.
 */
package com.dalteria.index.rag;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.message.BasicHeader;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.Refresh;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;
import org.opensearch.client.transport.aws.AwsSdk2Transport;
import org.opensearch.client.transport.aws.AwsSdk2TransportOptions;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.internal.Utils;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.filter.comparison.IsEqualTo;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;

/**
 * Embedding store over an OpenSearch k-NN index: each segment is one {@link Document} (vector, text, metadata);
 * searches may be restricted to documents whose metadata field filterField holds filterValue.
 */
public class SBOpensearchEmbeddingStore implements EmbeddingStore<TextSegment> {

  /**
   * Field that holds the vector in each stored document and in the k-NN mapping.
   */
  static final String VECTOR = "vector";
  /**
   * Prefix term adds to every filter field, so the store filter field lang queries
   * metadata.lang.keyword.
   */
  static final String METADATA = "metadata.";

  private final OpenSearchClient client;
  private final String indexName;
  private final String filterField;
  private final String filterValue;
  /**
   * Set once the index is known to exist or has been created. It is volatile, so other threads see
   * it and skip the locked check. It is never reset, so an index deleted later is not recreated by
   * this store.
   */
  private volatile boolean indexChecked;

  /**
   * Keeps the client as given; nothing is contacted until the first add or search.
   */
  public SBOpensearchEmbeddingStore(
      OpenSearchClient client, String indexName, String filterField, String filterValue) {
    this.client = client;
    this.indexName = indexName;
    this.filterField = filterField;
    this.filterValue = filterValue;
  }

  /** Store on serverUrl with an API key or basic authentication. */
  public SBOpensearchEmbeddingStore(String serverUrl, String apiKey, String userName, String password,
      String indexName, String filterField, String filterValue) {
    this(new OpenSearchClient(httpTransport(serverUrl, apiKey, userName, password)), indexName, filterField,
        filterValue);
  }

  /** Store on an Amazon OpenSearch domain, requests signed for serviceName in region. */
  public SBOpensearchEmbeddingStore(String serverUrl, String serviceName, String region,
      AwsSdk2TransportOptions options, String indexName, String filterField, String filterValue) {
    this(new OpenSearchClient(new AwsSdk2Transport(ApacheHttpClient.builder().build(),
        URI.create(serverUrl.contains("://") ? serverUrl : "https://" + serverUrl).getHost(), serviceName,
        Region.of(region), options)), indexName, filterField, filterValue);
  }

  private static org.opensearch.client.transport.OpenSearchTransport httpTransport(
      String serverUrl, String apiKey, String userName, String password) {
    try {
      // HttpHost.create rejects a malformed URL with URISyntaxException, which is rethrown as
      // IllegalArgumentException below.
      HttpHost host = HttpHost.create(serverUrl);
      ApacheHttpClient5TransportBuilder builder = ApacheHttpClient5TransportBuilder.builder(host);
      // An API key wins over user name and password; with neither, requests are sent without
      // credentials.
      if (!Utils.isNullOrBlank(apiKey)) {
        builder.setDefaultHeaders(new Header[] {new BasicHeader("Authorization", "ApiKey " + apiKey)});
      } else if (!Utils.isNullOrBlank(userName)) {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        // The credentials are scoped to this host only, and a null password becomes an empty one.
        credentials.setCredentials(new AuthScope(host),
            new UsernamePasswordCredentials(userName, password == null ? new char[0] : password.toCharArray()));
        builder.setHttpClientConfigCallback(b -> b.setDefaultCredentialsProvider(credentials));
      }
      return builder.build();
    } catch (java.net.URISyntaxException e) {
      throw new IllegalArgumentException("Invalid OpenSearch URL: " + serverUrl, e);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String add(Embedding embedding) {
    // Stores the embedding without a segment under a fresh random id, which is returned.
    return add(embedding, null);
  }

  @Override
  public void add(String id, Embedding embedding) {
    // Uses the caller's id; an index operation on an id that already exists replaces that
    // document.
    addAll(List.of(id), List.of(embedding), null);
  }

  @Override
  public String add(Embedding embedding, TextSegment textSegment) {
    String id = Utils.randomUUID();
    addAll(List.of(id), List.of(embedding), textSegment == null ? null : List.of(textSegment));
    return id;
  }

  @Override
  public List<String> addAll(List<Embedding> embeddings) {
    List<String> ids = generateIds(embeddings.size());
    addAll(ids, embeddings, null);
    return ids;
  }

  /** Bulk indexes the embeddings (and segments) under ids, creating the k-NN index first when missing. */
  @Override
  public void addAll(List<String> ids, List<Embedding> embeddings, List<TextSegment> embedded) {
    // Null ids or embeddings, or an empty list, do nothing. A null segment list stores every entry
    // without text or metadata.
    if (ids == null || embeddings == null || embeddings.isEmpty()) {
      return;
    }
    // Checked before any request, so three ids with two embeddings throw without writing anything.
    if (ids.size() != embeddings.size() || (embedded != null && embedded.size() != embeddings.size())) {
      throw new IllegalArgumentException("ids, embeddings and segments differ in size");
    }
    try {
      // A newly created index takes its dimension from the first embedding; later embeddings are
      // not compared against it here.
      ensureIndex(embeddings.get(0).dimension());
      // Refresh.WaitFor makes the bulk call return only once the new documents are visible to
      // search.
      BulkRequest.Builder bulk = new BulkRequest.Builder().refresh(Refresh.WaitFor);
      for (int i = 0; i < ids.size(); i++) {
        TextSegment segment = embedded == null ? null : embedded.get(i);
        Document doc = new Document(embeddings.get(i).vector(), segment == null ? null : segment.text(),
            segment == null ? null : segment.metadata().toMap());
        // Copied into a local because the lambda cannot capture the changing loop index.
        String id = ids.get(i);
        bulk.operations(op -> op.index(idx -> idx.index(indexName).id(id).document(doc)));
      }
      BulkResponse response = client.bulk(bulk.build());
      // A bulk request can partly succeed: the exception carries only the first failed item's
      // reason, and items that succeeded stay stored.
      if (response.errors()) {
        throw new IllegalStateException("Bulk indexing into " + indexName + " failed: "
            + response.items().stream().filter(item -> item.error() != null)
                .map(item -> item.error().reason()).findFirst().orElse(""));
      }
    } catch (IOException e) {
      // Wrapped unchecked because the interface methods declare no checked exceptions.
      throw new UncheckedIOException(e);
    }
  }

  private void ensureIndex(int dimension) throws IOException {
    // Fast path without locking once the index is known.
    if (indexChecked) {
      return;
    }
    synchronized (this) {
      // Checked again under the lock, so two threads racing on the first add create the index only
      // once.
      if (!indexChecked && !client.indices().exists(e -> e.index(indexName)).value()) {
        // The mapping declares only the vector, with the given dimension, and text. Metadata
        // fields are mapped dynamically, and string values then get the .keyword subfields that
        // the search filters use.
        client.indices().create(c -> c.index(indexName)
            .settings(s -> s.knn(true))
            .mappings(m -> m.properties(VECTOR, p -> p.knnVector(k -> k.dimension(dimension)))
                .properties("text", p -> p.text(t -> t))));
      }
      // Set even when the index already existed, so after one successful check later adds make no
      // exists call.
      indexChecked = true;
    }
  }

  @Override
  public void removeAll(Collection<String> ids) {
    if (ids == null || ids.isEmpty()) {
      return;
    }
    try {
      BulkRequest.Builder bulk = new BulkRequest.Builder().refresh(Refresh.WaitFor);
      // Each id becomes one delete operation; the response is not examined, so ids that do not
      // exist raise no error.
      ids.forEach(id -> bulk.operations(op -> op.delete(d -> d.index(indexName).id(id))));
      client.bulk(bulk.build());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** k-NN search; the store filter and an equality filter of the request restrict the candidates. */
  @Override
  public EmbeddingSearchResult<TextSegment> search(EmbeddingSearchRequest request) {
    List<Query> filters = new ArrayList<>();
    // The store's own filter applies only when the field is non-blank and the value is non-null.
    if (!Utils.isNullOrBlank(filterField) && filterValue != null) {
      filters.add(term(filterField + ".keyword", filterValue));
    }
    Filter filter = request.filter();
    if (filter instanceof IsEqualTo eq) {
      // Numbers match the raw metadata field and anything else its .keyword subfield.
      // IsEqualTo("year", 2020) queries metadata.year with "2020", while IsEqualTo("lang", "en")
      // queries metadata.lang.keyword.
      filters.add(term(eq.comparisonValue() instanceof Number ? eq.key() : eq.key() + ".keyword",
          String.valueOf(eq.comparisonValue())));
    } else if (filter != null) {
      // Any other filter type, such as a combination or a range comparison, is rejected before any
      // request is sent.
      throw new UnsupportedOperationException("Unsupported filter: " + filter);
    }
    try {
      // A missing index yields no matches rather than an error; unlike addAll, this check runs on
      // every search.
      if (!client.indices().exists(e -> e.index(indexName)).value()) {
        return new EmbeddingSearchResult<>(List.of());
      }
      float[] vector = request.queryEmbedding().vector();
      // Both the result size and k are maxResults; the term queries go into the bool filter
      // clause, which does not add to the score.
      SearchResponse<Document> response = client.search(s -> s.index(indexName).size(request.maxResults())
          .query(q -> q.bool(b -> b
              .must(m -> m.knn(k -> k.field(VECTOR).vector(vector).k(request.maxResults())))
              .filter(filters))), Document.class);
      List<EmbeddingMatch<TextSegment>> matches = new ArrayList<>();
      for (Hit<Document> hit : response.hits().hits()) {
        // A hit without a score counts as 0, so it is dropped whenever minScore is above 0.
        double score = hit.score() == null ? 0 : hit.score();
        // Compared with the raw score the search returns, so a minScore of 0.7 drops a hit scored
        // 0.65.
        if (score < request.minScore()) {
          continue;
        }
        Document doc = hit.source();
        // A hit without stored text gives a match with no segment; text without metadata gets an
        // empty Metadata.
        TextSegment segment = doc == null || doc.getText() == null ? null
            : TextSegment.from(doc.getText(), doc.getMetadata() == null ? new Metadata() : Metadata.from(doc.getMetadata()));
        // The OpenSearch document id becomes the match's embedding id.
        matches.add(new EmbeddingMatch<>(score, hit.id(),
            doc == null || doc.getVector() == null ? null : Embedding.from(doc.getVector()), segment));
      }
      return new EmbeddingSearchResult<>(matches);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Query term(String field, String value) {
    return Query.of(q -> q.term(t -> t.field(METADATA + field).value(FieldValue.of(value))));
  }

  /**
   * Collects settings for one of the three constructors; setters only record values and return the
   * builder, and nothing is checked until build.
   */
  public static class Builder {
    private String serverUrl;
    private String apiKey;
    private String userName;
    private String password;
    private String serviceName;
    private String region;
    private AwsSdk2TransportOptions options;
    /**
     * Starts as the name derived in the static block below, which has already run by the time any
     * Builder is created.
     */
    private String indexName = defaultIndexName;
    private OpenSearchClient openSearchClient;
    private String filterField;
    private String filterValue;
    private static final String defaultIndexName;

    // Decodes the obfuscated default index name.
    static {
      // Each char is XORed with 4 XOR a key picked by its position modulo 7, and the interned
      // result becomes the default index name.
      char[] chars = "".toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int key;
        switch (index % 7) {
          case 0:
            key = 68;
            break;
          case 1:
            key = 99;
            break;
          case 2:
            key = 75;
            break;
          case 3:
            key = 53;
            break;
          case 4:
            key = 112;
            break;
          case 5:
            key = 43;
            break;
          default:
            key = 78;
            break;
        }
        chars[index] = (char) (chars[index] ^ (4 ^ key));
      }
      defaultIndexName = new String(chars).intern();
    }

    public Builder filterField(String filterField) {
      this.filterField = filterField;
      return this;
    }

    public Builder filterValue(String filterValue) {
      this.filterValue = filterValue;
      return this;
    }

    public Builder serverUrl(String serverUrl) {
      this.serverUrl = serverUrl;
      return this;
    }

    public Builder apiKey(String apiKey) {
      this.apiKey = apiKey;
      return this;
    }

    public Builder userName(String userName) {
      this.userName = userName;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    public Builder serviceName(String serviceName) {
      this.serviceName = serviceName;
      return this;
    }

    public Builder region(String region) {
      this.region = region;
      return this;
    }

    public Builder options(AwsSdk2TransportOptions options) {
      this.options = options;
      return this;
    }

    public Builder indexName(String indexName) {
      this.indexName = indexName;
      return this;
    }

    public Builder openSearchClient(OpenSearchClient openSearchClient) {
      this.openSearchClient = openSearchClient;
      return this;
    }

    public SBOpensearchEmbeddingStore build() {
      // A supplied client takes precedence, and every connection setting is ignored.
      if (this.openSearchClient != null) {
        return new SBOpensearchEmbeddingStore(
            openSearchClient, this.indexName, this.filterField, this.filterValue);
      } else if (Utils.isNullOrBlank(this.serviceName) || Utils.isNullOrBlank(this.region)) {
        return new SBOpensearchEmbeddingStore(
            this.serverUrl,
            this.apiKey,
            this.userName,
            this.password,
            this.indexName,
            this.filterField,
            this.filterValue);
      } else {
        // With a service name and a region but no options, build still falls back to the plain
        // HTTP transport and ignores both. Only when options are also set is the AWS-signed
        // transport built.
        return this.options == null
            ? new SBOpensearchEmbeddingStore(
                this.serverUrl,
                this.apiKey,
                this.userName,
                this.password,
                this.indexName,
                this.filterField,
                this.filterValue)
            : new SBOpensearchEmbeddingStore(
                this.serverUrl,
                this.serviceName,
                this.region,
                this.options,
                this.indexName,
                this.filterField,
                this.filterValue);
      }
    }
  }
}
