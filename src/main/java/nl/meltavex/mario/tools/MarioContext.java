package nl.meltavex.mario.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jboss.security.client.SecurityClient;
import org.jboss.security.client.SecurityClientFactory;

/**
 * Convenience class around SecurityClient and InitialContext.
 * When instantiated, it tries to read the props from conf/jndi.properties
 */
public class MarioContext {

	/** To be set before use of this class */
	public static String appHomeDir = System.getProperty("user.dir");

	/** Sub directory to find configuration in of app home directory */
	public static String confDirName = "conf";
	
	/** Name of the file with the properties for InitialContext jboss naming context */
	public static String jndiFileName = "jndi.properties";	
	
	/** Name of the auth.conf file for JBoss {@link SecurityClient} login context */
	public static String authFileName = "auth.conf";
	
	/**
	 * Public and mutable. ic is null when not connected or after a failed connect or close.
	 * appHomeDir and the other static names are read when loadJndiProps runs, so they must be set
	 * before the logging constructors are called.
	 */
	public InitialContext ic = null;
	public SecurityClient lc = null;
	public String userName = null;
	public String passWord = null;
	public Logger log = null;
	public boolean login = false;
	public Hashtable<?, ?> icEnv = null;
	
	/**
	 * Creates {@link MarioContext} that does not check if user credentials are
	 * known to the server. No logging.
	 */
	public MarioContext() {
		
	}

	/**
	 * Creates {@link MarioContext} that does check if user credentials are
	 * known to the server.
	 * 
	 * @param log 	to send logging messages to
	 */
	public MarioContext(Logger log) {
		// Credential checking is on by default.
		this(log, true);
	}

	/**
	 * Creates {@link MarioContext} that is connected to a server.
	 * 
	 * @param log 	to send logging messages to
	 * @param login to check if user credentials are known to the server, false to disable
	 */
	public MarioContext(Logger log, boolean login) {
		this.log = log;
		this.login = login;
		// Order matters: loadJndiProps fills userName and passWord, which login() reads during
		// connect.
		Properties jndiProps = loadJndiProps();
		if (jndiProps != null)
			connect(log, login, jndiProps);
	}
	
	/**
	 * <p>
	 * Loads JNDI properties
	 * as defined in the filename that is stored by {@link #jndiFileName}.
	 * </p><p>
	 * These properties will be used to create an {@link InitialContext}.
	 * <br>
	 * {@link Properties} as loaded should at least
	 * include the following lines:
	 * <code>
	 * java.naming.factory.initial = org.jnp.interfaces.NamingContextFactory
	 * java.naming.factory.url.pkgs= org.jboss.naming:org.jnp.interfaces 
	 * java.naming.provider.url = jnp://localhost:1099
	 * </code></p>
	 * 
	 * @return	loaded context properties, or <code>null</code> if fails
	 */
	public Properties loadJndiProps() {
		FileInputStream fis = null;
		Properties props = null;
		boolean ok = false;
		// The path is built from the static fields at call time. Example: conf/jndi.properties
		// under appHomeDir.
		File jndiFile = new File(appHomeDir + File.separator + confDirName
				+ File.separator + jndiFileName);
		try {
			props = new Properties();
			// When the file is missing, the localhost defaults are used with no credentials, so a
			// requested login falls back to anonymous.
			if (jndiFile.exists() && jndiFile.isFile()) {
				show("Using file " + jndiFile.getAbsolutePath());
				fis = new FileInputStream(appHomeDir + File.separator + confDirName
						+ File.separator + jndiFileName);
				props.load(fis);
			} else {
				show("Setting JNDI properties programmatically (could not find " 
						+ jndiFile.getAbsolutePath() + ")");
				props.put(Context.INITIAL_CONTEXT_FACTORY,
						"org.jnp.interfaces.NamingContextFactory");
				props.put(Context.URL_PKG_PREFIXES,
						"org.jboss.naming:org.jnp.interfaces");
				props.put(Context.PROVIDER_URL, "jnp://localhost:1099");
			}
			ok = true;
			// Read from the standard JNDI principal and credentials keys; null when absent.
			userName = props.getProperty("java.naming.security.principal");
			passWord = props.getProperty("java.naming.security.credentials");
		} catch (IOException e) {
			if (log != null)
				log.error("Failed to load jndi-properties required to connect to JBoss server: "
						+ e.getMessage(), e);
			else
				e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		// Null only when reading the file throws an IOException.
		return (ok) ? props : null;
	}

	/**
	 * Sets up the connection to the application server via JNDI.
	 * 
	 * @param log			to send logging messages to
	 * @param login			to check if user credentials are known to the server
	 * @param jndiProperties 	to connect with
	 */
	public void connect(Logger log, boolean login, Properties jndiProperties) {
		this.log = log;
		this.login = login;
		try {
			// Login runs first, so a failed login skips creating the context.
			login();
			ic = new InitialContext(jndiProperties);
			try {
				// The environment is kept for reconnect. If reading it fails, icEnv keeps its
				// earlier value, possibly null.
				icEnv = ic.getEnvironment();
			} catch (NamingException nx) {}
		} catch (Exception e) {
			if (log != null)
				log.error("Failed to connect to JBoss server: "
						+ e.getMessage(), e);
			else
				e.printStackTrace();
			// Any failure leaves both ic and lc null.
			close();
		}
	}

	/** Sets user login credentials through {@link SecurityClient} */
	private void login() throws Exception {
		// A SecurityClient is created only when login is requested and a non-empty user name is
		// known; otherwise lc stays null.
		if (login && userName != null && userName.length() > 0) {
			// setup security-authentication paramenters
			lc = SecurityClientFactory.getSecurityClient();
			lc.setVmwideAssociation(true);
			lc.setSimple(userName, passWord);
			lc.login();
		} else if (login) {
			show("Could not find a username, using anonymous login.");
		}
	}
	
	/** Reconnect if reset is assumed */
	public void reconnect() {
		// Drops the old login and context first, then rebuilds from the icEnv captured in connect.
		close();
		try {
			login();
			ic = new InitialContext(icEnv);
		} catch (Exception e) {
			if (log != null)
				log.error("Failed to connect to JBoss server: "
						+ e.getMessage(), e);
			else
				e.printStackTrace();
			close();
		}
	}

	/** Closes the connection to the JBoss server */
	public void close() {
		// Logout and close errors are ignored, and both fields are nulled regardless, so close can
		// be called repeatedly.
		if (lc != null) {
			try {
				lc.logout();
			} catch (Exception e) {}
		}
		lc = null;
		if (ic != null) {
			try {
				ic.close();
			} catch (Exception e) {}
		}
		ic = null;
		
	}
	
	/**
	 * Falls back to stdout when no logger is set.
	 */
	private void show(String msg) {
		if (log != null)
			log.info(msg);
		else
			System.out.println(msg);
	}
	
}
