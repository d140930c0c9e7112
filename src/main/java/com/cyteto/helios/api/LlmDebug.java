package com.cyteto.helios.api;

import com.cyteto.helios.llm.Message;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.site.SiteConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends a pre-built LLM prompt (e.g. from llm-question.txt) directly to the LLM.
 * Useful for debugging prompt construction.
 */
public class LlmDebug {

  private static final Pattern SECTION_PATTERN = Pattern.compile(
          "^=== (.+?) ===$", Pattern.MULTILINE );

  /**
   * Perform the LLM call from a formatted prompt file (named sections format).
   *
   * @param siteConfig    The site configuration
   * @param llmQuestionText The full content of llm-question.txt
   * @return The LLM's answer
   */
  public String perform( SiteConfig siteConfig, String llmQuestionText ) throws IOException {
    LlmClient llmClient = LlmClientFactory.create( siteConfig.getChatLlmServer() );
    return perform( llmClient, llmQuestionText );
  }

  /**
   * Perform the LLM call with an explicit LlmClient.
   *
   * @param llmClient       The LLM client to use
   * @param llmQuestionText The full content of llm-question.txt
   * @return The LLM's answer
   */
  public String perform( LlmClient llmClient, String llmQuestionText ) throws IOException {
    String systemPrompt = null;
    String userQuestion = null;
    List<Message> history = new ArrayList<>();

    // Split on section headers and process sequentially
    Matcher matcher = SECTION_PATTERN.matcher( llmQuestionText );
    List<int[]> sectionStarts = new ArrayList<>();
    List<String> sectionNames = new ArrayList<>();

    while( matcher.find() ) {
      sectionNames.add( matcher.group( 1 ) );
      sectionStarts.add( new int[]{ matcher.start(), matcher.end() } );
    }

    // Extract each section's content and assign it by section name
    for( int i = 0; i < sectionNames.size(); i++ ) {
      int contentStart = sectionStarts.get( i )[ 1 ];
      int contentEnd = (i + 1 < sectionStarts.size())
              ? sectionStarts.get( i + 1 )[ 0 ] : llmQuestionText.length();
      String content = llmQuestionText.substring( contentStart, contentEnd ).strip();
      String name = sectionNames.get( i );

      if( name.equals( "SYSTEM PROMPT" ) ) {
        systemPrompt = content;
      } else if( name.equals( "USER QUESTION" ) || name.equals( "USER QUESTION (original)" ) ) {
        userQuestion = content;
      } else if( name.equals( "CONVERSATION HISTORY" ) ) {
        history = parseHistory( content );
      }
    }

    if( systemPrompt == null ) {
      throw new IllegalArgumentException(
              "Missing required section: === SYSTEM PROMPT ===" );
    }
    if( userQuestion == null ) {
      throw new IllegalArgumentException(
              "Missing required section: === USER QUESTION ===" );
    }

    if( history.isEmpty() ) {
      return llmClient.chat( systemPrompt, userQuestion ).getText();
    } else {
      return llmClient.chat( systemPrompt, history, userQuestion ).getText();
    }
  }

  private List<Message> parseHistory( String historyText ) {
    List<Message> messages = new ArrayList<>();
    // Match [USER]\n<content> and [ASSISTANT]\n<content>
    Pattern msgPattern = Pattern.compile(
            "\\[(USER|ASSISTANT)]\\s*(.*?)(?=\\n\\[(?:USER|ASSISTANT)]|$)", Pattern.DOTALL );
    Matcher matcher = msgPattern.matcher( historyText );

    while( matcher.find() ) {
      String role = matcher.group( 1 );
      String content = matcher.group( 2 ).strip();
      if( role.equals( "USER" ) ) {
        messages.add( Message.user( content ) );
      } else {
        messages.add( Message.assistant( content ) );
      }
    }

    return messages;
  }
}
