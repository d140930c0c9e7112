package com.cyteto.helios.cli;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigException;
import com.cyteto.helios.site.SiteConfigLoader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the helios commands: the common options, help, site loading and error output.
 */
public abstract class BaseCommand {

	protected final Logger log = LogManager.getLogger(getClass());

	protected boolean verbose;
	protected boolean denseOnly;

	/**
	 * Runs the command on the parsed arguments and returns its exit code.
	 */
	public abstract int execute(String[] args, HeliosDeveloperConfig config, CommandLine cmd) throws ParseException;

	/**
	 * The options every command takes: -h/--help, -v/--verbose and --dense-only.
	 */
	public Options createOptions() {
		Options options = new Options();
		options.addOption("h", "help", false, "Show this help");
		options.addOption("v", "verbose", false, "Verbose output");
		options.addOption(null, "dense-only", false, "Use dense-only search (disable hybrid)");
		return options;
	}

	/**
	 * Prints the help and returns true when -h/--help was given.
	 */
	protected boolean handleHelp(CommandLine cmd, Options options) {
		if (cmd.hasOption("help")) {
			printHelp(options);
			return true;
		}
		return false;
	}

	/**
	 * Takes the common options into the command.
	 */
	protected void handleHeliosDeveloperConfig(CommandLine cmd, String[] args, HeliosDeveloperConfig config) {
		verbose = cmd.hasOption("verbose");
		denseOnly = cmd.hasOption("dense-only");
	}

	/**
	 * Loads the site file named by the first argument. Prints the error and returns null when it is
	 * missing or cannot be loaded.
	 */
	protected SiteConfig loadSiteConfig(CommandLine cmd, HeliosDeveloperConfig config) {
		String[] args = cmd.getArgs();
		if (args.length == 0) {
			printError("Site file is required");
			return null;
		}
		try {
			return SiteConfigLoader.loadSite(new File(args[0]));
		} catch (IOException | SiteConfigException e) {
			printError("Could not load site file " + args[0] + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The arguments after the site file; empty when there are none.
	 */
	protected String[] getRemainingArgs(CommandLine cmd) {
		String[] args = cmd.getArgs();
		return args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
	}

	protected void printError(String message) {
		log.error("Error: " + message);
	}

	protected abstract void printUsageLine();

	protected abstract void printHelp(Options options);
}
