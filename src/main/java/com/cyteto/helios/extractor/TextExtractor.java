package com.cyteto.helios.extractor;

import java.io.File;

/**
 * Extracts the text of one file format.
 */
public interface TextExtractor {

  /**
   * Reads the file and returns its text, both as segments and as full text.
   */
  ExtractedDocument extract( File inputFile ) throws ExtractionException;

  /**
   * Tells whether this extractor reads files with the given extension (without dot, any case).
   */
  boolean supports( String fileExtension );
}
