package nl.meltavex.mario.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Runs the stand-in JBoss server in a process of its own, as a user starts it.
 */
public final class StandInServer {

	private static Process server = null;

	private StandInServer() {
	}

	/**
	 * Starts the server, unless it runs already, and waits until it is ready.
	 */
	public static synchronized void start() throws IOException {
		if (server != null && server.isAlive())
			return;
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "standin.JBossServer")
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("JBoss stand-in ready"))
			;
		if (line == null)
			throw new IOException("The stand-in server did not start");
		new Thread(() -> {
			try {
				while (out.readLine() != null)
					;
			} catch (IOException e) {
			}
		}).start();
	}

	/**
	 * Stops the server.
	 */
	public static synchronized void stop() throws InterruptedException {
		server.destroy();
		server.waitFor();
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
