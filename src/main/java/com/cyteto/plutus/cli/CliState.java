/*
 * Holds the selected vault name and a vault-relative current directory, and saves them as a Java
 * properties file named 'state' under the Plutus home. load builds an instance from that file,
 * callers change it through the setters, and save writes it back; nothing reaches disk until save
 * is called. The prompt text is derived from the same two fields.
 */
package com.cyteto.plutus.cli;

import com.cyteto.plutus.config.PlutusPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Tracks the CLI's current working directory and vault, and persists them
 * to the {@code state} file in the Plutus home directory so the session
 * survives restarts.
 */
public class CliState {

    private static final String KEY_VAULT = "vault";
    private static final String KEY_DIR   = "dir";

    /**
     * Null means no vault is selected; hasVault and prompt test for that.
     */
    private String vaultName  = null;
    private String currentDir = "";   // relative to vault base dir; "" = root

    // ── persistence ──────────────────────────────────────────────────────────

    public static CliState load() {

        CliState state = new CliState();
        Path file = stateFile();

        // A missing file yields the defaults: no vault and the root directory.
        if ( !Files.exists( file ) ) {
            return state;
        }

        Properties props = new Properties();
        try ( Reader r = Files.newBufferedReader( file ) ) {
            props.load( r );
            // Absent keys give null for the vault and the root for the directory; on a read error
            // the warning is printed and the defaults stay.
            state.vaultName  = props.getProperty( KEY_VAULT );
            state.currentDir = props.getProperty( KEY_DIR, "" );
        }
        catch ( IOException e ) {
            System.err.println( "Warning: could not read state file: " + e.getMessage() );
        }
        return state;

    }

    public void save() {

        Path file = stateFile();
        try {
            // Creates the Plutus home first so the first save works when it does not exist yet.
            Files.createDirectories( file.getParent() );
            Properties props = new Properties();
            // The vault key is left out when none is selected, which load reads back as null.
            if ( vaultName != null ) {
                props.setProperty( KEY_VAULT, vaultName );
            }
            props.setProperty( KEY_DIR, currentDir );
            try ( Writer w = Files.newBufferedWriter( file ) ) {
                props.store( w, null );
            }
        }
        catch ( IOException e ) {
            System.err.println( "Warning: could not save state: " + e.getMessage() );
        }

    }

    public void reset() {

        vaultName  = null;
        currentDir = "";

    }

    // ── accessors ────────────────────────────────────────────────────────────

    public String getVaultName() { return vaultName; }

    public void setVaultName( String vaultName ) {

        this.vaultName  = vaultName;
        // A directory belongs to one vault, so switching vault returns to the new vault's root.
        this.currentDir = "";

    }

    public boolean hasVault() { return vaultName != null; }

    public String getCurrentDir() { return currentDir; }

    public void setCurrentDir( String currentDir ) {

        this.currentDir = currentDir;

    }

    // ── prompt string ────────────────────────────────────────────────────────

    public String prompt() {

        if ( !hasVault() ) {
            return "plutus > ";
        }
        // Vault 'docs' in 'a/b' gives 'plutus [docs:/a/b] > '; at the root the directory part
        // shows as '/'.
        String dir = currentDir.isEmpty() ? "/" : "/" + currentDir;
        return "plutus [" + vaultName + ":" + dir + "] > ";

    }

    // ── private ──────────────────────────────────────────────────────────────

    private static Path stateFile() {

        return PlutusPaths.home().resolve( "state" );

    }

}
