package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Splits the extracted texts into overlapping chunks.
 *
 * <p>Reads {@code <workdir>/texts/*.txt} with {@code texts/sources-mapping.properties} and writes
 * {@code <workdir>/chunks.jsonl}. A token is a run of non-whitespace characters. A summary
 * {@code <name>.summary} beside {@code <name>.txt} (see {@link Summarization}) becomes the first
 * chunk of that document.
 */
public class Chunking {

	private static final Logger log = LogManager.getLogger( Chunking.class );

	private static final Pattern TOKEN = Pattern.compile( "\\S+" );

	/**
	 * @param pretty if true, each chunk is pretty-printed over several lines instead of one line
	 * @return 0 on success, 2 when there are no texts or the output cannot be written
	 */
	public static int chunk( HeliosDeveloperConfig config, String workdir, boolean verbose, boolean pretty, ProgressTracker tracker ) {
		File textsDir = new File( workdir, "texts" );
		File[] files = textsDir.listFiles( ( dir, name ) -> name.endsWith( ".txt" ) );
		if ( files == null || files.length == 0 ) {
			log.error( "No texts found in " + textsDir );
			return 2;
		}
		Arrays.sort( files );

		Properties mapping = new Properties();
		File mappingFile = new File( textsDir, "sources-mapping.properties" );
		if ( mappingFile.exists() ) {
			try ( Reader reader = Files.newBufferedReader( mappingFile.toPath(), StandardCharsets.UTF_8 ) ) {
				mapping.load( reader );
			} catch ( IOException e ) {
				log.warn( "Could not read " + mappingFile + ": " + e.getMessage() );
			}
		}

		int maxTokens = Math.max( 1, config.getMaxChunkTokens() );
		int stride = Math.max( 1, maxTokens - Math.max( 0, config.getOverlapTokens() ) );
		Gson gson = pretty ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
		int total = 0;

		if ( tracker != null ) {
			tracker.start( files.length );
		}
		try ( BufferedWriter writer = Files.newBufferedWriter( Paths.get( workdir, "chunks.jsonl" ), StandardCharsets.UTF_8 ) ) {
			for ( File file : files ) {
				String text = Files.readString( file.toPath(), StandardCharsets.UTF_8 );
				String sourceUrl = mapping.getProperty( file.getName() );
				String documentName = documentName( file.getName(), sourceUrl );

				List<JsonObject> chunks = new ArrayList<>();
				File summary = new File( textsDir, file.getName().replaceFirst( "\\.txt$", ".summary" ) );
				String summaryText = summary.exists() ? Files.readString( summary.toPath(), StandardCharsets.UTF_8 ).trim() : "";
				if ( !summaryText.isEmpty() ) {
					JsonObject chunk = newChunk( summaryText, documentName, sourceUrl, 0 );
					chunk.addProperty( "chapterTitle", "Summary" );
					chunks.add( chunk );
				}
				int line = 1;
				int counted = 0;
				for ( int[] span : split( text, config.isSingleChunkFile() ? Integer.MAX_VALUE : maxTokens, stride ) ) {
					JsonObject chunk = newChunk( text.substring( span[0], span[1] ), documentName, sourceUrl, chunks.size() );
					for ( ; counted < span[0]; counted++ ) {
						if ( text.charAt( counted ) == '\n' ) {
							line++;
						}
					}
					if ( config.isIncludeLineNumbers() ) {
						chunk.addProperty( "lineNumber", line );
					}
					chunks.add( chunk );
				}

				for ( JsonObject chunk : chunks ) {
					writer.write( gson.toJson( chunk ) );
					writer.write( "\n" );
				}
				total += chunks.size();
				if ( verbose ) {
					log.info( "  " + file.getName() + ": " + chunks.size() + " chunks" );
				}
				if ( tracker != null ) {
					tracker.step( "Chunked: " + file.getName() );
				}
			}
		} catch ( StopProgressException e ) {
			throw new RuntimeException( "Chunking was stopped by user.", e );
		} catch ( IOException e ) {
			log.error( "Chunking failed: " + e.getMessage() );
			return 2;
		}
		if ( tracker != null ) {
			tracker.complete();
		}

		log.info( "Chunking: " + total + " chunks from " + files.length + " texts" );
		return 0;
	}

	/**
	 * Splits into windows of {@code maxTokens} tokens that start {@code stride} tokens apart.
	 *
	 * @return the character spans [start, end) of the windows
	 */
	static List<int[]> split( String text, int maxTokens, int stride ) {
		List<int[]> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher( text );
		while ( m.find() ) {
			tokens.add( new int[] { m.start(), m.end() } );
		}
		List<int[]> spans = new ArrayList<>();
		for ( int first = 0; first < tokens.size(); first += stride ) {
			int last = (int) Math.min( (long) first + maxTokens, tokens.size() ) - 1;
			spans.add( new int[] { tokens.get( first )[0], tokens.get( last )[1] } );
			if ( last == tokens.size() - 1 ) {
				break;
			}
		}
		return spans;
	}

	private static JsonObject newChunk( String text, String documentName, String sourceUrl, int sequenceNumber ) {
		JsonObject chunk = new JsonObject();
		// Same document and position give the same id, so a re-import skips unchanged chunks.
		chunk.addProperty( "id", UUID.nameUUIDFromBytes( (documentName + "#" + sequenceNumber + "#" + text).getBytes( StandardCharsets.UTF_8 ) ).toString() );
		chunk.addProperty( "text", text );
		chunk.addProperty( "documentName", documentName );
		JsonObject source = new JsonObject();
		source.addProperty( "documentName", documentName );
		source.addProperty( "sequenceNumber", sequenceNumber );
		if ( sourceUrl != null ) {
			source.addProperty( "sourceUrl", sourceUrl );
		}
		chunk.add( "source", source );
		return chunk;
	}

	/**
	 * The file path for {@code file:} sources, so that callers can resolve it, else the source URL,
	 * else the text file's name.
	 */
	private static String documentName( String textName, String sourceUrl ) {
		if ( sourceUrl == null ) {
			return textName;
		}
		if ( sourceUrl.startsWith( "file:" ) ) {
			try {
				return Paths.get( URI.create( sourceUrl ) ).toString();
			} catch ( IllegalArgumentException e ) {
				// fall through to the URL
			}
		}
		return sourceUrl;
	}
}
