/*
 * Turns site.yaml text, from a file or from bytes, into a SiteConfig. It first replaces ${...}
 * placeholders in the raw text using system properties, then environment variables. It then parses
 * the YAML into maps with SnakeYAML and copies the fields it knows into SiteConfig, ChatConfig,
 * IngestionConfig and SourceConfig objects. Last, it resolves the llm-server, planner-llm-server
 * and summarizer-llm-server paths against a base directory and loads each one through
 * LlmClientConfigLoader. A missing required field or a bad value raises SiteConfigException;
 * optional fields that are absent keep the class defaults.
 */
package com.cyteto.helios.site;

import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.llmclient.LlmClientConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads SiteConfig from a site.yaml file.
 * Supports environment variable and system property substitution using ${} syntax.
 */
public class SiteConfigLoader {

    /**
     * Loads site configuration from a file.
     *
     * @param file The site.yaml file
     * @return The parsed SiteConfig
     * @throws IOException If file cannot be read
     * @throws SiteConfigException If configuration is invalid
     */
    public static SiteConfig loadSite( File file ) throws IOException, SiteConfigException {
        // A missing or unreadable file fails here with an IOException, before any parsing.
        String yamlContent = readFile( file );
        SiteConfig config = parseSiteConfig( yamlContent );

        // Resolve external llm-server references relative to site.yaml location
        File baseDir = file.getAbsoluteFile().getParentFile();
        // baseDir is taken from the absolute path because a bare File("site.yaml") has no parent.
        // Taken that way, a reference such as llm/chat.yaml resolves next to the site file.
        resolveLlmServerFiles( config, baseDir );

        return config;
    }

    /**
     * Loads site configuration from YAML bytes.
     * The base directory is used to resolve relative llm-server file references.
     *
     * @param yamlBytes The YAML content as bytes
     * @param baseDir Base directory for resolving relative file references
     * @return The parsed SiteConfig
     * @throws IOException If a referenced file cannot be read
     * @throws SiteConfigException If configuration is invalid
     */
    public static SiteConfig loadSite( byte[] yamlBytes, File baseDir ) throws IOException, SiteConfigException {
        // Always decoded as UTF-8. baseDir goes straight into new File(baseDir, child), and a null
        // baseDir makes references resolve as plain relative paths.
        String yamlContent = new String( yamlBytes, StandardCharsets.UTF_8 );
        SiteConfig config = parseSiteConfig( yamlContent );

        // Resolve external llm-server references relative to base directory
        resolveLlmServerFiles( config, baseDir );

        return config;
    }

    private static String readFile( File file ) throws IOException {
        // try-with-resources closes the stream even when reading throws.
        try( FileInputStream fis = new FileInputStream( file ) ) {
            return new String( fis.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    private static String substitute( String text ) {
        // A system property wins over an environment variable of the same name: -DAPI_KEY=x beats
        // the environment's API_KEY. A name found in neither gives null, and StringSubstitutor
        // then leaves ${NAME} in the text unchanged.
        StringSubstitutor substitutor = new StringSubstitutor( key -> {
            // Check system properties first
            String value = System.getProperty( key );
            if( value != null ) {
                return value;
            }
            // Then check environment variables
            return System.getenv( key );
        } );
        return substitutor.replace( text );
    }

    @SuppressWarnings( "unchecked" )
    private static SiteConfig parseSiteConfig( String yamlContent ) throws SiteConfigException {
        Yaml yaml = new Yaml();
        // Substitution runs on the raw text before parsing, so a substituted value holding ": " or
        // a line break changes the YAML structure. A root that is not a mapping, such as a list,
        // fails the cast with ClassCastException rather than SiteConfigException.
        Map<String, Object> root = yaml.load( new StringReader( substitute( yamlContent ) ) );

        // SnakeYAML loads an empty or comment-only document as null.
        if( root == null ) {
            throw new SiteConfigException( "Empty YAML content" );
        }

        SiteConfig config = new SiteConfig();

        // Parse global fields
        Object nameObj = root.get( "name" );
        // name is the only required global field. Any scalar is accepted through toString, so
        // name: 42 becomes "42", while name: with no value is null and fails.
        if( nameObj == null ) {
            throw new SiteConfigException( "Missing required global field 'name'" );
        }
        config.setName( nameObj.toString() );

        Object titleObj = root.get( "title" );
        if( titleObj != null ) {
            config.setTitle( titleObj.toString() );
        }

        Object topicObj = root.get( "topic" );
        if( topicObj != null ) {
            config.setTopic( topicObj.toString() );
        }

        // Parse chat: section
        Object chatObj = root.get( "chat" );
        // A chat: key that is empty or holds a scalar falls to the else branch and gets the
        // defaults, just as if it were absent.
        if( chatObj instanceof Map ) {
            config.setChat( parseChatSection( (Map<String, Object>) chatObj ) );
        }
        else {
            // Create default empty ChatConfig if not present
            config.setChat( new ChatConfig() );
        }

        // Parse ingestion: section
        Object ingestionObj = root.get( "ingestion" );
        // Without an ingestion mapping the field stays null, and SiteConfig.getSources returns an
        // empty list.
        if( ingestionObj instanceof Map ) {
            config.setIngestion( parseIngestionSection( (Map<String, Object>) ingestionObj ) );
        }

        return config;
    }

    @SuppressWarnings( "unchecked" )
    private static ChatConfig parseChatSection( Map<String, Object> map ) throws SiteConfigException {
        // Only the keys read below are used; any other key in the chat mapping is ignored without
        // error.
        ChatConfig chat = new ChatConfig();

        Object greetingObj = map.get( "greeting" );
        if( greetingObj != null ) {
            chat.setGreeting( greetingObj.toString() );
        }

        Object avatarObj = map.get( "avatar" );
        if( avatarObj != null ) {
            chat.setAvatar( avatarObj.toString() );
        }

        Object prePromptObj = map.get( "pre-prompt" );
        if( prePromptObj != null ) {
            // trim drops the final line break of a literal block and any outer spaces. A
            // pre-prompt that appendChatSection wrote with a trailing newline therefore reads back
            // without it.
            chat.setPrePrompt( prePromptObj.toString().trim() );
        }

        Object allowWorldKnowledgeObj = map.get( "allow-world-knowledge" );
        if( allowWorldKnowledgeObj != null ) {
            // parseBoolean returns true only for "true" in any case, so any other text, a typo
            // included, gives false rather than an error.
            chat.setAllowWorldKnowledge( Boolean.parseBoolean( allowWorldKnowledgeObj.toString() ) );
        }

        Object useRagObj = map.get( "use-rag" );
        if( useRagObj != null ) {
            // Once the key is present, any value other than "true" turns RAG off; use-rag: maybe
            // gives false.
            chat.setUseRag( Boolean.parseBoolean( useRagObj.toString() ) );
        }

        Object llmServerObj = map.get( "llm-server" );
        if( llmServerObj != null ) {
            // Only the path is stored here; resolveLlmServerFiles loads it after the whole
            // document is parsed.
            chat.setLlmServerFile( llmServerObj.toString() );
        }

        Object plannerObj = map.get( "planner-llm-server" );
        if( plannerObj != null ) {
            chat.setPlannerLlmServerFile( plannerObj.toString() );
        }

        Object toolProviderObj = map.get( "tool-provider" );
        if( toolProviderObj != null ) {
            chat.setToolProviderClass( toolProviderObj.toString() );
        }

        Object maxToolRoundsObj = map.get( "max-tool-rounds" );
        // A YAML number arrives as a Number, and intValue drops any fraction, so 2.9 becomes 2.
        if( maxToolRoundsObj instanceof Number ) {
            chat.setMaxToolRounds( ( (Number) maxToolRoundsObj ).intValue() );
        }
        else if( maxToolRoundsObj != null ) {
            // A quoted "7" takes this path and parses, while "seven" raises SiteConfigException.
            // Zero and negative values are stored as given.
            try {
                chat.setMaxToolRounds( Integer.parseInt( maxToolRoundsObj.toString() ) );
            }
            catch( NumberFormatException e ) {
                throw new SiteConfigException( "Invalid 'max-tool-rounds' value: " + maxToolRoundsObj );
            }
        }

        return chat;
    }

    @SuppressWarnings( "unchecked" )
    private static IngestionConfig parseIngestionSection( Map<String, Object> map ) throws SiteConfigException {
        IngestionConfig ingestion = new IngestionConfig();

        // An ingestion section must have sources, but an empty list passes and yields no sources.
        Object sourcesObj = map.get( "sources" );
        if( sourcesObj == null ) {
            throw new SiteConfigException( "Missing required field 'sources' in ingestion section" );
        }

        if( !( sourcesObj instanceof List ) ) {
            throw new SiteConfigException( "'sources' must be a list" );
        }

        List<Object> sourcesList = (List<Object>) sourcesObj;
        List<SourceConfig> sources = new ArrayList<>();

        // i is used in the error messages; the second entry is index 1.
        for( int i = 0; i < sourcesList.size(); i++ ) {
            Object sourceObj = sourcesList.get( i );
            if( !( sourceObj instanceof Map ) ) {
                throw new SiteConfigException( "Source at index " + i + " must be a map" );
            }

            SourceConfig source = parseSourceConfig( (Map<String, Object>) sourceObj, i );
            sources.add( source );
        }

        // Set before the global discard phrases are merged. The merge below updates the
        // SourceConfig objects held in this same list.
        ingestion.setSources( sources );

        // Parse create-summaries
        Object createSummariesObj = map.get( "create-summaries" );
        if( createSummariesObj != null ) {
            ingestion.setCreateSummaries( Boolean.parseBoolean( createSummariesObj.toString() ) );
        }

        // Parse summarizer-llm-server reference
        Object summarizerObj = map.get( "summarizer-llm-server" );
        if( summarizerObj != null ) {
            ingestion.setSummarizerLlmServerFile( summarizerObj.toString() );
        }

        // Global discard-phrases are applied to all sources (merged with source-specific ones)
        Object discardPhrasesObj = map.get( "discard-phrases" );
        // A non-list value is ignored, and null items are dropped.
        if( discardPhrasesObj instanceof List ) {
            List<String> phrases = new ArrayList<>();
            for( Object item : (List<?>) discardPhrasesObj ) {
                if( item != null ) {
                    phrases.add( item.toString() );
                }
            }
            // Apply global phrases to each source (prepended before source-specific ones)
            for( SourceConfig source : sources ) {
                // Each source gets its own new list, with the global phrases first. Global [A] and
                // source [B] give [A, B], and a source with none gets [A].
                List<String> merged = new ArrayList<>( phrases );
                merged.addAll( source.getDiscardPhrases() );
                source.setDiscardPhrases( merged );
            }
        }

        return ingestion;
    }

    @SuppressWarnings( "unchecked" )
    private static SourceConfig parseSourceConfig( Map<String, Object> sourceMap, int index ) throws SiteConfigException {
        SourceConfig source = new SourceConfig();

        // Required: url
        Object urlObj = sourceMap.get( "url" );
        // url is the only required source field. Other keys that are absent or not lists where a
        // list is expected leave the SourceConfig defaults.
        if( urlObj == null ) {
            throw new SiteConfigException( "Missing required field 'url' in source at index " + index );
        }
        source.setUrl( urlObj.toString() );

        // Optional: same-site-excludes
        // Supports both plain strings and {url: "..."} maps
        Object sameSiteExcludesObj = sourceMap.get( "same-site-excludes" );
        // A value that is not a list is ignored. A map item without a url key, or an empty item, is
        // skipped.
        if( sameSiteExcludesObj instanceof List ) {
            List<String> sameSiteExcludes = new ArrayList<>();
            for( Object item : (List<?>) sameSiteExcludesObj ) {
                if( item instanceof Map ) {
                    Object urlValue = ( (Map<?, ?>) item ).get( "url" );
                    if( urlValue != null ) {
                        sameSiteExcludes.add( urlValue.toString() );
                    }
                }
                else if( item != null ) {
                    sameSiteExcludes.add( item.toString() );
                }
            }
            source.setSameSiteExcludes( sameSiteExcludes );
        }

        // Optional: file-extensions
        Object fileExtensionsObj = sourceMap.get( "file-extensions" );
        // As with the other list fields, a non-list value is ignored rather than rejected, and
        // null items are skipped.
        if( fileExtensionsObj instanceof List ) {
            List<String> extensions = new ArrayList<>();
            for( Object ext : (List<?>) fileExtensionsObj ) {
                if( ext != null ) {
                    extensions.add( ext.toString() );
                }
            }
            source.setFileExtensions( extensions );
        }

        // Optional: url-excludes
        Object urlExcludesObj = sourceMap.get( "url-excludes" );
        if( urlExcludesObj instanceof List ) {
            List<String> excludes = new ArrayList<>();
            for( Object exclude : (List<?>) urlExcludesObj ) {
                if( exclude != null ) {
                    excludes.add( exclude.toString() );
                }
            }
            source.setUrlExcludes( excludes );
        }

        // Optional: access-token
        Object accessTokenObj = sourceMap.get( "access-token" );
        // Read after placeholder substitution, so access-token: ${TOKEN} arrives already replaced
        // from a system property or environment variable.
        if( accessTokenObj != null ) {
            source.setAccessToken( accessTokenObj.toString() );
        }

        // Optional: discard-phrases
        Object discardPhrasesObj = sourceMap.get( "discard-phrases" );
        // Holds only this source's phrases; parseIngestionSection later puts the section-wide ones
        // in front.
        if( discardPhrasesObj instanceof List ) {
            List<String> discardPhrases = new ArrayList<>();
            for( Object phrase : (List<?>) discardPhrasesObj ) {
                if( phrase != null ) {
                    discardPhrases.add( phrase.toString() );
                }
            }
            source.setDiscardPhrases( discardPhrases );
        }

        // Optional: depth
        Object depthObj = sourceMap.get( "depth" );
        // Parsed like max-tool-rounds: a Number is truncated, text must parse as an int, and there
        // is no range check.
        if( depthObj instanceof Number ) {
            source.setDepth( ( (Number) depthObj ).intValue() );
        }
        else if( depthObj != null ) {
            try {
                source.setDepth( Integer.parseInt( depthObj.toString() ) );
            }
            catch( NumberFormatException e ) {
                throw new SiteConfigException( "Invalid 'depth' value in source at index " + index + ": " + depthObj );
            }
        }

        return source;
    }

    /**
     * Runs only after parsing, so every path is known. Each path is joined to baseDir and loaded
     * in turn, and the first missing file stops the load with its absolute path in the message.
     */
    private static void resolveLlmServerFiles( SiteConfig config, File baseDir ) throws IOException, SiteConfigException {
        ChatConfig chat = config.getChat();
        if( chat != null ) {
            // Resolve llm-server reference
            if( chat.getLlmServerFile() != null ) {
                File llmFile = new File( baseDir, chat.getLlmServerFile() );
                if( !llmFile.exists() ) {
                    throw new SiteConfigException( "Referenced llm-server file not found: " + llmFile.getAbsolutePath() );
                }
                // The loaded config replaces whatever chat server config was set before.
                LlmClientConfig llmConfig = LlmClientConfigLoader.load( llmFile );
                chat.setChatLlmServer( llmConfig );
            }

            // Resolve planner-llm-server reference
            if( chat.getPlannerLlmServerFile() != null ) {
                File plannerFile = new File( baseDir, chat.getPlannerLlmServerFile() );
                if( !plannerFile.exists() ) {
                    throw new SiteConfigException( "Referenced planner-llm-server file not found: " + plannerFile.getAbsolutePath() );
                }
                LlmClientConfig plannerConfig = LlmClientConfigLoader.load( plannerFile );
                chat.setPlannerLlmServer( plannerConfig );
            }
        }

        IngestionConfig ingestion = config.getIngestion();
        // Skipped when the YAML had no ingestion mapping.
        if( ingestion != null ) {
            // Resolve summarizer-llm-server reference
            if( ingestion.getSummarizerLlmServerFile() != null ) {
                // The summarizer has no fallback, so SiteConfig.getSummarizerLlmServer returns
                // null when this key is absent.
                File summarizerFile = new File( baseDir, ingestion.getSummarizerLlmServerFile() );
                if( !summarizerFile.exists() ) {
                    throw new SiteConfigException( "Referenced summarizer-llm-server file not found: " + summarizerFile.getAbsolutePath() );
                }
                LlmClientConfig summarizerConfig = LlmClientConfigLoader.load( summarizerFile );
                ingestion.setSummarizerLlmServer( summarizerConfig );
            }
        }
    }
}
