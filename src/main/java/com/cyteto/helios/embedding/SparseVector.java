package com.cyteto.helios.embedding;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sparse vector: term ids in ascending order and their weights.
 */
public class SparseVector {

  private final int[] indices;
  private final float[] values;

  public SparseVector( int[] indices, float[] values ) {
    this.indices = indices;
    this.values = values;
  }

  public int size() {
    return indices.length;
  }

  public int[] getIndices() {
    return indices;
  }

  public float[] getValues() {
    return values;
  }

  /**
   * The shape Qdrant and the JVector store take: {"indices":[…],"values":[…]}.
   */
  public Map<String,Object> toQdrantFormat() {
    Map<String,Object> map = new LinkedHashMap<>();
    map.put( "indices", indices );
    map.put( "values", values );
    return map;
  }
}
