/*
 * Holds the tunable settings for chunking, text cleanup, embedding, vector storage and BM25
 * scoring, each starting from a default that a setter may replace. Only the two directory setters
 * rewrite their input, expanding placeholders from system properties or environment variables.
 * Per-site paths are built by appending the site name to those directories. The vector database
 * choice decides the collection name and which lines go into the parameters file.
 * printHeliosConfig echoes most settings to standard output, and writeParametersFile records the
 * settings for one operation as a sectioned text file.
 */
package com.cyteto.helios.config;

import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.site.SiteConfig;

import java.io.File;

import org.apache.commons.text.StringSubstitutor;

public class HeliosConfig {

    /**
     * The setters store token counts unchecked, so nothing here keeps minChunkTokens at or below
     * maxChunkTokens, or overlapTokens below either of them.
     */
    private int maxChunkTokens = 512;

    private int minChunkTokens = 256;

    private int overlapTokens = 50;

    private boolean normalizeWhitespace = true;

    private boolean preserveParagraphs = true;

    private boolean removeControlChars = true;

    private boolean convertTablesToText = true;

    private boolean singleChunkFile = false;

    private boolean includePageNumbers = true;
    private boolean includeLineNumbers = true;
    private boolean includeChapterTitles = true;

    /**
     * The initializer runs for each instance, so every HeliosConfig gets its own LlmClientConfig.
     * setEmbeddingServer may later store null, and the print and write methods print "null" for
     * its URL and model in that case.
     */
    private LlmClientConfig embeddingServer = defaultEmbeddingServer();

    /**
     * Builds the default embedding endpoint from a URL and a model name; no other LlmClientConfig
     * fields are set here.
     */
    private static LlmClientConfig defaultEmbeddingServer() {
        LlmClientConfig server = new LlmClientConfig();
        server.setUrl("http://localhost:11434/api/embed");
        server.setModel("nomic-embed-text");
        return server;
    }

    /**
     * The value is matched only by exact, case-sensitive string: "jvector" in getCollectionName
     * and "qdrant" in writeParametersFile. Any other value falls through to neither special case.
     */
    private String vectorDatabase = "qdrant";
    private String qdrantUrl = "http://localhost:6333";
    private int contextWindow = 5;

    private String sourceCodeEncoding = "UTF-8";
    private String contentEncoding = "UTF-8";
    private String language = "en";

    /**
     * bm25K1 sets how quickly repeated terms stop adding to a BM25 score, and bm25B sets how
     * strongly scores are normalized by document length (0 means none, 1 means full).
     */
    private double bm25K1 = 1.5;
    private double bm25B = 0.75;
    private int maxVocabularySize = 100000;

    /**
     * The defaults for dataDir and tempDir are stored as written. Only values passed to setDataDir
     * and setTempDir go through substitute.
     */
    private String dataDir = "data/helios/sites";

    private String tempDir = "data/helios/work";

    public int getMaxChunkTokens() {
        return maxChunkTokens;
    }

    public void setMaxChunkTokens( int maxChunkTokens ) {
        this.maxChunkTokens = maxChunkTokens;
    }

    public int getMinChunkTokens() {
        return minChunkTokens;
    }

    public void setMinChunkTokens( int minChunkTokens ) {
        this.minChunkTokens = minChunkTokens;
    }

    public int getOverlapTokens() {
        return overlapTokens;
    }

    public void setOverlapTokens( final int overlapTokens ) {
        this.overlapTokens = overlapTokens;
    }


    public boolean isNormalizeWhitespace() {
        return normalizeWhitespace;
    }

    public void setNormalizeWhitespace( final boolean normalizeWhitespace ) {
        this.normalizeWhitespace = normalizeWhitespace;
    }


    public boolean isRemoveControlChars() {
        return removeControlChars;
    }

    public void setRemoveControlChars( final boolean removeControlChars ) {
        this.removeControlChars = removeControlChars;
    }


    public boolean isConvertTablesToText() {
        return convertTablesToText;
    }

    public void setConvertTablesToText( final boolean convertTablesToText ) {
        this.convertTablesToText = convertTablesToText;
    }


    public boolean isPreserveParagraphs() {
        return preserveParagraphs;
    }

    public void setPreserveParagraphs( final boolean preserveParagraphs ) {
        this.preserveParagraphs = preserveParagraphs;
    }


    public boolean isSingleChunkFile() {
        return singleChunkFile;
    }

    public void setSingleChunkFile( final boolean singleChunkFile ) {
        this.singleChunkFile = singleChunkFile;
    }

    public boolean isIncludePageNumbers() {
        return includePageNumbers;
    }

    public void setIncludePageNumbers(boolean includePageNumbers) {
        this.includePageNumbers = includePageNumbers;
    }

    public boolean isIncludeLineNumbers() {
        return includeLineNumbers;
    }

    public void setIncludeLineNumbers(boolean includeLineNumbers) {
        this.includeLineNumbers = includeLineNumbers;
    }

    public boolean isIncludeChapterTitles() {
        return includeChapterTitles;
    }

    public void setIncludeChapterTitles(boolean includeChapterTitles) {
        this.includeChapterTitles = includeChapterTitles;
    }

    public LlmClientConfig getEmbeddingServer() {
        return embeddingServer;
    }

    public void setEmbeddingServer( final LlmClientConfig embeddingServer ) {
        this.embeddingServer = embeddingServer;
    }

    public String getVectorDatabase() {
        return vectorDatabase;
    }

    public void setVectorDatabase(String vectorDatabase) {
        this.vectorDatabase = vectorDatabase;
    }

    public String getQdrantUrl() {
        return qdrantUrl;
    }

    public void setQdrantUrl(String qdrantUrl) {
        this.qdrantUrl = qdrantUrl;
    }

    /**
     * Picks the collection name from the backend. With "jvector" it always returns "collection"
     * and never touches siteConfig. Otherwise it returns the site name, for example "manual" for a
     * site named manual, and a null siteConfig then throws NullPointerException.
     */
    public String getCollectionName( SiteConfig siteConfig ) {
        return "jvector".equals(vectorDatabase) ? "collection" : siteConfig.getName();
    }

    /**
     * Not site-specific: with the default dataDir this gives "data/helios/sites/jvector", beside
     * the per-site folders rather than inside one.
     */
    public String getJvectorDataDir() {
        return dataDir + "/jvector";
    }

    public int getContextWindow() {
        return contextWindow;
    }

    public void setContextWindow(int contextWindow) {
        this.contextWindow = contextWindow;
    }


    public String getLanguage() {
        return language;
    }

    public void setLanguage( final String language ) {
        this.language = language;
    }


    public double getBm25K1() {
        return bm25K1;
    }

    public void setBm25K1( final double bm25K1 ) {
        this.bm25K1 = bm25K1;
    }


    public double getBm25B() {
        return bm25B;
    }

    public void setBm25B( final double bm25B ) {
        this.bm25B = bm25B;
    }


    public int getMaxVocabularySize() {
        return maxVocabularySize;
    }

    public void setMaxVocabularySize( final int maxVocabularySize ) {
        this.maxVocabularySize = maxVocabularySize;
    }


    public String getSourceCodeEncoding() {
        return sourceCodeEncoding;
    }

    public void setSourceCodeEncoding(String sourceCodeEncoding) {
        this.sourceCodeEncoding = sourceCodeEncoding;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding( final String contentEncoding ) {
        this.contentEncoding = contentEncoding;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir( final String dataDir ) {
        // The path is expanded once, at set time. Later changes to properties or the environment
        // do not alter the stored path.
        this.dataDir = substitute( dataDir );
    }

    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir( final String tempDir ) {
        this.tempDir = substitute( tempDir );
    }

    /**
     * Null input returns null, so setting a null path stores null. StringSubstitutor replaces each
     * ${name}, checking the system property first and then the environment variable of that name.
     * For example, "${HOME}/helios" with no HOME property but HOME=/srv in the environment yields
     * "/srv/helios". A name found in neither is left as ${name} in the result.
     */
    private static String substitute( final String value ) {
        if ( value == null ) return null;
        return new StringSubstitutor( key -> {
            final String v = System.getProperty( key );
            return v != null ? v : System.getenv( key );
        } ).replace( value );
    }

    /**
     * Plain concatenation with "/", without normalization: dataDir "data/helios/sites" and site
     * "manual" give "data/helios/sites/manual". A trailing slash on dataDir produces a doubled
     * slash.
     */
    public String getSiteDataDir(final String siteName) {
        return dataDir + "/" + siteName;
    }

    public String getSiteTempDir(final String siteName) {
        return tempDir + "/" + siteName;
    }


    /**
     * Builds on getSiteDataDir, so with the defaults site "manual" maps to
     * "data/helios/sites/manual/jvector".
     */
    public String getSiteJvectorDataDir( final String siteName ) {
        return getSiteDataDir( siteName ) + "/jvector";
    }

    /**
     * The SiteConfig overloads only pass getName() to the String versions, so both forms always
     * produce the same paths. A null siteConfig throws before any path is built.
     */
    public String getSiteDataDir( final SiteConfig siteConfig ) {
        return getSiteDataDir( siteConfig.getName() );
    }

    public String getSiteTempDir( final SiteConfig siteConfig ) {
        return getSiteTempDir( siteConfig.getName() );
    }

    public String getSiteJvectorDataDir( final SiteConfig siteConfig ) {
        return getSiteJvectorDataDir( siteConfig.getName() );
    }

    /**
     * Prints a subset for a human reader. minChunkTokens, contextWindow, language and the BM25
     * values appear only in the file that writeParametersFile produces.
     */
    public void printHeliosConfig() {
        System.out.println("HeliosConfig settings:");
        System.out.println("  Chunking:");
        System.out.println("    maxChunkTokens = " + maxChunkTokens);
        System.out.println("    overlapTokens = " + overlapTokens);
        System.out.println("  Text extraction:");
        System.out.println("    normalizeWhitespace = " + normalizeWhitespace);
        System.out.println("    preserveParagraphs = " + preserveParagraphs);
        System.out.println("    removeControlChars = " + removeControlChars);
        System.out.println("    convertTablesToText = " + convertTablesToText);
        System.out.println("  Metadata:");
        System.out.println("    includePageNumbers = " + includePageNumbers);
        System.out.println("    includeLineNumbers = " + includeLineNumbers);
        System.out.println("    includeChapterTitles = " + includeChapterTitles);
        System.out.println("  Output:");
        System.out.println("    singleChunkFile = " + singleChunkFile);
        System.out.println("  Directories:");
        System.out.println("    dataDir = " + dataDir);
        System.out.println("    tempDir = " + tempDir);
        System.out.println("  Embedding:");
        System.out.println("    embeddingUrl = " + (embeddingServer != null ? embeddingServer.getUrl() : null));
        System.out.println("    embeddingModel = " + (embeddingServer != null ? embeddingServer.getModel() : null));
        System.out.println("  Vector Database:");
        System.out.println("    vectorDatabase = " + vectorDatabase);
        System.out.println("    qdrantUrl = " + qdrantUrl);
        System.out.println("    jvectorDataDir = " + getJvectorDataDir());
        System.out.println("  Source Code:");
        System.out.println("    sourceCodeEncoding = " + sourceCodeEncoding);
        System.out.println("  Content:");
        System.out.println("    contentEncoding = " + contentEncoding);
        System.out.println();
    }

    /**
     * Writes a snapshot of the current settings plus the caller's operation details. The file is
     * UTF-8 whatever contentEncoding says, and an existing file is truncated and overwritten.
     */
    public void writeParametersFile( final File file,
            final String operation,
            final String siteName,
            final String collectionName,
            final boolean denseOnly,
            final LlmClientConfig chatLlmServer,
            final java.util.Map<String, String> extraParams ) throws java.io.IOException {
        // The mkdirs result is ignored, so a directory that cannot be created surfaces as an
        // IOException when the writer opens. A file with no parent path makes getParentFile return
        // null, and this line then throws NullPointerException.
        file.getParentFile().mkdirs();
        // try-with-resources flushes and closes the writer even if a write fails, and that
        // IOException propagates to the caller.
        try ( final java.io.BufferedWriter w =
                  java.nio.file.Files.newBufferedWriter( file.toPath(),
                      java.nio.charset.StandardCharsets.UTF_8 ) ) {
            w.write( "# helios parameters\n" );
            w.write( "# operation: " + operation + "\n" );
            // The timestamp uses local time in ISO form without a zone offset, so files written in
            // different zones cannot be ordered by this line alone.
            w.write( "# timestamp: " +
                java.time.LocalDateTime.now().format(
                    java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME ) + "\n" );
            w.write( "\n" );
            w.write( "[site]\n" );
            w.write( "name = " + siteName + "\n" );
            w.write( "collection = " + collectionName + "\n" );
            w.write( "\n" );
            w.write( "[directories]\n" );
            w.write( "dataDir = " + dataDir + "\n" );
            w.write( "tempDir = " + tempDir + "\n" );
            w.write( "\n" );
            w.write( "[embedding]\n" );
            w.write( "embeddingUrl = " + (embeddingServer != null ? embeddingServer.getUrl() : null) + "\n" );
            w.write( "embeddingModel = " + (embeddingServer != null ? embeddingServer.getModel() : null) + "\n" );
            w.write( "\n" );
            w.write( "[vectorDatabase]\n" );
            w.write( "vectorDatabase = " + vectorDatabase + "\n" );
            // qdrantUrl is recorded only when the backend is exactly "qdrant". With "jvector" the
            // section holds just the backend name.
            if ( "qdrant".equals( vectorDatabase ) ) {
                w.write( "qdrantUrl = " + qdrantUrl + "\n" );
            }
            w.write( "\n" );
            // The [llm] section, including its trailing blank line, appears only when a chat
            // server is supplied. Passing null leaves no trace of it in the file.
            if ( chatLlmServer != null ) {
                w.write( "[llm]\n" );
                w.write( "llmUrl = " + chatLlmServer.getUrl() + "\n" );
                w.write( "llmModel = " + chatLlmServer.getModel() + "\n" );
                w.write( "\n" );
            }
            w.write( "[chunking]\n" );
            w.write( "maxChunkTokens = " + maxChunkTokens + "\n" );
            w.write( "minChunkTokens = " + minChunkTokens + "\n" );
            w.write( "overlapTokens = " + overlapTokens + "\n" );
            w.write( "\n" );
            w.write( "[textExtraction]\n" );
            w.write( "normalizeWhitespace = " + normalizeWhitespace + "\n" );
            w.write( "preserveParagraphs = " + preserveParagraphs + "\n" );
            w.write( "removeControlChars = " + removeControlChars + "\n" );
            w.write( "convertTablesToText = " + convertTablesToText + "\n" );
            w.write( "contentEncoding = " + contentEncoding + "\n" );
            w.write( "\n" );
            w.write( "[rag]\n" );
            w.write( "contextWindow = " + contextWindow + "\n" );
            w.write( "denseOnly = " + denseOnly + "\n" );
            w.write( "\n" );
            w.write( "[bm25]\n" );
            w.write( "language = " + language + "\n" );
            w.write( "bm25K1 = " + bm25K1 + "\n" );
            w.write( "bm25B = " + bm25B + "\n" );
            w.write( "maxVocabularySize = " + maxVocabularySize + "\n" );
            // A null or empty map omits the [operation] section entirely. Entries are written in
            // the map's own iteration order, and keys and values are not escaped, so a value
            // containing a newline spills onto following lines.
            if ( extraParams != null && !extraParams.isEmpty() ) {
                w.write( "\n" );
                w.write( "[operation]\n" );
                for ( final java.util.Map.Entry<String, String> entry : extraParams.entrySet() ) {
                    w.write( entry.getKey() + " = " + entry.getValue() + "\n" );
                }
            }
        }
    }
}
