package com.cyteto.helios.api;

import com.google.gson.JsonObject;
import com.cyteto.helios.site.SiteConfig;

import java.util.Map;

/**
 * Builds system prompt strings for the RAG pipeline.
 *
 * <p><b>Answering prompt</b> — instructs the LLM how to use retrieved context.
 * Modes depending on site configuration:
 * <ul>
 *   <li>{@code prePrompt} set — persona-based (custom bot); strict context unless {@code allowWorldKnowledge}</li>
 *   <li>default — generic; strict context unless {@code allowWorldKnowledge}</li>
 * </ul>
 *
 * <p><b>Planner prompt</b> — asks the LLM to decide how to handle a user question.
 * Mentions knowledge-base topic and grounding constraint when available.
 */
public class PromptBuilder {

  /**
   * Builds the system prompt used when answering a question with retrieved context.
   *
   * @param siteConfig     Site configuration (for prePrompt / allowWorldKnowledge)
   * @param expandedChunks Retrieved text chunks, ordered by sequence key
   * @return System prompt string
   */
  public static String buildAnsweringPrompt( SiteConfig siteConfig,
                                             Map<String, JsonObject> expandedChunks ) {
    StringBuilder sb = new StringBuilder();

    String prePrompt = siteConfig.getPrePrompt();
    if( prePrompt != null && !prePrompt.isEmpty() ) {
      // Custom bot: persona defines role and style; context restriction is instruction-based
      sb.append( prePrompt ).append( "\n\n" );
      if( siteConfig.isAllowWorldKnowledge() ) {
        sb.append( "Use the provided context as your primary source.\n" );
        sb.append( "You may supplement with your general knowledge where the context is insufficient.\n" );
      } else {
        sb.append( "Answer exclusively based on the context information provided below.\n" );
        sb.append( "If the information is not in the provided context, say so explicitly.\n" );
      }
      sb.append( "For how-to questions give a numbered step-by-step guide.\n" );
      sb.append( "Answer in the language of the question.\n" );
    } else {
      // Generic: helpful assistant, optionally allows world knowledge
      if( siteConfig.isAllowWorldKnowledge() ) {
        sb.append( "Use the following context as your primary source. " );
        sb.append( "You may supplement with your general knowledge where needed.\n" );
      } else {
        sb.append( "Use the following context to answer the question. " );
        sb.append( "If the answer is not in the context, say so.\n" );
      }
    }

    if( expandedChunks != null && !expandedChunks.isEmpty() ) {
      sb.append( "\nContext:\n" );
      int chunkNum = 1;
      for( JsonObject payload : expandedChunks.values() ) {
        if( payload.has( "text" ) ) {
          sb.append( "--- Context chunk " ).append( chunkNum++ ).append( " ---\n" );
          sb.append( payload.get( "text" ).getAsString() );
          sb.append( "\n\n" );
        }
      }
    }

    return sb.toString();
  }

  /**
   * Builds the system prompt used by the agent's action-planning step.
   * Instructs the LLM to decide the correct action for a user question based on
   * the knowledge-base topic, available actions and end-user tools.
   *
   * @param siteConfig Site configuration (topic, prePrompt, allowWorldKnowledge, useRag)
   * @param toolSection Prompt section describing the end-user tools,
   *                    or null if no end-user tools are registered
   * @return System prompt string for the action planner
   */
  public static String buildPlannerPrompt( SiteConfig siteConfig, String toolSection ) {
    StringBuilder sb = new StringBuilder();

    sb.append( "You are a routing agent. Given a user question and conversation history, decide what to do.\n\n" );
    sb.append( "Available actions:\n" );

    boolean useRag = siteConfig.isUseRag();
    if( useRag ) {
      sb.append( "- SEARCH_AND_ANSWER — search the knowledge base and answer (default for all questions)\n" );
      sb.append( "- SEARCH_ITERATIVE — decompose into sub-questions; list them as QUERIES: q1 | q2 | ...\n" );
    }
    sb.append( "- ANSWER_DIRECT — answer from general knowledge without searching\n" );
    sb.append( "- ASK_CLARIFICATION — question is too ambiguous; specify what to ask as QUESTION: ...\n" );
    sb.append( "- SUMMARIZE — user wants an overview or summary; optionally specify TOPIC: what to summarize\n" );
    sb.append( "- CHITCHAT — greeting, thanks, or meta-question about the assistant itself\n" );
    sb.append( "- COMPARE — side-by-side comparison of two or more things; list them as ENTITIES: A | B | ...\n" );
    sb.append( "- GENERATE — user wants a document, draft, or template created; specify TASK: what to generate\n" );
    sb.append( "- TRANSLATE — user wants the answer in another language; specify LANGUAGE: target language\n" );

    if( toolSection != null && !toolSection.isEmpty() ) {
      sb.append( toolSection );
    }

    sb.append( "\nAlways start your response with <think>...</think> containing your reasoning.\n" );
    sb.append( "Then output exactly one action line, and optional parameter lines.\n" );
    sb.append( "Output nothing else.\n" );

    String prePrompt = siteConfig.getPrePrompt();
    String topic = siteConfig.getTopic();
    if( (prePrompt != null && !prePrompt.isEmpty()) || (topic != null && !topic.isEmpty()) ) {
      sb.append( "\nKnowledge base:\n" );
      if( topic != null && !topic.isEmpty() ) {
        sb.append( "Topic: " ).append( topic ).append( "\n" );
      }
      if( prePrompt != null && !prePrompt.isEmpty() ) {
        sb.append( prePrompt ).append( "\n" );
      }
    }

    if( !siteConfig.isAllowWorldKnowledge() ) {
      if( useRag ) {
        sb.append( "\nThis knowledge base restricts answers to its own content. " );
        sb.append( "Always prefer SEARCH_AND_ANSWER for any question that could be related to the above topic. " );
        sb.append( "Do not use ANSWER_DIRECT for topic questions even if the concept seems familiar from general knowledge.\n" );
      } else if( toolSection != null && !toolSection.isEmpty() ) {
        sb.append( "\nFor all topic-related questions use TOOL_CALL — do not answer from general knowledge.\n" );
      }
    }

    return sb.toString();
  }
}
