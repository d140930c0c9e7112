package com.cyteto.helios.api;

/**
 * The type of a {@link ToolParam} value.
 */
public enum ToolParamType {
	STRING
}
