package com.cyteto.helios.cli;

import com.cyteto.helios.config.ConfigLoader;
import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;

/**
 * Starts the helios commands: {@code helios ask ...} and {@code helios llmchat ...}. The config
 * is read from config.properties in the working directory.
 */
public class Main {

	public static void main(String[] args) {
		System.exit(run(args, ConfigLoader.loadDeveloper()));
	}

	/**
	 * Runs one command with the given config and returns its exit code; 2 for no or an unknown
	 * command and for bad options.
	 */
	static int run(String[] args, HeliosDeveloperConfig config) {
		BaseCommand command = args.length == 0 ? null : switch (args[0]) {
			case "ask" -> new QuestionCommand();
			case "llmchat" -> new ChatCommand();
			default -> null;
		};
		if (command == null) {
			System.err.println("Usage: helios <command> [options] [arguments]");
			System.err.println("Commands:");
			System.err.println("  ask      <site-file> <question>   answer a question from a site's documents");
			System.err.println("  llmchat  [<llmserver-file>]       chat with an LLM server");
			return 2;
		}
		String[] rest = Arrays.copyOfRange(args, 1, args.length);
		try {
			CommandLine cmd = new DefaultParser().parse(command.createOptions(), rest);
			return command.execute(rest, config, cmd);
		} catch (ParseException e) {
			System.err.println("Error: " + e.getMessage());
			return 2;
		}
	}
}
