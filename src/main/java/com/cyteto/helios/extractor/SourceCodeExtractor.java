package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Set;

/**
 * Extracts source code files, read in the configured source code encoding. Blocks between empty
 * lines become segments.
 */
public class SourceCodeExtractor implements TextExtractor {

  // Not txt, md or the HTML extensions: their own extractors handle those.
  private static final Set<String> EXTENSIONS = Set.of( "java", "js", "jsx", "ts", "tsx", "py", "c", "cpp", "cc", "h", "hpp", "cs", "go", "rs", "kt", "kts", "scala", "groovy", "rb", "swift", "sh", "bash", "bat", "ps1", "sql", "css", "scss", "json", "yaml", "yml", "properties", "gradle", "pl", "lua", "r" );

  private final HeliosDeveloperConfig config;

  public SourceCodeExtractor( HeliosDeveloperConfig config ) {
    this.config = config;
  }

  @Override
  public ExtractedDocument extract( File inputFile ) throws ExtractionException {
    Charset charset;
    try {
      charset = Charset.forName( config.getSourceCodeEncoding() );
    } catch( IllegalArgumentException e ) {
      throw new ExtractionException( "Unknown source code encoding: " + config.getSourceCodeEncoding(), e );
    }
    return TextFileExtractor.read( inputFile, charset, config.isIncludeLineNumbers(), config );
  }

  @Override
  public boolean supports( String fileExtension ) {
    return fileExtension != null && EXTENSIONS.contains( fileExtension.toLowerCase( Locale.ROOT ) );
  }
}
