/*
 * Runs an interactive console chat against an LLM endpoint described by a .llmserver file. execute
 * takes the file from the first positional argument or from selectServer's numbered menu, then
 * loops: load the config, print connection details, build a client, and run runRepl until the user
 * quits or asks for another server. One conversation history list lives across those iterations,
 * so after /server the next model receives the earlier turns. selectServer and runRepl read from
 * the same buffered console reader.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llm.Message;
import com.cyteto.helios.llmclient.ChatResponse;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.llmclient.LlmClientConfigLoader;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.llmclient.LlmProvider;
import com.cyteto.helios.site.SiteConfigException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ChatCommand extends BaseCommand {

	/**
	 * Resolved against the working directory, so the menu only works when started from the
	 * directory that contains it.
	 */
	private static final String DEFAULT_LLMSERVER_DIR = "llmserver";

	private enum ReplResult {
		QUIT, CHANGE_SERVER
	}

	/**
	 * One reader over System.in is shared by the menu and the chat loop; a second BufferedReader
	 * could lose input already buffered by the first.
	 */
	private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	@Override
	public int execute(String[] args, HeliosDeveloperConfig config, CommandLine cmd) throws ParseException {
		if (handleHelp(cmd, createOptions())) {
			return 0;
		}

		String[] remainingArgs = cmd.getArgs();
		File configFile;
		// An explicit file must exist; a missing one ends with exit code 2 before any menu is
		// shown.
		if (remainingArgs != null && remainingArgs.length > 0) {
			configFile = new File(remainingArgs[0]);
			if (!configFile.exists()) {
				printError("Config file not found: " + remainingArgs[0]);
				return 2;
			}
		} else {
			configFile = selectServer();
			if (configFile == null) {
				return 2;
			}
		}

		// Created once outside the loop so that switching servers keeps the conversation.
		List<Message> history = new ArrayList<>();

		do {
			LlmClientConfig clientConfig;
			try {
				// The config is reloaded on every pass because configFile changes after /server;
				// an unreadable or invalid file exits with 2 even mid-session.
				clientConfig = LlmClientConfigLoader.load(configFile);
			} catch (IOException e) {
				printError("Failed to read config file: " + e.getMessage());
				return 2;
			} catch (SiteConfigException e) {
				printError("Invalid config file: " + e.getMessage());
				return 2;
			}

			printConnectionInfo(clientConfig);

			LlmClient client = LlmClientFactory.create(clientConfig);
			ReplResult result = runRepl(client, history);

			if (result == ReplResult.QUIT) {
				return 0;
			}

			// Leaving the menu after /server ends normally with 0, unlike at startup where no
			// selection yields 2.
			configFile = selectServer();
			if (configFile == null) {
				return 0;
			}

		} while (true);
	}

	private File selectServer() {
		File dir = new File(DEFAULT_LLMSERVER_DIR);
		if (!dir.exists() || !dir.isDirectory()) {
			printError("No .llmserver file given and directory '" + DEFAULT_LLMSERVER_DIR + "' not found.");
			log.error("Pass a .llmserver file as argument or run from the project directory.");
			return null;
		}

		// Only regular files ending in .llmserver count; listFiles returns null on an I/O error,
		// which is handled together with the empty case.
		File[] files = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".llmserver"));
		if (files == null || files.length == 0) {
			printError("No .llmserver files found in " + dir.getAbsolutePath());
			return null;
		}

		// Sorted so the numbering stays stable between runs.
		Arrays.sort(files);

		log.info("Available LLM servers:");
		log.info("");
		for (int i = 0; i < files.length; i++) {
			log.info(String.format("  [%d] %s", i + 1, serverLabel(files[i])));
		}
		log.info("");

		while (true) {
			System.out.print("Select server [1-" + files.length + "]: ");
			System.out.flush();

			String input;
			try {
				input = reader.readLine();
			} catch (IOException e) {
				printError("Error reading input: " + e.getMessage());
				return null;
			}

			// End of input, a read error or q/quit all return null, which callers treat as no
			// server chosen.
			if (input == null) {
				return null;
			}

			input = input.trim();

			if (input.equalsIgnoreCase("q") || input.equalsIgnoreCase("quit")) {
				return null;
			}

			try {
				int choice = Integer.parseInt(input);
				// Menu numbers are 1-based: with three files, input 2 selects files[1]; 0, 4 or
				// non-numeric text prints the hint and asks again.
				if (choice >= 1 && choice <= files.length) {
					log.info("");
					return files[choice - 1];
				}
			} catch (NumberFormatException e) {
				// not a number: show the hint below and ask again
			}

			log.info("Please enter a number between 1 and " + files.length + " (or q to quit).");
		}
	}

	private String serverLabel(File file) {
		// Each file is parsed just to build its label; a parse failure is shown inline instead of
		// dropping the entry, so a broken file can still be picked and then fails when execute
		// loads it.
		String name = file.getName().replace(".llmserver", "");
		try {
			LlmClientConfig serverConfig = LlmClientConfigLoader.load(file);
			// The name is left-aligned and padded to 30 characters so the provider columns line
			// up.
			return String.format("%-30s  %s @ %s  model: %s",
					name,
					serverConfig.getProvider().name().toLowerCase(),
					serverConfig.getUrl(),
					serverConfig.getModel());
		} catch (Exception e) {
			return name + "  (parse error: " + e.getMessage() + ")";
		}
	}

	private void printConnectionInfo(LlmClientConfig config) {
		log.info("Provider: " + config.getProvider().name().toLowerCase());
		log.info("URL:      " + config.getUrl());
		log.info("Model:    " + config.getModel());
		// Ollama is reported as needing no key; for other providers a null key only produces a
		// warning, and the failure surfaces on the first request.
		if (config.getProvider() == LlmProvider.OLLAMA) {
			log.info("API key:  not required");
		} else if (config.getApiKey() != null) {
			log.info("API key:  " + config.getProvider().name().toLowerCase()
					+ " (source: " + config.getApiKeySource() + ")");
		} else {
			log.warn("API key:  NOT FOUND - connection will fail");
		}
		if (config.getApiVersion() != null) {
			log.info("API ver:  " + config.getApiVersion());
		}
		log.info("========================================");
		log.info("Type your messages. Commands: /quit, /server, /clear, /history, /help");
		log.info("");
	}

	private ReplResult runRepl(LlmClient client, List<Message> history) {
		while (true) {
			try {
				System.out.print("You: ");
				System.out.flush();

				String input = reader.readLine();
				if (input == null) {
					return ReplResult.QUIT;
				}
				input = input.trim();

				// Blank lines are ignored without sending anything.
				if (input.isEmpty()) {
					continue;
				}

				if (input.startsWith("/")) {
					// Lowercased so commands are case-insensitive; any other text starting with a
					// slash is rejected as unknown rather than sent to the model.
					String command = input.toLowerCase();

					if (command.equals("/quit") || command.equals("/exit") || command.equals("/q")) {
						log.info("Goodbye!");
						return ReplResult.QUIT;
					}

					if (command.equals("/server")) {
						return ReplResult.CHANGE_SERVER;
					}

					if (command.equals("/clear") || command.equals("/reset")) {
						history.clear();
						log.info("Conversation cleared.");
						log.info("");
						continue;
					}

					if (command.equals("/history")) {
						printHistory(history);
						continue;
					}

					if (command.equals("/help") || command.equals("/h") || command.equals("/?")) {
						printReplHelp();
						continue;
					}

					log.info("Unknown command: " + input + ". Type /help for available commands.");
					log.info("");
					continue;
				}

				String lower = input.toLowerCase();
				// Bare quit, exit or bye also end the session, so these words are never sent as a
				// message.
				if (lower.equals("quit") || lower.equals("exit") || lower.equals("bye")) {
					log.info("Goodbye!");
					return ReplResult.QUIT;
				}

				try {
					// The history passed here does not yet contain the current input, which goes
					// as a separate argument.
					ChatResponse response = client.chat("", history, input);

					// Both turns are appended only after a successful reply, so a failed request
					// leaves the history unchanged and the user can retry.
					history.add(Message.user(input));
					history.add(Message.assistant(response.getText()));

					log.info("");
					log.info("Assistant:");
					log.info("----------------------------------------");
					log.info(response.getText());
					log.info("----------------------------------------");

					if (response.getTokenUsage() != null) {
						log.info("Tokens: " + response.getTokenUsage());
					}

					log.info("");

				} catch (IOException e) {
					// A failed request is reported and the loop continues; only a failure reading
					// the console ends the session.
					log.error("Error: " + e.getMessage());
					log.info("");
				}

			} catch (IOException e) {
				printError("Error reading input: " + e.getMessage());
				return ReplResult.QUIT;
			}
		}
	}

	private void printHistory(List<Message> history) {
		log.info("");
		if (history.isEmpty()) {
			log.info("No conversation history yet.");
		} else {
			log.info("Conversation history:");
			log.info("----------------------------------------");
			for (Message msg : history) {
				log.info("[" + msg.getRole() + "] " + msg.getContent());
				log.info("");
			}
			log.info("----------------------------------------");
		}
		log.info("");
	}

	private void printReplHelp() {
		log.info("");
		log.info("Available commands:");
		log.info("  /quit, /exit, /q  - Exit the chat");
		log.info("  /server           - Switch to a different LLM server (history is preserved)");
		log.info("  /clear, /reset    - Clear conversation history");
		log.info("  /history          - Show conversation history");
		log.info("  /help, /h, /?     - Show this help");
		log.info("");
		log.info("Or just type your message to continue the conversation.");
		log.info("");
	}

	@Override
	protected void printUsageLine() {
		log.error("Usage: helios llmchat [<llmserver-file>]");
	}

	@Override
	protected void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();

		log.info("helios llmchat - Interactive chat for testing LLM provider connections");
		log.info("");
		formatter.printHelp("helios llmchat [options] [<llmserver-file>]", options);
		log.info("");
		log.info("Starts an interactive chat session with an LLM provider.");
		log.info("Does not require a site or vector database.");
		log.info("");
		log.info("If no <llmserver-file> is given, scans the 'llmserver/' directory");
		log.info("and presents a numbered selection menu.");
		log.info("");
		log.info("Use /server during the chat to switch providers. Conversation history");
		log.info("is preserved across switches, so you can ask the same question to");
		log.info("multiple models and compare answers.");
		log.info("");
		log.info("Supported providers: ollama, chatgpt, copilot, claude");
		log.info("");
		log.info("Examples:");
		log.info("  helios llmchat                            # pick from llmserver/ dir");
		log.info("  helios llmchat llmserver/mistral-instruct.llmserver");
	}
}
