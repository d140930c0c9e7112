package com.cyteto.helios.api;

/**
 * One parameter of a {@link Tool}: its name, type and a description for the model.
 */
public class ToolParam {

	private final String name;
	private final ToolParamType type;
	private final String description;

	public ToolParam( String name, ToolParamType type, String description ) {
		this.name = name;
		this.type = type;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public ToolParamType getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
}
