package com.dalteria.searchai.agents.core;

/**
     * Holds a single search result.
     */
    public class RagContextBuilder$SearchResult {
        private String title;
        private String content;
        private String url;
        private double score;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public double getScore() {
            return score;
        }

        public void setScore(double score) {
            this.score = score;
        }
    }
