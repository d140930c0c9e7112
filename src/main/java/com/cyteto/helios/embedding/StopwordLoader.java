/*
 * Reads the stopword list of a language from the classpath as a set of trimmed, lower-cased words.
 * A null language or a missing resource gives an empty set, and a read error is rethrown
 * unchecked.
 */
package com.cyteto.helios.embedding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Loads the stopword list of a language from the resource stopwords/&lt;language&gt;.txt (one word
 * per line). An unknown language has no stopwords.
 */
public class StopwordLoader {

  public static Set<String> getStopwords( String language ) {
    Set<String> stopwords = new HashSet<>();
    if( language == null ) {
      return stopwords;
    }
    // Example: " German " looks up /stopwords/german.txt, and Locale.ROOT keeps the lower-casing
    // independent of the default locale.
    String name = "/stopwords/" + language.trim().toLowerCase( Locale.ROOT ) + ".txt";
    try( InputStream in = StopwordLoader.class.getResourceAsStream( name ) ) {
      if( in == null ) {
        return stopwords;
      }
      BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
      String line;
      while( ( line = reader.readLine() ) != null ) {
        if( ! line.isBlank() ) {
          // Entries are lower-cased the same way as the tokens in VocabularyBuilder.tokenize, so
          // the contains check there matches them.
          stopwords.add( line.trim().toLowerCase( Locale.ROOT ) );
        }
      }
    } catch( IOException e ) {
      throw new UncheckedIOException( e );
    }
    return stopwords;
  }
}
