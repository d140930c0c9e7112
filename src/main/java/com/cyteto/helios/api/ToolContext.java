package com.cyteto.helios.api;

/**
 * Context handed to {@link Tool#execute}. It carries nothing yet: no tool in this build needs a
 * service from it.
 */
public class ToolContext {
}
