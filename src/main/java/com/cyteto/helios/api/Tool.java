package com.cyteto.helios.api;

import java.util.List;
import java.util.Map;

/**
 * A tool implementation with an MCP-compatible schema.
 *
 * <p>Each tool declares its name, description and parameters so that
 * both the CLI and an MCP server can expose it with its description.
 *
 * <p>Tool implementations are stateless. Service access (embedder, chunker,
 * indexer, search) is provided via {@link ToolContext}.
 */
public interface Tool {

	/**
	 * Returns the tool name (e.g. "plan", "embed").
	 */
	String getName();

	/**
	 * Returns a human-readable description of what this tool does.
	 */
	String getDescription();

	/**
	 * Returns the list of parameters this tool accepts.
	 */
	List<ToolParam> getParameters();

	/**
	 * Executes the tool with the given parameters.
	 *
	 * <p>Parameter keys correspond to {@link ToolParam#getName()} values.
	 * Services (embedder, chunker, etc.) are accessed via the context.
	 *
	 * @param params  argument values keyed by parameter name
	 * @param context shared context providing config, workdir, and services
	 * @return human-readable result text
	 * @throws Exception if the operation fails
	 */
	String execute( Map<String, String> params, ToolContext context ) throws Exception;

}
