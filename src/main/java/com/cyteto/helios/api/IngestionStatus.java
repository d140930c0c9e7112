package com.cyteto.helios.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class IngestionStatus {

  private int statusCode;
  private String statusMessage;
  private int chunkCount;
  private int vocabSize;
  private String collectionName;
  private Map<String, String> collectionProperties = new LinkedHashMap<>();
  private String language;
  private Map<String, Long> taskDurations = new LinkedHashMap<>();
  private long totalDuration;

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode( int statusCode ) {
    this.statusCode = statusCode;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public void setStatusMessage( String statusMessage ) {
    this.statusMessage = statusMessage;
  }

  public boolean isSuccess() {
    return statusCode == 0;
  }

  public int getChunkCount() {
    return chunkCount;
  }

  public void setChunkCount( int chunkCount ) {
    this.chunkCount = chunkCount;
  }

  public int getVocabSize() {
    return vocabSize;
  }

  public void setVocabSize( int vocabSize ) {
    this.vocabSize = vocabSize;
  }

  public String getCollectionName() {
    return collectionName;
  }

  public void setCollectionName( String collectionName ) {
    this.collectionName = collectionName;
  }

  public Map<String, String> getCollectionProperties() {
    return collectionProperties;
  }

  public void setCollectionProperty( String key, String value ) {
    collectionProperties.put( key, value );
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage( String language ) {
    this.language = language;
  }

  public Map<String, Long> getTaskDurations() {
    return taskDurations;
  }

  public void setTaskDuration( String taskName, long durationMs ) {
    taskDurations.put( taskName, durationMs );
  }

  public long getTotalDuration() {
    return totalDuration;
  }

  public void setTotalDuration( long totalDuration ) {
    this.totalDuration = totalDuration;
  }

  private String formatDuration( long ms ) {
    if( ms < 1000 ) {
      return ms + "ms";
    } else if( ms < 60000 ) {
      return String.format( "%.1fs", ms / 1000.0 );
    } else {
      long minutes = ms / 60000;
      long seconds = (ms % 60000) / 1000;
      return String.format( "%dm %ds", minutes, seconds );
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append( "========================================\n" );
    sb.append( "Ingestion Report\n" );
    sb.append( "========================================\n" );
    sb.append( "\n" );

    // Status
    sb.append( "Status: " ).append( isSuccess() ? "SUCCESS" : "FAILED" ).append( "\n" );
    if( statusMessage != null && !statusMessage.isEmpty() ) {
      sb.append( "Message: " ).append( statusMessage ).append( "\n" );
    }
    sb.append( "\n" );

    // Collection info
    sb.append( "Collection: " ).append( collectionName != null ? collectionName : "N/A" ).append( "\n" );
    if( !collectionProperties.isEmpty() ) {
      for( Map.Entry<String, String> entry : collectionProperties.entrySet() ) {
        sb.append( "  " ).append( entry.getKey() ).append( ": " ).append( entry.getValue() ).append( "\n" );
      }
    }
    sb.append( "\n" );

    // Language and results
    sb.append( "Language: " ).append( language != null ? language : "N/A" ).append( "\n" );
    sb.append( "Chunks: " ).append( chunkCount ).append( "\n" );
    sb.append( "Vocabulary size: " ).append( vocabSize ).append( "\n" );
    sb.append( "\n" );

    // Task durations
    if( !taskDurations.isEmpty() ) {
      sb.append( "Task Durations:\n" );
      for( Map.Entry<String, Long> entry : taskDurations.entrySet() ) {
        sb.append( "  " ).append( String.format( "%-20s", entry.getKey() + ":" ) )
                .append( formatDuration( entry.getValue() ) ).append( "\n" );
      }
      sb.append( "  " ).append( String.format( "%-20s", "Total:" ) )
              .append( formatDuration( totalDuration ) ).append( "\n" );
    }
    sb.append( "========================================" );

    return sb.toString();
  }

}
