package com.cyteto.helios.api;

import com.cyteto.helios.api.provider.FileSystemContentProvider;
import com.cyteto.helios.api.provider.HttpContentProvider;
import com.cyteto.helios.api.provider.SharePointContentProvider;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.extractor.DocxExtractor;
import com.cyteto.helios.extractor.ExcelExtractor;
import com.cyteto.helios.extractor.ExtractedDocument;
import com.cyteto.helios.extractor.ExtractionException;
import com.cyteto.helios.extractor.HtmlExtractor;
import com.cyteto.helios.extractor.MarkdownExtractor;
import com.cyteto.helios.extractor.OdtExtractor;
import com.cyteto.helios.extractor.PdfExtractor;
import com.cyteto.helios.extractor.SourceCodeExtractor;
import com.cyteto.helios.extractor.TextExtractor;
import com.cyteto.helios.extractor.TextFileExtractor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extracts text from source URIs.
 *
 * <p>Processes URIs from a sources file, fetches content via provider chain,
 * and saves extracted text.
 */
public class TextExtraction {

	private static final Logger log = LogManager.getLogger( TextExtraction.class );

	/**
	 * Minimum number of characters for extracted text to be considered useful.
	 * Texts with fewer characters than this threshold are skipped (not written
	 * to output).
	 */
	static final int MIN_EXTRACTED_CHARS = 200;

	/**
	 * Whether the built-in providers have been registered.
	 * Registration is thread-safe and only runs once.
	 */
	private static volatile boolean builtInProvidersRegistered = false;

	/**
	 * Runs once per JVM: the synchronized method plus the volatile flag keep concurrent callers
	 * from registering twice. Providers already registered under "http", "file" or "sharepoint"
	 * are kept, and only the missing built-ins are appended with registerLast.
	 */
	private static synchronized void ensureBuiltInProviders() {
		if ( !builtInProvidersRegistered ) {
			ContentProviderRegistry registry = ContentProviderRegistry.getInstance();

			// Only register if not already registered (by external code)
			if ( !registry.hasProvider( "http" ) ) {
				registry.registerLast( new HttpContentProvider() );
			}
			if ( !registry.hasProvider( "file" ) ) {
				registry.registerLast( new FileSystemContentProvider() );
			}
			if ( !registry.hasProvider( "sharepoint" ) ) {
				registry.registerLast( new SharePointContentProvider() );
			}

			// Set only after all three checks have run, so later calls skip the registry entirely.
			builtInProvidersRegistered = true;
		}
	}

	/** Convenience overload with no discard phrases. */
	public static int extract( HeliosDeveloperConfig config, String workdir, String sourcesFile, boolean verbose, ProgressTracker tracker ) {
		// With an empty list the discard loop in the main overload does nothing.
		return extract( config, workdir, sourcesFile, Collections.emptyList(), verbose, tracker );
	}

	/**
	 * Extracts text from all URIs in the sources file.
	 *
	 * @param config Configuration
	 * @param sourcesFile File with URIs (one per line)
	 * @return 0 on success, 1 if some URIs failed, 2 on failure
	 */
	public static int extract( HeliosDeveloperConfig config, String workdir, String sourcesFile, List<String> discardPhrases, boolean verbose, ProgressTracker tracker ) {
		// Ensure built-in providers are registered
		ensureBuiltInProviders();

		// Read URIs from sources file
		List<String> uris = new ArrayList<>();
		// Exit code 2 covers every case where nothing can start: missing file, unreadable file, or
		// no usable lines.
		File sourcesFileObj = new File( sourcesFile );
		if ( !sourcesFileObj.exists() ) {
			log.error( "Sources file not found: " + sourcesFile );
			log.error( "" );
			log.error( "Call discover or create a sources file with URIs (one per line):" );
			log.error( "  echo 'https://example.com/page.html' > output/sources.txt" );
			log.error( "  helios text" );
			return 2;
		}

		// The sources file is read as UTF-8. Lines are trimmed, and blank lines and lines starting
		// with '#' are ignored. Repeated URIs are not removed here.
		try ( BufferedReader reader = Files.newBufferedReader( sourcesFileObj.toPath(), StandardCharsets.UTF_8 ) ) {
			String line;
			while ( (line = reader.readLine()) != null ) {
				line = line.trim();
				if ( !line.isEmpty() && !line.startsWith( "#" ) ) {
					uris.add( line );
				}
			}
		} catch ( IOException e ) {
			log.error( "Failed to read sources file: " + e.getMessage() );
			return 2;
		}

		// A file holding only comments or blank lines ends up here as well.
		if ( uris.isEmpty() ) {
			log.error( "No URIs found in " + sourcesFile );
			return 2;
		}

		// Create output directory
		String outputDirStr = workdir + "/texts";
		File outputDir = new File( outputDirStr );
		// mkdirs also returns false when the directory already exists. Its result is ignored, and
		// a missing directory shows up later as an IOException on write.
		outputDir.mkdirs();

		if ( tracker != null ) {
			// The tracker is optional. Its total counts every URI, including those later skipped
			// or failed.
			tracker.start( uris.size() );
		}

		int successCount = 0;
		int failureCount = 0;
		int skippedCount = 0;

		// Track output files and their source URIs to detect duplicates
		Map<String, String> writtenFiles = new HashMap<>(); // output path -> source URI
		// Keys are absolute output paths, and the first URI to produce a path wins within this
		// run. Files from earlier runs are not in the map and get overwritten.
		List<String> skippedDuplicates = new ArrayList<>();

		// Get content provider registry
		ContentProviderRegistry contentRegistry = ContentProviderRegistry.getInstance();

		// Each URI ends as exactly one of success, failure or skipped. The only exception is
		// StopProgressException, which ends the whole run.
		for ( String uri : uris ) {
			// Declared outside the try so the finally block deletes it on every exit path,
			// including each continue.
			File tempFile = null;
			try {
				// Find content provider
				ContentProvider provider = contentRegistry.getProviderFor( uri );

				if ( provider == null ) {
					log.error( "No content provider found for: " + uri );
					failureCount++;
					continue;
				}

				log.info( "========================================" );
				// The position is the number of URIs handled so far plus one. URIs without a
				// provider are counted as failures first, so numbering still advances past them.
				log.info( "text - Text Extraction (" + (successCount + failureCount + skippedCount + 1) + "/" + uris.size() + ")" );
				log.info( "========================================" );
				log.info( "Processing: " + uri );
				log.info( "Using provider: " + provider.getName() + " (" + provider.getId() + ")" );

				// Fetch content
				FetchedContent content;
				try {
					content = provider.fetch( uri );
				} catch ( ContentFetchException e ) {
					log.error( "  Error fetching content: " + e.getMessage() );
					failureCount++;
					continue;
				}

				String displayName = content.getSuggestedFilename();
				// displayName also names the output: the last extension is replaced by ".txt",
				// e.g. "report.v2.pdf" becomes "report.v2.txt".
				String extension = content.getFileExtension();

				if ( verbose ) {
					log.info( "  Content-Type: " + content.getContentType() );
					log.info( "  Filename: " + displayName );
					log.info( "  Size: " + content.getContentLength() + " bytes" );
				}

				// Check for duplicate output filename
				String outputFileName = removeExtension( displayName ) + ".txt";

				// Defensive check: filename should never contain path separators or colons
				// (ContentProvider must return sanitized filename)
				if ( outputFileName.contains( ":" ) || outputFileName.contains( "/" ) || outputFileName.contains( "\\" ) ) {
					// The name is checked before any File is built from it, so output always lands
					// directly inside the texts directory.
					log.error( "  Error: Invalid filename from content provider: '" + outputFileName + "'" );
					log.error( "         Filename contains invalid characters (: / \\). The content provider must return a sanitized filename." );
					failureCount++;
					continue;
				}

				File outputFile = new File( outputDir, outputFileName );
				String outputPath = outputFile.getAbsolutePath();

				// "report.pdf" and "report.html" both map to report.txt, so the second URI is
				// skipped and nothing is written for it.
				if ( writtenFiles.containsKey( outputPath ) ) {
					log.info( "  Skipped (duplicate): " + uri );
					log.info( "    -> same output as: " + writtenFiles.get( outputPath ) );
					skippedDuplicates.add( uri );
					skippedCount++;
					continue;
				}

				// Transcode text content from source encoding to UTF-8.
				byte[] contentBytes = content.getContent();
				if ( isTextContent( content.getContentType() ) ) {
					// Try to get charset from Content-Type header first,
					// then fall back to user-configured default encoding
					String sourceCharset = extractCharsetFromContentType( content.getContentType() );

					// A charset in the Content-Type header takes precedence over the configured
					// encoding.
					if ( sourceCharset == null ) {
						sourceCharset = config.getContentEncoding();
					}

					// With no charset at all, or UTF-8/UTF8 in any case, the bytes are kept
					// unchanged.
					if ( sourceCharset != null && !sourceCharset.equalsIgnoreCase( "UTF-8" ) && !sourceCharset.equalsIgnoreCase( "UTF8" ) ) {
						log.info( "  Transcoding from " + sourceCharset + " to UTF-8" );
						String text = new String( contentBytes, Charset.forName( sourceCharset ) );
						contentBytes = text.getBytes( StandardCharsets.UTF_8 );
					}
				}

				// Write content to temp file for extractors
				tempFile = File.createTempFile( "helios-", "." + (extension != null ? extension : "tmp") );
				Files.write( tempFile.toPath(), contentBytes );

				// Get extractor by extension (fall back to content type if the extension is not recognized)
				TextExtractor extractor = getExtractor( extension, content.getContentType(), config );
				// Counted as a failure. The temp file is still removed by the finally block.
				if ( extractor == null ) {
					log.error( "  Error: Unsupported content type: " + content.getContentType() + " (extension: " + extension + ")" );
					failureCount++;
					continue;
				}

				// Extract text using ExtractedDocument
				ExtractedDocument doc = extractor.extract( tempFile );
				// Set document name to the fetched filename (not temp file name)
				doc.setDocumentName( displayName );
				// Join segment texts with blank lines, or fall back to the full text
				List<ExtractedDocument.TextSegment> segs = doc.getSegments();
				String extractedText;
				// Segments are joined with one blank line, e.g. "A" and "B" give "A\n\nB". Without
				// segments the full text is used.
				if ( !segs.isEmpty() ) {
					StringBuilder structured = new StringBuilder();
					for ( ExtractedDocument.TextSegment seg : segs ) {
						if ( structured.length() > 0 ) {
							structured.append( "\n\n" );
						}
						structured.append( seg.getText() );
					}
					extractedText = structured.toString().trim();
				} else {
					extractedText = doc.getFullText().trim();
				}

				// Apply discard phrase filters before writing output.
				// Each filter removes occurrences of the phrase (literal words,
				// any whitespace between them) and cleans up the resulting whitespace.
				for ( String phrase : discardPhrases ) {
					// Phrases are applied in list order, and each pass also collapses blank lines
					// and trims.
					extractedText = applyDiscardPhrase( extractedText, phrase );
				}

				// Skip texts that are too short to be useful
				if ( extractedText.length() < MIN_EXTRACTED_CHARS ) {
					// The length is measured after discarding phrases, so boilerplate-heavy text
					// can fall below the threshold. Such URIs are not recorded in writtenFiles, so
					// a later URI with the same name can still be written.
					log.info( "  Skipped (too short, " + extractedText.length() + " chars): " + uri );
					skippedCount++;
					continue;
				}

				// Write output
				try ( BufferedWriter writer = Files.newBufferedWriter( outputFile.toPath(), StandardCharsets.UTF_8 ) ) {
					// Any existing file with this name is replaced.
					writer.write( extractedText );
				}

				// Recorded only after the write succeeded, so the mapping lists only files that
				// exist.
				writtenFiles.put( outputPath, uri );
				log.info( "  -> " + outputFile );
				successCount++;
				if ( tracker != null ) tracker.step( "Extracted: " + displayName );

			} catch ( StopProgressException e ) {
				// Ends the loop and the run. The mapping file and the summary are not written, but
				// the temp file is still deleted.
				throw new RuntimeException( "Text extraction was stopped by user.", e );
			} catch ( ExtractionException | IOException | IllegalCharsetNameException | UnsupportedCharsetException e ) {
				log.error( "  Error: " + e.getMessage(), e );
				failureCount++;
			} finally {
				// Clean up temp file
				if ( tempFile != null ) {
					tempFile.delete();
				}
			}
		}

		// Write source mapping file for reference (preserves original URIs and local file paths)
		File mappingFile = new File( outputDir, "sources-mapping.properties" );
		// Rewritten on every run and lists only files written in this run. HashMap iteration gives
		// no stable line order.
		try ( BufferedWriter mappingWriter = Files.newBufferedWriter( mappingFile.toPath(), StandardCharsets.UTF_8 ) ) {
			mappingWriter.write( "# Mapping of output filenames to original source URIs\n" );
			for ( Map.Entry<String, String> entry : writtenFiles.entrySet() ) {
				String filename = new File( entry.getKey() ).getName();
				String sourceUri = entry.getValue();

				// Escape backslashes so that Properties.load() preserves Windows paths
				sourceUri = sourceUri.replace( "\\", "\\\\" );

				mappingWriter.write( filename + "=" + sourceUri + "\n" );
			}
			log.info( "Source mapping saved to: " + mappingFile );
		} catch ( IOException e ) {
			log.error( "Warning: Could not write source mapping: " + e.getMessage() );
			// Non-fatal, continue
		}

		if ( tracker != null ) tracker.complete();

		// Summary
		printSummary( successCount, failureCount, skippedCount, skippedDuplicates );

		// 2 when nothing succeeded and something failed. 1 when some failed. 0 otherwise,
		// including runs where every URI was skipped.
		if ( successCount == 0 && failureCount > 0 ) {
			return 2;
		} else if ( failureCount > 0 ) {
			return 1;
		}
		return 0;
	}

	/**
	 * Removes occurrences of a phrase from text and cleans up whitespace.
	 *
	 * <p>The phrase words are treated as literal strings (not regex), separated
	 * by any whitespace. After removal, runs of three or more newlines are
	 * collapsed to two (one empty line).
	 *
	 * @param text   Input text
	 * @param phrase Phrase to discard
	 * @return Cleaned text
	 */
	static String applyDiscardPhrase( String text, String phrase ) {
		// Match the phrase verbatim, but allow any kind of whitespace inside it.
		// Split on whitespace, quote each segment, join with \s+ so that
		// "legal Warning: No Warranty" matches across newlines or multiple spaces.
		String regex = Arrays.stream( phrase.trim().split( "\\s+" ) )
				.map( Pattern::quote )
				.collect( Collectors.joining( "\\s+" ) );
		// "No  Warranty" becomes \QNo\E\s+\QWarranty\E. Matching is case-sensitive and not
		// word-bounded. A blank phrase yields \Q\E, which matches only empty strings and removes
		// nothing.
		text = text.replaceAll( regex, "" );
		// Replace runs of 3+ newlines with exactly 2 (one empty line)
		return text.replaceAll( "\n{3,}", "\n\n" ).trim();
	}

	/**
	 * Gets extractor for file extension, falling back to the content type.
	 */
	private static TextExtractor getExtractor( String extension, String contentType, HeliosDeveloperConfig config ) {
		// Try by file extension first
		if ( extension != null ) {
			// An extension no extractor supports falls through to the content-type lookup.
			TextExtractor extractor = getExtractorForExtension( extension, config );
			if ( extractor != null ) {
				return extractor;
			}
		}

		// Fall back to content type if extension not recognized
		if ( contentType != null ) {
			String ext = extensionFromContentType( contentType );
			if ( ext != null ) {
				// This result is returned even when it is null.
				return getExtractorForExtension( ext, config );
			}
		}

		return null;
	}

	/**
	 * Gets extractor for file extension without content type fallback.
	 * Tries each format extractor in order.
	 */
	private static TextExtractor getExtractorForExtension( String extension, HeliosDeveloperConfig config ) {
		TextExtractor extractor;

		// Order matters: the first extractor whose supports() accepts the extension wins. New
		// instances are created on every call.
		extractor = new HtmlExtractor( config );
		if ( extractor.supports( extension ) ) return extractor;

		extractor = new PdfExtractor( config );
		if ( extractor.supports( extension ) ) return extractor;

		extractor = new DocxExtractor( config );
		if ( extractor.supports( extension ) ) return extractor;

		extractor = new OdtExtractor( config );
		if ( extractor.supports( extension ) ) return extractor;

		extractor = new ExcelExtractor( config );
		if ( extractor.supports( extension ) ) return extractor;

		extractor = new SourceCodeExtractor( config );
		if ( extractor.supports( extension ) ) return extractor;

		extractor = new MarkdownExtractor( config );
		if ( extractor.supports( extension ) ) return extractor;

		extractor = new TextFileExtractor( config );
		if ( extractor.supports( extension ) ) return extractor;

		return null;
	}

	/**
	 * Maps Content-Type header to file extension.
	 */
	private static String extensionFromContentType( String contentType ) {
		if ( contentType == null ) {
			return null;
		}

		// Remove parameters such as charset
		String type = contentType.toLowerCase();
		// "text/html; charset=UTF-8" becomes "text/html".
		if ( type.contains( ";" ) ) {
			type = type.substring( 0, type.indexOf( ";" ) ).trim();
		}

		switch ( type ) {
			case "text/html":
				return "html";

			case "text/plain":
				return "txt";

			case "text/xml":
			case "application/xml":
				return "xml";

			case "application/pdf":
				return "pdf";

			case "application/msword":
				return "doc";

			case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
				return "docx";

			case "application/vnd.oasis.opendocument.text":
				return "odt";

			case "application/vnd.ms-excel":
				return "xls";

			case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
				return "xlsx";

			case "text/markdown":
				return "md";

			case "text/x-source-code":
				// This shares "txt" with text/plain, so both get the same extractor.
				return "txt";

			default:
				return null;
		}
	}

	/**
	 * Removes file extension.
	 */
	private static String removeExtension( String filename ) {
		if ( filename == null ) {
			return null;
		}

		int lastDot = filename.lastIndexOf( '.' );
		// lastDot > 0 keeps dotfiles whole: ".profile" stays ".profile", while "a.b.pdf" becomes
		// "a.b".
		if ( lastDot > 0 ) {
			return filename.substring( 0, lastDot );
		}

		return filename;
	}

	/**
	 * Extracts the charset name from a Content-Type header value.
	 *
	 * <p>Looks for a parameter like "charset=ISO-8859-1" in headers such as
	 * "text/html; charset=ISO-8859-1".
	 *
	 * @param contentType Content-Type header value (may be null)
	 * @return Charset name, or null if not present
	 */
	private static String extractCharsetFromContentType( String contentType ) {
		if ( contentType == null ) return null;
		// The first charset parameter wins. The parameter name is matched case-insensitively, and
		// the value keeps its case; quotes around it (charset="ISO-8859-1") are dropped.
		for ( String part : contentType.split( ";" ) ) {
			String trimmed = part.trim();
			if ( trimmed.toLowerCase().startsWith( "charset=" ) ) {
				return trimmed.substring( "charset=".length() ).replace( "\"", "" ).trim();
			}
		}
		return null;
	}

	/**
	 * Returns true if the Content-Type indicates text content.
	 */
	private static boolean isTextContent( String contentType ) {
		if ( contentType == null ) return false;
		String type = contentType.toLowerCase();
		if ( type.contains( ";" ) ) {
			type = type.substring( 0, type.indexOf( ";" ) ).trim();
		}
		return type.startsWith( "text/" ) ||
			type.equals( "application/xml" ) ||
			type.equals( "application/json" );
	}

	/**
	 * Prints processing summary.
	 */
	private static void printSummary( int successCount, int failureCount, int skippedCount, List<String> skippedDuplicates ) {
		log.info( "" );
		log.info( "========================================" );
		log.info( "Summary" );
		log.info( "========================================" );
		log.info( "  Processed: " + successCount );
		log.info( "  Failed:    " + failureCount );

		// skippedDuplicates lists only duplicate-name skips. Too-short skips are included in
		// skippedCount but not listed.
		if ( skippedCount > 0 ) {
			log.info( "  Skipped:   " + skippedCount + " (duplicate output filenames)" );
			log.info( "" );
			log.info( "Skipped URIs (duplicates):" );
			for ( String uri : skippedDuplicates ) {
				log.info( "  " + uri );
			}
		}
	}

}
