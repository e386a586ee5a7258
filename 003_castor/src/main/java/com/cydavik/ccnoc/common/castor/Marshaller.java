/*
 * Writes Castor-bound objects as UTF-8 XML, either to any Writer or to a file through a
 * commons-transaction FileResourceManager so the file is replaced within a transaction.
 * marshalToFile first renders the whole document into a string, so marshalling and validation
 * errors are thrown before any transaction opens. It then gets the parent directory's manager from
 * FileResourceManagerFactory, creating the directory if needed, and writes the string as one
 * resource in a transaction named after the current thread. The finally block decides the outcome:
 * rollback when the write did not complete, commit otherwise.
 */
package com.cydavik.ccnoc.common.castor;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManager;
import org.apache.commons.transaction.file.ResourceManagerException;
import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Utility class to marshall Castor types.
 */
public abstract class Marshaller {

	public final static void marshal(Object o, Writer out) throws ValidationException, MarshalException, IOException {
		marshal(o, out, true);
	}

	/**
	 * A fresh Castor marshaller is built per call; setEncoding names UTF-8 in the XML output,
	 * while the bytes' encoding depends on the caller's Writer.
	 */
	public final static void marshal(Object o, Writer out, boolean validate) throws ValidationException, MarshalException, IOException {
		org.exolab.castor.xml.Marshaller marshaller = new org.exolab.castor.xml.Marshaller(out);
		marshaller.setEncoding("UTF-8");
		marshaller.setValidation(validate);
		marshaller.marshal(o);
	}

	public final static void marshalToFile(Object o, File file) throws ValidationException, MarshalException, IOException {
		marshalToFile(o, file, true);
	}
	
	/**
	 * Static synchronized, so calls run one at a time per class, which keeps two threads with the
	 * same name from sharing a transaction id here.
	 */
	public final static synchronized void marshalToFile(Object o, File file, boolean validate) throws ValidationException, MarshalException, IOException {
		StringWriter stringWriter = new StringWriter();
		marshal(o, stringWriter, validate);
		
		if (stringWriter.toString() != null) {
			String txId = null;
			OutputStream out = null;
			Writer writer = null;
			FileResourceManager fileManager = null;
			boolean written = false;
			try {
				// The store is the file's parent directory and the resource id is the bare file
				// name: for /data/cfg/app.xml the store is /data/cfg and the resource is app.xml.
				fileManager = (FileResourceManager) FileResourceManagerFactory.getInstance().makeObject(file.getParentFile(), true);
				String resourceId = file.getName();
	
				txId = Thread.currentThread().getName();
				fileManager.startTransaction(txId);
				fileManager.setIsolationLevel(txId, ResourceManager.ISOLATION_LEVEL_REPEATABLE_READ);
				// Takes an exclusive lock on the resource, waiting up to Long.MAX_VALUE
				// milliseconds, before it is created and written.
				fileManager.lockResource(resourceId, txId, false, true, Long.MAX_VALUE, true);
	
				fileManager.createResource(txId, resourceId);
				
				out = fileManager.writeResource(txId, resourceId);
				writer = new OutputStreamWriter(out, "UTF-8");
				writer.write(stringWriter.toString());
				// flushed here, so a write that fails on flush is not committed
				writer.flush();
				written = true;
			} catch (ResourceManagerException e) {
				IOException ex = new IOException("Resource manager exception while writing config file");
				ex.initCause(e);
				throw ex;
			} finally {
				if (writer != null) {
					writer.close();
				}
				if (out != null) {
					out.close();
				}
				// A transaction whose write failed is rolled back, so the file keeps its old
				// content; a failed rollback is logged, so the write's own exception propagates.
				if (!written && txId != null && fileManager != null) {
					try {
						fileManager.rollbackTransaction(txId);
					} catch (ResourceManagerException e) {
						ThreadLogger.getLogger(Marshaller.class).error("Could not roll back XML file transaction", e);
					}
				} else if (txId != null && fileManager != null) {
					try {
						fileManager.commitTransaction(txId);
					} catch (ResourceManagerSystemException e) {
						try {
							// recover() returning false ends in IOException; returning true
							// retries the commit once, and a failure of that retry lands in the
							// catch below as a recovery exception.
							if (!fileManager.recover()) {
								IOException newE = new IOException("Resource manager internal exception while committing XML file transaction, could not recover");
								newE.initCause(e);
								throw newE;
							} else {
								fileManager.commitTransaction(txId);
							}
						} catch (ResourceManagerException ex) {
							ThreadLogger.getLogger(Marshaller.class).error("Resource manager internal exception while committing XML file transaction", e);
							ThreadLogger.getLogger(Marshaller.class).error("Exception thrown during recovery", ex);
							IOException newE = new IOException("Resource manager internal exception while committing XML file transaction, exception thrown during recovery");
							newE.initCause(ex);
							throw newE;
						}
					} catch (ResourceManagerException e) {
						IOException newE = new IOException("Resource manager exception while committing XML file transaction");
						newE.initCause(e);
						throw newE;
					}
				}
			}
		}
	}
}
