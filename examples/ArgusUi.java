/*
 * Starts an embedded Tomcat bound to localhost and routes every request path to one ArgusUiServlet
 * built from the rules file and rig file given on the command line. It then blocks until the
 * server stops.
 */
import com.cyteto.argus.ui.ArgusUiServlet;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Hosts the Argus rules UI on localhost:
 * {@code java -cp "target/plutus.jar:target/lib/*" examples/ArgusUi.java <rules.argus> <rig.yaml> [port]}
 */
public class ArgusUi {

    public static void main( String[] args ) throws Exception {
        if ( args.length < 2 ) {
            System.err.println( "Usage: ArgusUi <rules.argus> <rig.yaml> [port]" );
            System.exit( 1 );
        }
        // The optional third argument is the port, defaulting to 8090. A non-numeric value throws
        // NumberFormatException before Tomcat is created.
        int port = args.length > 2 ? Integer.parseInt( args[2] ) : 8090;
        Tomcat tomcat = new Tomcat();
        tomcat.setHostname( "localhost" );
        tomcat.setPort( port );
        tomcat.setBaseDir( Files.createTempDirectory( "argus-ui" ).toString() );
        // Binds the connector to the loopback address, so the UI listens only on localhost.
        tomcat.getConnector().setProperty( "address", "localhost" );
        Context ctx = tomcat.addContext( "", new File( "." ).getAbsolutePath() );
        ctx.setRequestCharacterEncoding( "UTF-8" );
        Tomcat.addServlet( ctx, "argus-ui", new ArgusUiServlet( new File( args[0] ), new File( args[1] ) ) );
        ctx.addServletMappingDecoded( "/*", "argus-ui" );
        tomcat.start();
        System.out.println( "Argus UI on http://localhost:" + port + "/" );
        // Blocks the main thread until the server receives its shutdown command.
        tomcat.getServer().await();
    }

}
