/*
 * Reads a JSON-lines chunks file, feeds the "text" field of each line to a VocabularyBuilder set
 * up with the stopwords for the given language, and saves the resulting statistics as vocab.json
 * in the data directory. build reads the input twice: countLines first counts non-blank lines to
 * give the tracker its total, and then the main loop processes the chunks. It returns 0 on success
 * and 2 when the input is missing or an I/O error occurs.
 */
package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cyteto.helios.embedding.StopwordLoader;
import com.cyteto.helios.embedding.VocabularyBuilder;
import com.cyteto.helios.embedding.VocabularyStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VocabularyBuilding {

	private static final Logger log = LogManager.getLogger( VocabularyBuilding.class );

	/** Builds vocabulary and IDF statistics from a chunks file and saves them to vocab.json in the data directory. */
	public static int build( String dataDir, File inputFile, int maxVocab, String language, boolean verbose, boolean pretty, ProgressTracker tracker ) {

		log.info( "==============================================" );
		log.info( "vocab - Create vocabulary and IDF statistics" );
		log.info( "==============================================" );

		// The output name is fixed, so it lands in dataDir whatever directory the input file is
		// in.
		String outputPath = dataDir + "/vocab.json";

		try {
			if ( !inputFile.exists() ) {
				log.error( "Input file does not exist: " + inputFile );
				return 2;
			}

			if ( verbose ) {
				log.info( "\nBuilding vocabulary from: " + inputFile.getName() );
				log.info( "Language: " + language );
				log.info( "Maximum vocabulary size: " + maxVocab );
			}

			// Count chunks for progress tracking
			int totalLines = countLines( inputFile );
			// The total counts every non-blank line, including lines without a "text" field, so
			// the tracker may never reach it.
			if ( tracker != null ) tracker.start( totalLines );

			VocabularyBuilder builder = new VocabularyBuilder( maxVocab, StopwordLoader.getStopwords( language ) );
			Gson gson = new Gson();

			int chunkCount = 0;
			try ( BufferedReader reader = Files.newBufferedReader( Paths.get( inputFile.getAbsolutePath() ) ) ) {
				String line;
				while ( (line = reader.readLine()) != null ) {
					// Blank lines are skipped here just as countLines skips them, so both passes
					// agree on what counts as a line.
					if ( line.trim().isEmpty() ) continue;
					JsonObject chunk = gson.fromJson( line, JsonObject.class );
					// Lines without a "text" field add nothing to the vocabulary and are left out
					// of chunkCount.
					if ( chunk.has( "text" ) ) {
						String text = chunk.get( "text" ).getAsString();
						builder.processDocument( text );
						chunkCount++;

						if ( verbose && chunkCount % 100 == 0 ) {
							log.info( "Processed " + chunkCount + " chunks..." );
						}
						// Progress moves only once per 100 chunks; with 250 chunks, steps happen
						// at 100 and 200 only.
						if ( tracker != null && (chunkCount % 100) == 0 ) {
							tracker.step( "Processing chunk " + chunkCount + "/" + totalLines );
						}
					}
				}
			}

			VocabularyStats stats = builder.build();

			// Ensure output directory exists
			File outputFile = new File( outputPath );
			File parentDir = outputFile.getParentFile();
			if ( parentDir != null ) {
				parentDir.mkdirs();
			}

			stats.save( outputPath, pretty );

			if ( verbose ) {
				log.info( "\nVocabulary Statistics:" );
				log.info( "  Total documents: " + stats.getTotalDocuments() );
				log.info( "  Average doc length: " + String.format( "%.2f", stats.getAvgDocLength() ) + " tokens" );
				log.info( "  Vocabulary size: " + stats.getVocabularySize() );
			}

			log.info( "Saved to: " + outputPath );
			if ( tracker != null ) tracker.complete();
			return 0;

		} catch ( StopProgressException e ) {
			// A stop request turns into an unchecked exception rather than an exit code, so
			// callers see it as an abort.
			throw new RuntimeException( "Vocabulary building was stopped by user.", e );
		} catch ( IOException e ) {
			log.error( "building vocabulary: " + e.getMessage() );
			// On I/O failure the tracker is completed so the progress display still ends; the
			// missing-input return happens before start.
			if ( tracker != null ) tracker.complete();
			return 2;
		}
	}

	private static int countLines( File file ) {
		int count = 0;
		try ( BufferedReader reader = Files.newBufferedReader( file.toPath(), StandardCharsets.UTF_8 ) ) {
			String line;
			while ( (line = reader.readLine()) != null ) {
				if ( !line.trim().isEmpty() ) {
					count++;
				}
			}
		} catch ( IOException e ) {
			// A read error here leaves a partial or zero count and does not stop the build.
			log.warn( "Could not count lines in " + file + ": " + e.getMessage() );
			// Continue with count = 0, progress bar will be less accurate but operation can proceed
		}
		return count;
	}

}
