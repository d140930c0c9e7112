package com.cyteto.helios.api;

/**
 * Receives progress from the pipeline steps and from conversations. Every step calls
 * {@link #start(int)} again with its own total.
 */
public interface ProgressTracker {

	void start( int totalSteps );

	/**
	 * Reports one step.
	 *
	 * @throws StopProgressException to ask the running operation to stop
	 */
	void step( String message ) throws StopProgressException;

	void complete();
}
