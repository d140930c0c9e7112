/*
 * Checks how VaultAccess combines a vault's own rules, an optional global rules file and the
 * current principal into access levels. Each test builds a fresh home under a JUnit temp
 * directory. It opens a vault by name and wraps its config in a FileSystemContext rooted at the
 * resolved base directory. The argus.principal property is cleared before each test because the
 * one-argument checks read it after construction, as the first test shows.
 */
package com.cyteto.plutus.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.files.FileSystemContext;
import com.cyteto.plutus.PlutusHome;
import com.cyteto.plutus.config.VaultConfig;

class VaultAccessTest {

  @TempDir
  Path tmp;

  private Path docs;

  private File secrets;

  @BeforeEach
  void setUp() throws Exception {

    docs = PlutusHome.create( tmp, 1 );
    secrets = docs.resolve( "private/secrets.txt" ).toFile();
    // Cleared so that a principal left set by another test cannot turn the owner checks into
    // checks for a named user.
    System.clearProperty( "argus.principal" );

  }

  private VaultAccess access( String vault, File global ) throws Exception {

    VaultConfig config = new VaultRegistry().open( vault ).getConfig();
    FileSystemContext context = new FileSystemContext( VaultAccess.resolveBase( config.getBaseDir() ).toFile() );
    // A null file gives the vault's rules alone; otherwise withGlobalArgus adds the global rules
    // file to them.
    return global == null ? new VaultAccess( config, context ) : VaultAccess.withGlobalArgus( config, context, global );

  }

  @Test
  void ownerAndVaultWithoutRulesHaveAllRights() throws Exception {

    VaultAccess docsAccess = access( "docs", null );
    assertEquals( AccessLevel.CHANGE_RIGHTS, docsAccess.getAccessLevel( secrets ) );
    // A blank principal is treated like no principal and keeps the owner's full rights.
    assertEquals( AccessLevel.CHANGE_RIGHTS, docsAccess.getAccessLevel( secrets, " " ) );
    // The notes vault has no rules, so even a named user gets CHANGE_RIGHTS there.
    assertEquals( AccessLevel.CHANGE_RIGHTS, access( "notes", null ).getAccessLevel( tmp.resolve( "notes" ).toFile(), "bob" ) );
    System.setProperty( "argus.principal", "bob" );
    assertTrue( docsAccess.isActive() );
    // This is the same object, now with the property set to bob, so the one-argument form runs as
    // bob and is shut out of private/secrets.txt.
    assertEquals( AccessLevel.NO_ACCESS, docsAccess.getAccessLevel( secrets ) );
    System.clearProperty( "argus.principal" );

  }

  @Test
  void rulesGrantAndDeny() throws Exception {

    VaultAccess va = access( "docs", null );
    File readme = docs.resolve( "readme.txt" ).toFile();
    // The reports/.. segment checks that a path that is not normalised still matches the rule for
    // reports/roadmap.md.
    File roadmap = docs.resolve( "reports/../reports/roadmap.md" ).toFile();
    assertTrue( va.canRead( readme, "bob" ) );
    assertFalse( va.canWrite( readme, "bob" ) );
    assertTrue( va.canWrite( roadmap, "bob" ) );
    assertFalse( va.canDelete( roadmap, "bob" ) );
    assertFalse( va.isAccessible( docs.resolve( "private" ), "bob" ) );
    assertEquals( AccessLevel.NO_ACCESS, va.getAccessLevel( secrets, "bob" ) );
    assertTrue( va.canDelete( secrets, "alice" ) );

  }

  @Test
  void globalRulesJoinTheVaultRules() throws Exception {

    // Defines a circle matching principal carol and a scope for any vault granting that circle
    // CHANGE_RIGHTS; the trailing empty string ends the file with a newline.
    Path global = Files.writeString( tmp.resolve( "global.argus" ), String.join( "\n",
        "circles:",
        "  - circle: carol",
        "    when-principal: { field: { name: value, operator: EQUALS, value: carol } }",
        "scopes:",
        "  - scope: global",
        "    when-resource: { kind: vault }",
        "    grants: [ { grant: carol-all, circle: carol, level: CHANGE_RIGHTS } ]", "" ) );
    VaultAccess docsAccess = access( "docs", global.toFile() );
    assertEquals( AccessLevel.CHANGE_RIGHTS, docsAccess.getAccessLevel( docs.resolve( "readme.txt" ).toFile(), "carol" ) );
    // bob keeps the READ the docs rules give him, so the global rules are added to the vault rules
    // rather than replacing them.
    assertEquals( AccessLevel.READ, docsAccess.getAccessLevel( docs.resolve( "readme.txt" ).toFile(), "bob" ) );
    VaultAccess notesAccess = access( "notes", global.toFile() );
    // Without rules, notes gave bob full rights, but once the global rules apply only carol's
    // grant opens it.
    assertFalse( notesAccess.isAccessible( tmp.resolve( "notes" ), "bob" ) );
    assertTrue( notesAccess.isAccessible( tmp.resolve( "notes" ), "carol" ) );

  }

}
