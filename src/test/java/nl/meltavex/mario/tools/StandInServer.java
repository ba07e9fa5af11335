package nl.meltavex.mario.tools;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import standin.JBossServer;

/**
 * Runs the stand-in JBoss server in the test's JVM.
 */
public final class StandInServer {

	private static JBossServer server = null;

	private StandInServer() {
	}

	/**
	 * Starts the server once for all tests.
	 */
	public static synchronized void start() throws Exception {
		if (server == null) {
			server = new JBossServer();
			server.start();
		}
	}

	/**
	 * Stops the server; the next {@link #start()} starts a new one.
	 */
	public static synchronized void stop() throws Exception {
		if (server != null)
			server.stop();
		server = null;
	}

	/**
	 * @return	naming context of a server URL where nothing listens
	 */
	public static InitialContext deadContext() throws NamingException {
		Properties props = ConfUtil.loadJNDI();
		props.put("java.naming.provider.url", "jnp://localhost:1");
		props.put("jnp.disableDiscovery", "true");
		return new InitialContext(props);
	}
}
