package com.cyteto.helios.runtime;

import com.cyteto.helios.api.AgentConversation;
import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigException;
import com.cyteto.helios.site.SiteConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server runtime that manages .helios artifacts and creates chat conversations on request.
 *
 * Prepare:
 *   - initialize(heliosDir, dataDir): unpacks .helios files to dataDir/<name>/
 *
 * Hot reload:
 *   - reload(): re-scan heliosDir, unpack new/changed artifacts
 *
 * Create conversations:
 *   - createConversation(siteName, heliosConfig, chatLlm, plannerLlm)
 *     each conversation gets its own plan/log folders inside the site directory
 */
public class ChatBotRuntime {

	private final static Logger log = LogManager.getLogger( ChatBotRuntime.class );

	/**
	 * Both stay null until initialize; reload before that returns without doing anything.
	 */
	private File heliosDir;
	private File dataDir;

	// site name -> site directory; concurrent, as request threads read it while reload writes it
	private final Map<String, File> siteDirs = new ConcurrentHashMap<>();

	/**
	 * Scan heliosDir, unpack each .helios to dataDir/<name>/.
	 * Skips unpacking if the site directory is already fresh (.helios not modified
	 * after the last complete unpack).
	 *
	 * @param heliosDir directory containing *.helios artifacts
	 * @param dataDir   base directory where sites are extracted
	 */
	public void initialize( File heliosDir, File dataDir ) throws IOException, SiteConfigException {
		this.heliosDir = heliosDir;
		this.dataDir = dataDir;
		reload();
	}

	/**
	 * Re-scan heliosDir and unpack any new or modified artifacts.
	 */
	public synchronized void reload() throws IOException, SiteConfigException {

		// A missing or non-directory heliosDir is not an error; known sites stay as they were.
		if ( heliosDir == null || !heliosDir.isDirectory() ) {
			return;
		}

		File[] heliosFiles = heliosDir.listFiles( f -> f.isFile() && f.getName().endsWith( ".helios" ) );
		// listFiles returns null on an I/O error; then nothing is scanned.
		if ( heliosFiles == null ) return;

		dataDir.mkdirs();

		for ( File heliosFile : heliosFiles ) {
			// The site name is the file name minus ".helios", so "shop.helios" gives site "shop"
			// in dataDir/shop.
			String baseName = heliosFile.getName().substring( 0, heliosFile.getName().length() - ".helios".length() );
			File siteDir = new File( dataDir, baseName );

			// Skip if the site's this.site is not older than the artifact
			File siteFile = new File( siteDir, "this.site" );
			if ( siteFile.exists() && heliosFile.lastModified() <= siteFile.lastModified() ) {
				// Unpacking writes this.site into the directory last, so it exists only after a
				// complete unpack, and an unchanged artifact is not extracted again.
				log.info( "Site '{}' already extracted", siteDir.getName() );
			}
			else {
				log.info( "Unpacking {} ...", heliosFile.getName() );
				unpack( heliosFile, siteDir );
				log.info( "Site '{}' ready", siteDir.getName() );
			}

			// Registered whether freshly unpacked or skipped. An artifact that fails to unpack
			// throws before registration and stops the remaining files.
			siteDirs.put( baseName, siteDir );
		}
	}

	/**
	 * Create a new conversation for the named site.
	 *
	 * Each conversation gets its own plan/log directories under the site directory.
	 *
	 * @param siteName     name of the site (.helios file base name, without extension)
	 * @param heliosConfig runtime config — dataDir is overridden with the site's extracted dir
	 * @param chatLlm      LLM to use for chat responses (overrides this.site)
	 * @param plannerLlm   LLM to use for plan generation (overrides this.site)
	 * @return a new AgentConversation ready to use
	 */
	public AgentConversation createConversation( String siteName, HeliosRuntimeConfig heliosConfig, LlmClientConfig chatLlm, LlmClientConfig plannerLlm ) throws IOException, SiteConfigException {

		File siteDir = siteDirs.get( siteName );
		if ( siteDir == null ) {
			throw new IllegalArgumentException( "Unknown site: '" + siteName + "'. Known sites: " + siteDirs.keySet() );
		}

		// A fresh SiteConfig per call, so the LLM overrides below never touch another
		// conversation's config.
		SiteConfig siteConfig = loadSiteConfigFromDir( siteDir );
		siteConfig.getChat().setChatLlmServer( chatLlm );
		siteConfig.getChat().setPlannerLlmServer( plannerLlm );

		// Use the site's own directory as dataDir: plans/ and logs/ go inside it
		heliosConfig.setDataDir( siteDir.getAbsolutePath() );

		// The caller's heliosConfig was changed in place above, so reusing one instance across
		// sites keeps only the last site's dataDir.
		return new AgentConversation( heliosConfig, siteConfig, false, false );
	}

	/**
	 * Load the SiteConfig for the named site from its extracted directory.
	 * Returns a fresh parse each call so callers can set LLM configs independently.
	 *
	 * @param siteName site name (.helios base name)
	 * @throws IllegalArgumentException if the site is not known
	 */
	public SiteConfig getSiteConfig( String siteName ) throws IOException, SiteConfigException {
		File siteDir = siteDirs.get( siteName );
		if ( siteDir == null ) {
			throw new IllegalArgumentException( "Unknown site: '" + siteName + "'. Known sites: " + siteDirs.keySet() );
		}
		return loadSiteConfigFromDir( siteDir );
	}

	// ----- accessors -----

	public boolean hasSite( String siteName ) {
		return siteDirs.containsKey( siteName );
	}

	public Set<String> getSiteNames() {
		// Read-only view backed by the map, so it reflects later reloads.
		return Collections.unmodifiableSet( siteDirs.keySet() );
	}

	public File getHeliosDir() {
		return heliosDir;
	}

	public File getDataDir() {
		return dataDir;
	}

	// ----- internal helpers -----

	/**
	 * Extract all files from the .helios JAR into targetDir, replacing targetDir
	 * if it already exists, then parse this.site to obtain the SiteConfig.
	 */
	private static SiteConfig unpack( File heliosFile, File targetDir ) throws IOException, SiteConfigException {

		// Start from an empty target directory
		if ( targetDir.exists() ) {
			// Delete first so files dropped from a new artifact do not survive from the previous
			// extraction.
			deleteDirectory( targetDir );
		}
		targetDir.mkdirs();

		// Extract all entries: files to disk; this.site kept in memory for config parsing
		byte[] siteYmlBytes = null;
		// The trailing separator keeps a sibling such as dataDir/shop2 from passing the prefix
		// check for dataDir/shop.
		String targetPrefix = targetDir.getCanonicalPath() + File.separator;

		try ( JarInputStream jis = new JarInputStream( new FileInputStream( heliosFile ) ) ) {
			JarEntry entry;
			while ( ( entry = jis.getNextJarEntry() ) != null ) {
				String name = entry.getName();
				if ( entry.isDirectory() ) {
					jis.closeEntry();
					continue;
				}

				if ( "this.site".equals( name ) ) {
					siteYmlBytes = jis.readAllBytes();
				}
				else {
					// Regular file — write to target directory
					File outFile = new File( targetDir, name );
					// Reject entries that would land outside the target directory
					if ( !outFile.getCanonicalPath().startsWith( targetPrefix ) ) {
						throw new IOException( "Entry outside target directory: " + name );
					}
					// Entries may be nested, such as "docs/a.txt", and the archive need not list
					// their folders first.
					outFile.getParentFile().mkdirs();
					try ( FileOutputStream fos = new FileOutputStream( outFile ) ) {
						jis.transferTo( fos );
					}
				}

				jis.closeEntry();
			}
		}

		// Checked only after the loop, so the other entries have already been written when this
		// throws.
		if ( siteYmlBytes == null ) {
			throw new SiteConfigException( "No this.site found in " + heliosFile.getName() );
		}

		// Write this.site into the target dir
		Files.write( new File( targetDir, "this.site" ).toPath(), siteYmlBytes );

		// Build SiteConfig — relative repo paths resolved relative to the .helios file's dir
		File baseDir = heliosFile.getAbsoluteFile().getParentFile();
		return SiteConfigLoader.loadSite( siteYmlBytes, baseDir );
	}

	/**
	 * Load SiteConfig from an already-extracted site directory.
	 * Relative repo paths are resolved relative to heliosDir, as at unpack time.
	 */
	private SiteConfig loadSiteConfigFromDir( File siteDir ) throws IOException, SiteConfigException {
		File thisSite = new File( siteDir, "this.site" );
		if ( !thisSite.exists() ) {
			throw new SiteConfigException( "this.site not found in " + siteDir.getAbsolutePath() );
		}
		byte[] bytes = Files.readAllBytes( thisSite.toPath() );
		// The .helios files' directory, the same base that unpack resolves against.
		File baseDir = heliosDir.getAbsoluteFile();
		return SiteConfigLoader.loadSite( bytes, baseDir );
	}

	private static void deleteDirectory( File dir ) {
		if ( !dir.exists() ) return;
		File[] files = dir.listFiles();
		if ( files != null ) {
			for ( File f : files ) {
				// Children go first because File.delete fails on a non-empty directory.
				if ( f.isDirectory() ) deleteDirectory( f );
				else f.delete();
			}
		}
		dir.delete();
	}

}
