/*
 * Runs each TextExtractor on a small file built in the test, covering plain text, PDF, DOCX, XLSX
 * and XLS, ODT, HTML, Markdown and source code. check requires every given phrase to appear in the
 * full text and in the segments joined by newlines. So a phrase must lie whole within one segment,
 * with its whitespace normalised. Some tests then check segment line numbers and chapter titles
 * taken from headings or sheet names.
 */
package com.cyteto.helios.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractorsTest {

  @TempDir
  Path dir;

  /**
   * JUnit makes a new instance per test, so the encoding set in the source-code test does not
   * reach other tests.
   */
  private final HeliosDeveloperConfig config = new HeliosDeveloperConfig();

  /** Extracts the file and checks that the words are in the full text and in the segments. */
  private ExtractedDocument check( TextExtractor extractor, File file, String... words ) throws Exception {
    ExtractedDocument doc = extractor.extract( file );
    StringBuilder segments = new StringBuilder();
    doc.getSegments().forEach( s -> segments.append( s.getText() ).append( "\n" ) );
    for( String word : words ) {
      assertTrue( doc.getFullText().contains( word ), word + " not in " + doc.getFullText() );
      assertTrue( segments.toString().contains( word ), word + " not in " + segments );
    }
    return doc;
  }

  @Test
  void textFileGivesParagraphSegments() throws Exception {
    Path file = dir.resolve( "a.txt" );
    Files.writeString( file, "Alpha\r\n  beta\n\n\ngamma\n" );
    ExtractedDocument doc = check( new TextFileExtractor( config ), file.toFile(), "Alpha beta", "gamma" );
    assertEquals( 2, doc.getSegments().size() );
    assertEquals( 5, doc.getSegments().get( 1 ).getLineNumber() );
  }

  @Test
  void pdfGivesOneSegmentPerPageAndBrokenPdfFails() throws Exception {
    File file = dir.resolve( "a.pdf" ).toFile();
    try( PDDocument pdf = new PDDocument() ) {
      for( String word : new String[] { "Alpha", "Beta" } ) {
        PDPage page = new PDPage();
        pdf.addPage( page );
        try( PDPageContentStream cs = new PDPageContentStream( pdf, page ) ) {
          cs.beginText();
          cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 12 );
          cs.newLineAtOffset( 72, 700 );
          cs.showText( word + " page" );
          cs.endText();
        }
      }
      pdf.save( file );
    }
    ExtractedDocument doc = check( new PdfExtractor( config ), file, "Alpha page", "Beta page" );
    // For PDFs the segment line number is the page number: the second page gives 2.
    assertEquals( 2, doc.getSegments().get( 1 ).getLineNumber() );

    Path broken = dir.resolve( "broken.pdf" );
    // The file starts like a PDF but is not one, which must raise ExtractionException.
    Files.writeString( broken, "%PDF-1.7 not really" );
    assertThrows( ExtractionException.class, () -> new PdfExtractor( config ).extract( broken.toFile() ) );
  }

  @Test
  void docxHeadingBecomesChapterAndTableBecomesCellLines() throws Exception {
    File file = dir.resolve( "a.docx" ).toFile();
    try( XWPFDocument docx = new XWPFDocument(); OutputStream out = new FileOutputStream( file ) ) {
      XWPFParagraph heading = docx.createParagraph();
      // The Heading1 paragraph becomes the chapter title and is joined with the paragraph after
      // it; table cells are joined with " | ".
      heading.setStyle( "Heading1" );
      heading.createRun().setText( "Intro" );
      docx.createParagraph().createRun().setText( "Some words." );
      XWPFTable table = docx.createTable( 1, 2 );
      table.getRow( 0 ).getCell( 0 ).setText( "Name" );
      table.getRow( 0 ).getCell( 1 ).setText( "Age" );
      docx.write( out );
    }
    ExtractedDocument doc = check( new DocxExtractor( config ), file, "Intro Some words.", "Name | Age" );
    assertEquals( "Intro", doc.getSegments().get( 0 ).getChapterTitle() );
  }

  @Test
  void excelRowsBecomeCellLinesForXlsxAndXls() throws Exception {
    for( Workbook workbook : new Workbook[] { new XSSFWorkbook(), new HSSFWorkbook() } ) {
      File file = dir.resolve( workbook instanceof XSSFWorkbook ? "a.xlsx" : "a.xls" ).toFile();
      // Naming the existing workbook in try closes it, as well as the output stream, after each
      // round.
      try( workbook; OutputStream out = new FileOutputStream( file ) ) {
        Sheet sheet = workbook.createSheet( "People" );
        Row row = sheet.createRow( 0 );
        row.createCell( 0 ).setCellValue( "Ann" );
        // The number 42 must come out as "42", not as a decimal.
        row.createCell( 1 ).setCellValue( 42 );
        workbook.write( out );
      }
      ExtractedDocument doc = check( new ExcelExtractor( config ), file, "Ann | 42" );
      assertEquals( "People", doc.getSegments().get( 0 ).getChapterTitle() );
    }
  }

  @Test
  void odtParagraphsAndHeadingsFromContentXml() throws Exception {
    File file = dir.resolve( "a.odt" ).toFile();
    // A minimal ODT holds only content.xml; the two spaces from text:s and the span text must end
    // up as single-spaced words after the heading.
    try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( file ) ) ) {
      zip.putNextEntry( new ZipEntry( "content.xml" ) );
      zip.write( ( "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
          + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:body><office:text>"
          + "<text:h>Intro</text:h><text:p>Hello<text:s text:c=\"2\"/><text:span>odt</text:span> world</text:p>"
          + "</office:text></office:body></office:document-content>" ).getBytes( StandardCharsets.UTF_8 ) );
    }
    ExtractedDocument doc = check( new OdtExtractor( config ), file, "Intro Hello odt world" );
    assertEquals( "Intro", doc.getSegments().get( 0 ).getChapterTitle() );
  }

  @Test
  void nestedBlocksGiveTheirTextOnceAndApart() throws Exception {
    Path html = dir.resolve( "a.html" );
    // Paragraphs inside a quote and a list item must each appear once, apart from each other, and
    // not again through their parent block.
    Files.writeString( html, "<blockquote><p>Alpha</p><p>Beta</p></blockquote><ul><li><p>Gamma</p></li></ul>" );
    ExtractedDocument doc = check( new HtmlExtractor( config ), html.toFile(), "Alpha Beta", "Gamma" );
    assertEquals( "Alpha Beta Gamma", doc.getFullText() );

    Path md = dir.resolve( "a.md" );
    Files.writeString( md, "> Alpha\n>\n> Beta\n\n- Gamma\n  - Delta\n" );
    check( new MarkdownExtractor( config ), md.toFile(), "Alpha Beta", "Gamma Delta" );
  }

  @Test
  void sourceCodeReadInItsEncodingAndLeavesTextFormatsToOthers() throws Exception {
    // The file is written in ISO-8859-1, so "Grüße" only reads correctly if the configured
    // encoding is used.
    config.setSourceCodeEncoding( "ISO-8859-1" );
    Path file = dir.resolve( "A.java" );
    Files.write( file, "class A {\n  // Grüße\n}\n".getBytes( StandardCharsets.ISO_8859_1 ) );
    check( new SourceCodeExtractor( config ), file.toFile(), "class A {", "Grüße" );
    SourceCodeExtractor extractor = new SourceCodeExtractor( config );
    // The extension check ignores case and leaves txt, md, markdown, html and htm to the other
    // extractors.
    assertTrue( extractor.supports( "JAVA" ) );
    for( String ext : new String[] { "txt", "md", "markdown", "html", "htm" } ) {
      assertFalse( extractor.supports( ext ), ext );
    }
  }
}
