/*
 * Checks that ChatBotRuntime.initialize unpacks a .helios jar again when the site directory exists
 * but lacks this.site. It also checks that the llm-server file named inside the jar is found in
 * the artifacts directory beside the jar.
 */
package com.cyteto.helios.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatBotRuntimeTest {

	@TempDir
	Path tmp;

	@Test
	void brokenSiteDirIsUnpackedAgainAndServersResolveNextToTheArtifact() throws Exception {
		Path artifacts = Files.createDirectories( tmp.resolve( "artifacts" ) );
		Files.writeString( artifacts.resolve( "local.llmserver" ), "llm-server: {provider: ollama, url: \"http://127.0.0.1:1/v1\", model: m}\n" );
		File helios = artifacts.resolve( "docs.helios" ).toFile();
		try ( JarOutputStream jar = new JarOutputStream( new FileOutputStream( helios ) ) ) {
			jar.putNextEntry( new JarEntry( "this.site" ) );
			jar.write( "name: docs\nchat:\n  llm-server: local.llmserver\n".getBytes() );
		}
		// Backdating the jar by a minute makes the site directory created next newer than the jar,
		// so the case covered is a directory that looks up to date.
		helios.setLastModified( System.currentTimeMillis() - 60_000 );
		// An earlier unpack that stopped partway: the site directory is newer but has no this.site.
		Files.createDirectories( tmp.resolve( "data/docs" ) );

		ChatBotRuntime runtime = new ChatBotRuntime();
		runtime.initialize( artifacts.toFile(), tmp.resolve( "data" ).toFile() );
		// The URL can only come from local.llmserver, so the relative name in this.site was
		// resolved against the artifacts directory.
		assertEquals( "http://127.0.0.1:1/v1", runtime.getSiteConfig( "docs" ).getChatLlmServer().getUrl() );
	}
}
