/*
 * Walks the body of a docx in document order and turns each non-blank paragraph and table into a
 * numbered segment cleaned with TextFileExtractor.clean. The full text joins the segments with
 * blank lines. A paragraph whose style is a heading or title sets the current chapter. With
 * chapter titles on, headings are held back and put in front of the next block, several in a row
 * joined by a space, and every later segment carries the chapter. Any failure while reading with
 * POI becomes an ExtractionException.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Extracts Word (docx) files with Apache POI. Each paragraph and table becomes a segment; headings
 * become chapter titles as in HtmlExtractor.
 */
public class DocxExtractor implements TextExtractor {

  private final HeliosDeveloperConfig config;

  public DocxExtractor( HeliosDeveloperConfig config ) {
    this.config = config;
  }

  @Override
  public ExtractedDocument extract( File inputFile ) throws ExtractionException {
    ExtractedDocument extracted = new ExtractedDocument( inputFile.getName() );
    StringBuilder fullText = new StringBuilder();
    try( InputStream in = new FileInputStream( inputFile ); XWPFDocument docx = new XWPFDocument( in ) ) {
      String currentChapter = null;
      String pendingHeading = null;
      // The numbers count segments, starting at 1, not lines of the document.
      int lineNumber = 1;
      for( IBodyElement element : docx.getBodyElements() ) {
        String text;
        if( element instanceof XWPFParagraph ) {
          XWPFParagraph paragraph = (XWPFParagraph)element;
          text = paragraph.getText();
          // A blank heading goes on as an ordinary paragraph and is then dropped by the blank
          // check below.
          if( isHeading( docx, paragraph ) && !text.isBlank() ) {
            currentChapter = text.trim();
            // With chapter titles off, headings become segments of their own.
            if( config.isIncludeChapterTitles() ) {
              // Example: the headings "Intro" and "Scope" before a paragraph give "Intro Scope
              // <paragraph>", and the chapter becomes "Scope".
              pendingHeading = pendingHeading == null ? currentChapter : (pendingHeading + " " + currentChapter);
              continue;
            }
          }
        } else if( element instanceof XWPFTable ) {
          text = tableText( (XWPFTable)element );
        } else {
          // Other body elements, such as content controls, produce no segment.
          continue;
        }
        if( text == null || text.isBlank() ) {
          continue;
        }
        if( pendingHeading != null ) {
          text = pendingHeading + " " + text;
          pendingHeading = null;
        }
        text = TextFileExtractor.clean( text, config );
        // The number only advances when a segment is actually added.
        ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment( text, lineNumber++ );
        // With chapter titles off, currentChapter is still tracked but never attached to a
        // segment.
        if( config.isIncludeChapterTitles() && currentChapter != null ) {
          segment.setChapterTitle( currentChapter );
        }
        extracted.addSegment( segment );
        fullText.append( fullText.length() > 0 ? "\n\n" : "" ).append( text );
      }
      // A heading at the very end has no block to go with; keep its text.
      if( pendingHeading != null ) {
        String text = TextFileExtractor.clean( pendingHeading, config );
        // The trailing heading gets the next number but no chapter title.
        extracted.addSegment( new ExtractedDocument.TextSegment( text, lineNumber ) );
        fullText.append( fullText.length() > 0 ? "\n\n" : "" ).append( text );
      }
    } catch( IOException | RuntimeException e ) {
      // POI reports broken or non-OOXML files with runtime exceptions.
      throw new ExtractionException( "Failed to read Word file: " + inputFile.getAbsolutePath(), e );
    }
    extracted.setFullText( fullText.toString() );
    return extracted;
  }

  @Override
  public boolean supports( String fileExtension ) {
    return "docx".equalsIgnoreCase( fileExtension );
  }

  private static boolean isHeading( XWPFDocument docx, XWPFParagraph paragraph ) {
    String style = paragraph.getStyle();
    if( style == null ) {
      return false;
    }
    // The style id (e.g. "Heading1") or, for localized ids, the style name (e.g. "heading 1").
    XWPFStyle definition = docx.getStyles() != null ? docx.getStyles().getStyle( style ) : null;
    // Falls back to the style id when the document has no styles part or the style has no
    // definition or name.
    String name = definition != null && definition.getName() != null ? definition.getName() : style;
    // Example: "Heading2", "heading 2" and "Title" match, while "Heading2Char" and "Subtitle" do
    // not, because matches needs the whole string to fit.
    return style.matches( "(?i)heading\\s*\\d*|title" ) || name.matches( "(?i)heading\\s*\\d*|title" );
  }

  private String tableText( XWPFTable table ) {
    StringBuilder text = new StringBuilder();
    for( XWPFTableRow row : table.getRows() ) {
      List<String> cells = new ArrayList<>();
      for( XWPFTableCell cell : row.getTableCells() ) {
        // Each cell's text is trimmed before the cells are joined into a row line.
        cells.add( cell.getText().trim() );
      }
      // As in HtmlExtractor: one "cell | cell" line per row, or the plain cell texts.
      text.append( String.join( config.isConvertTablesToText() ? " | " : " ", cells ) ).append( "\n" );
    }
    // Each row ends with a newline, so rows stay on separate lines until the text is cleaned.
    return text.toString();
  }
}
