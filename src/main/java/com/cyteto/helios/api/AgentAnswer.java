/*
 * Holds one agent reply: optional reasoning text, the answer text, source strings, optional token
 * usage and a map of models used. getHtml turns the answer text into HTML: preprocessMarkdown
 * first trims and rebuilds each table row and puts a blank line before any table that directly
 * follows text. The result is then parsed with the GFM tables extension and rendered with HTML
 * escaping and URL sanitizing. An optional target attribute is added to links. The object is
 * immutable after construction.
 */
package com.cyteto.helios.api;

import com.cyteto.helios.llmclient.TokenUsage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.AttributeProviderContext;
import org.commonmark.renderer.html.AttributeProviderFactory;
import org.commonmark.renderer.html.HtmlRenderer;


public class AgentAnswer {

  private final String thinking;
  private final String text;
  private final List<String> sources;
  private final TokenUsage tokenUsage;
  private final Map<String, String> modelsUsed;


  /**
   * Token usage stays null and the models-used map is empty.
   */
  public AgentAnswer( String thinking, String text, List<String> sources ) {
    this( thinking, text, sources, null );
  }


  public AgentAnswer( String thinking, String text, List<String> sources, TokenUsage tokenUsage ) {
    this( thinking, text, sources, tokenUsage, Collections.emptyMap() );
  }


  public AgentAnswer( String thinking, String text, List<String> sources, TokenUsage tokenUsage, Map<String, String> modelsUsed ) {
    this.thinking = thinking;
    this.text = text;
    this.sources = sources;
    this.tokenUsage = tokenUsage;
    // A null map is replaced with an empty one, so getModelsUsed never returns null.
    this.modelsUsed = modelsUsed != null ? modelsUsed : Collections.emptyMap();
  }


  public String getThinking() {
    return thinking;
  }


  public String getText() {
    return text;
  }

  public List<String> getSources() {
    return sources;
  }

  public TokenUsage getTokenUsage() {
    return tokenUsage;
  }


  public Map<String, String> getModelsUsed() {
    return modelsUsed;
  }


  /**
   * Every rendered link gets target "chatSources".
   */
  public String getHtml() {
    return getHtml( "chatSources" );
  }


  /**
   * A new parser and renderer are built on each call. The text must be non-null, because
   * preprocessMarkdown splits it directly.
   */
  public String getHtml( String linkTarget ) {

    List<Extension> extensions = List.of( TablesExtension.create() );

    Parser parser = Parser.builder()
      .extensions( extensions )
      .build();

    Node document = parser.parse( preprocessMarkdown( text ) );

    // escapeHtml makes raw HTML inside the answer come out as literal text instead of markup, and
    // sanitizeUrls has the renderer clean link and image URLs.
    HtmlRenderer.Builder rendererBuilder = HtmlRenderer.builder()
      .extensions( extensions )
      .escapeHtml( true )
      .sanitizeUrls( true );
    // With a null linkTarget, links are rendered without a target attribute.
    if (linkTarget != null) {
      rendererBuilder.attributeProviderFactory( new AttributeProviderFactory() {
        @Override
        public AttributeProvider create( AttributeProviderContext context ) {
          return (node, tagName, attributes) -> {
            // Only anchor tags get the target; images and other elements are left unchanged.
            if ("a".equals( tagName )) {
              attributes.put( "target", linkTarget );
            }
          };
        }
      } );
    }


    HtmlRenderer renderer = rendererBuilder.build();

    return renderer.render( document );

  }


  /**
   * Preprocesses Markdown to ensure:
   * <ul>
   *   <li>Tables have a blank line before them</li>
   *   <li>Table rows are passed through pipe escaping</li>
   * </ul>
   */
  private static String preprocessMarkdown( String md ) {
    // The -1 limit keeps trailing empty pieces, so blank lines survive. Because every piece gets a
    // newline appended, the output ends with one more newline than the input, e.g. "a\n" becomes
    // "a\n\n".
    String[] lines = md.split( "\n", -1 );
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      boolean isTableRow = line.trim().startsWith( "|" );

      // Add blank line before table if previous line is not blank and not a table row
      if (isTableRow && i > 0) {
        // For example, "Totals:\n| a |" becomes "Totals:\n\n| a |". Consecutive rows stay together
        // because the previous line also starts with a pipe.
        if (!lines[i - 1].trim().isEmpty() && !lines[i - 1].trim().startsWith( "|" )) {
          sb.append( "\n" );
        }
      }

      // Escape inner pipe characters in table rows
      if (isTableRow) {
        line = escapeInnerPipes( line );
      }

      sb.append( line ).append( "\n" );
    }

    return sb.toString();
  }


  /**
   * Rebuilds a trimmed table row from its cells, escaping pipe characters in
   * cell content. Separator cells (like "---" or ":---:") are left unchanged.
   */
  private static String escapeInnerPipes( String line ) {
    String trimmed = line.trim();

    StringBuilder result = new StringBuilder();
    // One outer pipe is stripped from each side, so the split yields only the real cells. For
    // example, "  | a | b |  " gives inner " a | b " and cells " a " and " b ", and is rebuilt as
    // "| a | b |". Padding inside cells is kept.
    String inner = trimmed.startsWith( "|" ) ? trimmed.substring( 1 ) : trimmed;
    if (inner.endsWith( "|" )) {
      inner = inner.substring( 0, inner.length() - 1 );
    }

    String[] cells = inner.split( "\\|", -1 );
    result.append( "|" );
    for (int i = 0; i < cells.length; i++) {
      String cell = cells[i];

      // Separator cells such as "---", "---:", ":---" and ":---:" match this pattern; cells with
      // ordinary text do not.
      if (!cell.trim().matches( "-+:?|-?:?-+:?" )) {
        cell = cell.replace( "|", "&#124;" );
      }

      result.append( cell ).append( "|" );
    }

    return result.toString();
  }


  @Override
  public String toString() {
    // The thinking text is cut to at most 50 characters, and "..." is appended even when it is
    // shorter. Token usage and models used are not shown.
    return "AgentAnswer{" +
      "thinking='" + (thinking != null ? thinking.substring( 0, Math.min( 50, thinking.length() ) ) + "..." : null) + "'" +
      ", text='" + text + "'" +
      ", sources=" + sources +
      '}';
  }

}
