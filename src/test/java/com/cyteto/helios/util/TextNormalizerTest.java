package com.cyteto.helios.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextNormalizerTest {

  private static final String TEXT = "  One \t two\r\nthree\r\n\r\n\r\n\r\nfour\u0007 ";

  @Test
  void normalizeCollapsesAllWhitespaceWithoutParagraphs() {
    assertEquals( "One two three four", TextNormalizer.removeControlChars( TextNormalizer.normalize( TEXT, false ) ) );
  }

  @Test
  void normalizeKeepsLinesAndOneEmptyLineWithParagraphs() {
    assertEquals( "One two\nthree\n\nfour", TextNormalizer.removeControlChars( TextNormalizer.normalize( TEXT, true ) ) );
  }
}
