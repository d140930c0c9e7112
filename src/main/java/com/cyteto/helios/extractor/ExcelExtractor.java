/*
 * Turns each non-empty sheet of a workbook into one segment, built row by row with POI's
 * DataFormatter so cells read as they are shown. Rows join their trimmed cell texts with " | " and
 * are dropped when nothing but separators remains. Each sheet's text then goes through
 * TextFileExtractor.clean before it becomes a segment, and it is appended to the full text with a
 * blank line between sheets.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Extracts Excel files (xlsx and xls) with Apache POI. Each sheet becomes a segment with one
 * "cell | cell" line per row; the sheet name is its chapter title.
 */
public class ExcelExtractor implements TextExtractor {

  private final HeliosDeveloperConfig config;

  public ExcelExtractor( HeliosDeveloperConfig config ) {
    this.config = config;
  }

  @Override
  public ExtractedDocument extract( File inputFile ) throws ExtractionException {
    ExtractedDocument extracted = new ExtractedDocument( inputFile.getName() );
    StringBuilder fullText = new StringBuilder();
    DataFormatter formatter = new DataFormatter();
    // Formulas give their last computed value, not the formula.
    formatter.setUseCachedValuesForFormulaCells( true );
    // The workbook is opened read-only with no password, and the try-with-resources closes it
    // before the full text is set.
    try( Workbook workbook = WorkbookFactory.create( inputFile, null, true ) ) {
      // Counts kept segments, not sheets. A skipped empty sheet takes no number, so sheets A,
      // empty B and C give segments numbered 1 and 2.
      int lineNumber = 1;
      for( Sheet sheet : workbook ) {
        StringBuilder sheetText = new StringBuilder();
        for( Row row : sheet ) {
          List<String> cells = new ArrayList<>();
          for( Cell cell : row ) {
            // Cells the row iterator does not return (gaps in the row) get no entry, so their
            // columns leave no empty field between separators.
            cells.add( formatter.formatCellValue( cell ).trim() );
          }
          String line = String.join( " | ", cells );
          // Removing the pipes tests whether any cell had content. Three blank cells join to " |
          // | ", which leaves only spaces, so the row is skipped.
          if( !line.replace( "|", "" ).isBlank() ) {
            sheetText.append( line ).append( "\n" );
          }
        }
        if( sheetText.length() == 0 ) {
          continue;
        }
        String text = TextFileExtractor.clean( sheetText.toString(), config );
        ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment( text, lineNumber++ );
        if( config.isIncludeChapterTitles() ) {
          segment.setChapterTitle( sheet.getSheetName() );
        }
        extracted.addSegment( segment );
        fullText.append( fullText.length() > 0 ? "\n\n" : "" ).append( text );
      }
    } catch( IOException | RuntimeException e ) {
      // POI reports broken or unknown files with runtime exceptions.
      throw new ExtractionException( "Failed to read Excel file: " + inputFile.getAbsolutePath(), e );
    }
    extracted.setFullText( fullText.toString() );
    return extracted;
  }

  @Override
  public boolean supports( String fileExtension ) {
    return "xlsx".equalsIgnoreCase( fileExtension ) || "xls".equalsIgnoreCase( fileExtension );
  }
}
