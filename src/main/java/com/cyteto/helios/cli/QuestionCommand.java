/*
 * Implements the ask command: after help handling and developer config setup, it loads the site
 * configuration, joins the remaining positional arguments into one question and hands it to
 * Question.perform. It then prints the answer text and any source URLs. Usage errors and runtime
 * failures return exit code 2, and success returns 0.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.Answer;
import com.cyteto.helios.api.Question;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuestionCommand extends BaseCommand {

	private static final Logger log = LogManager.getLogger(QuestionCommand.class);

	@Override
	public Options createOptions() {
		Options options = super.createOptions();
		// Adds -n to the inherited options, so both parsing and help output include it.
		options.addOption("n", "context-size", true,
				"Number of context chunks to retrieve (default: 3)");
		return options;
	}

	@Override
	public int execute(String[] args, HeliosDeveloperConfig config, CommandLine cmd) throws ParseException {
		if (handleHelp(cmd, createOptions())) {
			return 0;
		}

		handleHeliosDeveloperConfig(cmd, args, config);

		SiteConfig siteConfig = loadSiteConfig(cmd, config);
		if (siteConfig == null) {
			log.error("");
			printUsageLine();
			log.error("Use 'helios ask -h' for help");
			return 2;
		}

		String[] remainingArgs = getRemainingArgs(cmd);
		if (remainingArgs.length == 0) {
			printError("Question is required");
			log.error("");
			printUsageLine();
			log.error("Use 'helios ask -h' for help");
			return 2;
		}

		// Words are joined with single spaces: arguments What, is and ML? become What is ML?.
		// Quoting the question on the shell keeps its original spacing.
		String question = String.join(" ", remainingArgs);

		// verbose and denseOnly are inherited fields from BaseCommand.
		return perform(config, siteConfig, question, verbose, denseOnly);
	}

	/**
	 * Public so a caller that already holds loaded configs can run a question without command-line
	 * parsing.
	 */
	public int perform(HeliosDeveloperConfig config, SiteConfig siteConfig, String question, boolean verbose,
			boolean denseOnly) {

		try {
			Question questionApi = new Question();
			Answer answer = questionApi.perform(config, siteConfig, question, verbose, denseOnly);

			log.info("Answer:");
			log.info("========================================");
			log.info(answer.getText());
			log.info("========================================");

			// The sources section is omitted when the answer lists none.
			if (!answer.getSources().isEmpty()) {
				log.info("");
				log.info("Sources:");
				for (String sourceUrl : answer.getSources()) {
					log.info("  - " + sourceUrl);
				}
			}

			return 0;

		} catch (RuntimeException e) {
			printError(e.getMessage());
			return 2;
		}
	}

	@Override
	protected void printUsageLine() {
		log.error("Usage: helios ask <site-file> <question>");
	}

	@Override
	protected void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();

		log.info("helios ask - Ask questions using RAG");
		log.info("");
		formatter.printHelp("helios ask [options] <site-file> <question>", options);
		log.info("");
		log.info("Ask questions to LLM using retrieved context from the vector database");
		log.info("");
		log.info("Required:");
		log.info("  <site-file>       Site configuration file");
		log.info("  <question>        Your question or prompt");
		log.info("");
		log.info("Optional:");
		log.info("  -n, --context-size  Number of chunks to retrieve (default: 3)");
		log.info("  --dense-only      Use dense-only search (disable hybrid)");
		log.info("  -v, --verbose       Show retrieved context");
		log.info("");
		log.info("Examples:");
		log.info("  helios ask manual_de.site \"What is machine learning?\"");
		log.info("  helios ask docs.site \"Explain the concept\" -n 5 -v");
	}
}
