package com.cyteto.helios.embedding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Counts document frequencies over all chunks and keeps the most frequent terms as the BM25
 * vocabulary.
 */
public class VocabularyBuilder {

  private final int maxVocabularySize;
  private final Set<String> stopwords;
  private final Map<String,Integer> documentFrequency = new HashMap<>();
  private int totalDocuments = 0;
  private long totalTokens = 0;

  public VocabularyBuilder( int maxVocabularySize, Set<String> stopwords ) {
    this.maxVocabularySize = maxVocabularySize;
    this.stopwords = stopwords;
  }

  /**
   * The one tokenizer of vocabulary and BM25: lower-cased runs of letters and digits, stopwords
   * left out.
   */
  static List<String> tokenize( String text, Set<String> stopwords ) {
    List<String> tokens = new ArrayList<>();
    for( String token : text.toLowerCase( Locale.ROOT ).split( "[^\\p{L}\\p{N}]+" ) ) {
      if( ! token.isEmpty() && ! stopwords.contains( token ) ) {
        tokens.add( token );
      }
    }
    return tokens;
  }

  public void processDocument( String text ) {
    List<String> tokens = tokenize( text, stopwords );
    totalDocuments++;
    totalTokens += tokens.size();
    for( String term : new HashSet<>( tokens ) ) {
      documentFrequency.merge( term, 1, Integer::sum );
    }
  }

  public VocabularyStats build() {
    List<Map.Entry<String,Integer>> terms = new ArrayList<>( documentFrequency.entrySet() );
    // Highest document frequency first, ties by term, so the ids do not depend on hash order.
    terms.sort( ( a, b ) -> a.getValue().equals( b.getValue() ) ? a.getKey().compareTo( b.getKey() ) : b.getValue() - a.getValue() );
    VocabularyStats stats = new VocabularyStats();
    for( int i = 0; i < Math.min( maxVocabularySize, terms.size() ); i++ ) {
      stats.addTerm( terms.get( i ).getKey(), terms.get( i ).getValue() );
    }
    stats.setTotalDocuments( totalDocuments );
    stats.setAvgDocLength( totalDocuments == 0 ? 0.0 : (double) totalTokens / totalDocuments );
    return stats;
  }
}
