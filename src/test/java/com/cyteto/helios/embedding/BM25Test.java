/*
 * Builds a three-document vocabulary with VocabularyBuilder and checks the VocabularyStats it
 * yields: term ids, document frequencies, document count and average length. It also checks
 * StopwordLoader lookups. BM25Service vectors are then compared with the BM25 formula computed
 * here, for a document with k1 1.2 and b 0.5 and for a query with the defaults.
 */
package com.cyteto.helios.embedding;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class BM25Test {

  static VocabularyStats vocabulary() {
    // Keeps at most 3 terms and drops the stopword "the".
    VocabularyBuilder builder = new VocabularyBuilder( 3, Set.of( "the" ) );
    // Case and punctuation are removed, so this document counts apple twice and banana once.
    builder.processDocument( "Apple, banana apple!" );
    builder.processDocument( "banana cherry" );
    builder.processDocument( "cherry date the" );
    return builder.build();
  }

  @Test
  void vocabularyKeepsMostFrequentTermsWithoutStopwords() {
    VocabularyStats stats = vocabulary();
    // df: banana 2, cherry 2, apple 1, date 1; ties by term, cut to 3.
    assertEquals( 0, stats.getTermId( "banana" ) );
    assertEquals( 1, stats.getTermId( "cherry" ) );
    assertEquals( 2, stats.getTermId( "apple" ) );
    assertEquals( -1, stats.getTermId( "date" ) );
    assertEquals( -1, stats.getTermId( "the" ) );
    assertEquals( 2, stats.getDocumentFrequency( 0 ) );
    assertEquals( 3, stats.getTotalDocuments() );
    // Lengths 3, 2 and 2 give 7/3: "the" is not counted but "date" is, although it is cut from the
    // vocabulary.
    assertEquals( 7.0 / 3, stats.getAvgDocLength(), 1e-9 );

    assertTrue( StopwordLoader.getStopwords( "de" ).contains( "und" ) );
    assertTrue( StopwordLoader.getStopwords( "en" ).contains( "the" ) );
    // A language with no list gives an empty set.
    assertTrue( StopwordLoader.getStopwords( "xx" ).isEmpty() );
  }

  /**
   * BM25 term weight with the average length fixed at the vocabulary's 7/3.
   */
  static double weight( double idf, double tf, double k1, double b, double docLen ) {
    return idf * tf * ( k1 + 1 ) / ( tf + k1 * ( 1 - b + b * docLen / ( 7.0 / 3 ) ) );
  }

  @Test
  void bm25Weights() {
    VocabularyStats stats = vocabulary();
    // IDF is ln((N - df + 0.5) / (df + 0.5) + 1) with N 3: banana (df 2) gives ln(1.5/2.5 + 1) and
    // apple (df 1) gives ln(2.5/1.5 + 1).
    double idfBanana = Math.log( 1.5 / 2.5 + 1 ), idfApple = Math.log( 2.5 / 1.5 + 1 );

    // The stopword is dropped, so the length is 3; apple has tf 2 and banana tf 1.
    SparseVector doc = new BM25Service( stats, 1.2, 0.5, Set.of( "the" ) ).generateSparseVector( "the apple apple banana" );
    // Entries are ordered by term id: banana 0, then apple 2.
    assertArrayEquals( new int[]{ 0, 2 }, doc.getIndices() );
    assertEquals( weight( idfBanana, 1, 1.2, 0.5, 3 ), doc.getValues()[ 0 ], 1e-5 );
    assertEquals( weight( idfApple, 2, 1.2, 0.5, 3 ), doc.getValues()[ 1 ], 1e-5 );

    // Query side: k1 1.5, b 0.75; unknown words are dropped but count in the length.
    SparseVector query = new BM25Service( stats ).generateSparseVector( "Apple kiwi" );
    // Only apple is left, with tf 1 and a length of 2 because kiwi still counts.
    assertEquals( 1, query.size() );
    assertEquals( weight( idfApple, 1, 1.5, 0.75, 2 ), query.getValues()[ 0 ], 1e-5 );
    // The Qdrant form holds the same indices and values as the vector.
    assertEquals( "{\"indices\":[2],\"values\":[" + query.getValues()[ 0 ] + "]}", new Gson().toJson( query.toQdrantFormat() ) );
  }
}
