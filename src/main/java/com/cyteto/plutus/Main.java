/*
 * Starts the Plutus server when the first argument is --server, and otherwise runs the interactive
 * command-line shell.
 */
package com.cyteto.plutus;

import com.cyteto.plutus.cli.Cli;
import com.cyteto.plutus.server.PlutusServer;

public class Main {

    public static void main( String[] args ) throws Exception {

        if ( args.length > 0 && "--server".equals( args[0] ) ) {
            new PlutusServer().start();
        }
        else {
            new Cli().run();
        }

    }

}
