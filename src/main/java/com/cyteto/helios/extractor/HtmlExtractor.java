package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Extracts text from HTML files using Jsoup according to HeliosDeveloperConfig.
 */
public class HtmlExtractor implements TextExtractor {

  private HeliosDeveloperConfig config;

  public HtmlExtractor( HeliosDeveloperConfig config ) {
    this.config = config;
  }

  @Override
  public ExtractedDocument extract( File inputFile ) throws ExtractionException {

    try {
      // A null charset lets Jsoup detect the encoding from a BOM or meta tag, falling back to
      // UTF-8.
      Document doc = Jsoup.parse( inputFile, null );

      ExtractedDocument extracted = new ExtractedDocument( inputFile.getName() );

      // Extract document title
      String title = extractTitle( doc );

      // Get chapter segments
      List<ExtractedDocument.TextSegment> segments = extractSegments( doc, title );
      extracted.setSegments( segments );

      // Build full text
      StringBuilder fullText = new StringBuilder();
      // Segments are joined with single spaces, so the full text has no paragraph breaks.
      for( ExtractedDocument.TextSegment segment : segments ) {
        if( fullText.length() > 0 ) {
          fullText.append( " " );
        }
        fullText.append( segment.getText() );
      }
      extracted.setFullText( fullText.toString() );

      return extracted;

    } catch( IOException e ) {
      throw new ExtractionException( "Failed to read HTML file: " + inputFile.getAbsolutePath(), e );
    }
  }

  @Override
  public boolean supports( String fileExtension ) {
    // xml and php files are parsed as HTML as well.
    return "html".equalsIgnoreCase( fileExtension ) || "htm".equalsIgnoreCase( fileExtension ) || "xml".equalsIgnoreCase( fileExtension ) || "php".equalsIgnoreCase( fileExtension );
  }

  private String extractTitle( Document doc ) {
    String title = doc.title();

    if( title == null || title.trim().isEmpty() ) {
      // Try h1 as fallback
      Elements h1 = doc.select( "h1" );
      if( !h1.isEmpty() ) {
        title = h1.first().text();
      }
    }

    return title;
  }

  private List<ExtractedDocument.TextSegment> extractSegments( Document doc, String documentTitle ) {
    List<ExtractedDocument.TextSegment> segments = new ArrayList<>();

    // Select body as root for extraction
    Element body = doc.body();
    if( body == null ) {
      body = doc;
    }

    // Remove common navigation/boilerplate elements
    for( Element nav : body.select( "div.toc, div#dw__toc, div.breadcrumbs, div.pagetools, nav, div[role=navigation], ul.toc" ) ) {
      nav.remove();
    }

    String currentChapter = documentTitle;
    String pendingHeading = null;
    int lineNumber = 1;

    // Select all block-level elements in document order
    Elements blocks = body.select( "p, h1, h2, h3, h4, h5, h6, li, dt, dd, blockquote, pre, table" );

    for( Element block : blocks ) {
      // Skip blocks nested in another selected block (a paragraph in a list item, quote or table
      // cell, a nested list item or table); the enclosing block already covers their text
      if( block.parents().stream().anyMatch( p -> p.tagName().matches( "p|li|dt|dd|blockquote|pre|table" ) ) ) {
        continue;
      }

      // Handle headings
      if( block.tagName().matches( "h[1-6]" ) ) {
        // The heading text becomes the chapter of every following segment until the next heading.
        currentChapter = block.text();

        // With chapter titles off, headings fall through and become segments of their own.
        if( config.isIncludeChapterTitles() ) {
          // Accumulate heading to be prepended to next block
          pendingHeading = pendingHeading == null ? currentChapter : (pendingHeading + " " + currentChapter);
          continue;
        }
      }

      // Extract text from this block
      String text = extractText( block );

      // Skip empty blocks
      if( text == null || text.trim().isEmpty() ) {
        continue;
      }

      // Prepend pending heading if any
      if( pendingHeading != null ) {
        text = pendingHeading + " " + text;
        pendingHeading = null; // Clear after using
      }

      // Normalize and clean
      if( config.isNormalizeWhitespace() ) {
        text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
      }

      if( config.isRemoveControlChars() ) {
        text = TextNormalizer.removeControlChars( text );
      }

      // Create segment
      ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment( text, lineNumber );

      // Store current chapter on the segment
      if( config.isIncludeChapterTitles() && currentChapter != null ) {
        segment.setChapterTitle( currentChapter );
      }

      segments.add( segment );
      lineNumber++;
    }

    // Fallback: if no structured blocks found, extract as plain text
    if( segments.isEmpty() ) {
      String text = body.text();
      if( text != null && !text.trim().isEmpty() ) {
        if( config.isNormalizeWhitespace() ) {
          text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
        }
        if( config.isRemoveControlChars() ) {
          text = TextNormalizer.removeControlChars( text );
        }

        // The fallback segment carries no chapter title.
        ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment( text, 1 );
        segments.add( segment );
      }
    }

    return segments;
  }

  private String extractText( Element element ) {
    // Handle tables specially if convert to text enabled
    if( config.isConvertTablesToText() && "table".equalsIgnoreCase( element.tagName() ) ) {
      return extractTableText( element );
    }

    // Check if element contains tables and extract them separately
    if( config.isConvertTablesToText() && !element.select( "table" ).isEmpty() ) {
      // Extract text from non-table children and tables separately
      StringBuilder text = new StringBuilder();
      for( Node child : element.childNodes() ) {
        if( child instanceof Element ) {
          Element childElement = (Element)child;
          if( "table".equalsIgnoreCase( childElement.tagName() ) ) {
            text.append( extractTableText( childElement ) );
          } else {
            text.append( childElement.text() ).append( " " );
          }
        } else if( child instanceof TextNode ) {
          text.append( ((TextNode)child).text() ).append( " " );
        }
      }
      return text.toString().trim();
    }

    // Simple text extraction
    return element.text();
  }

  private String extractTableText( Element table ) {
    StringBuilder text = new StringBuilder();

    // Each row becomes one line of cells joined by " | ". For example, cells Name and Age give
    // "Name | Age\n".
    Elements rows = table.select( "tr" );
    for( Element row : rows ) {
      Elements cells = row.select( "th, td" );
      List<String> cellTexts = new ArrayList<>();
      for( Element cell : cells ) {
        cellTexts.add( cell.text() );
      }
      text.append( String.join( " | ", cellTexts ) );
      text.append( "\n" );
    }

    return text.toString();
  }
}
