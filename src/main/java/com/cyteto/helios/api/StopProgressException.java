package com.cyteto.helios.api;

/**
 * Thrown by a {@link ProgressTracker} to stop the running operation.
 */
public class StopProgressException extends Exception {
}
