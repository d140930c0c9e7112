package com.cyteto.helios.embedding;

import java.io.IOException;

/**
 * Turns a text into a dense vector.
 */
public interface EmbeddingService {

  double[] embed( String text ) throws IOException;
}
