package com.cyteto.helios.site;

import com.cyteto.helios.llmclient.LlmClientConfig;

import java.util.Collections;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Configuration for the chat/RAG section of a site.
 */
public class ChatConfig {

    private String greeting;
    private String avatar;
    private String prePrompt;
    private boolean allowWorldKnowledge = false;
    private boolean useRag = true;
    private LlmClientConfig chatLlmServer;
    private String llmServerFile;
    private LlmClientConfig plannerLlmServer;
    private String plannerLlmServerFile;
    private String toolProviderClass;
    /**
     * Default of 5 is relied on by appendChatSection and by SiteConfig when there is no chat
     * config.
     */
    private int maxToolRounds = 5;

    /**
     * For appendField and SiteConfig's global fields: block style, long values kept on one line,
     * control characters escaped.
     */
    static final DumperOptions FIELD_OPTIONS = new DumperOptions();
    static {
        FIELD_OPTIONS.setDefaultFlowStyle( DumperOptions.FlowStyle.BLOCK );
        FIELD_OPTIONS.setSplitLines( false );
        FIELD_OPTIONS.setNonPrintableStyle( DumperOptions.NonPrintableStyle.ESCAPE );
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting( String greeting ) {
        this.greeting = greeting;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar( String avatar ) {
        this.avatar = avatar;
    }

    public String getPrePrompt() {
        return prePrompt;
    }

    public void setPrePrompt( String prePrompt ) {
        this.prePrompt = prePrompt;
    }

    public boolean isAllowWorldKnowledge() {
        return allowWorldKnowledge;
    }

    public void setAllowWorldKnowledge( boolean allowWorldKnowledge ) {
        this.allowWorldKnowledge = allowWorldKnowledge;
    }

    public boolean isUseRag() {
        return useRag;
    }

    public void setUseRag( boolean useRag ) {
        this.useRag = useRag;
    }

    public LlmClientConfig getChatLlmServer() {
        return chatLlmServer;
    }

    public void setChatLlmServer( LlmClientConfig chatLlmServer ) {
        this.chatLlmServer = chatLlmServer;
    }

    public String getLlmServerFile() {
        return llmServerFile;
    }

    public void setLlmServerFile( String llmServerFile ) {
        this.llmServerFile = llmServerFile;
    }

    public LlmClientConfig getPlannerLlmServer() {
        // Falls back to the chat server when no planner server was set, so this returns null only
        // when neither is set.
        return plannerLlmServer != null ? plannerLlmServer : chatLlmServer;
    }

    public void setPlannerLlmServer( LlmClientConfig plannerLlmServer ) {
        this.plannerLlmServer = plannerLlmServer;
    }

    public String getPlannerLlmServerFile() {
        return plannerLlmServerFile;
    }

    public void setPlannerLlmServerFile( String plannerLlmServerFile ) {
        this.plannerLlmServerFile = plannerLlmServerFile;
    }

    public String getToolProviderClass() {
        return toolProviderClass;
    }

    public void setToolProviderClass( String toolProviderClass ) {
        this.toolProviderClass = toolProviderClass;
    }

    public int getMaxToolRounds() {
        return maxToolRounds;
    }

    public void setMaxToolRounds( int maxToolRounds ) {
        this.maxToolRounds = maxToolRounds;
    }

    /**
     * Appends the chat: section of this config to the given site.yaml builder,
     * with 2-space indent. Must be kept in sync with the chat: parser in
     * {@link SiteConfigLoader#parseChatSection(java.util.Map)}: every field that
     * parser reads must appear here. Multi-line values (pre-prompt) use
     * literal block scalar.
     */
    void appendChatSection( StringBuilder sb ) {
        appendField( sb, "greeting", greeting );
        appendField( sb, "avatar", avatar );
        // Only non-default booleans are written; on reload an absent key leaves false for world
        // knowledge and true for use-rag.
        if( allowWorldKnowledge ) {
            sb.append( "  allow-world-knowledge: true\n" );
        }
        if( !useRag ) {
            sb.append( "  use-rag: false\n" );
        }
        // Only the file references are written, not the resolved LlmClientConfig objects; the
        // loader rebuilds those from the files.
        appendField( sb, "llm-server", llmServerFile );
        appendField( sb, "planner-llm-server", plannerLlmServerFile );
        appendField( sb, "tool-provider", toolProviderClass );
        // Only a non-default value is written, so 5 must match the field default; the parser keeps
        // the default when the key is absent.
        if( maxToolRounds != 5 ) {
            sb.append( "  max-tool-rounds: " ).append( maxToolRounds ).append( "\n" );
        }
        if( prePrompt != null ) {
            if( prePrompt.contains( "\n" ) ) {
                sb.append( "  pre-prompt: |2\n" );
                // The -1 limit keeps trailing empty strings: "a\nb\n" gives "a", "b", "" and so
                // writes three indented lines. Each line gets four spaces, two deeper than the
                // key, as a literal block scalar needs; the 2 above says so, so a first line that
                // starts with spaces does not set a deeper indentation.
                for( String line : prePrompt.split( "\n", -1 ) ) {
                    sb.append( "    " ).append( line ).append( "\n" );
                }
            }
            else {
                appendField( sb, "pre-prompt", prePrompt );
            }
        }
    }

    /**
     * Null values are skipped, so an unset field produces no key; the value is written as a YAML
     * scalar, quoted where plain text would not read back the same (": ", "#", "true", ...).
     */
    private static void appendField( StringBuilder sb, String key, String value ) {
        if( value != null ) {
            // Dumped as a one-key mapping and then indented as a whole under chat:, so a multi-line
            // value's block scalar keeps its indentation. The dump ends with a line break.
            String field = new Yaml( FIELD_OPTIONS ).dump( Collections.singletonMap( key, value ) );
            sb.append( field.replaceAll( "(?m)^", "  " ) );
        }
    }

    @Override
    public String toString() {
        // Shows at most the first 50 characters of the pre-prompt.
        return "ChatConfig{" +
                "prePrompt='" + (prePrompt != null ? prePrompt.substring( 0, Math.min( 50, prePrompt.length() ) ) + "..." : null) + "'" +
                '}';
    }
}
