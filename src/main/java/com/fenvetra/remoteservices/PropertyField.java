/*
 * Binds one configuration property to accessor methods found by reflection on the configuration's
 * runtime class, and carries the parser, writer, listener set and former names used with it. The
 * constructor turns a field name into a property name through a name convention, then looks up
 * getX or isX, setX, initX, describeX and validateX. The getter's return type fixes the property
 * type, which selects the default parser and the parameter type the setter and initer must take.
 * Listeners registered here are called by notifyListenersOfPropertyChange, which
 * ManagerConfiguration invokes from its setters.
 */
package com.fenvetra.remoteservices;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;

public class PropertyField
{
	private Configuration m_parent;
	private String m_name;
	private Class m_type;
	private Method m_getter;
	private Method m_initer;
	private Method m_setter;
	private Method m_describer;
	private Method m_validator;
	private ValueParser m_parser;
	private ValueWriter m_writer;
	/**
	 * Guarded by synchronizing on the set itself; a listener added twice is kept only once.
	 */
	private HashSet m_listeners = new HashSet();
	/**
	 * Matched exactly and case-sensitively by isOldName.
	 */
	private HashSet m_oldNames = new HashSet();
	private FieldNameConvention m_nameConvention;
    
	private static MUnderscoreFieldnameConvention s_defaultNameConvention = new MUnderscoreFieldnameConvention(); 
	private static Class[] s_voidArgPrototype = new Class[0];
	private static Class[] s_validatorArgsPrototype = new Class[] {MessageAccumulator.class, String.class};

	public PropertyField(Configuration config, String fieldName, FieldNameConvention nameConvention)
		throws NoSuchFieldException, NoSuchMethodException
	{
		this(config, fieldName, nameConvention, null, null);
	}
	
	public PropertyField(Configuration config, String fieldName, FieldNameConvention nameConvention, ValueParser parser, ValueWriter writer)
		throws NoSuchFieldException, NoSuchMethodException
	{
		m_parent = config;
		Class configClass = m_parent.getClass();
		
		if (nameConvention == null){
			m_nameConvention = s_defaultNameConvention;
		} else {
			m_nameConvention = nameConvention;
		}
		m_writer = (writer == null ? s_defaultValueWriter : writer);
		m_name = getPropertyName(fieldName);	

		String getterName = "get" + m_name;
		String iserName = "is" + m_name;
		// getMethod finds only public methods, inherited ones included, and getX takes priority
		// over isX.
		try {
			m_getter = configClass.getMethod(getterName, s_voidArgPrototype);
		} catch (NoSuchMethodException ex){
			// A "is" style getter is allowed for type boolean only.  The field may be declared in
			// a superclass of the concrete class.
			Field field = null;
			// The loop stops when the field is found or rethrows NoSuchFieldException at the top
			// of the hierarchy; a boolean field with only an isX method then uses isX, while any
			// other type rethrows the original getX lookup failure.
			for (Class cls = configClass; field == null; cls = cls.getSuperclass()){
				try {
					field = cls.getDeclaredField(fieldName);
				} catch (NoSuchFieldException nsfe){
					if (cls.getSuperclass() == null){
						throw nsfe;
					}
				}
			}
			if (field.getType() == boolean.class){
				m_getter = configClass.getMethod(iserName, s_voidArgPrototype);
			} else {
				throw ex;
			}
		}
		// Everything after this depends on the getter's return type, so a boolean getter means the
		// setter and initer must take boolean and the boolean parser is chosen.
		m_type = m_getter.getReturnType();
		
		m_parser = (parser == null ? parserForClass(m_type) : parser);
		
		String setterName = "set" + m_name;
		try {
			m_setter = configClass.getMethod(setterName, new Class[] { m_type });
		} catch (NoSuchMethodException ex){
			// Read-only properties have no setter.
			m_setter = null;
		}
		
		String initerName = "init" + m_name;
		try {
			// A property needs a public setX or initX that takes its exact type; with neither, the
			// constructor throws, while an initer is optional once a setter exists.
			m_initer = configClass.getMethod(initerName, new Class[] { m_type });
		} catch (NoSuchMethodException ex){
			if (m_setter == null){
				throw ex;
			}
			m_initer = null;
		}
		
		String describerName = "describe" + m_name;
		try {
			m_describer = configClass.getMethod(describerName, s_voidArgPrototype);
		} catch (NoSuchMethodException ex){
			m_describer = null;
		}
		
		// The validator must take a MessageAccumulator and a String; its return type is not
		// constrained, so both void and boolean validators match.
		String validatorName = "validate" + m_name;
		try {
			m_validator = configClass.getMethod(validatorName, s_validatorArgsPrototype);
		} catch (NoSuchMethodException ex){
			m_validator = null;
		}
	}

	public String
	getName()
	{
		return m_name;
	}
	
	public Method
	getDescriber()
	{
		return m_describer;
	}
	
	public Method
	getGetter()
	{
		return m_getter;
	}
	
	/*
	 * The setter may be null, which is significant.  It means that the property isn't 
	 * writeable at run time.
	 */
	public Method
	getSetter()
	{
		return m_setter;
	}
	
	public Method
	getIniter()
	{
		return m_initer;
	}
	
	public Method
	getValidator()
	{
		return m_validator;
	}
	
	public Class
	getType()
	{
		return m_type;
	}

	public boolean
	isReadOnly()
	{
		boolean readOnly = (m_setter == null);
		return readOnly;
	}
	
	public String 
	getPropertyName(String fieldName)
	{
		// If the convention strips a field to "port", the result is "Port"; an empty stripped name
		// throws StringIndexOutOfBoundsException from substring.
		String propertyName = m_nameConvention.stripPrefix(fieldName);
		
		// capitalize first letter of result.
		propertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
		
		return propertyName;		
	}
	
	public void
	addListener(ConfigurationPropertyListener listener)
	{
		synchronized(m_listeners)
		{
			m_listeners.add(listener);
		}
	}
	
	/*
	 * Propagates another object's listeners to this one.
	 */
	public void 
	copyListeners(PropertyField other)
	{
		HashSet otherListeners;
		// The other field's set is copied under its own lock, then added under this one's.
		synchronized(other.m_listeners)
		{
			otherListeners = new HashSet(other.m_listeners);
		}
		// The other set's lock is released before this one is taken, so the two locks are never
		// held together.
		synchronized(m_listeners)
		{
			m_listeners.addAll(otherListeners);
		}
	}
	
	public void
	removeListener(ConfigurationPropertyListener listener)
	{
		synchronized(m_listeners) 
		{
			m_listeners.remove(listener);
		}
	}
	
	public void
	notifyListenersOfPropertyChange(Object oldValue, Object newValue)
	{
		ConfigurationPropertyListener[] listeners;
		// Listeners are copied to an array under the lock and called after it is released, so a
		// listener may add or remove listeners during the callback; call order follows HashSet
		// iteration, and every listener receives the same event object.
		synchronized(m_listeners){
			listeners = new ConfigurationPropertyListener[m_listeners.size()];
			Iterator it = m_listeners.iterator();
			for (int i = 0; i < listeners.length; ++i){
				listeners[i] = (ConfigurationPropertyListener)it.next();
			}
		}
		PropertyChangedEvent event = new PropertyChangedEvent(m_parent, m_name, oldValue, newValue);
		for (int i = 0; i < listeners.length; ++i){
			listeners[i].propertyChanged(event);
		}
	}
	
	private static final ValueParser s_booleanParser = new BooleanParser();
	private static final ValueParser s_charParser = new CharParser();
	private static final ValueParser s_shortParser = new ShortParser();
	private static final ValueParser s_intParser = new IntParser();
	private static final ValueParser s_longParser = new LongParser();
	private static final ValueParser s_floatParser = new FloatParser();
	private static final ValueParser s_doubleParser = new DoubleParser();
	private static final ValueParser s_stringParser = new StringParser();
	
	private static ValueWriter s_defaultValueWriter = new ValueWriter();
    
	private static ValueParser
	parserForClass(Class cls)
	{
		// Only primitive types get a typed parser; any other class, including wrappers such as
		// Integer and String itself, uses the string parser.
		if (cls == boolean.class){
			return s_booleanParser;
		} else 	if (cls == char.class){
			return s_charParser;
		} else if (cls == short.class){
			return s_shortParser;
		} else if (cls == int.class){
			return s_intParser;
		} else if (cls == long.class){
			return s_longParser;
		} else if (cls == float.class){
			return s_floatParser;
		} else if (cls == double.class){
			return s_doubleParser;
		} else {
			return s_stringParser;
		}
	}
	
	public ValueParser
	getParser()
	{
		return m_parser;
	}
	
	public ValueWriter
	getWriter()
	{
		return m_writer;
	}
	
	public void
	addOldName(String name)
	{
		m_oldNames.add(name);
	}

	public boolean
	isOldName(String name)
	{
		boolean wasFound = m_oldNames.contains(name);
		return wasFound;
	}
}
