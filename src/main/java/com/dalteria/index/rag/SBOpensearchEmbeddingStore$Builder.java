package com.dalteria.index.rag;

import dev.langchain4j.internal.Utils;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.transport.aws.AwsSdk2TransportOptions;

public class SBOpensearchEmbeddingStore$Builder {
  private String serverUrl;
  private String apiKey;
  private String userName;
  private String password;
  private String serviceName;
  private String region;
  private AwsSdk2TransportOptions options;
  private String indexName = defaultIndexName;
  private OpenSearchClient openSearchClient;
  private String filterField;
  private String filterValue;
  private static final String defaultIndexName;

  // Decodes the obfuscated default index name.
  static {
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

  public SBOpensearchEmbeddingStore$Builder filterField(String filterField) {
    this.filterField = filterField;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder filterValue(String filterValue) {
    this.filterValue = filterValue;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder serverUrl(String serverUrl) {
    this.serverUrl = serverUrl;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder apiKey(String apiKey) {
    this.apiKey = apiKey;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder userName(String userName) {
    this.userName = userName;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder password(String password) {
    this.password = password;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder serviceName(String serviceName) {
    this.serviceName = serviceName;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder region(String region) {
    this.region = region;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder options(AwsSdk2TransportOptions options) {
    this.options = options;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder indexName(String indexName) {
    this.indexName = indexName;
    return this;
  }

  public SBOpensearchEmbeddingStore$Builder openSearchClient(OpenSearchClient openSearchClient) {
    this.openSearchClient = openSearchClient;
    return this;
  }

  public SBOpensearchEmbeddingStore build() {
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
