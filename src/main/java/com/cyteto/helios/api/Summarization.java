/*
 * Turns each .txt file in the work directory's texts folder into a .summary file beside it, by
 * sending the whole text to the site's summarizer LLM with a fixed system prompt. Files are
 * handled one at a time in sorted order. An IOException while reading, chatting or writing is
 * logged and counted, and the run goes on, while a stop request from the tracker ends the whole
 * run. When a tracker is given, it gets start with the file count, one step per summarized file
 * and complete at the end.
 */
package com.cyteto.helios.api;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.site.SiteConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes a summary of each extracted text with the site's summarizer LLM.
 *
 * <p>For {@code <workdir>/texts/<name>.txt} the summary goes to {@code <workdir>/texts/<name>.summary},
 * which {@link Chunking} takes in as the first chunk of that document.
 */
public class Summarization {

	private static final Logger log = LogManager.getLogger( Summarization.class );

	private static final String SYSTEM_PROMPT = "Summarize the document given by the user in a few sentences. "
			+ "Name its subject and its main points. Answer with the summary only, in the language of the document.";


	/**
	 * @return 0 on success, 1 when some summaries failed, 2 when there is no summarizer LLM or no texts
	 */
	public static int summarize( HeliosDeveloperConfig config, SiteConfig siteConfig, String workdir, boolean verbose, ProgressTracker tracker ) {
		if ( siteConfig.getSummarizerLlmServer() == null ) {
			log.warn( "No summarizer-llm-server set for site " + siteConfig.getName() + "; no summaries created" );
			return 2;
		}
		// listFiles returns null when the folder is missing or unreadable, so that case and an
		// empty folder both return 2 below.
		File[] files = new File( workdir, "texts" ).listFiles( ( dir, name ) -> name.endsWith( ".txt" ) );
		if ( files == null || files.length == 0 ) {
			return 2;
		}
		// Sorting fixes the order of the LLM calls and progress messages, so a rerun goes through
		// the files the same way.
		Arrays.sort( files );

		LlmClient client = LlmClientFactory.create( siteConfig.getSummarizerLlmServer() );
		int failures = 0;
		if ( tracker != null ) {
			tracker.start( files.length );
		}
		for ( File file : files ) {
			try {
				String text = Files.readString( file.toPath(), StandardCharsets.UTF_8 );
				String summary = client.chat( SYSTEM_PROMPT, text ).getText();
				// Only a trailing ".txt" is replaced, so "a.txt.txt" becomes "a.txt.summary".
				File out = new File( file.getParentFile(), file.getName().replaceFirst( "\\.txt$", ".summary" ) );
				// A null reply still writes an empty summary file, so every processed text gets a
				// .summary.
				Files.writeString( out.toPath(), summary == null ? "" : summary.trim(), StandardCharsets.UTF_8 );
				if ( verbose ) {
					log.info( "  Summary: " + out );
				}
				if ( tracker != null ) {
					tracker.step( "Summarized: " + file.getName() );
				}
			} catch ( StopProgressException e ) {
				// The method declares no checked exceptions, so a stop leaves as an unchecked
				// exception; the loop ends there and complete() is not called.
				throw new RuntimeException( "Summarization was stopped by user.", e );
			} catch ( IOException e ) {
				log.error( "  Could not summarize " + file.getName() + ": " + e.getMessage() );
				failures++;
			}
		}
		if ( tracker != null ) {
			tracker.complete();
		}
		return failures > 0 ? 1 : 0;
	}
}
