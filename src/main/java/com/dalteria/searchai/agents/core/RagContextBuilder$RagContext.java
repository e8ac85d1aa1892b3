package com.dalteria.searchai.agents.core;

import java.util.ArrayList;
import java.util.List;

/**
     * Holds the complete RAG context for a query.
     */
    public class RagContextBuilder$RagContext {
        private String query;
        private List<String> collections;
        private List<RagContextBuilder$SearchResult> searchResults = new ArrayList<>();
        private List<String> kgFacts = new ArrayList<>();

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * Get the list of collections for this context.
         *
         * @return List of collection names/IDs
         */
        public List<String> getCollections() {
            return collections;
        }

        public void setCollections(List<String> collections) {
            this.collections = collections;
        }

        /**
         * Get the first collection.
         *
         * @return The first collection name/ID, or null if no collections configured
         */
        public String getCollection() {
            if (collections != null && !collections.isEmpty()) {
                return collections.get(0);
            }
            return null;
        }

        public List<RagContextBuilder$SearchResult> getSearchResults() {
            return searchResults;
        }

        public void setSearchResults(List<RagContextBuilder$SearchResult> results) {
            this.searchResults = results;
        }

        public List<String> getKgFacts() {
            return kgFacts;
        }

        public void setKgFacts(List<String> facts) {
            this.kgFacts = facts;
        }

        public boolean hasContext() {
            return !searchResults.isEmpty() || !kgFacts.isEmpty();
        }
    }
