/*
 * Holds the corpus statistics a BM25 scorer needs: a term-to-id dictionary kept in both
 * directions, the document frequency of each id, the number of documents and the average document
 * length. Terms are registered through addTerm, which hands out ids in insertion order, while the
 * two totals are set separately; calculateIdf depends on both. save and load write and read every
 * field as JSON through Gson.
 */
package com.cyteto.helios.embedding;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable vocabulary statistics for BM25
 */
public class VocabularyStats {

  /**
   * addTerm keeps this map and idToTerm as inverses of each other.
   */
  private Map<String,Integer> termToId = new HashMap<>();
  private Map<Integer,String> idToTerm = new HashMap<>();
  private Map<Integer,Integer> documentFrequency = new HashMap<>();
  private int totalDocuments = 0;
  private double avgDocLength = 0.0;

  public VocabularyStats() {
  }

  // Getters

  public int getTermId( String term ) {
    // Returns -1 for an unknown term, which can never be a real id because ids start at 0.
    return termToId.getOrDefault( term, -1 );
  }

  public String getTerm( int id ) {
    return idToTerm.get( id );
  }

  public int getDocumentFrequency( int termId ) {
    // Unknown ids report 0, which calculateIdf turns into an IDF of 0.
    return documentFrequency.getOrDefault( termId, 0 );
  }

  public int getTotalDocuments() {
    return totalDocuments;
  }

  public double getAvgDocLength() {
    return avgDocLength;
  }

  public int getVocabularySize() {
    return termToId.size();
  }

  // Setters

  public void setTotalDocuments( int total ) {
    this.totalDocuments = total;
  }

  public void setAvgDocLength( double avg ) {
    this.avgDocLength = avg;
  }

  public void addTerm( String term, int df ) {
    // The new id is the current dictionary size, so distinct terms added in order receive ids 0,
    // 1, 2 and so on.
    int id = termToId.size();
    termToId.put( term, id );
    idToTerm.put( id, term );
    documentFrequency.put( id, df );
  }

  /**
   * Calculate IDF for a term
   */
  public double calculateIdf( int termId ) {
    int df = getDocumentFrequency( termId );
    if( df == 0 ) {
      return 0.0;
    }
    // BM25 IDF with 1 added inside the log, which keeps it positive while df does not exceed
    // totalDocuments; with 10 documents and df 2 it gives ln(8.5 / 2.5 + 1) = ln 4.4, about 1.48.
    return Math.log( ( totalDocuments - df + 0.5 ) / ( df + 0.5 ) + 1.0 );
  }

  /**
   * Save to disk
   */
  public void save( String filepath ) throws IOException {
    save( filepath, false );
  }

  /**
   * Save to disk with optional pretty printing
   */
  public void save( String filepath, boolean pretty ) throws IOException {
    Gson gson;
    if( pretty ) {
      gson = new GsonBuilder().setPrettyPrinting().create();
    } else {
      gson = new Gson();
    }
    // The file is created or overwritten; Gson writes the fields reflectively, and the integer map
    // keys appear as JSON strings.
    try( Writer writer = Files.newBufferedWriter( Paths.get( filepath ), StandardCharsets.UTF_8 ) ) {
      gson.toJson( this, writer );
    }
  }

  /**
   * Load from disk
   */
  public static VocabularyStats load( String filepath ) throws IOException {
    Gson gson = new Gson();
    try( Reader reader = Files.newBufferedReader( Paths.get( filepath ), StandardCharsets.UTF_8 ) ) {
      // Gson turns the string keys back into Integer keys when it rebuilds the maps.
      return gson.fromJson( reader, VocabularyStats.class );
    }
  }
}
