/*
 * Tests ConfUtil against a fresh temporary folder that each test sets as ConfUtil.confLocation, so
 * files written there act as the conf folder. ConfUtil keeps its settings in static fields and
 * JVM-wide system properties, so restore puts them back after every test; without that, one test's
 * settings would leak into the next.
 */
package nl.meltavex.mario.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfUtilTest {

	private File conf;

	@Before
	public void makeConfFolder() throws IOException {
		conf = Files.createTempDirectory("conf").toFile();
		// The trailing separator matters, because initConfLocation is expected to leave this value
		// unchanged while its property is unset.
		ConfUtil.confLocation = conf.getPath() + File.separator;
	}

	@After
	public void restore() {
		ConfUtil.confLocation = ConfUtil.defaultConfLocation;
		System.clearProperty(ConfUtil.confPropKey);
		System.clearProperty(ConfUtil.log4jFileNameProp);
		// A null level makes conf.test inherit from the root logger again, undoing the level that
		// loadLog4j assigned.
		Logger.getLogger("conf.test").setLevel(null);
	}

	private void write(String name, String text) throws IOException {
		try (FileWriter w = new FileWriter(new File(conf, name))) {
			w.write(text);
		}
	}

	@Test
	public void confLocationFromTheSystemProperty() {
		// When the property is unset the location stays as is. An empty value gives "./", "etc"
		// becomes "etc/", and a value that already ends in a backslash is kept.
		ConfUtil.initConfLocation();
		assertEquals(conf.getPath() + File.separator, ConfUtil.confLocation);
		System.setProperty(ConfUtil.confPropKey, "");
		ConfUtil.initConfLocation();
		assertEquals("./", ConfUtil.confLocation);
		System.setProperty(ConfUtil.confPropKey, "etc");
		ConfUtil.initConfLocation();
		assertEquals("etc/", ConfUtil.confLocation);
		System.setProperty(ConfUtil.confPropKey, "etc\\");
		ConfUtil.initConfLocation();
		assertEquals("etc\\", ConfUtil.confLocation);
	}

	@Test
	public void log4jFromANamedPropertiesFileOrTheDefaultXmlFile() throws IOException {
		// The named file sets conf.test to ERROR and the default XML file sets it to WARN, so the
		// level read back shows which file loadLog4j used.
		write("named.properties", "log4j.rootLogger=INFO\nlog4j.logger.conf.test=ERROR\n");
		write(ConfUtil.log4jDefaultFile2, "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">\n"
				+ "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n"
				+ "<logger name=\"conf.test\"><level value=\"WARN\"/></logger>\n"
				+ "<root><level value=\"INFO\"/></root>\n</log4j:configuration>\n");
		System.setProperty(ConfUtil.log4jFileNameProp, "named.properties");
		ConfUtil.loadLog4j();
		assertEquals(Level.ERROR, Logger.getLogger("conf.test").getLevel());

		System.clearProperty(ConfUtil.log4jFileNameProp);
		ConfUtil.loadLog4j();
		assertEquals(Level.WARN, Logger.getLogger("conf.test").getLevel());

		System.setProperty(ConfUtil.log4jFileNameProp, "missing.properties");
		ConfUtil.loadLog4j();
		assertEquals("a missing named file falls back to the default file", Level.WARN,
				Logger.getLogger("conf.test").getLevel());

		// With neither file present, the only check is that the root logger still has at least one
		// appender.
		new File(conf, ConfUtil.log4jDefaultFile2).delete();
		ConfUtil.loadLog4j();
		assertTrue("console default", Logger.getRootLogger().getAllAppenders().hasMoreElements());
	}

	@Test
	public void jndiAndJmxFromFileOrDefaults() throws IOException {
		// With no files in the conf folder, the defaults give localhost:1099 as the naming URL and
		// 1400 as the JMX port. loadJMX publishes its values as system properties.
		assertEquals("jnp://localhost:1099", ConfUtil.loadJNDI().getProperty("java.naming.provider.url"));
		ConfUtil.loadJMX();
		assertEquals("1400", System.getProperty("com.sun.management.jmxremote.port"));

		write(ConfUtil.jndiDefaultFile, "java.naming.provider.url=jnp://elsewhere:1099\n");
		write(ConfUtil.jmxDefaultFile, "com.sun.management.jmxremote.port=1500\n");
		assertEquals("jnp://elsewhere:1099", ConfUtil.loadJNDI().getProperty("java.naming.provider.url"));
		ConfUtil.loadJMX();
		assertEquals("1500", System.getProperty("com.sun.management.jmxremote.port"));
		System.clearProperty("com.sun.management.jmxremote.port");
	}

	@Test
	public void propertiesFromTheConfLocationOrTheClassPath() throws IOException {
		// classpath.properties comes from the test class path until a copy in the conf folder
		// takes precedence. A name found in neither place gives null.
		Properties props = ConfUtil.loadProps("classpath.properties");
		assertEquals("classpath", props.getProperty("found.on"));
		write("classpath.properties", "found.on=conf\n");
		assertEquals("conf", ConfUtil.loadProps("classpath.properties").getProperty("found.on"));
		assertNull(ConfUtil.loadProps("nowhere.properties"));
	}

	@Test
	public void noSecurityPolicyFound() {
		// Neither a null nor an unknown policy name may install a JVM-wide security manager.
		assertFalse(ConfUtil.setSecurity(null));
		assertFalse(ConfUtil.setSecurity("missing.policy"));
		assertNull(System.getSecurityManager());
	}

	@Test
	public void fileAndFolderHelpers() throws IOException {
		// isValidFile accepts only an existing regular file. fileExists and dirExists return the
		// canonical path, with a trailing separator for folders, or null when the path is absent
		// or of the other kind.
		write("a.txt", "a");
		String file = conf.getPath() + File.separator + "a.txt";
		assertTrue(ConfUtil.isValidFile(file));
		assertFalse(ConfUtil.isValidFile(conf.getPath()));
		assertFalse(ConfUtil.isValidFile(""));
		assertFalse(ConfUtil.isValidFile((File) null));
		assertEquals(new File(file).getCanonicalPath(), ConfUtil.fileExists(file));
		assertNull(ConfUtil.fileExists(conf.getPath()));
		assertEquals(conf.getCanonicalPath() + File.separator, ConfUtil.dirExists(conf.getPath()));
		assertNull(ConfUtil.dirExists(file));
		assertNull(ConfUtil.dirExists("no-such-folder"));
		assertTrue(ConfUtil.getFileStream(file) != null);
		assertNull(ConfUtil.getResourceStream("no-such-resource"));
	}
}
