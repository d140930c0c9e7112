/*
 * Reads commands line by line from standard input, splits each into a lowercase command word and a
 * raw argument string, and routes it through dispatch to one handler per command. Handlers reopen
 * the selected vault through the registry on each call and build a fresh VaultAccess to check
 * READ, WRITE or DELETE rights against absolute paths before touching files. The selected vault
 * and the vault-relative current directory live in a CliState that is saved after every command,
 * so they carry over to the next session. Embedding and search go through a VaultHelios created
 * per command, with a work directory under the Plutus home.
 */
package com.cyteto.plutus.cli;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.files.FileSystemContext;
import com.cyteto.helios.api.IngestionStatus;
import com.cyteto.helios.api.SearchResult;
import com.cyteto.plutus.config.PlutusPaths;
import com.cyteto.plutus.config.VaultConfig;
import com.cyteto.plutus.helios.VaultHelios;
import com.cyteto.plutus.vault.Vault;
import com.cyteto.plutus.vault.VaultAccess;
import com.cyteto.plutus.vault.VaultRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Scanner;

/**
 * Interactive shell for browsing and embedding vault documents.
 *
 * <h3>Commands</h3>
 * <pre>
 * vaults                  list available vaults
 * use VAULT               select vault (persisted)
 * ls                      list files in current directory
 * cd [PATH]               change directory within vault (no arg → root, .. → up)
 * add FILE                copy a file into the vault (current dir) and embed it
 * rm FILE                 remove a file from the vault
 * embed-all               embed all documents in the current vault
 * search QUERY            semantic search in the current vault
 * help                    show this help
 * quit / exit             exit the CLI
 * </pre>
 */
public class Cli {

    /**
     * Shared by every handler; vaults are looked up by name on each use rather than kept open.
     */
    private final VaultRegistry registry = new VaultRegistry();
    /**
     * Loaded from disk in the constructor; holds the vault name and the directory that every
     * relative path in a command starts from.
     */
    private CliState state;

    public Cli() {
        this.state = CliState.load();
    }

    public void run() {

        Scanner in = new Scanner( System.in );
        printHelp();

        while ( true ) {
            // Printed before blocking on input so the prompt shows the current vault and
            // directory; end of input (for example Ctrl-D) ends the loop without a quit command.
            System.out.print( state.prompt() );
            if ( !in.hasNextLine() ) {
                break;
            }
            String line = in.nextLine().trim();
            if ( line.isEmpty() ) {
                continue;
            }

            // The limit of 2 keeps everything after the first whitespace run as one argument, so
            // 'search tax return 2020' gives the query 'tax return 2020' and a file name with
            // spaces stays whole.
            String[] parts = line.split( "\\s+", 2 );
            // Only the command word is lowercased; arguments keep their case because they name
            // files and vaults.
            String command = parts[0].toLowerCase();
            String args    = parts.length > 1 ? parts[1].trim() : "";

            boolean shouldQuit = dispatch( command, args );
            // Saved after every command, quit included, so each change is on disk even if the
            // process is killed later.
            state.save();

            if ( shouldQuit ) {
                break;
            }
        }

    }

    // ── command dispatch ─────────────────────────────────────────────────────

    private boolean dispatch( String command, String args ) {

        // Returns true only for quit and exit; an unknown word prints a hint and keeps the loop
        // going.
        switch ( command ) {
            case "help":
            case "?":
                printHelp();
                break;
            case "vaults":
                doVaults();
                break;
            case "use":
                doUse( args );
                break;
            case "ls":
                doLs();
                break;
            case "cd":
                doCd( args );
                break;
            case "add":
                doAdd( args );
                break;
            case "rm":
                doRm( args );
                break;
            case "embed-all":
                doEmbedAll();
                break;
            case "search":
                doSearch( args );
                break;
            case "quit":
            case "exit":
                return true;
            default:
                System.out.println(
                        "Unknown command: " + command + "  (type 'help' for a list)" );
                break;
        }

        return false;

    }

    // ── commands ─────────────────────────────────────────────────────────────

    private void doVaults() {

        try {
            List<VaultConfig> vaults = registry.list();
            if ( vaults.isEmpty() ) {
                System.out.println( "No vaults found in " + PlutusPaths.vaultsDir() );
                return;
            }
            for ( VaultConfig cfg : vaults ) {
                // Marks the vault whose name matches the persisted selection.
                String marker = cfg.getName().equals( state.getVaultName() ) ? " *" : "";
                System.out.printf( "  %-20s  %s%s%n", cfg.getName(), cfg.getDescription(), marker );
            }
        }
        catch ( IOException e ) {
            err( "Could not list vaults", e );
        }

    }

    private void doUse( String name ) {

        if ( name.isEmpty() ) {
            System.out.println( "Usage: use VAULT" );
            return;
        }
        try {
            // Opening checks that the vault exists; on IOException the current selection stays
            // unchanged.
            Vault vault = registry.open( name );
            // Stores the name from the vault's config, not the typed text, and setVaultName also
            // resets the current directory to the vault root.
            state.setVaultName( vault.getConfig().getName() );
            System.out.println( "Switched to vault: " + name );
        }
        catch ( IOException e ) {
            err( "Could not open vault '" + name + "'", e );
        }

    }

    private void doLs() {

        Vault vault = requireVault();
        if ( vault == null ) {
            return;
        }

        try {
            // A null here means the access rules could not be read or the vault could not be
            // opened, and an error was already printed.
            VaultAccess va = requireVaultAccess();
            if ( va == null ) {
                return;
            }
            // Entries come back relative to the vault base and are resolved to absolute paths only
            // for the access check and the directory test.
            List<Path> entries = vault.list( currentDir() );
            boolean any = false;
            for ( Path p : entries ) {
                Path abs = vault.resolve( p );
                AccessLevel level = va.getAccessLevel( abs.toFile() );
                // Entries the user cannot reach are hidden rather than shown with a badge.
                if ( level == AccessLevel.NO_ACCESS ) {
                    continue;
                }
                any = true;
                String suffix = Files.isDirectory( abs ) ? "/" : "";
                System.out.printf( "  %-40s  %s%n", p.getFileName() + suffix, accessBadge( level ) );
            }
            // Also printed when the directory has entries but every one of them is hidden.
            if ( !any ) {
                System.out.println( "(empty)" );
            }
        }
        catch ( IOException e ) {
            err( "Could not list directory", e );
        }

    }

    private void doCd( String arg ) {

        Vault vault = requireVault();
        if ( vault == null ) {
            return;
        }

        // A bare cd returns to the root, stored as the empty string.
        if ( arg.isEmpty() ) {
            state.setCurrentDir( "" );
            return;
        }

        // The new path is vault-relative: from 'docs', 'reports/2020' gives 'docs/reports/2020',
        // while '../..' normalizes to '..', which resolves outside the base directory.
        Path newDir = arg.equals( ".." )
                ? parentDir()
                : currentDir().resolve( arg ).normalize();

        Path absNew = vault.resolve( newDir );
        if ( !Files.isDirectory( absNew ) ) {
            System.out.println( "Not a directory: " + arg );
            return;
        }
        // Rejects a resolved path not under the configured base directory, such as the '..' case
        // above.
        if ( !absNew.startsWith( vault.getConfig().getBaseDir() ) ) {
            System.out.println( "Cannot navigate above vault root" );
            return;
        }

        VaultAccess va = requireVaultAccess();
        // Browsing needs READ on the target directory itself.
        if ( va == null || !va.canRead( absNew.toFile() ) ) {
            System.out.println( "Access denied: READ required to browse " + arg );
            return;
        }

        // A result of '.' is stored as the empty string so the root is recorded the same way as
        // after a bare cd.
        state.setCurrentDir( newDir.toString().equals( "." ) ? "" : newDir.toString() );

    }

    private void doAdd( String filePath ) {

        Vault vault = requireVault();
        if ( vault == null ) {
            return;
        }

        if ( filePath.isEmpty() ) {
            System.out.println( "Usage: add FILE" );
            return;
        }

        // A relative argument is taken against the process working directory, not the vault's
        // current directory.
        Path source = Path.of( filePath );
        if ( !Files.exists( source ) ) {
            System.out.println( "File not found: " + filePath );
            return;
        }
        if ( Files.isDirectory( source ) ) {
            System.out.println( "Cannot add a directory: " + filePath );
            return;
        }

        VaultAccess va = requireVaultAccess();
        // WRITE is checked on the destination directory, since the file does not exist there yet.
        Path absDest = vault.resolve( currentDir() );
        if ( va == null || !va.canWrite( absDest.toFile() ) ) {
            System.out.println( "Access denied: WRITE required to upload here" );
            return;
        }

        // Only the file name is kept: 'add /tmp/x/report.pdf' while in 'docs' targets
        // 'docs/report.pdf'.
        Path target = currentDir().resolve( source.getFileName() );

        try {
            vault.add( source, target );
            System.out.println( "Added: " + target );
        }
        catch ( IOException e ) {
            err( "Could not add file", e );
        }

    }

    private void doRm( String filePath ) {

        Vault vault = requireVault();
        if ( vault == null ) {
            return;
        }

        if ( filePath.isEmpty() ) {
            System.out.println( "Usage: rm FILE" );
            return;
        }

        // The argument is joined to the current directory without normalizing, and DELETE is
        // checked on that file's resolved absolute path.
        Path vaultRelative = currentDir().resolve( filePath );
        VaultAccess va = requireVaultAccess();
        if ( va == null || !va.canDelete( vault.resolve( vaultRelative ).toFile() ) ) {
            System.out.println( "Access denied: DELETE required to remove " + filePath );
            return;
        }

        try {
            vault.remove( vaultRelative );
            System.out.println( "Removed: " + vaultRelative );
        }
        catch ( IOException e ) {
            err( "Could not remove file", e );
        }

    }

    private void doEmbedAll() {

        VaultConfig config = requireVaultConfig();
        if ( config == null ) {
            return;
        }

        try {
            // The work directory is the absolute path of 'work' under the Plutus home; a new
            // VaultHelios is built for each run.
            Path workDir = PlutusPaths.home().toAbsolutePath().resolve( "work" );
            VaultHelios helios = new VaultHelios( config, workDir );
            System.out.println( "Embedding all documents in vault '" + config.getName() + "'…" );
            IngestionStatus status = helios.embedAll();
            System.out.println( status.toString() );
        }
        catch ( Exception e ) {
            // Any exception from embedding, checked or not, is reported and the shell keeps
            // running.
            err( "Embedding failed", e );
        }

    }

    private void doSearch( String query ) {

        // The query is checked before the vault, so a bare search prints usage even with no vault
        // selected.
        if ( query.isEmpty() ) {
            System.out.println( "Usage: search QUERY" );
            return;
        }

        VaultConfig config = requireVaultConfig();
        if ( config == null ) {
            return;
        }

        try {
            VaultAccess va = requireVaultAccess();
            if ( va == null ) {
                return;
            }
            Path workDir = PlutusPaths.home().toAbsolutePath().resolve( "work" );
            VaultHelios helios = new VaultHelios( config, workDir );
            // At most 10 hits are requested before access filtering, so fewer than 10 may be
            // shown.
            List<SearchResult> results = helios.search( query, 10 );

            if ( results.isEmpty() ) {
                System.out.println( "No results found." );
                return;
            }

            int shown = 0;
            for ( SearchResult r : results ) {
                // Resolve document path for access check
                String docPath = r.getDocumentName() != null ? r.getDocumentName()
                        : r.getSourceUrl() != null ? r.getSourceUrl() : null;

                // Filtering happens only when access control is active and the hit names a
                // document; a hit whose file no longer exists under the base directory is still
                // shown.
                if ( va.isActive() && docPath != null ) {
                    File docFile = config.getBaseDir().resolve( docPath ).normalize().toFile();
                    if ( docFile.exists() && !va.isAccessible( docFile ) ) {
                        continue;
                    }
                }

                // Numbering counts shown hits, so hidden ones leave no gaps: if hit 2 of 3 is
                // filtered out, the list reads 1 and 2.
                shown++;
                String label = docPath != null ? docPath : "—";
                System.out.printf( "%2d. [%.4f] %s%n", shown, r.getScore(), label );
                if ( r.getText() != null ) {
                    // Whitespace runs, newlines included, collapse to single spaces; a
                    // 350-character text prints its first 200 characters plus an ellipsis.
                    String preview = r.getText().replaceAll( "\\s+", " " ).strip();
                    if ( preview.length() > 200 ) {
                        preview = preview.substring( 0, 200 ) + "…";
                    }
                    System.out.println( "    " + preview );
                }
            }
            if ( shown == 0 ) {
                System.out.println( "No accessible results found." );
            }
        }
        catch ( Exception e ) {
            err( "Search failed", e );
        }

    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private VaultConfig requireVaultConfig() {

        // Returns null after printing a message; callers treat null as a reason to stop the
        // command.
        if ( !state.hasVault() ) {
            System.out.println( "No vault selected. Use: use VAULT" );
            return null;
        }
        try {
            return registry.open( state.getVaultName() ).getConfig();
        }
        catch ( IOException e ) {
            err( "Could not open vault '" + state.getVaultName() + "'", e );
            return null;
        }

    }

    private Vault requireVault() {

        if ( !state.hasVault() ) {
            System.out.println( "No vault selected. Use: use VAULT" );
            return null;
        }
        try {
            // Each call reopens the vault by name, so a command that also needs access rules opens
            // it twice.
            return registry.open( state.getVaultName() );
        }
        catch ( IOException e ) {
            err( "Could not open vault '" + state.getVaultName() + "'", e );
            return null;
        }

    }

    /** Returns a Path relative to the vault base directory. */
    private Path currentDir() {

        String d = state.getCurrentDir();
        // An empty path resolves to the vault base itself.
        return d.isEmpty() ? Path.of( "" ) : Path.of( d );

    }

    private Path parentDir() {

        Path cur = currentDir();
        Path parent = cur.getParent();
        // A single-name path like 'docs' has no parent, so cd .. from it goes to the root; at the
        // root it stays there.
        return parent == null ? Path.of( "" ) : parent;

    }

    private VaultAccess requireVaultAccess() {
        // With no vault selected this returns null after requireVaultConfig has printed its own
        // message.
        VaultConfig config = requireVaultConfig();
        if ( config == null ) return null;
        try {
            // Built anew on each call. An IOException is reported and yields null, and callers then
            // refuse the command.
            return new VaultAccess( config,
                    new FileSystemContext( VaultAccess.resolveBase( config.getBaseDir() ).toFile() ) );
        } catch ( IOException e ) {
            err( "Could not read the access rules of vault '" + config.getName() + "'", e );
            return null;
        }
    }

    static String accessBadge( AccessLevel level ) {
        // Wraps the enum constant's name in brackets, so NO_ACCESS becomes [NO_ACCESS].
        return "[" + level.name() + "]";
    }

    private static void err( String msg, Exception e ) {

        // Only the exception's message is shown, without its type or stack trace.
        System.out.println( "Error: " + msg + ": " + e.getMessage() );

    }

    private static void printHelp() {

        System.out.println( "Plutus CLI commands:\n"
                + "  vaults          list all vaults\n"
                + "  use VAULT       select a vault\n"
                + "  ls              list files in current directory\n"
                + "  cd [PATH]       change directory (no arg = vault root, .. = up)\n"
                + "  add FILE        copy a file into the vault and embed it\n"
                + "  rm FILE         remove a file from the vault\n"
                + "  embed-all       embed all documents in the current vault\n"
                + "  search QUERY    semantic search in the current vault\n"
                + "  help            show this help\n"
                + "  quit            exit" );

    }

}
