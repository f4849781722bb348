/*
 * Prepares the extension JAR folders and then creates the service launcher through
 * DynamicClassLoaderForSyncrifyClient. The first call to main, start or stop builds one Loader,
 * and that call's arguments decide the setup. The constructor runs in a fixed order: an optional
 * sleep, refreshing the reqLibs client JAR from the template, moving in a patch, mirroring the JAR
 * into svLibs and, with -sboxApp, into sboxLibs, and finally loading the launcher. All of these
 * paths hang off getConfigFolder, which picks a custom, shared or per-user folder and may create
 * it on any call.
 */
package com.velronia.syncrify.client.service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;

/**
 * This class loads extension JAR files and then loads ServiceLauncher
 * 
 */
public class Loader {

	/**
	 * Shared by main, start and stop, so the arguments of whichever runs first are the only ones
	 * used for preparation.
	 */
	private static Loader singleton = null;
	/**
	 * Set to true at the end of the constructor, even when no launcher could be loaded.
	 */
	public static boolean loaderUsed = false;

	/**
	 * Matched with equals, so it is case-sensitive, unlike the -sboxApp and -statViewer flags,
	 * which are compared ignoring case.
	 */
	public static final String	SleepParam	= "-Loader.sleep";

	/**
	 * Attempts to return config folder name after checking folders like permissions / C:/SyncrifyData
	 */
	public static String getConfigFolder()
	{
		String customHome = System.getProperty ( "syncrify.custom.home", "" );
		String userHomeDir = "";
		
		// On Windows the shared folder is used when it already exists. It is created only when the
		// profile folder from getProfilePathForUser is also missing; otherwise an existing profile
		// folder wins and customHome is cleared.
		if (( customHome == null || customHome.length() == 0 ) && isWindows()) 
		{
			customHome = getConfigFolderOnWindows ( false );
			
			if ( customHome != null ) {
				File candidateDF = new File( customHome );	// Default folder
				if ( candidateDF.exists() == false) {
					File userHomeDF = new File( getProfilePathForUser());
					if ( userHomeDF.exists() == false) {
						candidateDF.mkdirs();
					} else {
						customHome = null;	// Do not use default folder
					}
				}
			}
		}
		
		// Same rule as Windows, but getConfigFolderOnMac(false) never returns null, so no null
		// check is needed.
		if (( customHome == null || customHome.length() == 0 ) && isMac()) 
		{
			customHome = getConfigFolderOnMac ( false );
			
			File candidateDF = new File( customHome );	// Default folder
			if ( candidateDF.exists() == false) {
				File userHomeDF = new File( getProfilePathForUser());
				if ( userHomeDF.exists() == false) {
					candidateDF.mkdirs();
				} else {
					customHome = null;	// Do not use default folder
				}
			}
		}
		
		// userHomeDir records that the profile path was chosen, which the missing-folder branch
		// below checks.
		if ( customHome == null || customHome.length() == 0 ) {
			customHome = getProfilePathForUser();		// Fall back to the user's profile folder
			userHomeDir = customHome;
		}

		// The trailing separator lets callers append names directly, e.g.
		// "/Users/Shared/SyncrifyData" becomes "/Users/Shared/SyncrifyData/", and callers then
		// build "/Users/Shared/SyncrifyData/reqLibs".
		String configFolderName = customHome + System.getProperty ( "file.separator" );
		File configFolder = new File ( configFolderName );
		if ( configFolder.exists() == false )
		{
			// If the profile folder is also missing, the shared folder, where the OS gives one, is
			// used instead, so a fresh install lands in the shared location.
			if ( isWindows() && customHome.equals ( userHomeDir ) && getConfigFolderOnWindows( false ) != null ) {
				configFolder = new File ( getConfigFolderOnWindows( false ));
			}
			if ( isMac() && customHome.equals ( userHomeDir )) {
				configFolder = new File ( getConfigFolderOnMac( false ));
			}
			configFolder.mkdirs();
			// Recomputed because configFolder may now point at the shared folder rather than the
			// profile path.
			configFolderName = configFolder.getAbsolutePath() + System.getProperty ( "file.separator" );
		}
		return configFolderName;
	}
	
	public static String getConfigFolderOnMac( boolean mustExist )
	{
		String sharedPath = "/Users/Shared";
		sharedPath = sharedPath + "/SyncrifyData";
		File sharedPathFile = new File( sharedPath );
		// With mustExist false, the path is returned whether or not the folder exists.
		if ( sharedPathFile.exists() == false && mustExist )
		{
			return null;
		}
		return sharedPathFile.getAbsolutePath();
	}
	
	public static String getConfigFolderOnWindows( boolean mustExist )
	{
		// A missing or blank ALLUSERSPROFILE yields null, which getConfigFolder treats as having
		// no shared folder.
		String sharedPath = System.getenv( "ALLUSERSPROFILE" );
		if ( sharedPath == null || sharedPath.trim().length() == 0 ) {
			System.out.println ( "Unable to get Shared Path on Windows OS" );
			return null;
		}
		sharedPath = sharedPath + "\\" + "SyncrifyData";
		File sharedPathFile = new File ( sharedPath );
		if ( sharedPathFile.exists() == false && mustExist )
		{
			return null;
		}
		return sharedPathFile.getAbsolutePath();
	}

	private static String getProfilePathForUser() {
		// For example, a user.home of "/home/a" with the default extension gives
		// "/home/a/.syncrify".
		return System.getProperty("user.home", "") + System.getProperty("file.separator") + System.getProperty("profile.name.ext", ".syncrify");
	}

	private static boolean isMac()
	{
		// Matches values such as "Mac OS X" once lowercased. A missing os.name property would
		// throw here.
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("mac os") >= 0) return true;
		return false;
	}
	
	private static boolean isWindows()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("windows") >= 0) return true;
		return false;
	}

	public static void main(String[] args) {
		if (singleton == null) {
			singleton = new Loader(args);
		}

		if (singleton.launcher != null) {
			// The flag counts only as the first argument; it runs startService as a service would,
			// instead of runInteractively.
			if ( args.length > 0 && args[0].equalsIgnoreCase ( "-simulateService" ))
			{
				System.out.println ( "Simulating service..." );
				Loader.start ( args );
			} else {
				System.out.println ( "Running Syncrify client from loader..." );
				singleton.launcher.runInteractively(args);
			}
		} else {
			System.out.println ( "Unable to initialize launcher." );
		}
	}

	/**
	 * start and stop reuse the singleton. In a fresh process they first run the full folder
	 * preparation in the constructor.
	 */
	public static void start(String args[]) {
		if (singleton == null) {
			singleton = new Loader(args);
		}
		if (singleton.launcher != null) {
			singleton.launcher.startService();
		} else {
			System.out.println ( "Unable to initialize launcher." );
		}
	}

	public static void stop(String args[]) {
		if (singleton == null) {
			singleton = new Loader(args);
		}
		if (singleton.launcher != null) {
			singleton.launcher.stopService();
		} else {
			System.out.println ( "Unable to initialize launcher." );
		}
	}

	/**
	 * Stays null when the chosen lib folder is missing or the class fails to load; every entry
	 * point checks this before use.
	 */
	private ServiceLauncher launcher = null;

	private Loader(String[] args) {
		sleepIfNecessary ( args );	// Sleep if user asked for it
		// copyTemplateFile runs before patchIfNecessary, so a patch replaces the template copy.
		// prepareStatViewer runs after both, so svLibs compares against the final reqLibs JAR.
		copyTemplateFile();			// Copy template to reqLibs folder if necessary
		patchIfNecessary();			// Patch library if necessary 
		prepareStatViewer();		// Prepare StatViewer Variation
		// break ensures prepareSyncriBox runs at most once, even if the flag repeats.
		for ( String oneArg:args )
		{
			if ( oneArg.equalsIgnoreCase("-sboxApp"))
			{
				prepareSyncriBox();	// Prepare SyncriBox Variation
				break;
			}
		}
		loadLauncher ( args );		// Start ServiceLauncher using appropriate jar file
		loaderUsed = true;
	}
	
	private void copyTemplateFile()
	{
		File templateFile = new File(System.getProperty("user.dir", "."), ServiceLauncher.CLIENT_JAR_TEMPLATE );
		File jarFile = new File(getConfigFolder() + "reqLibs", ServiceLauncher.CLIENT_JAR_NAME );
		
		// A missing template is only reported, to the console and to /SyncrifyError.log at the
		// filesystem root, which FileWriter overwrites. Its lastModified() is then 0, so an
		// existing reqLibs JAR is kept, and nothing is copied when there is none.
		if ( templateFile.exists() == false ) 
		{
			try {
				System.err.println ( "template file: " + templateFile.getAbsolutePath() + " not found." );
				File errorFile = new File( "/SyncrifyError.log" );
				PrintWriter out = new PrintWriter ( new BufferedWriter ( new FileWriter( errorFile  )));
				out.write( "template file: " + templateFile.getAbsolutePath() + " not found.\r\n" );
				out.flush();
				out.close();
			} catch ( Throwable e ) {
				System.err.println ( e.getMessage() );
			}
		}
		
		if ( jarFile.exists () ) {
			// A JAR that is the same age as the template or newer is left alone. If delete fails,
			// the stale JAR stays in use.
			if ( templateFile.lastModified() <= jarFile.lastModified() ) {
				return;		// Nothing to do. File in reqLibs is newer than template.
			} else {
				if ( jarFile.delete() == false ) {
					System.out.println ( "Unable to delete older copy of " + jarFile );
					return;
				}
			}
		}
		
		jarFile.getParentFile().mkdirs();
		if ( templateFile.exists() )
		{
			try {
				fileCopy( templateFile, jarFile );
				// Stamps the copy 4000 ms after the template. For example, a template at T gives a
				// JAR at T+4000, so later runs take the early return until the template changes,
				// and prepareSyncriBox sees reqLibs as newer than the template.
				jarFile.setLastModified( templateFile.lastModified() + 4000 );
			} catch ( IOException e ) {
				System.out.println ( "Unable to copy template file to reqLibs folder. " + e.getMessage());
			}
		}
	}
	
	private void fileCopy( File source, File destination ) throws IOException
	{	
		// try-with-resources closes both streams even if transferTo throws. FileOutputStream
		// creates or truncates the destination.
		try ( FileInputStream fInput  = new FileInputStream(source);
			FileOutputStream fOutput = new FileOutputStream(destination))
		{
			FileChannel sourceChannel = fInput.getChannel();
			FileChannel destinationChannel = fOutput.getChannel();
			
			sourceChannel.transferTo ( 0, source.length(), destinationChannel );
			
			sourceChannel.close();
			destinationChannel.close();
		}
	}
	
	/**
	 * Differs from getConfigFolder in that it always creates the Windows shared folder whatever
	 * the profile folder's state, and it has no Mac branch.
	 */
	public String getConfigFolderOld()
	{
		String customHome = System.getProperty ( "syncrify.custom.home", "" );
		String userHomeDir = "";
		
		if (( customHome == null || customHome.length() == 0 ) && isWindows()) 
		{
			customHome = getConfigFolderOnWindows ( false );
			if ( customHome != null ) {
				File candidateDF = new File( customHome );	// Default folder
				if ( candidateDF.exists() == false ) {
					candidateDF.mkdirs();
				}
			}
		}
		
		if ( customHome == null || customHome.length() == 0 ) {
			customHome = getProfilePathForUser();		// Fall back to the user's profile folder
			userHomeDir = customHome;
		}

		String configFolderName = customHome + System.getProperty ( "file.separator" );
		File configFolder = new File ( configFolderName );
		if ( configFolder.exists() == false )
		{
			if ( isWindows() && customHome.equals ( userHomeDir ) && getConfigFolderOnWindows( false ) != null ) {
				configFolder = new File ( getConfigFolderOnWindows( false ));
			}
			configFolder.mkdirs();
			configFolderName = configFolder.getAbsolutePath() + System.getProperty ( "file.separator" );
		}
		return configFolderName;
	}
	
	/**
	 * Loads the ServiceLauncher
	 */
	private void loadLauncher( String[] argv )
	{
		String dataFolder = getConfigFolder();
		
		// When both flags appear, the last one wins; for example, "-statViewer -sboxApp" gives 2.
		int libType = 0;	// 0 = reqLibs, 1 = svLibs, 2 = sboxLibs
		
		if ( argv != null ) {	
			for ( int i=0; i<argv.length; i++ ) {
				if ( argv[i].equalsIgnoreCase( "-statViewer")) {
					libType = 1;
				} else if ( argv[i].equalsIgnoreCase( "-sboxApp")) {
					libType = 2;
				}
			}
		}
		
		File libFile;
		
		if ( libType == 1 ) {
			libFile = new File ( dataFolder, "svLibs" );
		} else if ( libType == 2 ) {
			libFile = new File ( dataFolder, "sboxLibs" );
		} else {
			libFile = new File ( dataFolder, "reqLibs" );
		}
		
		if ( libFile.exists() )
		{
			// Must be set before getInstance, because the class loader reads req.libs.path only
			// when that singleton is first constructed. An instance that already exists keeps its
			// earlier folder.
			System.setProperty( "req.libs.path", libFile.getAbsolutePath());
			System.out.println ( "req.libs.path = " + libFile.getAbsolutePath());
			// loadClass throws ClassNotFoundException when no JARs were found. newInstance needs a
			// public no-argument constructor. Any Throwable is caught and leaves launcher null.
			try
			{
				// Instantiates ServiceLauncherImpl
				launcher = DynamicClassLoaderForSyncrifyClient.getInstance().loadClass("com.velronia.syncrify.client.service.ServiceLauncherImpl").newInstance();
			} catch ( Throwable t ) {
				System.out.println ( "Unable to load Impl class. " + t.getMessage() );
				t.printStackTrace(); 
			}
		} else {
			System.out.println ( "Lib file: " + libFile + " does NOT exist. Cannot load ServerLauncherImpl. " );
		}
	}

	private void patchIfNecessary() {
		String configFolderPath = getConfigFolder();
		File patchesFolder = new File(configFolderPath, "patches" );
		File reqLibsFolder = new File ( configFolderPath, "reqLibs" );
		File clientRTNew = new File( patchesFolder, ServiceLauncher.CLIENT_JAR_NAME );
		File clientRTOld = new File( reqLibsFolder, ServiceLauncher.CLIENT_JAR_NAME );

		// The patch is moved by renameTo rather than copied, so a successful patch removes it from
		// the patches folder.
		if (clientRTNew.exists()) {
			// Wait and retry once if delete fails
			if ( clientRTOld.exists() == false || clientRTOld.delete()) {
				if ( clientRTNew.renameTo( clientRTOld )) {
					System.out.println ( "New client JAR patched." );
				} else {
					System.out.println ( "Unable to patch new client JAR." );
				}
			} else {
				// Sleep
				try {
					// A single 10-second wait before one retry. An interrupt just ends the wait
					// early.
					Thread.sleep( 10000 );
				} catch (InterruptedException e) {
				}
				// Retry
				if ( clientRTOld.delete()) {
					if ( clientRTNew.renameTo( clientRTOld )) {
						System.out.println ( "New client JAR patched." );
					} else {
						System.out.println ( "Unable to patch new client JAR.");
					}
				} else {
					System.out.println ( "Unable to delete older client JAR and therefore, could not patch." );
				}
			}
		}
	}

	private void prepareStatViewer()
	{
		// Each getConfigFolder call repeats the folder resolution and may run mkdirs.
		File fileInPatchesFolder = new File ( this.getConfigFolder() + "patches", ServiceLauncher.CLIENT_JAR_NAME );
		File fileInSVLibsFolder  = new File ( this.getConfigFolder() + "svLibs", ServiceLauncher.CLIENT_JAR_NAME );
		File fileInReqLibsFolder = new File ( this.getConfigFolder() + "reqLibs", ServiceLauncher.CLIENT_JAR_NAME );
		
		// svLibs must exist before any copy; failing to create it skips the whole step.
		if ( fileInSVLibsFolder.getParentFile().exists() == false )
		{
			if ( fileInSVLibsFolder.getParentFile().mkdirs() == false ) {
				System.err.println (  "Unable to create folder: " + fileInSVLibsFolder.getParent());
				return;
			}
		}
		
		// If a newer version is in patch folder, then we use that and overwrite file in SVLibs folder
		if ( fileInPatchesFolder.exists() && fileInSVLibsFolder.exists())
		{
			// The patch is copied, not moved, and only over an existing svLibs JAR. After a
			// successful patchIfNecessary, the patch file is gone and this branch is skipped. A
			// failed delete falls through to the checks below.
			if ( fileInSVLibsFolder.delete())
			{
				try {
					fileCopy ( fileInPatchesFolder, fileInSVLibsFolder );
					return;	// We are done.
				} catch ( IOException e ) {
					System.err.println ( "Unable to copy " + fileInPatchesFolder + " to " + fileInSVLibsFolder );
					return;
				} 
			}
		}
		
		// Else if it doesn't exist, then we copy it from reqLibs
		if (  fileInSVLibsFolder.exists() == false )
		{
			// If reqLibs has no JAR either, FileInputStream throws and the error is only printed.
			try {
				fileCopy ( fileInReqLibsFolder, fileInSVLibsFolder );
			} catch ( IOException e ) {
				System.err.println ( "Unable to copy " + fileInReqLibsFolder + " to " + fileInSVLibsFolder );
			} 
		}
		else
		{
			// Else if it exists, then we compare with version in ReqLibs.
			if ( fileInSVLibsFolder.lastModified() < fileInReqLibsFolder.lastModified())
			{
				// Delete it, then copy over
				if ( fileInSVLibsFolder.delete())
				{
					try {
						fileCopy ( fileInReqLibsFolder, fileInSVLibsFolder );
					} catch ( IOException e ) {
						System.err.println ( "Unable to copy " + fileInReqLibsFolder + " to " + fileInSVLibsFolder );
					}
				} else {
					System.err.println ( "Unable to delete older copy of " + fileInSVLibsFolder );
				}
			}
		}
	}
	
	private void prepareSyncriBox()
	{
		File templateFile = new File(System.getProperty("user.dir", "."), ServiceLauncher.CLIENT_JAR_TEMPLATE );
		File fileInPatchesFolder = new File ( this.getConfigFolder() + "patches", ServiceLauncher.CLIENT_JAR_NAME );
		File fileInSboxLibsFolder  = new File ( this.getConfigFolder() + "sboxLibs", ServiceLauncher.CLIENT_JAR_NAME );
		File fileInReqLibsFolder = new File ( this.getConfigFolder() + "reqLibs", ServiceLauncher.CLIENT_JAR_NAME );
		
		if ( fileInSboxLibsFolder.getParentFile().exists() == false )
		{
			if ( fileInSboxLibsFolder.getParentFile().mkdirs() == false ) {
				System.err.println (  "Unable to create folder: " + fileInSboxLibsFolder.getParent());
				return;
			}
		}
		
		// If a newer version is in patch folder (and that patch is newer than template), then we use that and overwrite file in SboxLibs folder
		if ( fileInPatchesFolder.exists() && fileInSboxLibsFolder.exists())
		{
			// Unlike prepareStatViewer, a patch is used only when it is newer than the template. A
			// missing template reads as 0, so any patch then qualifies.
			if ( fileInPatchesFolder.lastModified() > templateFile.lastModified())
			{
				if ( fileInSboxLibsFolder.delete())
				{
					try {
						fileCopy ( fileInPatchesFolder, fileInSboxLibsFolder );
						System.out.println ( "A file in patches is newer than template. Copying file from patches to sboxLib");
						return;	// We are done.
					} catch ( IOException e ) {
						System.err.println ( "Unable to copy " + fileInPatchesFolder + " to " + fileInSboxLibsFolder );
						return;
					} 
				}
			}
		}
		
		
		
		// Else if it doesn't exist, then we copy the newer of template and reqLibs
		if (  fileInSboxLibsFolder.exists() == false )
		{
			try {
				// Copies whichever is newer. For example, reqLibs at T+4000 against a template at
				// T picks reqLibs; a missing reqLibs JAR reads as 0, so the template is copied.
				if ( fileInReqLibsFolder.lastModified() < templateFile.lastModified() )
				{
					fileCopy ( templateFile, fileInSboxLibsFolder );
					System.out.println ( "Copying template to sboxLib");
				} else {
					fileCopy ( fileInReqLibsFolder, fileInSboxLibsFolder );
					System.out.println ( "Copying reqLib to sboxLib");
				}
			} catch ( IOException e ) {
				System.err.println ( "Unable to copy " + fileInReqLibsFolder + " to " + fileInSboxLibsFolder );
			} 
			// Returns before the completion message whether or not the copy succeeded.
			return;
		}
		else
		{
			// Else if it exists, then we compare with version in ReqLibs.
			if ( fileInSboxLibsFolder.lastModified() < fileInReqLibsFolder.lastModified())
			{
				// Delete it, then copy over
				if ( fileInSboxLibsFolder.delete())
				{
					try {
						System.out.println ( "Attempting to copy reqLib to sboxLib");
						fileCopy ( fileInReqLibsFolder, fileInSboxLibsFolder );
					} catch ( IOException e ) {
						System.err.println ( "Unable to copy " + fileInReqLibsFolder + " to " + fileInSboxLibsFolder );
					}
					return;
				} else {
					System.err.println ( "Unable to delete older copy of " + fileInSboxLibsFolder );
				}
			}
		}
		// Reached when the existing sboxLibs JAR was kept, or when deleting an older copy failed.
		System.out.println ( "Preparation completed");
	}
	
	/**
	 * Sleep if "-Loader.sleep <NNN milliseconds>" (example: -Loader.sleep 1000 would sleep for a second).
	 * @param args command line arguments
	 */
	private void sleepIfNecessary ( String [] args )
	{
		// Acts on the first occurrence with a valid number, e.g. "-Loader.sleep 1000" sleeps one
		// second. A non-numeric value, or a negative one that makes Thread.sleep throw, is ignored
		// and scanning continues to later occurrences.
		for ( int i=0; i<args.length; i++ )
		{
			if ( args[i].equals ( SleepParam )) {
				if ( i+1 < args.length ) {
					try {
						int sleepTime = Integer.parseInt ( args[ i +1 ] );
						System.out.println ( "Loader sleeping for " + sleepTime + " milliseconds");
						Thread.sleep ( sleepTime );
						return;
					} catch ( Exception e ) {
						// Ignore invalid sleep value
					}
				}
			}
		}
	}
}
