/*
 * Reads a text file line by line through a replacing decoder and gathers consecutive non-blank
 * lines into blocks. Each block becomes a cleaned segment, appended to the full text with blank
 * lines between. extract uses UTF-8 and always keeps line numbers. read and clean are
 * package-level statics, so other extractors share them: SourceCodeExtractor calls read, and the
 * Excel, ODT and PDF extractors call clean.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Extracts plain text files. Paragraphs (blocks between empty lines) become segments.
 */
public class TextFileExtractor implements TextExtractor {

  private final HeliosDeveloperConfig config;

  public TextFileExtractor( HeliosDeveloperConfig config ) {
    this.config = config;
  }

  @Override
  public ExtractedDocument extract( File inputFile ) throws ExtractionException {
    return read( inputFile, StandardCharsets.UTF_8, true, config );
  }

  @Override
  public boolean supports( String fileExtension ) {
    return "txt".equalsIgnoreCase( fileExtension ) || "text".equalsIgnoreCase( fileExtension ) || "csv".equalsIgnoreCase( fileExtension ) || "log".equalsIgnoreCase( fileExtension );
  }

  /**
   * Reads a text file in the given charset, malformed bytes replaced, and makes one segment per
   * block of non-empty lines. Segments carry their first line number when lineNumbers is set,
   * else 1.
   */
  static ExtractedDocument read( File inputFile, Charset charset, boolean lineNumbers, HeliosDeveloperConfig config ) throws ExtractionException {
    // REPLACE turns malformed or unmappable bytes into replacement characters instead of ending
    // the whole read with an IOException.
    CharsetDecoder decoder = charset.newDecoder()
        .onMalformedInput( CodingErrorAction.REPLACE )
        .onUnmappableCharacter( CodingErrorAction.REPLACE );

    ExtractedDocument doc = new ExtractedDocument( inputFile.getName() );
    StringBuilder fullText = new StringBuilder();
    try( BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( inputFile ), decoder ) ) ) {
      StringBuilder block = new StringBuilder();
      int blockStart = 1;
      int lineNumber = 0;
      String line;
      // The loop runs once more after end of file. The null line counts as a break, so the last
      // block is flushed without a separate step after the loop.
      do {
        line = reader.readLine();
        // The counter advances for every line, blank or not, so numbers follow the file: lines
        // "a", "", "b" give blocks starting at 1 and 3.
        lineNumber++;
        // Whitespace-only lines count as empty and end a block just as an empty line does.
        if( line != null && !line.isBlank() ) {
          if( block.length() == 0 ) {
            blockStart = lineNumber;
          }
          block.append( line ).append( "\n" );
          continue;
        }
        if( block.length() > 0 ) {
          String text = clean( block.toString(), config );
          // A block that cleaning leaves blank makes no segment and adds nothing to the full text.
          if( !text.isBlank() ) {
            doc.addSegment( new ExtractedDocument.TextSegment( text, lineNumbers ? blockStart : 1 ) );
            fullText.append( fullText.length() > 0 ? "\n\n" : "" ).append( text );
          }
          // Resetting the block lets the next non-blank line start a new block and record its own
          // blockStart.
          block.setLength( 0 );
        }
      } while( line != null );
    } catch( IOException e ) {
      throw new ExtractionException( "Failed to read text file: " + inputFile.getAbsolutePath(), e );
    }
    doc.setFullText( fullText.toString() );
    return doc;
  }

  /**
   * Applies the configured normalization, as HtmlExtractor does.
   */
  static String clean( String text, HeliosDeveloperConfig config ) {
    // Normalization runs before control-character removal. Both steps depend only on config flags,
    // and with both off the text is returned unchanged.
    if( config.isNormalizeWhitespace() ) {
      text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
    }
    if( config.isRemoveControlChars() ) {
      text = TextNormalizer.removeControlChars( text );
    }
    return text;
  }
}
