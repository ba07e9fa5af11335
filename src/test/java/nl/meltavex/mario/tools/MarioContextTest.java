/*
 * Tests MarioContext against the server that StandInServer keeps running, once with a
 * jndi.properties file under a temporary home folder and once with no home folder. appHomeDir is
 * static and each test points it elsewhere, so its value is saved when the test object is created
 * and restored after each test.
 */
package nl.meltavex.mario.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MarioContextTest {

	private static final Logger log = Logger.getLogger(MarioContextTest.class);

	private final String homeDir = MarioContext.appHomeDir;

	@Before
	public void startServer() throws Exception {
		StandInServer.start();
	}

	@After
	public void restoreHome() {
		MarioContext.appHomeDir = homeDir;
	}

	@Test
	public void readsTheJndiFileAndLogsIn() throws Exception {
		File home = Files.createTempDirectory("mario").toFile();
		new File(home, "conf").mkdir();
		try (FileWriter w = new FileWriter(new File(home, "conf/jndi.properties"))) {
			w.write("java.naming.factory.initial=org.jnp.interfaces.NamingContextFactory\n"
					+ "java.naming.factory.url.pkgs=org.jboss.naming:org.jnp.interfaces\n"
					+ "java.naming.provider.url=jnp://localhost:1099\n"
					+ "java.naming.security.principal=admin\n"
					+ "java.naming.security.credentials=secret\n");
		}
		MarioContext.appHomeDir = home.getPath();
		// The file's principal and credentials become userName and passWord and a login context is
		// made. After reconnect the server must still answer, and close nulls both contexts and
		// can safely be called twice.
		MarioContext mc = new MarioContext(log);
		assertEquals("admin", mc.userName);
		assertEquals("secret", mc.passWord);
		assertNotNull(mc.lc);
		assertTrue(JmsUtil.JBossRunning(JmsUtil.getMBeanServer(mc.ic)));

		mc.reconnect();
		assertNotNull(mc.lc);
		assertTrue(JmsUtil.JBossRunning(JmsUtil.getMBeanServer(mc.ic)));

		mc.close();
		assertNull(mc.ic);
		assertNull(mc.lc);
		mc.close();
	}

	@Test
	public void withoutAFileUsesLocalhostAnonymously() {
		// With no file, no user or login is set and the naming URL ends in localhost:1099. A
		// MarioContext made without arguments stays unconnected until connect is given the loaded
		// JNDI properties.
		MarioContext.appHomeDir = new File("no-such-home").getAbsolutePath();
		MarioContext mc = new MarioContext(log, true);
		assertNull(mc.userName);
		assertNull(mc.lc);
		assertTrue(mc.icEnv.get("java.naming.provider.url").toString().endsWith("localhost:1099"));
		assertTrue(JmsUtil.JBossRunning(JmsUtil.getMBeanServer(mc.ic)));
		mc.close();

		MarioContext unconnected = new MarioContext();
		assertNull(unconnected.ic);
		unconnected.connect(null, false, unconnected.loadJndiProps());
		assertTrue(JmsUtil.JBossRunning(JmsUtil.getMBeanServer(unconnected.ic)));
		unconnected.close();
	}
}
