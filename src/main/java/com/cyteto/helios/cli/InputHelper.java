package com.cyteto.helios.cli;

/**
 * Helpers for paths given on the command line or by the pipeline steps.
 */
public class InputHelper {

	/**
	 * True when the last path segment has an extension, e.g. {@code out/chunks.jsonl}, and false
	 * for {@code out.d/chunks} or {@code out/.hidden}.
	 */
	public static boolean hasFileExtension(String path) {
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 && dot < name.length() - 1;
	}
}
