package com.fenvetra.remoteservices;

import ch.qos.logback.classic.Logger;

import com.fenvetra.remoteservices.logging.LogbackFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * A set of named properties held in the fields of a subclass and kept in a file of Name=value
 * lines (java.util.Properties).  The subclass registers each field with addField and then calls
 * finishedRegistration; PropertyField finds each property's getter, setter, initer, describer and
 * validator by name.  setFilename loads the registered properties from the file.
 */
public class Configuration
{
	protected Logger m_logger = LogbackFactory.getLogger(this.getClass());
	protected String m_filename;
	private LinkedHashMap m_fields = new LinkedHashMap();
	/**
	 * Until finishedRegistration runs, this stays empty, so getPropertyNames, load and save see no
	 * properties.
	 */
	private List m_propertyNames = Collections.EMPTY_LIST;

	public
	Configuration(String filename)
	{
		m_filename = filename;
	}

	protected void
	addField(String fieldName)
	{
		addField(fieldName, new String[0]);
	}

	/**
	 * Registers the property kept in fieldName; oldNames are earlier names of the property, still
	 * accepted when reading.  A field without the accessors PropertyField needs is logged and left
	 * out.
	 */
	protected void
	addField(String fieldName, String[] oldNames)
	{
		try {
			PropertyField field = new PropertyField(this, fieldName, null);
			for (int i = 0; i < oldNames.length; ++i){
				field.addOldName(oldNames[i]);
			}
			// Keyed by the property name, not fieldName. A second field with the same property
			// name replaces the first but keeps the first one's place in registration order.
			m_fields.put(field.getName(), field);
		} catch (NoSuchFieldException ex){
			m_logger.error("Cannot register configuration field " + fieldName, ex);
		} catch (NoSuchMethodException ex){
			m_logger.error("Cannot register configuration field " + fieldName, ex);
		}
	}

	/**
	 * Fixes the list of properties that are listed, loaded and saved, in the order of registration.
	 */
	protected void
	finishedRegistration()
	{
		m_propertyNames = Collections.unmodifiableList(new ArrayList(m_fields.keySet()));
	}

	/**
	 * The field of the property with this name or one of its old names, or null.
	 */
	public PropertyField
	getField(String name)
	{
		// The current name is tried first. Only when it misses are old names searched, in
		// registration order, and the first field claiming the name wins.
		PropertyField field = (PropertyField)m_fields.get(name);
		Iterator it = m_fields.values().iterator();
		while (field == null && it.hasNext()){
			PropertyField candidate = (PropertyField)it.next();
			if (candidate.isOldName(name)){
				field = candidate;
			}
		}
		return field;
	}

	protected PropertyField
	getFieldAndLogIfNotFound(String name)
	{
		PropertyField field = getField(name);
		if (field == null){
			m_logger.error("No configuration property named \"" + name + "\"");
		}
		return field;
	}

	public Iterator
	getPropertyNames()
	{
		return m_propertyNames.iterator();
	}

	/**
	 * The property's value as its getter returns it (primitives boxed), or null when there is no
	 * such property.
	 */
	public Object
	getPropertyObject(String name)
	{
		PropertyField field = getFieldAndLogIfNotFound(name);
		if (field == null){
			return null;
		}
		try {
			// The getter is invoked on this configuration, so it must be declared on the subclass
			// or a superclass of it.
			return field.getGetter().invoke(this, new Object[0]);
		} catch (Exception ex){
			m_logger.error("Cannot get configuration property " + name, ex);
			return null;
		}
	}

	/**
	 * Applies a value of the property's type through its initer, or its setter where there is
	 * none; false when there is no such property or the value can't be applied.
	 */
	public boolean
	setProperty(String name, Object value)
	{
		PropertyField field = getFieldAndLogIfNotFound(name);
		if (field == null){
			return false;
		}
		// Loading and setProperty go through the initer when there is one. The command line uses
		// the setter instead.
		Method method = (field.getIniter() != null ? field.getIniter() : field.getSetter());
		return apply(method, value);
	}

	private boolean
	apply(Method method, Object value)
	{
		try {
			method.invoke(this, new Object[] {value});
			return true;
		} catch (Exception ex){
			m_logger.error("Cannot apply " + method.getName() + " to \"" + value + "\"", ex);
			return false;
		}
	}

	public String
	getFilename()
	{
		synchronized (this){
			return m_filename;
		}
	}

	/**
	 * Takes the file name and, unless it is null, loads the registered properties from the file;
	 * a file that does not exist yet leaves the values as they are.
	 */
	public void
	setFilename(String filename)
	{
		// Only the name is set under the lock; load runs after the lock is released.
		synchronized (this){
			m_filename = filename;
		}
		// A null file name only clears the name, and the values are kept.
		if (filename != null){
			load(filename);
		}
	}

	private void
	load(String filename)
	{
		File file = new File(filename);
		if (!file.exists()){
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)){
			props.load(in);
		} catch (IOException ex){
			m_logger.error("Cannot read configuration file " + filename, ex);
			return;
		}
		Iterator it = m_propertyNames.iterator();
		while (it.hasNext()){
			// Never null here, because m_propertyNames is built from the keys of m_fields.
			PropertyField field = getField((String)it.next());
			// The current name wins; an old name is read only when the current one is absent.
			String text = props.getProperty(field.getName());
			// stringPropertyNames is a set, so when the file has several old names for one
			// property, which one is read is not fixed.
			Iterator keys = props.stringPropertyNames().iterator();
			while (text == null && keys.hasNext()){
				String key = (String)keys.next();
				if (field.isOldName(key)){
					text = props.getProperty(key);
				}
			}
			if (text != null && isLoadedFromFile(field.getName())){
				// A parser returns null for bad text. A setter or initer that takes a primitive
				// then fails inside invoke, and apply logs it.
				setProperty(field.getName(), field.getParser().fromString(text));
			}
		}
	}

	/**
	 * Whether load applies the property with this name from the file; a subclass that derives a
	 * property from the file's name leaves it out.
	 */
	protected boolean
	isLoadedFromFile(String name)
	{
		return true;
	}

	/**
	 * Writes every registered property to the file with its field's ValueWriter; false when there
	 * is no file name or the file can't be written.
	 */
	public boolean
	save()
	{
		String filename = getFilename();
		if (filename == null){
			m_logger.error("No file name to save the configuration to");
			return false;
		}
		Properties props = new Properties();
		Iterator it = getPropertyNames();
		while (it.hasNext()){
			String name = (String)it.next();
			// A getter that fails gives null, which ValueWriter writes as an empty value.
			props.setProperty(name, getField(name).getWriter().toString(getPropertyObject(name)));
		}
		// The file is replaced whole. Only registered properties under their current names are
		// written, so old names and unknown keys in it are dropped.
		try (OutputStream out = new FileOutputStream(filename)){
			// The class name becomes the comment line. Properties.store also adds a line with the
			// date.
			props.store(out, getClass().getName());
			return true;
		} catch (IOException ex){
			m_logger.error("Cannot write configuration file " + filename, ex);
			return false;
		}
	}

	protected static String
	normalizeToEmptyString(String src)
	{
		return (src == null ? "" : src);
	}

	/**
	 * Runs the property's validator, if any, on text, printing each message; true when no error
	 * message came back.
	 */
	private boolean
	validate(PropertyField field, String text, final PrintStream out)
	{
		Method validator = field.getValidator();
		if (validator == null){
			return true;
		}
		final String name = field.getName();
		// Each message is printed as it arrives; super still records it for isSuccess.
		SimpleMessageAccumulator acc = new SimpleMessageAccumulator(){
			public void addMessage(MessageToUser msg)
			{
				out.println(name + ": " + msg.getLevel() + ": " + msg);
				super.addMessage(msg);
			}
		};
		try {
			validator.invoke(this, new Object[] {acc, text});
		} catch (Exception ex){
			m_logger.error("Cannot validate configuration property " + name, ex);
			return false;
		}
		return acc.isSuccess();
	}

	private void
	print(PrintStream out)
	{
		Iterator it = getPropertyNames();
		while (it.hasNext()){
			String name = (String)it.next();
			PropertyField field = getField(name);
			String value = field.getWriter().toString(getPropertyObject(name));
			out.println(name + "=" + value + (field.isReadOnly() ? "  (read-only)" : ""));
			Method describer = field.getDescriber();
			if (describer != null){
				try {
					out.println("    " + describer.invoke(this, new Object[0]));
				} catch (Exception ex){
					m_logger.error("Cannot describe configuration property " + name, ex);
				}
			}
		}
	}

	/**
	 * Inspects or edits a configuration file from the command line: args are the file name, then
	 * any number of Name=value.  Each value is checked by the property's validator, whose messages
	 * are printed, and set when no error came back; the file is then saved.  Unknown and read-only
	 * names are reported.  Last, every property is printed with its value and description.  Returns
	 * whether every argument was applied.
	 */
	public static boolean
	commandLineMain(Configuration config, String[] args)
	{
		if (args.length == 0){
			System.err.println("Usage: java " + config.getClass().getName() + " FILE [Name=value ...]");
			System.err.println("Prints the properties kept in FILE; each Name=value sets one and saves FILE.");
			return false;
		}
		// An absolute path makes the messages and the later save refer to one place whatever the
		// working directory.
		config.setFilename(new File(args[0]).getAbsolutePath());
		// setFilename has already loaded the file when it exists.
		if (!new File(config.getFilename()).exists()){
			System.err.println(config.getFilename() + " does not exist yet; it is written when a property is set.");
		}
		boolean ok = true;
		boolean changed = false;
		for (int i = 1; i < args.length; ++i){
			int equals = args[i].indexOf('=');
			// The split is at the first '=', so a value may itself hold '='. For example,
			// "Name=a=b" sets Name to "a=b".
			PropertyField field = (equals < 0 ? null : config.getField(args[i].substring(0, equals)));
			// With no '=', equals is -1 and this is the whole argument; that branch only reports
			// it.
			String text = args[i].substring(equals + 1);
			if (equals < 0){
				System.err.println("Not of the form Name=value: " + args[i]);
			} else if (field == null){
				System.err.println("Unknown property: " + args[i].substring(0, equals));
			} else if (field.isReadOnly()){
				System.err.println("Read-only property: " + field.getName());
			} else if (!config.validate(field, text, System.err)){
				System.err.println("Not set: " + field.getName());
			} else if (!config.apply(field.getSetter(), field.getParser().fromString(text))){
				System.err.println("Cannot set " + field.getName() + " to \"" + text + "\"");
			} else {
				changed = true;
				// Skips ok = false, which every failing branch falls through to.
				continue;
			}
			ok = false;
		}
		// Saved when at least one argument was set, even if others failed.
		if (changed && !config.save()){
			System.err.println("Cannot write " + config.getFilename());
			ok = false;
		}
		// Printed after the save, so the listing shows the values as held.
		config.print(System.out);
		return ok;
	}
}
