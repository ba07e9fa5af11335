/*
 * Runs ICITMonRun twice in separate JVMs sharing one temporary working folder, so the second run
 * sees the settings and log written by the first. The first run connects and exits, saving the
 * server URL. The second run must list that one server, show a sort key of column 0 ascending and
 * write a second log file.
 */
package nl.meltavex.mario.tools.jbossmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import nl.meltavex.mario.tools.StandInServer;

import org.junit.Test;

public class ICITMonTest {

	/**
	 * Output is read to the end before waitFor, so a full pipe cannot block the child. An exit
	 * code other than 0, such as the 3 that ICITMonRun's timeout gives, fails with that output.
	 */
	private static String run(File dir, String action) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ICITMonRun.class.getName(), action)
				.directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void startConnectExitAndTheServerIsListedAtTheNextStart() throws Exception {
		StandInServer.start();
		File dir = Files.createTempDirectory("icitmon").toFile();
		String first = run(dir, "connect");
		assertTrue(first, first.contains("title: ICIT JMS Monitor 0.1 Connect to JBoss server"));
		assertTrue(first, first.contains("server field: jnp://localhost:1099"));
		assertTrue(first, first.contains("saved servers: 0"));
		assertTrue(first, first.contains("monitor open"));
		String settings = new String(Files.readAllBytes(new File(dir, "ICITMonSettings0.1.xml").toPath()));
		assertTrue(settings, settings.contains("<string>jnp://localhost:1099</string>"));
		assertTrue(new File(dir, "icitmon0.log").isFile());

		String second = run(dir, "close");
		assertTrue(second, second.contains("saved servers: 1"));
		assertTrue(second, second.contains("sort key: 0 ASCENDING"));
		assertTrue(new File(dir, "icitmon1.log").isFile());
	}
}
