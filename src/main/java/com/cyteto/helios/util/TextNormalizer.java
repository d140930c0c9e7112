package com.cyteto.helios.util;

/**
 * Whitespace and control character clean-up for extracted text.
 */
public final class TextNormalizer {

  private TextNormalizer() {
  }

  /**
   * Unifies line endings and collapses whitespace.
   *
   * @param text the text
   * @param preserveParagraphs true keeps line breaks (at most one empty line in a row); false
   *          collapses all whitespace, line breaks included, to single spaces
   * @return the normalized, trimmed text
   */
  public static String normalize( String text, boolean preserveParagraphs ) {
    text = text.replace( "\r\n", "\n" ).replace( '\r', '\n' );
    if( !preserveParagraphs ) {
      return text.replaceAll( "\\s+", " " ).trim();
    }
    text = text.replaceAll( "[ \\t\\x0B\\f\\u00A0]+", " " );
    text = text.replaceAll( " *\n *", "\n" );
    return text.replaceAll( "\n{3,}", "\n\n" ).trim();
  }

  /**
   * Removes ISO control characters except line feed, carriage return and tab.
   */
  public static String removeControlChars( String text ) {
    StringBuilder sb = new StringBuilder( text.length() );
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      if( !Character.isISOControl( c ) || c == '\n' || c == '\r' || c == '\t' ) {
        sb.append( c );
      }
    }
    return sb.toString();
  }
}
