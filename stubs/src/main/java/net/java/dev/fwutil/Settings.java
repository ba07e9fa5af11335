/*
 * Stand-in for the Settings class of the fwutil Swing application framework, which no registry
 * serves: the application's settings, kept in memory and stored in an XML file with
 * XMLEncoder/XMLDecoder. Only the members the project calls.
 */
package net.java.dev.fwutil;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.RowSorter;

/**
 * Application settings by name.
 */
public final class Settings {

	public static String appName = "";

	public static String appVersion = "";

	/** File the settings are read from at boot and written to at close */
	public static String defaultSettingsFile = "settings.xml";

	/** Set by a -debug start argument */
	public static boolean appDebug = false;

	private static Map<String, Object> values = new HashMap<String, Object>();

	private Settings() {
	}

	/**
	 * @param key	name of the setting
	 * @return		its value, or <code>null</code> when not set
	 */
	public static synchronized Object get(String key) {
		return values.get(key);
	}

	/**
	 * @param key	name of the setting
	 * @param value	new value, an object XMLEncoder can write
	 */
	public static synchronized void put(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * Reads the settings file, if there is one.
	 */
	@SuppressWarnings("unchecked")
	static synchronized void load() throws IOException {
		if (!new java.io.File(defaultSettingsFile).isFile())
			return;
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(
				new FileInputStream(defaultSettingsFile)))) {
			values = (Map<String, Object>) decoder.readObject();
		}
	}

	/**
	 * Writes the settings file.
	 */
	static synchronized void save() throws IOException {
		try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(
				new FileOutputStream(defaultSettingsFile)))) {
			// Persistence delegates belong to one encoder, so the one for sort keys is set here.
			encoder.setPersistenceDelegate(RowSorter.SortKey.class,
					new SortKeyPersistenceDelegate());
			encoder.writeObject(values);
		}
	}
}
