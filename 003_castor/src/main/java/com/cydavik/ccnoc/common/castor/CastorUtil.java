/*
 * Copies or converts Castor-bound objects by writing them to an in-memory XML string with this
 * package's Marshaller and reading that string back with a Castor Unmarshaller bound to the target
 * class. The clone overloads target the object's own runtime class, and all overloads end in the
 * three-argument convertViaMarshal. Class-lookup, marshalling, validation and I/O failures are
 * logged and returned as null rather than thrown.
 */
package com.cydavik.ccnoc.common.castor;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Utility class to handle all sorts of Castor weirdness.
 */
public abstract class CastorUtil {

	/**
	 * Validates on both the marshal and the unmarshal side; a null argument fails with a
	 * NullPointerException from getClass before any marshalling starts.
	 */
	public static final Object clone(Object object) {
		return convertViaMarshal(object, object.getClass(), true);
	}
	
	public static final Object clone(Object object, boolean validate) {
		return convertViaMarshal(object, object.getClass(), validate);
	}
	
	/**
	 * An unknown class name is logged and yields null; the unchecked cast only lets the generic
	 * overload be reused.
	 */
	@SuppressWarnings("unchecked")
	public static final Object convertViaMarshal(Object convertMe, String newType) {
		try {
			return convertViaMarshal(convertMe, (Class<Object>) Class.forName(newType));
		} catch (ClassNotFoundException e) {
			ThreadLogger.getLogger(CastorUtil.class).error("Could not convert Castor type", e);
			return null;
		}
	}
	
	public static final <T> T convertViaMarshal(Object convertMe, Class<T> newType) {
		return convertViaMarshal(convertMe, newType, true);
	}
	
	/**
	 * Work around the fact that we can't change types by marshalling and unmarshalling
	 * back into a new type.
	 */
	public static final <T> T convertViaMarshal(Object convertMe, Class<T> newType, boolean validate) {
		StringWriter stringWriter = new StringWriter();
		try {
			// This resolves to the package's own Marshaller, so the XML is written with UTF-8
			// encoding and the same validate flag used for unmarshalling below.
			Marshaller.marshal(convertMe, stringWriter, validate);
		} catch (MarshalException e) {
			ThreadLogger.getLogger(CastorUtil.class).error("Could not convert Castor type", e);
			return null;
		} catch (ValidationException e) {
			ThreadLogger.getLogger(CastorUtil.class).error("Could not convert Castor type", e);
			return null;
		} catch (IOException e) {
			ThreadLogger.getLogger(CastorUtil.class).error("Could not convert Castor type", e);
			return null;
		}
		
		final String marshalledString = stringWriter.toString();
		if (marshalledString != null) {
			final Unmarshaller unmarshaller = new Unmarshaller(newType);
			// Validation is switched off only when asked; with validate true the Unmarshaller's
			// default is left in place.
			if (!validate) {
				ThreadLogger.getLogger(CastorUtil.class).debug("Disabling xml validation prior to unmarshalling...");
				unmarshaller.setValidation(validate);
			}
			unmarshaller.setClass(newType);
			try {
				// The result is built from the XML text alone, which is what lets its type differ
				// from convertMe's; cast throws ClassCastException, uncaught here, if Castor
				// returns another type.
				return newType.cast(unmarshaller.unmarshal(new StringReader(marshalledString)));
			} catch (MarshalException e) {
				ThreadLogger.getLogger(CastorUtil.class).error("Could not convert Castor type", e);
				return null;
			} catch (ValidationException e) {
				ThreadLogger.getLogger(CastorUtil.class).error("Could not convert Castor type", e);
				return null;
			}
		} else {
			ThreadLogger.getLogger(CastorUtil.class).error("Could not convert Castor type, marshalled string was null");
			return null;
		}
	}
	
}
