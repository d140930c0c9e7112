/*
 * Weights the terms of a text against a fixed vocabulary with the BM25 formula and returns them as
 * a sparse vector with ascending term ids. Tokens come from VocabularyBuilder.tokenize, so chunks
 * and queries map their terms to the same ids.
 */
package com.cyteto.helios.embedding;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds BM25 sparse vectors over a fixed vocabulary, for chunks and queries alike.
 */
public class BM25Service {

  private final VocabularyStats stats;
  private final double k1;
  private final double b;
  private final Set<String> stopwords;

  /**
   * Query side: k1 1.5, b 0.75 and no stopwords (they are never in the vocabulary).
   */
  public BM25Service( VocabularyStats stats ) {
    this( stats, 1.5, 0.75, Collections.emptySet() );
  }

  public BM25Service( VocabularyStats stats, double k1, double b, Set<String> stopwords ) {
    this.stats = stats;
    this.k1 = k1;
    this.b = b;
    this.stopwords = stopwords;
  }

  public SparseVector generateSparseVector( String text ) {
    List<String> tokens = VocabularyBuilder.tokenize( text, stopwords );
    Map<Integer,Integer> tf = new TreeMap<>();
    for( String token : tokens ) {
      int id = stats.getTermId( token );
      // Terms outside the vocabulary (an id below 0) get no weight, but they still count toward
      // the length ratio through tokens.size().
      if( id >= 0 ) {
        tf.merge( id, 1, Integer::sum );
      }
    }
    double avg = stats.getAvgDocLength();
    // With an average length of 0 (no documents counted), the ratio is 1, so length has no effect
    // on the weights.
    double lengthRatio = avg > 0 ? tokens.size() / avg : 1.0;
    Map<Integer,Float> weights = new TreeMap<>();
    for( Map.Entry<Integer,Integer> e : tf.entrySet() ) {
      double f = e.getValue();
      // Example with k1 1.5, b 0.75, a term count of 2 and a text of average length: idf * 2 * 2.5
      // / (2 + 1.5), about 1.43 * idf.
      double w = stats.calculateIdf( e.getKey() ) * f * ( k1 + 1 ) / ( f + k1 * ( 1 - b + b * lengthRatio ) );
      if( w != 0 ) {
        weights.put( e.getKey(), (float) w );
      }
    }
    // The TreeMap walks its keys in order, so the indices come out ascending.
    int[] indices = new int[ weights.size() ];
    float[] values = new float[ weights.size() ];
    int i = 0;
    for( Map.Entry<Integer,Float> e : weights.entrySet() ) {
      indices[ i ] = e.getKey();
      values[ i++ ] = e.getValue();
    }
    return new SparseVector( indices, values );
  }
}
