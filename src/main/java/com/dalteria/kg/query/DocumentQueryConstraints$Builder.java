package com.dalteria.kg.query;

import java.util.ArrayList;
import java.util.List;

public class DocumentQueryConstraints$Builder {
    private List<String> searchTerms = new ArrayList<>();
    private List<String> requiredTerms = new ArrayList<>();
    private List<String> excludeTerms = new ArrayList<>();
    private List<String> topics = new ArrayList<>();
    private String domain;
    private String subDomain;
    private DocumentQueryConstraints$DocumentType documentType;
    private List<String> documentTypes = new ArrayList<>();
    private List<String> fileFormats = new ArrayList<>();
    private String author;
    private List<String> authors = new ArrayList<>();
    private String source;
    private List<String> sources = new ArrayList<>();
    private String department;
    private DocumentQueryConstraints$DateRange dateRange;
    private DocumentQueryConstraints$TemporalContext temporalContext = DocumentQueryConstraints$TemporalContext.ANY;
    private List<DocumentQueryConstraints$EntityMention> entities = new ArrayList<>();
    private String focusEntity;
    private List<String> sections = new ArrayList<>();
    private List<String> headings = new ArrayList<>();
    private String language;
    private String locale;
    private DocumentQueryConstraints$QueryIntent intent = DocumentQueryConstraints$QueryIntent.INFORMATIONAL;
    private DocumentQueryConstraints$DocumentQueryType queryType = DocumentQueryConstraints$DocumentQueryType.GENERAL;
    private List<DocumentQueryConstraints$InferredConstraint> inferredConstraints = new ArrayList<>();
    private DocumentQueryConstraints$SortPreference sortBy = DocumentQueryConstraints$SortPreference.RELEVANCE;
    private String sortOrder = "";
    private String originalQuery;
    private String normalizedQuery;
    private Double confidence = 0.5;

    public DocumentQueryConstraints$Builder searchTerms(List<String> searchTerms) {
        this.searchTerms = searchTerms != null ? searchTerms : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder requiredTerms(List<String> requiredTerms) {
        this.requiredTerms = requiredTerms != null ? requiredTerms : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder excludeTerms(List<String> excludeTerms) {
        this.excludeTerms = excludeTerms != null ? excludeTerms : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder topics(List<String> topics) {
        this.topics = topics != null ? topics : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder domain(String domain) {
        this.domain = domain;
        return this;
    }

    public DocumentQueryConstraints$Builder subDomain(String subDomain) {
        this.subDomain = subDomain;
        return this;
    }

    public DocumentQueryConstraints$Builder documentType(DocumentQueryConstraints$DocumentType documentType) {
        this.documentType = documentType;
        return this;
    }

    public DocumentQueryConstraints$Builder documentTypes(List<String> documentTypes) {
        this.documentTypes = documentTypes != null ? documentTypes : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder fileFormats(List<String> fileFormats) {
        this.fileFormats = fileFormats != null ? fileFormats : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder author(String author) {
        this.author = author;
        return this;
    }

    public DocumentQueryConstraints$Builder authors(List<String> authors) {
        this.authors = authors != null ? authors : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder source(String source) {
        this.source = source;
        return this;
    }

    public DocumentQueryConstraints$Builder sources(List<String> sources) {
        this.sources = sources != null ? sources : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder department(String department) {
        this.department = department;
        return this;
    }

    public DocumentQueryConstraints$Builder dateRange(DocumentQueryConstraints$DateRange dateRange) {
        this.dateRange = dateRange;
        return this;
    }

    public DocumentQueryConstraints$Builder temporalContext(DocumentQueryConstraints$TemporalContext temporalContext) {
        this.temporalContext = temporalContext != null ? temporalContext : DocumentQueryConstraints$TemporalContext.ANY;
        return this;
    }

    public DocumentQueryConstraints$Builder entities(List<DocumentQueryConstraints$EntityMention> entities) {
        this.entities = entities != null ? entities : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder focusEntity(String focusEntity) {
        this.focusEntity = focusEntity;
        return this;
    }

    public DocumentQueryConstraints$Builder sections(List<String> sections) {
        this.sections = sections != null ? sections : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder headings(List<String> headings) {
        this.headings = headings != null ? headings : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder language(String language) {
        this.language = language;
        return this;
    }

    public DocumentQueryConstraints$Builder locale(String locale) {
        this.locale = locale;
        return this;
    }

    public DocumentQueryConstraints$Builder intent(DocumentQueryConstraints$QueryIntent intent) {
        this.intent = intent != null ? intent : DocumentQueryConstraints$QueryIntent.INFORMATIONAL;
        return this;
    }

    public DocumentQueryConstraints$Builder queryType(DocumentQueryConstraints$DocumentQueryType queryType) {
        this.queryType = queryType != null ? queryType : DocumentQueryConstraints$DocumentQueryType.GENERAL;
        return this;
    }

    public DocumentQueryConstraints$Builder inferredConstraints(List<DocumentQueryConstraints$InferredConstraint> inferredConstraints) {
        this.inferredConstraints = inferredConstraints != null ? inferredConstraints : new ArrayList<>();
        return this;
    }

    public DocumentQueryConstraints$Builder sortBy(DocumentQueryConstraints$SortPreference sortBy) {
        this.sortBy = sortBy != null ? sortBy : DocumentQueryConstraints$SortPreference.RELEVANCE;
        return this;
    }

    public DocumentQueryConstraints$Builder sortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public DocumentQueryConstraints$Builder originalQuery(String originalQuery) {
        this.originalQuery = originalQuery;
        return this;
    }

    public DocumentQueryConstraints$Builder normalizedQuery(String normalizedQuery) {
        this.normalizedQuery = normalizedQuery;
        return this;
    }

    public DocumentQueryConstraints$Builder confidence(Double confidence) {
        this.confidence = confidence != null ? confidence : 0.5;
        return this;
    }

    public DocumentQueryConstraints build() {
        return new DocumentQueryConstraints(
            searchTerms,
            requiredTerms,
            excludeTerms,
            topics,
            domain,
            subDomain,
            documentType,
            documentTypes,
            fileFormats,
            author,
            authors,
            source,
            sources,
            department,
            dateRange,
            temporalContext,
            entities,
            focusEntity,
            sections,
            headings,
            language,
            locale,
            intent,
            queryType,
            inferredConstraints,
            sortBy,
            sortOrder,
            originalQuery,
            normalizedQuery,
            confidence
        );
    }
}
