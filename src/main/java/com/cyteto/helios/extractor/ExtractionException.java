package com.cyteto.helios.extractor;

/**
 * Thrown when a file cannot be read or parsed by an extractor.
 */
public class ExtractionException extends Exception {

  private static final long serialVersionUID = 1L;

  public ExtractionException( String message ) {
    super( message );
  }

  public ExtractionException( String message, Throwable cause ) {
    super( message, cause );
  }
}
