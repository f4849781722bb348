package com.velronia.syncrify.client.service;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads JAR files from the extension library folder into a class loader
 * whose parent is the system class loader.
 */

public class DynamicClassLoaderForSyncrifyClient
{
	// Singleton pattern
	private static DynamicClassLoaderForSyncrifyClient singleton = null;

	public static File getExtentionLibFile()
	{
		// Relative default "reqlibs" resolves against the working directory; Loader.loadLauncher
		// sets this property before first use.
		return new File ( System.getProperty ( "req.libs.path", "reqlibs" ));
	}

	/**
	 * Retrieve instance of DynamicClassLoaderForSyncrifyClient. If necessary, create a 
	 * new one. 
	 * 
	 * @return DynamicClassLoaderForSyncrifyClient object, which can be used to load Syncrify Client
	 */
	public static DynamicClassLoaderForSyncrifyClient getInstance()
	{
		// Not synchronized, so two threads racing here can each build a loader; the first call
		// also fixes which folder is scanned.
		if ( singleton == null ) {
			singleton = new DynamicClassLoaderForSyncrifyClient();
		}
		return singleton;
	}

	// Fields
	private URLClassLoader classLoader;
	/**
	 * Counts the JARs added by getJarPaths; reset() sets it to the JARs the new class loader is
	 * built from.
	 */
	private int dynamicJarCount = 0;

	/**
	 * Private constructor as this object is singleton. It builds the class
	 * loader from the JAR files in the extension library folder.
	 * 
	 * @see DynamicClassLoaderForSyncrifyClient#getInstance()
	 */
	private DynamicClassLoaderForSyncrifyClient() {
		this.reset();
	}

	public int getDynamicJarCount()
	{
		return dynamicJarCount;
	}

	/**
	 * Prepare and load jar files from a specific folder.
	 * 
	 * @return the urls of jar files located at reqLibs folder
	 */
	private URL[] getJarPaths() {
		// Lists all files in folder
		File extlibs = getExtentionLibFile();
		if ( !extlibs.exists()) return null;
		
		File[] jarFiles = extlibs.listFiles();
		// A missing, empty or unreadable folder yields null, leaving classLoader unset.
		if ( jarFiles == null || jarFiles.length == 0 ) return null;

		List<URL> answer = new ArrayList<URL>();
		for (int i = 0; i < jarFiles.length; ++i) {
			try {
				// Case-sensitive match: "X.JAR" is skipped.
				if ( jarFiles[i].getName().endsWith(".jar"))
				{
					URL jarPath = jarFiles[i].toURI().toURL();
					answer.add(jarPath);
					dynamicJarCount++;
				}
			} catch (MalformedURLException e) {
				// Log it
				System.out.println ( "Unable to load JAR file. " + e.getMessage() );
				// One bad URL discards every JAR, so the count is zeroed to stay in step with the
				// null result.
				dynamicJarCount = 0;
				return null;
			}
		}
		return answer.toArray ( new URL[0] );
	}

	public ClassLoader getLoader()
	{
		return classLoader;
	}

	/**
	 * Load class by using extension classloader
	 * 
	 * @param className to be loaded
	 * @return loaded Class
	 * @throws ClassNotFoundException if it is unable to load class
	 */
	@SuppressWarnings("unchecked")
	public Class <ServiceLauncher> loadClass(String className) throws ClassNotFoundException
	{
		// Happens when reset() found no JARs; callers get a checked exception instead of a null
		// dereference.
		if ( classLoader == null )
		{
			throw new ClassNotFoundException ( "Class " + className + " not found. Extension class loader is null" );
		}
		// The cast is unchecked; a class that is not a ServiceLauncher fails later, at newInstance
		// assignment.
		return (Class<ServiceLauncher>) Class.forName(className, true, classLoader);
	}

	public void reset() {
		URL[] jarFileUrls = getJarPaths();
		if ( jarFileUrls == null || jarFileUrls.length == 0 )
		{
			// Nothing more to do
			return;
		}
		dynamicJarCount = jarFileUrls.length;
		
		// The system loader is the parent, so classes it can see win over copies in the extension
		// JARs.
		classLoader = new URLClassLoader ( jarFileUrls, ClassLoader.getSystemClassLoader());

		// Only the calling thread gets the new context loader.
		Thread.currentThread().setContextClassLoader(classLoader);
	}
}
