/*
 * Runs Chunking.chunk on one text file in a temp work dir and reads back chunks.jsonl, where each
 * line is one JSON chunk. A limit of 4 tokens with an overlap of 1 is used to check several
 * things: chunk boundaries, line numbers and the document name decoded from
 * sources-mapping.properties. It also checks that chunk ids stay the same across runs and change
 * with the text.
 */
package com.cyteto.helios.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkingTest {

	@Test
	void overlappingChunksWithSourceAndStableIds( @TempDir Path tmp ) throws IOException {
		Path texts = Files.createDirectories( tmp.resolve( "texts" ) );
		// Ten words on two lines, with the line break after w4.
		Files.writeString( texts.resolve( "doc_1.txt" ), "w1 w2 w3 w4\nw5 w6 w7 w8 w9 w10" );
		// Maps the text file to its source URL; the %20 in it must come back decoded as a space in
		// documentName.
		Files.writeString( texts.resolve( "sources-mapping.properties" ), "# mapping\ndoc_1.txt=file:///srv/my%20docs/doc.txt\n" );
		HeliosDeveloperConfig config = new HeliosDeveloperConfig();
		// With 4 tokens per chunk and 1 overlapping, each chunk starts at the last word of the one
		// before: w1-w4, w4-w7, w7-w10, and the newline stays inside the second chunk.
		config.setMaxChunkTokens( 4 );
		config.setOverlapTokens( 1 );

		List<JsonObject> chunks = run( config, tmp );
		assertEquals( List.of( "w1 w2 w3 w4", "w4\nw5 w6 w7", "w7 w8 w9 w10" ), chunks.stream().map( c -> c.get( "text" ).getAsString() ).collect( Collectors.toList() ) );
		JsonObject second = chunks.get( 1 );
		assertEquals( 1, second.get( "lineNumber" ).getAsInt() );
		assertEquals( "/srv/my docs/doc.txt", second.get( "documentName" ).getAsString() );
		JsonObject source = second.getAsJsonObject( "source" );
		assertEquals( "file:///srv/my%20docs/doc.txt", source.get( "sourceUrl" ).getAsString() );
		assertEquals( "/srv/my docs/doc.txt", source.get( "documentName" ).getAsString() );
		// sequenceNumber counts chunks from 0, so the second chunk has 1.
		assertEquals( 1, source.get( "sequenceNumber" ).getAsInt() );
		assertEquals( 2, chunks.get( 2 ).get( "lineNumber" ).getAsInt() );
		assertEquals( 3, chunks.stream().map( c -> c.get( "id" ).getAsString() ).distinct().count() );

		// The same text gives the same ids again, so a new ingest skips chunks already imported.
		assertEquals( chunks, run( config, tmp ) );
		// Changing only the first word changes the first chunk's id, so ids depend on the chunk
		// text.
		Files.writeString( texts.resolve( "doc_1.txt" ), "w0 w2 w3 w4\nw5 w6 w7 w8 w9 w10" );
		assertNotEquals( chunks.get( 0 ).get( "id" ), run( config, tmp ).get( 0 ).get( "id" ) );
	}

	private static List<JsonObject> run( HeliosDeveloperConfig config, Path workdir ) throws IOException {
		// 0 is the success code; the equal result on a second run shows that chunks.jsonl is
		// rewritten, not appended to.
		assertEquals( 0, Chunking.chunk( config, workdir.toString(), false, false, null ) );
		return Files.readAllLines( workdir.resolve( "chunks.jsonl" ) ).stream()
				.map( l -> JsonParser.parseString( l ).getAsJsonObject() ).collect( Collectors.toList() );
	}
}
