/*
 * Adds developer preprocessing settings (chunk sizes, text extraction flags, metadata flags,
 * encodings and a vocabulary limit) to the inherited runtime settings, each held in a field with a
 * plain getter and setter that do no validation. ConfigLoader.loadDeveloper fills these fields
 * after its runtime pass. The two output methods override the parent's and extend its output
 * rather than repeating it. Printing calls the parent first and then appends the developer
 * sections. Parameter writing reuses the parent's protected writeParametersTo, appends its own
 * sections, and moves any operation parameters to the very end.
 */
package com.cyteto.helios.config;

import com.cyteto.helios.llmclient.LlmClientConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Extended configuration for developers.
 * Extends {@link HeliosRuntimeConfig} to inherit all shared settings and adds
 * chunking, text extraction, metadata, encoding, and vocabulary settings.
 */
public class HeliosDeveloperConfig extends HeliosRuntimeConfig {

  // ==================== Chunking Configuration ====================
  private int maxChunkTokens = 512;
  private int overlapTokens = 50;

  // ==================== Text Extraction Configuration ====================
  private boolean normalizeWhitespace = true;
  private boolean preserveParagraphs = false;
  private boolean removeControlChars = true;
  private boolean convertTablesToText = true;

  // ==================== Output Configuration ====================
  private boolean singleChunkFile = false;

  // ==================== Metadata Configuration ====================
  private boolean includePageNumbers = true;
  private boolean includeLineNumbers = true;
  private boolean includeChapterTitles = true;

  // ==================== Encoding Configuration ====================
  private String sourceCodeEncoding = "UTF-8";
  /**
   * Both encodings are stored as charset names in plain strings, and nothing here checks them
   * against the charsets available at runtime.
   */
  private String contentEncoding = "UTF-8";

  // ==================== Vocabulary Configuration ====================
  private int maxVocabularySize = 100000;

  // ==================== Chunking Getters/Setters ====================

  public int getMaxChunkTokens() {
    return maxChunkTokens;
  }

  public void setMaxChunkTokens( int maxChunkTokens ) {
    this.maxChunkTokens = maxChunkTokens;
  }

  public int getOverlapTokens() {
    return overlapTokens;
  }

  public void setOverlapTokens( int overlapTokens ) {
    this.overlapTokens = overlapTokens;
  }

  // ==================== Text Extraction Getters/Setters ====================

  public boolean isNormalizeWhitespace() {
    return normalizeWhitespace;
  }

  public void setNormalizeWhitespace( boolean normalizeWhitespace ) {
    this.normalizeWhitespace = normalizeWhitespace;
  }

  public boolean isPreserveParagraphs() {
    return preserveParagraphs;
  }

  public void setPreserveParagraphs( boolean preserveParagraphs ) {
    this.preserveParagraphs = preserveParagraphs;
  }

  public boolean isRemoveControlChars() {
    return removeControlChars;
  }

  public void setRemoveControlChars( boolean removeControlChars ) {
    this.removeControlChars = removeControlChars;
  }

  public boolean isConvertTablesToText() {
    return convertTablesToText;
  }

  public void setConvertTablesToText( boolean convertTablesToText ) {
    this.convertTablesToText = convertTablesToText;
  }

  // ==================== Output Getters/Setters ====================

  public boolean isSingleChunkFile() {
    return singleChunkFile;
  }

  public void setSingleChunkFile( boolean singleChunkFile ) {
    this.singleChunkFile = singleChunkFile;
  }

  // ==================== Metadata Getters/Setters ====================

  public boolean isIncludePageNumbers() {
    return includePageNumbers;
  }

  public void setIncludePageNumbers( boolean includePageNumbers ) {
    this.includePageNumbers = includePageNumbers;
  }

  public boolean isIncludeLineNumbers() {
    return includeLineNumbers;
  }

  public void setIncludeLineNumbers( boolean includeLineNumbers ) {
    this.includeLineNumbers = includeLineNumbers;
  }

  public boolean isIncludeChapterTitles() {
    return includeChapterTitles;
  }

  public void setIncludeChapterTitles( boolean includeChapterTitles ) {
    this.includeChapterTitles = includeChapterTitles;
  }

  // ==================== Encoding Getters/Setters ====================

  public String getSourceCodeEncoding() {
    return sourceCodeEncoding;
  }

  public void setSourceCodeEncoding( String sourceCodeEncoding ) {
    this.sourceCodeEncoding = sourceCodeEncoding;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public void setContentEncoding( String contentEncoding ) {
    this.contentEncoding = contentEncoding;
  }

  // ==================== Vocabulary Getters/Setters ====================

  public int getMaxVocabularySize() {
    return maxVocabularySize;
  }

  public void setMaxVocabularySize( int maxVocabularySize ) {
    this.maxVocabularySize = maxVocabularySize;
  }

  // ==================== Debugging ====================

  /**
   * Print all developer configuration settings including base settings to stdout.
   */
  @Override
  public void printHeliosConfig() {
    // The parent block ends with a blank line, so the developer sections follow after it, using
    // the same two-space indentation as the parent's sections.
    super.printHeliosConfig();
    System.out.println( "  Chunking:" );
    System.out.println( "    maxChunkTokens = " + maxChunkTokens );
    System.out.println( "    overlapTokens = " + overlapTokens );
    System.out.println( "  Text extraction:" );
    System.out.println( "    normalizeWhitespace = " + normalizeWhitespace );
    System.out.println( "    preserveParagraphs = " + preserveParagraphs );
    System.out.println( "    removeControlChars = " + removeControlChars );
    System.out.println( "    convertTablesToText = " + convertTablesToText );
    // The metadata and output flags and sourceCodeEncoding are printed here but are not part of
    // the parameters file written below.
    System.out.println( "  Metadata:" );
    System.out.println( "    includePageNumbers = " + includePageNumbers );
    System.out.println( "    includeLineNumbers = " + includeLineNumbers );
    System.out.println( "    includeChapterTitles = " + includeChapterTitles );
    System.out.println( "  Output:" );
    System.out.println( "    singleChunkFile = " + singleChunkFile );
    System.out.println( "  Encoding:" );
    System.out.println( "    sourceCodeEncoding = " + sourceCodeEncoding );
    System.out.println( "    contentEncoding = " + contentEncoding );
    System.out.println( "  Vocabulary:" );
    System.out.println( "    maxVocabularySize = " + maxVocabularySize );
    System.out.println();
  }

  /**
   * Write developer parameters to the given file in a sectioned key = value format.
   * Writes all base settings plus chunking, text extraction and vocabulary sections;
   * extra operation parameters come last.
   */
  @Override
  public void writeParametersFile( File file, String operation, String siteName, String collectionName,
      boolean denseOnly, LlmClientConfig chatLlmServer, Map<String, String> extraParams) throws IOException {
    // getParentFile is null for a bare file name, and such a file lands in the working directory.
    // The result of mkdirs is not checked, so a directory that cannot be created shows up as the
    // IOException from newBufferedWriter.
    File parent = file.getParentFile();
    if ( parent != null ) {
      parent.mkdirs();
    }
    // Files.newBufferedWriter with no options creates the file or truncates an existing one, so
    // each call replaces earlier parameters.
    try ( BufferedWriter w = Files.newBufferedWriter( file.toPath(), StandardCharsets.UTF_8 ) ) {
      // Passes null instead of extraParams so the parent writes no [operation] section; this
      // method writes that section after its own sections, which keeps operation parameters last,
      // as in the runtime-only file.
      writeParametersTo( w, operation, siteName, collectionName, denseOnly, chatLlmServer, null );

      // The parent's output ends right after the bm25B line with no blank line, so this newline
      // separates the [bm25] block from [chunking].
      w.write( "\n" );
      w.write( "[chunking]\n" );
      w.write( "maxChunkTokens = " + maxChunkTokens + "\n" );
      w.write( "overlapTokens = " + overlapTokens + "\n" );
      w.write( "\n" );

      w.write( "[textExtraction]\n" );
      w.write( "normalizeWhitespace = " + normalizeWhitespace + "\n" );
      w.write( "preserveParagraphs = " + preserveParagraphs + "\n" );
      w.write( "removeControlChars = " + removeControlChars + "\n" );
      w.write( "convertTablesToText = " + convertTablesToText + "\n" );
      w.write( "contentEncoding = " + contentEncoding + "\n" );
      w.write( "\n" );

      w.write( "[vocabulary]\n" );
      w.write( "maxVocabularySize = " + maxVocabularySize + "\n" );

      // A null or empty map adds nothing more, so the file then ends with the maxVocabularySize
      // line.
      if ( extraParams != null && !extraParams.isEmpty() ) {
        w.write( "\n" );
        w.write( "[operation]\n" );
        for ( Map.Entry<String, String> entry : extraParams.entrySet() ) {
          // Writes one key = value line per entry, in the map's own iteration order; keys and
          // values are written as they are, and a null value prints as the text null.
          w.write( entry.getKey() + " = " + entry.getValue() + "\n" );
        }
      }
    }
  }
}
