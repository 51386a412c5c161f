/*
 * Serves one device through embedded Jetty at the host and port that network.properties gives its
 * device.id, passing each /RMISubstitute/ request to RMISubstituteCore.invokeHere.
 */
package hoststub;

import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in of the host device software: starts the device named by the system property device.id
 * on its port of network.properties, serving /RMISubstitute/* through RMISubstituteCore.invokeHere.
 */
public class StubDevice {

	private static class RMISubstituteServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		
		@Override
		protected void service( HttpServletRequest request, HttpServletResponse response ) {
			RMISubstituteCore.invokeHere( request, response );
		}
	}
	
	public static void main( String[] args ) throws Exception {
		
		String self = RmiSubstituteStub.getDotcomHelper().getSelfDeviceID();
		String host = StubDotcomHelper.setting( "host" );
		int port = Integer.parseInt( StubDotcomHelper.setting( self + ".port" ) );
		
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet( new ServletHolder( new RMISubstituteServlet() ), "/RMISubstitute/*" );
		Server server = new Server( new InetSocketAddress( host, port ) );
		server.setHandler( context );
		server.start();
		System.out.println( "device " + self + " serves http://" + host + ":" + port + "/RMISubstitute/" );
		server.join();
		
	}
	
}
