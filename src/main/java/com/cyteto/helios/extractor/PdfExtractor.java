/*
 * Loads the PDF with PDFBox and runs one PDFTextStripper over it page by page, narrowing the start
 * and end page to a single page each time. Each page's text is cleaned with
 * TextFileExtractor.clean. Blank pages are skipped; the rest become segments and are joined into
 * the full text with blank lines.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Extracts PDF files with PDFBox, one segment per page. With page numbers on, a segment carries
 * its page number as line number.
 */
public class PdfExtractor implements TextExtractor {

  private final HeliosDeveloperConfig config;

  public PdfExtractor( HeliosDeveloperConfig config ) {
    this.config = config;
  }

  @Override
  public ExtractedDocument extract( File inputFile ) throws ExtractionException {
    ExtractedDocument extracted = new ExtractedDocument( inputFile.getName() );
    StringBuilder fullText = new StringBuilder();
    try( PDDocument pdf = Loader.loadPDF( inputFile ) ) {
      PDFTextStripper stripper = new PDFTextStripper();
      // PDFBox pages are 1-based here, so the loop runs from 1 through getNumberOfPages inclusive.
      for( int page = 1; page <= pdf.getNumberOfPages(); page++ ) {
        stripper.setStartPage( page );
        stripper.setEndPage( page );
        String text = TextFileExtractor.clean( stripper.getText( pdf ), config );
        // A skipped page leaves a gap in the numbering. With page numbers on, pages 1, 2 (blank)
        // and 3 give segments numbered 1 and 3.
        if( text.isBlank() ) {
          continue;
        }
        // With page numbers off, every segment reports 1, as TextFileExtractor.read does when line
        // numbers are off.
        extracted.addSegment( new ExtractedDocument.TextSegment( text, config.isIncludePageNumbers() ? page : 1 ) );
        fullText.append( fullText.length() > 0 ? "\n\n" : "" ).append( text );
      }
    } catch( IOException e ) {
      throw new ExtractionException( "Failed to read PDF file: " + inputFile.getAbsolutePath(), e );
    }
    extracted.setFullText( fullText.toString() );
    return extracted;
  }

  @Override
  public boolean supports( String fileExtension ) {
    return "pdf".equalsIgnoreCase( fileExtension );
  }
}
