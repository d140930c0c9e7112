/*
 * Reads a file as UTF-8, parses it as Markdown with commonmark and turns each top-level block into
 * one text segment, optionally normalized and stripped of control characters. collectSegments
 * visits only the document's direct children, blockText decides how each kind of block becomes
 * text, and inlineText with appendText flattens a node's subtree into plain text. The segments are
 * joined by blank lines to form the full text. If no segment survives but the file is not blank,
 * the trimmed raw file becomes the single segment; read failures are rethrown as
 * ExtractionException.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.commonmark.node.Block;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

/**
 * Extracts text from Markdown using commonmark-java.
 * Keeps it simple: splits document into block-level text chunks (headings, paragraphs, lists, quotes).
 */
public class MarkdownExtractor implements TextExtractor {

  /**
   * Built once with default settings and reused for every file.
   */
  private static final Parser PARSER = Parser.builder().build();
  private final HeliosDeveloperConfig config;

  public MarkdownExtractor( HeliosDeveloperConfig config ) {
    this.config = config;
  }

  @Override
  public ExtractedDocument extract( File inputFile ) throws ExtractionException {

    try {
      // Malformed or unmappable bytes become the replacement character instead of failing the
      // read.
      CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput( CodingErrorAction.REPLACE )
          .onUnmappableCharacter( CodingErrorAction.REPLACE );

      StringBuilder sb = new StringBuilder();
      try( BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( inputFile ), decoder ) ) ) {
        String line;
        // readLine drops each line terminator, so appending "\n" turns CRLF and lone CR endings
        // into LF and ends the last line with a newline.
        while( (line = reader.readLine()) != null ) {
          sb.append( line ).append( "\n" );
        }
      }

      String raw = sb.toString();
      Node document = PARSER.parse( raw );

      ExtractedDocument doc = new ExtractedDocument( inputFile.getName() );

      // Collect top-level block text (paragraphs, headings, lists, quotes, code blocks)
      List<String> segments = new ArrayList<>();
      collectSegments( document, segments );

      StringBuilder fullText = new StringBuilder();
      for( String seg : segments ) {
        String text = seg.trim();
        if( text.isEmpty() ) {
          continue;
        }
        if( config.isNormalizeWhitespace() ) {
          text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
        }
        if( config.isRemoveControlChars() ) {
          text = TextNormalizer.removeControlChars( text );
        }
        // Every segment gets line number 1; no source position is kept.
        doc.addSegment( new ExtractedDocument.TextSegment( text, 1 ) );
        // Segments are separated by a blank line, and the full text also ends with "\n\n" after
        // the last one.
        fullText.append( text ).append( "\n\n" );
      }

      // If nothing captured, fallback to whole content
      if( doc.getSegments().isEmpty() && !raw.isBlank() ) {
        doc.addSegment( new ExtractedDocument.TextSegment( raw.trim(), 1 ) );
        fullText.append( raw.trim() );
      }

      doc.setFullText( fullText.toString() );
      return doc;

    } catch( IOException e ) {
      throw new ExtractionException( "Failed to read markdown file: " + inputFile.getAbsolutePath(), e );
    }
  }

  @Override
  public boolean supports( String fileExtension ) {
    return "md".equalsIgnoreCase( fileExtension ) || "markdown".equalsIgnoreCase( fileExtension );
  }

  private void collectSegments( Node root, List<String> out ) {
    // Only direct children are visited; content nested in quotes or lists is reached through
    // blockText and appendText.
    for( Node node = root.getFirstChild(); node != null; node = node.getNext() ) {
      String text = blockText( node );
      if( text != null && !text.isBlank() ) {
        out.add( text );
      }
    }
  }

  private String blockText( Node node ) {
    // An HtmlBlock is listed here, but appendText drops HTML, so it yields an empty string and is
    // filtered out.
    if( node instanceof Paragraph || node instanceof Heading || node instanceof BlockQuote || node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock || node instanceof HtmlBlock ) {
      return inlineText( node );
    }
    if( node instanceof BulletList || node instanceof OrderedList ) {
      StringBuilder sb = new StringBuilder();
      // Each item is flattened and put on its own line, and blank items are skipped, so "- a"
      // followed by "- b" becomes "a\nb\n".
      for( Node item = node.getFirstChild(); item != null; item = item.getNext() ) {
        String t = inlineText( item ).trim();
        if( !t.isEmpty() ) {
          sb.append( t ).append( "\n" );
        }
      }
      return sb.toString();
    }
    // Returning null makes collectSegments skip the break.
    if( node instanceof ThematicBreak ) {
      return null;
    }
    // Any other node kind is flattened the same way as a paragraph.
    return inlineText( node );
  }

  private String inlineText( Node node ) {
    StringBuilder sb = new StringBuilder();
    appendText( node, sb );
    return sb.toString();
  }

  private void appendText( Node node, StringBuilder sb ) {
    // Leaf nodes append their literal and stop, since they have no children to visit.
    if( node instanceof Text ) {
      sb.append( ((Text)node).getLiteral() );
      return;
    }
    if( node instanceof Code ) {
      sb.append( ((Code)node).getLiteral() );
      return;
    }
    if( node instanceof FencedCodeBlock ) {
      sb.append( ((FencedCodeBlock)node).getLiteral() );
      return;
    }
    if( node instanceof IndentedCodeBlock ) {
      sb.append( ((IndentedCodeBlock)node).getLiteral() );
      return;
    }
    // Raw HTML, block or inline, adds nothing, not even the text inside its tags.
    if( node instanceof HtmlBlock ) {
      return;
    }
    if( node instanceof HtmlInline ) {
      return;
    }
    // A soft break becomes a space so lines wrapped in the source join into one line, while a hard
    // break keeps its newline.
    if( node instanceof SoftLineBreak ) {
      sb.append( " " );
      return;
    }
    if( node instanceof HardLineBreak ) {
      sb.append( "\n" );
      return;
    }
    // Containers such as emphasis and links recurse into their children. A link contributes its
    // visible text but not its destination. Child blocks, such as the paragraphs of a quote or a
    // list nested in an item, go on their own lines.
    for( Node child = node.getFirstChild(); child != null; child = child.getNext() ) {
      // A newline goes before every block child except the first, so a quote holding paragraphs
      // "a" and "b" gives "a\nb"; inline children are appended with no separator.
      if( child instanceof Block && child.getPrevious() != null ) {
        sb.append( "\n" );
      }
      appendText( child, sb );
    }
  }
}
