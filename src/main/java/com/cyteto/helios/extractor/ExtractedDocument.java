package com.cyteto.helios.extractor;

import java.util.ArrayList;
import java.util.List;

/**
 * The text of one document: its segments in order and the full text.
 */
public class ExtractedDocument {

  private String documentName;
  private List<TextSegment> segments = new ArrayList<>();
  private String fullText = "";

  public ExtractedDocument( String documentName ) {
    this.documentName = documentName;
  }

  public String getDocumentName() {
    return documentName;
  }

  public void setDocumentName( String documentName ) {
    this.documentName = documentName;
  }

  public List<TextSegment> getSegments() {
    return segments;
  }

  public void setSegments( List<TextSegment> segments ) {
    this.segments = segments;
  }

  public void addSegment( TextSegment segment ) {
    segments.add( segment );
  }

  public String getFullText() {
    return fullText;
  }

  public void setFullText( String fullText ) {
    this.fullText = fullText;
  }

  /**
   * A block of text with the line (or page) it starts at and the chapter it belongs to.
   */
  public static class TextSegment {

    private final String text;
    private final int lineNumber;
    private String chapterTitle;

    public TextSegment( String text, int lineNumber ) {
      this.text = text;
      this.lineNumber = lineNumber;
    }

    public String getText() {
      return text;
    }

    public int getLineNumber() {
      return lineNumber;
    }

    public String getChapterTitle() {
      return chapterTitle;
    }

    public void setChapterTitle( String chapterTitle ) {
      this.chapterTitle = chapterTitle;
    }
  }
}
