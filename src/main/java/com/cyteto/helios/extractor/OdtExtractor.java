/*
 * Opens the odt file as a zip, parses its content.xml namespace-aware with the JDK DOM parser, and
 * walks the text:h and text:p elements in document order. appendText flattens each element into
 * plain text, expanding space, tab and line-break elements and skipping notes. Headings set the
 * current chapter. With chapter titles on, headings are held back and put in front of the next
 * paragraph; with them off, each heading becomes a segment itself. Each segment's text goes
 * through TextFileExtractor.clean, and the full text joins the segments with blank lines.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extracts OpenDocument text (odt) files from the content.xml of the zip, with the JDK's XML
 * parser. Each paragraph becomes a segment; headings become chapter titles as in HtmlExtractor.
 */
public class OdtExtractor implements TextExtractor {

  /**
   * Namespace URI of OpenDocument text elements. Matching by URI rather than by the text: prefix
   * works whatever prefix the file declares.
   */
  private static final String TEXT_NS = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";

  private final HeliosDeveloperConfig config;

  public OdtExtractor( HeliosDeveloperConfig config ) {
    this.config = config;
  }

  @Override
  public ExtractedDocument extract( File inputFile ) throws ExtractionException {
    Document content;
    // The DOM is fully built in memory inside this block, so nothing after it needs the zip to be
    // open.
    try( ZipFile zip = new ZipFile( inputFile ) ) {
      ZipEntry entry = zip.getEntry( "content.xml" );
      if( entry == null ) {
        throw new ExtractionException( "No content.xml in ODT file: " + inputFile.getAbsolutePath() );
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Without namespace awareness, getElementsByTagNameNS and getLocalName would not match the
      // text elements, and the loop below would find nothing.
      factory.setNamespaceAware( true );
      try( InputStream in = zip.getInputStream( entry ) ) {
        content = factory.newDocumentBuilder().parse( in );
      }
    } catch( IOException | SAXException | ParserConfigurationException e ) {
      throw new ExtractionException( "Failed to read ODT file: " + inputFile.getAbsolutePath(), e );
    }

    ExtractedDocument extracted = new ExtractedDocument( inputFile.getName() );
    StringBuilder fullText = new StringBuilder();
    String currentChapter = null;
    String pendingHeading = null;
    int lineNumber = 1;
    // All text:h and text:p elements in document order (also those in lists and tables).
    NodeList nodes = content.getElementsByTagNameNS( TEXT_NS, "*" );
    for( int i = 0; i < nodes.getLength(); i++ ) {
      Element element = (Element)nodes.item( i );
      // Other elements in the text namespace, such as spans and lists, are passed over here. Their
      // text is reached through the enclosing paragraph or through the paragraphs they contain.
      boolean heading = "h".equals( element.getLocalName() );
      if( !heading && !"p".equals( element.getLocalName() ) ) {
        continue;
      }
      StringBuilder sb = new StringBuilder();
      appendText( element, sb );
      String text = sb.toString();
      // Blank paragraphs and headings are dropped before they touch the chapter state, so an empty
      // heading leaves currentChapter as it was.
      if( text.isBlank() ) {
        continue;
      }
      if( heading ) {
        currentChapter = text.trim();
        // With chapter titles off, headings become segments of their own.
        if( config.isIncludeChapterTitles() ) {
          // Headings with no paragraph between them pile up. "Part 1" then "Intro" gives the
          // pending prefix "Part 1 Intro", while currentChapter becomes just "Intro".
          pendingHeading = pendingHeading == null ? currentChapter : (pendingHeading + " " + currentChapter);
          continue;
        }
      }
      if( pendingHeading != null ) {
        // Held headings are joined onto the first following paragraph, so their text lands in that
        // paragraph's segment instead of being lost.
        text = pendingHeading + " " + text;
        pendingHeading = null;
      }
      text = TextFileExtractor.clean( text, config );
      ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment( text, lineNumber++ );
      // With titles off, a heading segment carries no title even though currentChapter is set.
      if( config.isIncludeChapterTitles() && currentChapter != null ) {
        segment.setChapterTitle( currentChapter );
      }
      extracted.addSegment( segment );
      fullText.append( fullText.length() > 0 ? "\n\n" : "" ).append( text );
    }
    // Headings left at the end with no paragraph after them still become a final segment. That
    // segment gets no chapter title, and it does not advance lineNumber because nothing follows
    // it.
    if( pendingHeading != null ) {
      String text = TextFileExtractor.clean( pendingHeading, config );
      extracted.addSegment( new ExtractedDocument.TextSegment( text, lineNumber ) );
      fullText.append( fullText.length() > 0 ? "\n\n" : "" ).append( text );
    }
    extracted.setFullText( fullText.toString() );
    return extracted;
  }

  @Override
  public boolean supports( String fileExtension ) {
    return "odt".equalsIgnoreCase( fileExtension );
  }

  /**
   * Collects the text of a paragraph. text:s, text:tab and text:line-break stand for spaces, tabs
   * and line breaks; notes are left out.
   */
  private static void appendText( Node node, StringBuilder sb ) {
    for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {
      if( child.getNodeType() == Node.TEXT_NODE ) {
        sb.append( child.getNodeValue() );
      } else if( child.getNodeType() == Node.ELEMENT_NODE ) {
        // Elements from other namespaces get an empty name, so they fall to the last branch and
        // are recursed into, and their text is kept.
        String name = TEXT_NS.equals( child.getNamespaceURI() ) ? child.getLocalName() : "";
        if( "s".equals( name ) ) {
          String count = ((Element)child).getAttributeNS( TEXT_NS, "c" );
          // text:c gives the number of spaces: <text:s text:c="3"/> adds three spaces. A missing
          // attribute reads as an empty string and adds one space.
          sb.append( " ".repeat( count.isEmpty() ? 1 : Integer.parseInt( count ) ) );
        } else if( "tab".equals( name ) ) {
          sb.append( "\t" );
        } else if( "line-break".equals( name ) ) {
          sb.append( "\n" );
        } else if( !"note".equals( name ) ) {
          appendText( child, sb );
        }
      }
    }
  }
}
