/*
 * Drives the interactive shell by running Main.main with System.in replaced by scripted commands
 * and System.out captured, then checks the printed text. Each test gets a fresh temporary home
 * from PlutusHome and its own LLM server. argus.principal is cleared before and after each test,
 * and with it unset the listings show CHANGE_RIGHTS, as an owner sees them. Some tests call shell
 * twice and rely on the vault chosen in the first run still being selected in the second.
 */
package com.cyteto.plutus.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyteto.plutus.Main;
import com.cyteto.plutus.PlutusHome;
import com.sun.net.httpserver.HttpServer;

import stubs.LlmServerStandIn;

/** The shell as Main starts it, fed through stdin. */
class CliTest {

  @TempDir
  Path tmp;

  private Path docs;

  private HttpServer llm;

  @BeforeEach
  void setUp() throws Exception {

    llm = LlmServerStandIn.start( 0 );
    docs = PlutusHome.create( tmp, llm.getAddress().getPort() );
    // Clears a principal left by an earlier test, so each test starts unrestricted.
    System.clearProperty( "argus.principal" );

  }

  @AfterEach
  void tearDown() {

    llm.stop( 0 );
    System.clearProperty( "argus.principal" );

  }

  /**
   * Each line becomes one command and a final newline ends the last one; the output is read only
   * once main has returned, so main is expected to return when input runs out.
   */
  private static String shell( String... lines ) throws Exception {

    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      System.setIn( new ByteArrayInputStream( ( String.join( "\n", lines ) + "\n" ).getBytes( StandardCharsets.UTF_8 ) ) );
      System.setOut( new PrintStream( buffer, true, StandardCharsets.UTF_8 ) );
      Main.main( new String[0] );
    }
    finally {
      // Restores the real streams even if main throws, so later output is not lost.
      System.setIn( in );
      System.setOut( out );
    }
    return buffer.toString( StandardCharsets.UTF_8 );

  }

  @Test
  void vaultsAndUse() throws Exception {

    // "use" without an argument must print usage, and "use nope" names a vault that does not
    // exist.
    String out = shell( "vaults", "use", "use nope", "use docs" );
    assertTrue( out.contains( "docs                  Team documents" ) && out.contains( "notes" ), out );
    assertTrue( out.contains( "Usage: use VAULT" ) && out.contains( "Error: Could not open vault 'nope'" ), out );
    // This second run has no "use", yet its prompt shows docs and the listing stars it, so the
    // selected vault carries over between runs.
    assertTrue( shell( "vaults" ).contains( "plutus [docs:/] >   docs                  Team documents *" ) );

  }

  @Test
  void lsCdAddRmAsOwner() throws Exception {

    Path memo = Files.writeString( tmp.resolve( "memo.txt" ), "memo" );
    // The second "cd .." is issued at the root, and the final prompt shows the shell is still
    // there.
    String out = shell( "use docs", "ls", "cd private", "add " + memo, "ls", "rm memo.txt", "cd ..", "cd ..", "cd nowhere" );
    assertTrue( out.contains( "private/                                  [CHANGE_RIGHTS]" ), out );
    assertTrue( out.contains( "Added: private/memo.txt" ) && out.contains( "memo.txt                                  [CHANGE_RIGHTS]" ), out );
    assertTrue( out.contains( "Removed: private/memo.txt" ) && out.contains( "Not a directory: nowhere" ), out );
    assertTrue( out.endsWith( "plutus [docs:/] > " ), out );
    // rm must remove the file on disk, not just hide it.
    assertFalse( Files.exists( docs.resolve( "private/memo.txt" ) ) );

  }

  @Test
  void rulesHideDenyAndAllow() throws Exception {

    Path memo = Files.writeString( tmp.resolve( "memo.txt" ), "memo" );
    // bob matches only the "everyone" circle: READ on the vault, NO_ACCESS on private, WRITE under
    // reports.
    System.setProperty( "argus.principal", "bob" );
    // The failed "cd private" leaves the shell at the root, so "cd reports" works, and rm then
    // runs inside reports with only WRITE.
    String out = shell( "use docs", "ls", "cd private", "add " + memo, "cd reports", "add " + memo, "rm memo.txt" );
    assertTrue( out.contains( "readme.txt                                [READ]" ) && !out.contains( "private/" ), out );
    assertTrue( out.contains( "Access denied: READ required to browse private" ), out );
    assertTrue( out.contains( "Access denied: WRITE required to upload here" ), out );
    assertTrue( out.contains( "Added: reports/memo.txt" ), out );
    assertTrue( out.contains( "Access denied: DELETE required to remove memo.txt" ), out );

  }

  @Test
  void embedAllThenSearch() throws Exception {

    // "search" before any vault is chosen must print usage; embed-all then indexes the three
    // sample files.
    String out = shell( "search", "use docs", "embed-all", "search password rotates Friday" );
    assertTrue( out.contains( "Usage: search QUERY" ), out );
    assertTrue( out.contains( "Status: SUCCESS" ) && out.contains( "Chunks: 3" ), out );
    // Shows the hit line format: a rank, then the file name, then the matching text indented on
    // the next line.
    assertTrue( out.contains( " 1. [" ) && out.contains( "secrets.txt\n    The vault password rotates every Friday." ), out );
    System.setProperty( "argus.principal", "bob" );
    // As bob, the same search in the carried-over vault must not return the hidden private file.
    assertFalse( shell( "search password rotates Friday" ).contains( "secrets.txt" ) );

  }

  @Test
  void unreadableRulesRefuse() throws Exception {

    // Deletes the rules file that vaults/docs.yaml names.
    Files.delete( tmp.resolve( ".plutus/docs.argus" ) );
    System.setProperty( "argus.principal", "bob" );
    String out = shell( "use docs", "ls", "rm readme.txt" );
    // With the rules unreadable, bob must neither see the private folder nor be able to delete
    // readme.txt.
    assertTrue( out.contains( "Error: Could not read the access rules of vault 'docs'" ) && !out.contains( "private/" ), out );
    assertTrue( Files.exists( docs.resolve( "readme.txt" ) ) );

  }

  @Test
  void commentsOnlyHeliosFileCountsAsMissing() throws Exception {

    // A helios.yaml holding only a comment must not stop embed-all; all three chunks are still
    // produced.
    Files.writeString( tmp.resolve( ".plutus/helios.yaml" ), "# no settings yet\n" );
    String out = shell( "use docs", "embed-all" );
    assertTrue( out.contains( "Chunks: 3" ), out );

  }

}
