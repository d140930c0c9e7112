/*
 * Immutable holder for one ranked search hit: a combined score, optional dense and sparse scores,
 * the chunk text and where it came from. Instances can only be made through the nested Builder,
 * whose setters chain and whose build() hands itself to the private constructor to copy each
 * field. Any field never set stays null, except score, which stays 0.0.
 */
package com.cyteto.helios.api;

/**
 * Result of a document search.
 */
public class SearchResult {

    /**
     * Combined relevance score. Being primitive, it is 0.0 when the builder never sets it.
     */
    private final double score;
    /**
     * Null when no per-signal score was supplied. Search leaves it null in dense-only mode, and
     * also when the point ID is absent from the separately fetched score map.
     */
    private final Double denseScore;
    private final Double sparseScore;
    private final String text;
    private final String documentName;
    private final String sourceUrl;
    private final String chunkId;
    /**
     * Boxed, like lineNumber, so that a missing payload value stays null instead of reading as 0.
     */
    private final Integer sequenceNumber;
    private final String chapterTitle;
    private final Integer lineNumber;

    /**
     * Copies the builder's current values. Later setter calls on the same builder do not change
     * this already built result.
     */
    private SearchResult(Builder builder) {
        this.score = builder.score;
        this.denseScore = builder.denseScore;
        this.sparseScore = builder.sparseScore;
        this.text = builder.text;
        this.documentName = builder.documentName;
        this.sourceUrl = builder.sourceUrl;
        this.chunkId = builder.chunkId;
        this.sequenceNumber = builder.sequenceNumber;
        this.chapterTitle = builder.chapterTitle;
        this.lineNumber = builder.lineNumber;
    }

    public double getScore() {
        return score;
    }

    public Double getDenseScore() {
        return denseScore;
    }

    public Double getSparseScore() {
        return sparseScore;
    }

    public String getText() {
        return text;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getChunkId() {
        return chunkId;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    @Override
    public String toString() {
        // Long text is cut to its first 50 characters plus "...": an 80-character text prints 53
        // characters. Null text prints as null. The URL, chunk ID and sub-scores are left out.
        return "SearchResult{" +
                "score=" + score +
                ", documentName='" + documentName + '\'' +
                ", text='" + (text != null && text.length() > 50 ? text.substring(0, 50) + "..." : text) + '\'' +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each build() snapshots the current settings into a new result, so one builder can produce
     * several results.
     */
    public static class Builder {
        private double score;
        private Double denseScore;
        private Double sparseScore;
        private String text;
        private String documentName;
        private String sourceUrl;
        private String chunkId;
        private Integer sequenceNumber;
        private String chapterTitle;
        private Integer lineNumber;

        public Builder score(double score) {
            this.score = score;
            return this;
        }

        /**
         * Accepts null. Search passes it directly from a map lookup that misses when the point was
         * not in the score results.
         */
        public Builder denseScore(Double denseScore) {
            this.denseScore = denseScore;
            return this;
        }

        public Builder sparseScore(Double sparseScore) {
            this.sparseScore = sparseScore;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder documentName(String documentName) {
            this.documentName = documentName;
            return this;
        }

        public Builder sourceUrl(String sourceUrl) {
            this.sourceUrl = sourceUrl;
            return this;
        }

        public Builder chunkId(String chunkId) {
            this.chunkId = chunkId;
            return this;
        }

        public Builder sequenceNumber(Integer sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder chapterTitle(String chapterTitle) {
            this.chapterTitle = chapterTitle;
            return this;
        }

        public Builder lineNumber(Integer lineNumber) {
            this.lineNumber = lineNumber;
            return this;
        }

        /**
         * No field is validated or required before building.
         */
        public SearchResult build() {
            return new SearchResult(this);
        }
    }
}
