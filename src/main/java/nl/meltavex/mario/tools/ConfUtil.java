/*
 * Locates configuration files for a client process and applies them: log4j setup, JNDI properties,
 * JMX system properties and an RMI security manager. Most lookups start from the mutable static
 * confLocation, which initConfLocation may replace from a system property, so that call should
 * come before the loaders. loadProps is the shared path for property files: it tries the file
 * system under confLocation, then classpath resources, and returns null when nothing loads, which
 * loadJNDI and loadJMX take as the cue to use built-in defaults. The static logger is created
 * lazily by whichever method needs it first.
 */
package nl.meltavex.mario.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RMISecurityManager;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public final class ConfUtil
{
    public static final String fileSeparator = System.getProperty ("file.separator");
    
    public static final String confPropKey = "meltavex.configuration.location";
    
    public static final String log4jFileNameProp = "log4j.configuration";
    public static final String log4jDefaultFile1 = "log4j.properties";
    public static final String log4jDefaultFile2 = "jboss-log4j.xml";
    public static final String jndiDefaultFile = "jndi.properties";
    public static final String jdbcDefaultFile = "jdbc.properties";
    public static final String jmxDefaultFile = "jmxoptions.properties";
    public static final String securityDefaultFile = "adminclient.policy";

    public static final String defaultConfLocation = "resources/config" + fileSeparator;
    /**
     * Mutable and shared by every lookup, which appends file names to it directly, so it has to
     * end with a separator.
     */
    public static String confLocation = defaultConfLocation;
    
    private static Logger log = null;
    
    /**
     * Used only by getResourceStream, to reach the class loader that loaded ConfUtil.
     */
    private static final ConfUtil thisInstance = new ConfUtil ();
    
    public static void initConfLocation ()
    {
        // A value of "/etc/app" becomes "/etc/app/" and an empty value becomes "./"; when the
        // property is absent, confLocation keeps its current value.
        String loc = System.getProperty (confPropKey);
        if (loc != null)
        {
            if (loc.length () == 0)
                loc = ".";
            if (! loc.endsWith ("/") && ! loc.endsWith ("\\"))
                loc = loc + "/";
            confLocation = loc;
        }
    }

    /**
     * Resolution order: the log4j.configuration value as a path, then that name under
     * confLocation, then log4j.properties and then jboss-log4j.xml under confLocation. For
     * example, "app.xml" missing from the working directory but present in resources/config/
     * resolves to resources/config/app.xml.
     */
    public static void loadLog4j ()
    {
        // Make sure log4j can be configured afterwards
        System.setProperty ("log4j.defaultInitOverride", "true");
        
        // Load default (or console) configuration
        BasicConfigurator.configure ();
        // The logger is fetched after BasicConfigurator.configure, so the warning below has a
        // console appender to write to.
        if (log == null)
            log = Logger.getLogger (ConfUtil.class.getName ());
        
        String logFileName = System.getProperty (log4jFileNameProp);

        // check if the property is specified and valid
        if (logFileName == null || ! ConfUtil.isValidFile (logFileName))
        {
            // check if the file is specified without full path
            if (logFileName != null)
            {
                if (ConfUtil.isValidFile (confLocation + logFileName))
                    logFileName = confLocation + logFileName;
                else
                    logFileName = null;
            }
        }

        // The default file names are tried only when no named file could be resolved.
        if (logFileName == null)
        {
            // if no default file name is specified, 
            // check if we can find the default for log4j.properties or jboss-log4j.xml
            if (ConfUtil.isValidFile (confLocation + log4jDefaultFile1))
                logFileName = confLocation + log4jDefaultFile1;
            else if (ConfUtil.isValidFile (confLocation + log4jDefaultFile2))
                logFileName = confLocation + log4jDefaultFile2;
        }
        
        if (logFileName != null)
        {
            // Open up the log configuration file and (re)configure the Log4j instance - also watch the file if it changes
            ConfUtil.openLog (logFileName);
        }
        else
        {
            // Show console logging in case of no file configuration - default configuration is still loaded
            System.setProperty ("log4j.defaultInitOverride", "false");
            log.warn ("Using log4j default configuration.");
        }
    }
    
    /**
     * Picks the configurator by the ".xml" suffix; any other name is parsed as a properties file.
     * configureAndWatch also keeps watching the file and reloads it when it changes.
     */
    private static void openLog (String logFileName)
    {
        if (log == null)
            log = Logger.getLogger(ConfUtil.class);
        // this will configure log4j along the way
        // use helper class based on file type
        if (logFileName.endsWith (".xml"))
        {
            // Removes the console appender added in loadLog4j so it does not remain next to the
            // appenders the file defines.
            BasicConfigurator.resetConfiguration ();
            DOMConfigurator.configureAndWatch (logFileName);
            log.info ("Log4j configured from: " + logFileName);
        }
        else
        {
            BasicConfigurator.resetConfiguration ();
            PropertyConfigurator.configureAndWatch (logFileName);
            log.info ("Log4j configured from: " + logFileName);
        }
    }
    
    /**
     * Never returns null: when jndi.properties cannot be loaded from confLocation or the
     * classpath, it returns fresh defaults for a JNP naming server on localhost port 1099.
     */
    public static Properties loadJNDI ()
    {
        Properties props = null;
        
        props = loadProps (jndiDefaultFile);
        
        if (props == null)
        {
            props = new Properties ();
            if (log == null)
                log = Logger.getLogger(ConfUtil.class);
            log.info ("Setting jndi.properties programmatically.");
            props.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
            props.put("java.naming.provider.url", "jnp://localhost:1099");
            props.put("java.naming.factory.url.pkgs","org.jboss.naming:org.jnp.interfaces");
        }
        
        return props;
    }

    /**
     * Either copies every entry of jmxoptions.properties into the system properties or, when the
     * file cannot be loaded, sets remote JMX on port 1400 with authentication and SSL turned off.
     */
    public static void loadJMX ()
    {
        Properties props = null;
        
        props = loadProps (jmxDefaultFile);
        
        if (props == null)
        {
            if (log == null)
                log = Logger.getLogger(ConfUtil.class);
            log.info ("Setting jmc.properties programmatically.");
            System.setProperty ("com.sun.management.jmxremote.port", "1400");
            System.setProperty ("com.sun.management.jmxremote.authenticate", "false");
            System.setProperty ("com.sun.management.jmxremote.ssl", "false");
        }
        else
        {
            Enumeration propNames = props.keys ();
            while (propNames.hasMoreElements ())
            {
                // Keys are cast to String, so a properties file can only supply string keys here,
                // which Properties.load always produces.
                String key = (String)propNames.nextElement ();
                System.setProperty (key, props.getProperty (key));
            }
        }
        
    }

    /**
     * Tries, in order, the argument as a path, the argument under confLocation, the current
     * java.security.policy value, and adminclient.policy under confLocation. Returns true only
     * when a policy file was found and the security manager was installed.
     */
    public static boolean setSecurity (String secDefaultFile)
    {
        String securityFile =  null;
        
        // Each later lookup runs only when every earlier one returned null; fileExists yields a
        // canonical path, so the policy property receives a resolved path.
        if (secDefaultFile == null || (securityFile = fileExists (secDefaultFile)) == null)
            if ((securityFile = fileExists (confLocation + secDefaultFile)) == null)
                if ((securityFile = fileExists (System.getProperty ("java.security.policy"))) == null)
                    securityFile = fileExists (confLocation + securityDefaultFile);
            
        if (log == null)
            log = Logger.getLogger(ConfUtil.class);
        
        if (securityFile != null )
        {
            log.info ("Using client security config from " + securityFile);
            // The policy property is set before the security manager is installed, so the manager
            // reads this file.
            System.setProperty ("java.security.policy", securityFile); 
            System.setSecurityManager (new RMISecurityManager ());
        }
        else
        {
            log.error ("Could not set security manager, security policy file not found.");
        }
        
        return securityFile != null;
    }

    
    /**
     * Returns the loaded Properties, or null when no source was found or loading threw.
     */
    public static Properties loadProps (String propsNameFileName)
    {
        Properties props = new Properties ();
        boolean isLoaded = false;
        BufferedInputStream bis = null;
        InputStream fIStream = null;
        
        // The file system is tried first, so a file in the configuration directory takes
        // precedence over a classpath resource with the same name.
        fIStream = getFileStream (confLocation + propsNameFileName);
        if (fIStream == null)  
            fIStream = getResourceStream (propsNameFileName);
    
        if (log == null)
            log = Logger.getLogger(ConfUtil.class.getName());
        
        if (fIStream != null)
        {
            try
            {
                bis = new BufferedInputStream (fIStream);
                props.load (bis);
                isLoaded = true;
                // The message names the confLocation path even when the stream came from the
                // classpath.
                log.info ("Properties loaded from: " + confLocation + propsNameFileName);
            }
            catch (Exception e) 
            {
                log.error ("Error while trying to load properties from:\n" + confLocation + propsNameFileName, e);
            }
            finally 
            {
                if (bis != null)
                {
                    try 
                    { 
                        // Closing the buffered wrapper also closes the underlying file or resource
                        // stream.
                        bis.close ();                         
                    }
                    catch (IOException ignore) {/* ignore */}
                }
            }
        }
        return isLoaded ? props : null; 
    }
    
    /**
     * Returns null when the name is not an existing regular file or it cannot be opened; the
     * caller owns and must close the returned stream.
     */
    public static InputStream getFileStream (String fileName)
    {
        // InputStream to read from
        FileInputStream fInputStream = null;
        
        // normal file loader
        if (isValidFile (fileName))
        {
            try {
                fInputStream = new FileInputStream (new File (fileName));
            }
            catch (FileNotFoundException fnfe) {}
        }
        
        return fInputStream;
    }

    /**
     * Asks three class loaders in turn, the system loader, the loader of ConfUtil and the thread
     * context loader, and stops at the first stream found. Names are classpath-relative and, as
     * usual for ClassLoader lookups, take no leading slash.
     */
    public static InputStream getResourceStream (String resourceName)
    {
        InputStream rIStream = null;
        
        // try to use system classloader to get resourceStream
        if (rIStream == null)
            rIStream = ClassLoader.getSystemResourceAsStream (resourceName);
        
        
        if (rIStream == null)
            rIStream = thisInstance.getClass ().getClassLoader ().getResourceAsStream (resourceName);
        
        if (rIStream == null)
            rIStream = Thread.currentThread ().getContextClassLoader ().getResourceAsStream (resourceName);
        
        return rIStream;
    }


    /**
     * True only for an existing regular file; a directory or missing path gives false.
     */
    public static boolean isValidFile (File fileObj)
    {
        if (fileObj == null)
            return false;

        if (! fileObj.exists ())
            return false;

        if (fileObj.isFile () )
            return true;

        return false;
    }

    public static boolean isValidFile (String fileName)
    {
        // Null and empty names are rejected before any File is built.
        if (fileName == null || fileName.length () == 0)
            return false;
        return isValidFile (new File (fileName));
    }

    /**
     * Returns the canonical path of an existing regular file, the absolute path when
     * canonicalization throws, and null otherwise.
     */
    public static String fileExists (String fileName)
    {
        if (isValidFile (fileName))
        {
            File f = new File (fileName);
            String ret  = null;
            // fall back to the absolute path if the canonical path cannot be resolved
            try 
            {
                ret = f.getCanonicalPath ();
            }
            catch (Exception e) { /* noop */ }
            return ret != null ? ret : f.getAbsolutePath ();
        }
        
        return null;
    }

    /**
     * Returns the directory path with a trailing separator, so "/opt/app" becomes "/opt/app/" on
     * Unix; gives null for a null, empty, missing or non-directory name.
     */
    public static String dirExists (String dirName)
    {
        if (dirName == null || dirName.length () == 0)
            return null;

        File dirObj = new File (dirName);
        if (! dirObj.exists ())
            return null;

        if (dirObj.isDirectory() )
        {
            String ret = null;
    
            try
            {
                ret = dirObj.getCanonicalPath ();
            }
            catch (Exception e)
            {
                // The absolute path stands in when the canonical path cannot be resolved, so ret
                // is never null at the separator check.
                ret = dirObj.getAbsolutePath ();
            }
            
            if (!ret.endsWith (fileSeparator))
                ret += fileSeparator;

            return ret;
        }
        
        return null;

    }
    
}
