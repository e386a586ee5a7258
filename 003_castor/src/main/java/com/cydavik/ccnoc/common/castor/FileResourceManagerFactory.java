/*
 * Hands out one started FileResourceManager per directory, acting as a keyed commons-pool object
 * factory; Marshaller uses it for transactional file writes. Managers are cached in a static map
 * keyed by the directory File, so a repeat request returns the cached manager instead of building
 * another. makeObject checks the key in order: non-null, a File, existing (or created when
 * createPath is true), a directory, readable, writable, and any failure throws
 * IllegalArgumentException. finalize stops every cached manager with rollback and deletes its work
 * directory.
 */
package com.cydavik.ccnoc.common.castor;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManager;
import org.apache.commons.transaction.file.ResourceManagerSystemException;

/**
 * Pool for FileResourceManager object.
 */
public final class FileResourceManagerFactory extends BaseKeyedPoolableObjectFactory {
	/**
	 * Written only inside the synchronized makeObject overloads; one entry per directory for the
	 * class's lifetime.
	 */
	private static final Map<File, FileResourceManager> m_resourceManagers = new HashMap<File, FileResourceManager>();
	
	private static final FileResourceManagerFactory m_instance = new FileResourceManagerFactory();
	
	public static final FileResourceManagerFactory getInstance() {
		return m_instance;
	}
	
	private FileResourceManagerFactory() {
		// Empty
	}
	
	@Override
	protected void finalize() throws Throwable {
		final Iterator<FileResourceManager> itr = m_resourceManagers.values().iterator();
		while (itr.hasNext()) {
			final FileResourceManager currentResourceManager = itr.next();
			
			currentResourceManager.stop(ResourceManager.SHUTDOWN_MODE_ROLLBACK);
			
			new File(currentResourceManager.getWorkDir()).delete();
		}
	}
	
	/**
	 * The pool-facing entry point never creates a missing directory.
	 */
	public synchronized Object makeObject(Object key) {
		return makeObject(key, false);
	}
	
	public synchronized Object makeObject(Object key, boolean createPath) {
		final ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		
		if (key == null) {
			throw new IllegalArgumentException("Null key");
		}
		
		if (!(key instanceof File)) {
			throw new IllegalArgumentException("Invalid key type, not " +
					File.class.getName() +
					": " + key.getClass().getName());
		}
		
		final File poolKey = (File) key;
		
		// File.equals compares path strings, so one directory named by two different paths gets
		// two separate managers.
		if (m_resourceManagers.containsKey(poolKey)) {
			return m_resourceManagers.get(poolKey);
		}
		
		if (!poolKey.exists()) {
			if (!createPath) {
				throw new IllegalArgumentException("Invalid key type; does not exist: " +
						poolKey.getPath());
			} else {
				// Missing parent directories are created too; the checks below still reject a path
				// that is not a readable, writable directory.
				poolKey.mkdirs();
			}
		}
		
		if (!poolKey.isDirectory()) {
			throw new IllegalArgumentException("Invalid key type; not a directory: " +
					poolKey.getPath());
		}
		
		if (!poolKey.canRead()) {
			throw new IllegalArgumentException("Invalid key type; cannot read from directory: " +
					poolKey.getPath());
		}
		
		if (!poolKey.canWrite()) {
			throw new IllegalArgumentException("Invalid key type; cannot write to directory: " +
					poolKey.getPath());
		}
		
		// Schedules the work subdirectory for removal when the JVM exits.
		new File(poolKey.getPath() + "/transaction").deleteOnExit();
		
		final FileResourceManager retval = new FileResourceManager(
				poolKey.getPath(),
				poolKey.getPath() + "/transaction",
				false,
				new ThreadLoggerFacade(FileResourceManagerFactory.class));
		// The manager is cached only after start succeeds, so a failed start is logged, returns
		// null, and the next call for that key tries again.
		try {
			retval.start();
			
			m_resourceManagers.put(poolKey, retval);
			
			return retval;
		} catch (ResourceManagerSystemException e) {
			log.fatal(e.getMessage(), e);
			return null;
		}
	}

}
