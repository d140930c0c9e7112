/*
 * Starts one PlutusServer for the whole class on a temporary PlutusHome and drives it over HTTP
 * with java.net.http clients: login and vault browsing, file transfer and preview, background
 * embedding with search and chat, login tokens, and WebDAV. Each client has its own CookieManager,
 * so the session cookie set by login stays with the client that logged in. The server, the home
 * and its files are shared by all tests, so a test that adds files to the vault removes them or
 * expects them to stay.
 */
package com.cyteto.plutus.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyteto.plutus.PlutusHome;
import com.sun.net.httpserver.HttpServer;

import stubs.LlmServerStandIn;

/** The server as Main starts it, on a test Plutus home, through HTTP. */
class PlutusServerTest {

  /**
   * Static because the server and home live for the whole class, not one test.
   */
  @TempDir
  static Path tmp;

  private static Path docs;

  private static HttpServer llm;

  private static PlutusServer server;

  private static String base;

  @BeforeAll
  static void start() throws Exception {

    llm = LlmServerStandIn.start( 0 );
    docs = PlutusHome.create( tmp, llm.getAddress().getPort() );
    base = "http://localhost:" + PlutusHome.port;
    server = new PlutusServer();
    // start runs on its own daemon thread, so setup can go on and the thread does not keep the JVM
    // alive.
    Thread thread = new Thread( () -> {
      try {
        server.start();
      }
      catch ( Exception e ) {
        throw new RuntimeException( e );
      }
    } );
    thread.setDaemon( true );
    thread.start();
    // Polls for up to 100 tries 100 ms apart until the port accepts a connection; if it never
    // does, setup still returns and the first request fails instead.
    for ( int i = 0; i < 100; i++ ) {
      try (Socket socket = new Socket( "localhost", PlutusHome.port )) {
        return;
      }
      catch ( java.io.IOException e ) {
        Thread.sleep( 100 );
      }
    }

  }

  @AfterAll
  static void stop() {

    llm.stop( 0 );
    System.clearProperty( "argus.principal" );

  }

  /**
   * A new CookieManager per client gives each client its own cookie store and so its own session.
   */
  private static HttpClient client() {

    return HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();

  }

  private static HttpClient login( String principal ) throws Exception {

    HttpClient client = client();
    // The default HttpClient does not follow redirects, so the 302 from login is seen directly.
    assertEquals( 302, send( client, "POST", "/api/login", BodyPublishers.ofString( "principal=" + principal ),
        "application/x-www-form-urlencoded" ).statusCode() );
    return client;

  }

  private static HttpResponse<String> send( HttpClient client, String method, String path, BodyPublisher body,
      String type ) throws Exception {

    // The method and body are set together so that verbs such as PROPFIND and DELETE can reuse
    // this helper; the Content-Type header is added only when given.
    HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( base + path ) ).method( method, body );
    if ( type != null ) {
      request.header( "Content-Type", type );
    }
    return client.send( request.build(), BodyHandlers.ofString() );

  }

  private static HttpResponse<String> send( HttpClient client, String method, String path ) throws Exception {

    return send( client, method, path, BodyPublishers.noBody(), null );

  }

  private static HttpResponse<String> upload( HttpClient client, String dir, String name ) throws Exception {

    // A multipart body with boundary XX and a single "file" part whose content is "uploaded";
    // multipart requires CRLF line ends.
    String body = "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
        + "Content-Type: text/plain\r\n\r\nuploaded\r\n--XX--\r\n";
    return send( client, "POST", "/api/upload?vault=docs&path=" + dir, BodyPublishers.ofString( body ),
        "multipart/form-data; boundary=XX" );

  }

  @Test
  void loginVaultsAndBrowse() throws Exception {

    HttpResponse<String> anonymous = send( client(), "GET", "/api/vaults" );
    // Without a session the API redirects to /login rather than answering.
    assertEquals( "/login", anonymous.headers().firstValue( "Location" ).orElse( "" ) );
    HttpClient bob = login( "bob" );
    String vaults = send( bob, "GET", "/api/vaults" ).body();
    assertTrue( vaults.contains( "\"name\":\"docs\"" ) && vaults.contains( "\"name\":\"notes\"" ), vaults );
    String root = send( bob, "GET", "/api/browse?vault=docs&path=" ).body();
    assertFalse( root.contains( "private" ), root );
    // The listing pairs each access level with a background color.
    assertTrue( root.contains( "\"name\":\"readme.txt\"" ) && root.contains( "\"access\":\"READ\",\"accessBg\":\"#c8e6c9\"" ), root );
    assertTrue( root.contains( "\"name\":\"reports\"" ) && root.contains( "\"access\":\"WRITE\"" ), root );
    assertEquals( 403, send( bob, "GET", "/api/browse?vault=docs&path=private" ).statusCode() );
    // "R%26D" is the form-encoded R&D, and the page must show it with the ampersand HTML-escaped.
    assertTrue( send( login( "R%26D" ), "GET", "/" ).body().contains( "<span>R&amp;D</span>" ) );

  }

  @Test
  void downloadUploadDeleteAndPreview() throws Exception {

    HttpClient bob = login( "bob" );
    assertTrue( send( bob, "GET", "/api/download?vault=docs&path=readme.txt" ).body().startsWith( "Lunch is served" ) );
    assertEquals( 403, send( bob, "GET", "/api/download?vault=docs&path=private/secrets.txt" ).statusCode() );
    // bob has only READ at the vault root but WRITE under reports.
    assertEquals( 403, upload( bob, "", "memo.txt" ).statusCode() );
    assertEquals( 200, upload( bob, "reports", "memo.txt" ).statusCode() );
    assertEquals( "uploaded", Files.readString( docs.resolve( "reports/memo.txt" ) ) );
    // WRITE is not enough to delete.
    assertEquals( 403, send( bob, "DELETE", "/api/delete?vault=docs&path=reports/memo.txt" ).statusCode() );
    assertTrue( send( bob, "GET", "/api/preview?vault=docs&path=reports/roadmap.md" ).body()
        .startsWith( "{\"type\":\"html\",\"content\":\"<h1>Roadmap</h1>" ) );
    assertEquals( 403, send( bob, "GET", "/api/preview?vault=docs&path=private/secrets.txt" ).statusCode() );
    Files.writeString( docs.resolve( "reports/raw.md" ), "Line with <b>bold</b> markup" );
    // Raw HTML in a markdown file must be escaped, not rendered, in the preview.
    assertTrue( send( bob, "GET", "/api/preview?vault=docs&path=reports/raw.md" ).body().contains( "&lt;b&gt;bold" ) );
    HttpClient alice = login( "alice" );
    assertEquals( 200, send( alice, "DELETE", "/api/delete?vault=docs&path=reports/memo.txt" ).statusCode() );
    assertFalse( Files.exists( docs.resolve( "reports/memo.txt" ) ) );
    Files.createDirectories( docs.resolve( "old" ) );
    Files.writeString( docs.resolve( "old/kept.txt" ), "kept" );
    Files.writeString( docs.resolve( "old/draft.txt" ), "draft" );
    // alice has DELETE on the vault, but old/kept.txt grants only READ, so deleting the folder is
    // refused and neither file inside is removed.
    assertEquals( 403, send( alice, "DELETE", "/api/delete?vault=docs&path=old" ).statusCode() );
    assertTrue( Files.exists( docs.resolve( "old/kept.txt" ) ) && Files.exists( docs.resolve( "old/draft.txt" ) ) );

  }

  @Test
  void embedSearchAndChat() throws Exception {

    HttpClient bob = login( "bob" );
    // Embedding runs in the background, so the search is polled up to 100 times, 200 ms apart,
    // until readme.txt appears.
    assertEquals( "{\"started\":true}", send( bob, "GET", "/api/embed?vault=docs" ).body() );
    String hits = "[]";
    for ( int i = 0; i < 100 && !hits.contains( "readme.txt" ); i++ ) {
      Thread.sleep( 200 );
      // The query mixes words from readme.txt and from the private file, so the results show
      // whether hidden files are filtered out for bob.
      hits = send( bob, "GET", "/api/search?vault=docs&q=lunch+canteen+password+Friday" ).body();
    }
    assertTrue( hits.contains( "\"document\":\"readme.txt\"" ), hits );
    assertFalse( hits.contains( "secrets" ), hits );
    assertEquals( "{\"enabled\":true}", send( bob, "GET", "/api/chat?vault=docs" ).body() );
    String answer = send( bob, "POST", "/api/chat?vault=docs", BodyPublishers.ofString( "message=Where+is+lunch+served?" ),
        "application/x-www-form-urlencoded" ).body();
    // The reply must quote readme.txt and cite it as a source, while the private file stays out of
    // both the answer and its sources.
    assertTrue( answer.contains( "Lunch is served at noon in the blue canteen." ) && answer.contains( "\"readme.txt\"" ), answer );
    assertFalse( answer.contains( "secrets" ), answer );
    assertEquals( 200, send( bob, "DELETE", "/api/chat?vault=docs" ).statusCode() );

  }

  @Test
  void tokensLogIn() throws Exception {

    HttpClient client = client();
    // Issued with a null duration, the token is expected to work; visiting /t/ with it redirects
    // to / and leaves a session cookie on this client.
    String token = server.getTokenRegistry().issue( "alice", null );
    assertEquals( "/", send( client, "GET", "/t/" + token ).headers().firstValue( "Location" ).orElse( "" ) );
    assertEquals( 200, send( client, "GET", "/api/vaults" ).statusCode() );
    // A 1 ms lifetime followed by a 20 ms sleep makes the token expire before use.
    String expired = server.getTokenRegistry().issue( "alice", Duration.ofMillis( 1 ) );
    Thread.sleep( 20 );
    assertEquals( "/login", send( client(), "GET", "/t/" + expired ).headers().firstValue( "Location" ).orElse( "" ) );
    assertEquals( "/login", send( client(), "GET", "/t/unknown" ).headers().firstValue( "Location" ).orElse( "" ) );

  }

  @Test
  void webdav() throws Exception {

    HttpClient client = client();
    // The logout and both logins use other clients, and this client never sends a cookie, yet it
    // gets 401 after the logout and access after the logins. The test therefore expects
    // cookie-less WebDAV requests to act as the principal of the latest login.
    send( login( "bob" ), "POST", "/api/logout" );
    assertEquals( 401, send( client, "PROPFIND", "/webdav/docs/" ).statusCode() );
    login( "bob" );
    HttpResponse<String> root = send( client, "PROPFIND", "/webdav/" );
    assertEquals( 207, root.statusCode() );
    assertTrue( root.body().contains( "<D:href>/webdav/docs/</D:href>" ), root.body() );
    assertTrue( send( client, "GET", "/webdav/" ).body().contains( "href='/webdav/notes/'" ) );
    String listing = send( client, "PROPFIND", "/webdav/docs/" ).body();
    assertTrue( listing.contains( "/webdav/docs/readme.txt" ) && !listing.contains( "private" ), listing );
    assertEquals( 200, send( client, "GET", "/webdav/docs/readme.txt" ).statusCode() );
    assertEquals( 403, send( client, "GET", "/webdav/docs/private/secrets.txt" ).statusCode() );
    // At the vault root bob has only READ, so PUT is refused there but succeeds under reports.
    assertEquals( 403, send( client, "PUT", "/webdav/docs/dav.txt", BodyPublishers.ofString( "x" ), null ).statusCode() );
    assertEquals( 201, send( client, "PUT", "/webdav/docs/reports/dav.txt", BodyPublishers.ofString( "x" ), null ).statusCode() );
    assertEquals( 403, send( client, "DELETE", "/webdav/docs/reports/dav.txt" ).statusCode() );
    login( "alice" );
    // After alice's login the same client may delete, which bob could not do.
    assertEquals( 204, send( client, "DELETE", "/webdav/docs/reports/dav.txt" ).statusCode() );

  }

  @Test
  void webdavDecodesPathsAndChecksCopyDestination() throws Exception {

    // A folder name with a space tests path decoding, and the .draft file must be hidden by the
    // name-pattern rule.
    Files.createDirectories( docs.resolve( "team notes" ) );
    Files.writeString( docs.resolve( "team notes/plan.draft" ), "draft" );
    HttpClient client = client();
    login( "bob" );
    // The request path is percent-encoded, and the listing is expected to keep the encoded form in
    // its hrefs.
    String listing = send( client, "PROPFIND", "/webdav/docs/team%20notes/" ).body();
    assertTrue( listing.contains( "/webdav/docs/team%20notes/" ) && !listing.contains( "plan.draft" ), listing );
    // COPY is checked against the destination: bob can read readme.txt but cannot write at the
    // vault root, only under reports.
    assertEquals( 403, copy( client, "/webdav/docs/readme.txt", "/webdav/docs/copy.txt" ).statusCode() );
    assertEquals( 201, copy( client, "/webdav/docs/readme.txt", "/webdav/docs/reports/copy.txt" ).statusCode() );
    assertFalse( Files.exists( docs.resolve( "copy.txt" ) ) );
    // Removes what this test created, since the vault is shared with the other tests.
    Files.delete( docs.resolve( "reports/copy.txt" ) );
    Files.delete( docs.resolve( "team notes/plan.draft" ) );
    Files.delete( docs.resolve( "team notes" ) );

  }

  private static HttpResponse<String> copy( HttpClient client, String path, String destination ) throws Exception {

    // WebDAV COPY takes its target from the Destination header as an absolute URL, so base is
    // prefixed.
    return client.send( HttpRequest.newBuilder( URI.create( base + path ) ).method( "COPY", BodyPublishers.noBody() )
        .header( "Destination", base + destination ).build(), BodyHandlers.ofString() );

  }

}
