/*
 * Holds an answer text, its source strings and optional token usage. getHtml renders the text as
 * Markdown with the GFM tables extension, escaping raw HTML and sanitizing URLs. Unlike the agent
 * variant, it does no table preprocessing and adds no link target.
 */
package com.cyteto.helios.api;

import com.cyteto.helios.llmclient.TokenUsage;

import java.util.List;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class Answer {

  private String text;
  private List<String> sources;
  private TokenUsage tokenUsage;


  /**
   * Token usage stays null with this constructor.
   */
  public Answer( String text, List<String> sources ) {
    this.text = text;
    this.sources = sources;
  }

  public Answer( String text, List<String> sources, TokenUsage tokenUsage ) {
    this.text = text;
    this.sources = sources;
    this.tokenUsage = tokenUsage;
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


  /**
   * The text is parsed as-is, so a table directly after a paragraph line gets no blank line
   * inserted before it. The text must be non-null for parsing.
   */
  public String getHtml() {

    List<Extension> extensions = List.of( TablesExtension.create() );

    Parser parser = Parser.builder()
      .extensions( extensions )
      .build();

    Node document = parser.parse( text );

    HtmlRenderer renderer = HtmlRenderer.builder()
      .extensions( extensions )
      .escapeHtml( true )
      .sanitizeUrls( true )
      .build();

    return renderer.render( document );

  }


  @Override
  public String toString() {
    return "Answer{" +
      ", text='" + text + "'" +
      ", sources=" + sources +
      '}';
  }

}
