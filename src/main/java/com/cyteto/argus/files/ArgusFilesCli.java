package com.cyteto.argus.files;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.ArgusManager;
import com.cyteto.argus.base.AntMatcher;
import com.cyteto.argus.base.BaseArgusManager;
import com.cyteto.argus.base.SimplePrincipal;
import com.cyteto.argus.io.ArgusIO;

import java.io.File;
import java.io.IOException;

/**
 * Command-line tool that applies an ARGUS access control model to a folder structure.
 *
 * <h2>Tree view (default)</h2>
 * Prints the folder tree rooted at the vault directory, with the effective
 * {@link AccessLevel} for each entry resolved for the given principal.
 *
 * <h2>Search mode</h2>
 * {@code --search [<pattern>]}
 * Finds all files in the vault whose access level is not {@link AccessLevel#NO_ACCESS}
 * for the given principal and, if a pattern is given, whose file name matches the Ant pattern.
 * Output is one line per resource: {@code /Projekte/Apollo/Plan.pdf  [READ]}
 *
 * <h2>Usage</h2>
 * <pre>
 *   java com.cyteto.argus.files.ArgusFilesCli &lt;config&gt; &lt;vault&gt; &lt;principal&gt; [--search [&lt;pattern&gt;]]
 * </pre>
 * <ol>
 *   <li>path to a {@code .argus} config file</li>
 *   <li>path to the vault directory to check</li>
 *   <li>principal identifier (e.g. username)</li>
 *   <li>optional {@code --search} flag to switch to search mode</li>
 *   <li>optional Ant pattern for file names in search mode</li>
 * </ol>
 */
public class ArgusFilesCli {

    public static void main( String[] args ) throws IOException {
        // With fewer than three arguments, usage is printed and the program exits with status 1
        // before any file is read.
        if ( args.length < 3 ) {
            System.err.println( "Usage: ArgusFilesCli <config.argus> <vault-path> <principal-value> [--search [<pattern>]]" );
            System.exit( 1 );
        }

        File configFile = new File( args[0] );
        File vaultDir = new File( args[1] );
        String principalValue = args[2];

        boolean searchMode = false;
        String antPattern = null;
        // Options start after the three positional arguments. Anything other than --search is
        // ignored.
        for ( int i = 3; i < args.length; i++ ) {
            if ( "--search".equals( args[i] ) ) {
                searchMode = true;
                // The next argument is taken as the pattern unless it starts with "--". ++i
                // consumes it so the loop does not read it again. "--search *.pdf" sets a pattern,
                // while "--search" alone lists every accessible file.
                if ( i + 1 < args.length && !args[i + 1].startsWith( "--" ) ) {
                    antPattern = args[++i];
                }
            }
        }

        if ( !configFile.exists() ) {
            System.err.println( "Config file not found: " + configFile );
            System.exit( 1 );
        }
        if ( !vaultDir.isDirectory() ) {
            System.err.println( "Vault path is not a directory: " + vaultDir );
            System.exit( 1 );
        }

        BaseArgusManager manager = buildManager( configFile, vaultDir );
        SimplePrincipal principal = new SimplePrincipal( principalValue );
        FileSystemContext domainContext = new FileSystemContext( vaultDir );

        System.out.println( "Vault    : " + vaultDir.getAbsolutePath() );
        System.out.println( "Config   : " + configFile.getAbsolutePath() );
        System.out.println( "Principal: " + principalValue );
        if ( searchMode ) {
            System.out.println( "Mode     : search" + ( antPattern != null ? " (" + antPattern + ")" : "" ) );
        }
        System.out.println();

        if ( searchMode ) {
            search( vaultDir, vaultDir, principal, manager, domainContext, antPattern );
        } else {
            printTree( vaultDir, vaultDir, 0, principal, manager, domainContext );
        }
    }


    private static BaseArgusManager buildManager( File configFile, File vaultDir ) throws IOException {
        BaseArgusManager manager = new BaseArgusManager() {
        };

        // Each matcher returns null for anything but a FileResource, and the kind, name and path
        // nodes treat null as no match.
        manager.setKindMatcher( resource -> resource instanceof FileResource
                ? ( (FileResource) resource ).getKind() : null );
        manager.setNameMatcher( resource -> resource instanceof FileResource
                ? ( (FileResource) resource ).getFile().getName() : null );
        manager.setPathMatcher( resource -> resource instanceof FileResource
                ? ( (FileResource) resource ).getVaultPath() : null );

        ArgusIO.importFrom( configFile, manager );
        return manager;
    }


    private static void printTree( File file, File vaultDir, int depth,
            SimplePrincipal principal, ArgusManager manager, FileSystemContext domainContext ) {

        FileResource resource = new FileResource( file, vaultDir );
        AccessLevel accessLevel = manager.getAccessLevel( principal, resource, domainContext, null, AccessLevel.NO_ACCESS );

        String indent = "  ".repeat( depth );
        // The root line shows the absolute path. Deeper lines show only the name, indented two
        // spaces per level.
        String label = depth == 0 ? file.getAbsolutePath() : file.getName();
        String suffix = file.isDirectory() ? "/" : "";

        System.out.printf( "%-60s [%s]%n", indent + label + suffix, accessLevel.name() );

        if ( file.isDirectory() ) {
            File[] children = file.listFiles();
            // listFiles returns null when the entry cannot be listed, and its children are then
            // skipped. The sort key prefixes "0" for folders and "1" for files, so folder "b"
            // ("0b") precedes file "a" ("1a").
            if ( children != null ) {
                // directories first, then by name
                java.util.Arrays.sort( children, java.util.Comparator.comparing(
                        f -> ( f.isDirectory() ? "0" : "1" ) + f.getName() ) );
                for ( File child : children ) {
                    printTree( child, vaultDir, depth + 1, principal, manager, domainContext );
                }
            }
        }
    }


    private static void search( File dir, File vaultDir, SimplePrincipal principal,
            ArgusManager manager, FileSystemContext domainContext, String antPattern ) {

        File[] children = dir.listFiles();
        // A directory that cannot be listed is skipped without output.
        if ( children == null ) return;

        // String order is case-sensitive, so "Z.txt" sorts before "a.txt". Folders and files are
        // interleaved by name, and a folder's files appear where that folder sorts.
        java.util.Arrays.sort( children, java.util.Comparator.comparing( File::getName ) );

        for ( File file : children ) {
            // Folders are only descended into, never printed, whatever their own access level.
            if ( file.isDirectory() ) {
                search( file, vaultDir, principal, manager, domainContext, antPattern );
            } else {
                FileResource resource = new FileResource( file, vaultDir );
                AccessLevel accessLevel = manager.getAccessLevel( principal, resource, domainContext, null, AccessLevel.NO_ACCESS );
                // The pattern is matched against the file name only, not the vault path.
                if ( accessLevel != AccessLevel.NO_ACCESS
                        && ( antPattern == null || AntMatcher.matches( antPattern, file.getName() ) ) ) {
                    System.out.printf( "%-60s [%s]%n", resource.getVaultPath(), accessLevel.name() );
                }
            }
        }
    }
}
