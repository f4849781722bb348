/*
 * Drives Loader the way users and service wrappers do and checks which libs folder the stub client
 * was loaded from, read from the line the stub prints. Most tests call start(), which runs
 * Loader's main in a child JVM whose working directory comes from workDir() and whose config
 * folder is the per-test temp "config" folder. File times are set around TEMPLATE_TIME, so each
 * expected copy or replacement is stated as a fixed offset from it. The service-wrapper and
 * config-folder tests call Loader in this JVM, and they set system properties that later tests in
 * this JVM will see.
 */
package com.velronia.syncrify.client.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Starts the loader as a user does, each start in a JVM of its own (Loader is a singleton), with a
 * fresh config folder and a working directory holding the client template that the build makes.
 * Only the service test runs Loader in this JVM, as a service wrapper does.
 */
public class LoaderTest
{
	private static final File TEMPLATE = new File ( ServiceLauncher.CLIENT_JAR_TEMPLATE );
	/**
	 * Fixed stamp for the template copy in each working directory; a copy made from that template
	 * is expected at TEMPLATE_TIME + 4000, which is 1700000004000.
	 */
	private static final long TEMPLATE_TIME = 1700000000000L;

	@TempDir
	Path temp;

	private File config()
	{
		return temp.resolve ( "config" ).toFile();
	}

	private File lib ( String folder )
	{
		return new File ( new File ( config(), folder ), ServiceLauncher.CLIENT_JAR_NAME );
	}

	private File workDir() throws Exception
	{
		File dir = temp.resolve ( "work" ).toFile();
		File template = new File ( dir, ServiceLauncher.CLIENT_JAR_TEMPLATE );
		// mkdirs is true only when it made the folder, so the template is copied and stamped once
		// per test, and a later call returns the same folder unchanged.
		if ( dir.mkdirs())
		{
			Files.copy ( TEMPLATE.toPath(), template.toPath());
			template.setLastModified ( TEMPLATE_TIME );
		}
		return dir;
	}

	/**
	 * Runs the loader's main in a child JVM and returns what it printed.
	 */
	private String start ( File workDir, String... args ) throws Exception
	{
		// Uses the running JVM's java binary, the folder or JAR that holds Loader's class as the
		// classpath, and the custom home so the child never touches the user's profile.
		List<String> command = new ArrayList<String>( List.of (
				new File ( System.getProperty ( "java.home" ), "bin" + File.separator + "java" ).getPath(),
				"-cp", new File ( Loader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				"-Dsyncrify.custom.home=" + config(), Loader.class.getName()));
		command.addAll ( List.of ( args ));
		// Stderr is merged into stdout, and all output is read before waitFor, so the child cannot
		// block on a full pipe.
		Process process = new ProcessBuilder ( command ).directory ( workDir ).redirectErrorStream ( true ).start();
		String output = new String ( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		// A non-zero exit fails the test and shows the child's output as the message.
		assertEquals ( 0, process.waitFor(), output );
		return output;
	}

	@Test
	public void configFolderIsCustomHomeElseProfileFolder()
	{
		File custom = temp.resolve ( "custom" ).toFile();
		System.setProperty ( "syncrify.custom.home", custom.getPath());
		assertEquals ( custom.getPath() + File.separator, Loader.getConfigFolder());
		System.clearProperty ( "syncrify.custom.home" );

		String userHome = System.getProperty ( "user.home" );
		String osName = System.getProperty ( "os.name" );
		// Points user.home at temp so the .syncrify folder Loader makes lands there; the finally
		// block puts both properties back for later tests.
		System.setProperty ( "user.home", temp.toString());
		try {
			assertEquals ( temp.resolve ( ".syncrify" ) + File.separator, Loader.getConfigFolder());
			assertTrue ( temp.resolve ( ".syncrify" ).toFile().isDirectory());

			// Windows without ALLUSERSPROFILE makes and uses the profile folder
			System.setProperty ( "os.name", "Windows 10" );
			System.setProperty ( "user.home", temp.resolve ( "windows" ).toString());
			assertEquals ( temp.resolve ( "windows/.syncrify" ) + File.separator, Loader.getConfigFolder());
			assertTrue ( temp.resolve ( "windows/.syncrify" ).toFile().isDirectory());
		} finally {
			System.setProperty ( "user.home", userHome );
			System.setProperty ( "os.name", osName );
		}
	}

	@Test
	public void interactiveStartCopiesTemplateAndRunsClientFromReqLibs() throws Exception
	{
		String output = start ( workDir(), "one", "two" );
		assertTrue ( output.contains ( "Client runInteractively [one, two] from " + lib ( "reqLibs" )), output );
		// The template is stamped TEMPLATE_TIME, and the copy in reqLibs is expected 4000 ms later
		// than that.
		assertEquals ( TEMPLATE_TIME + 4000, lib ( "reqLibs" ).lastModified());
		assertTrue ( lib ( "svLibs" ).isFile());
	}

	@Test
	public void simulateServiceStartsTheService() throws Exception
	{
		String output = start ( workDir(), "-simulateService" );
		// (?s) lets .* span lines, and \R+ allows one or more line breaks between the two
		// messages.
		assertTrue ( output.matches ( "(?s).*Simulating service\\.\\.\\.\\R+Client startService from .*" ), output );
	}

	@Test
	public void serviceWrapperStartsAndStopsOneLauncher()
	{
		// Finds the template in the tests' working directory, as the README's start does
		System.setProperty ( "syncrify.custom.home", config().getPath());
		// Captures Loader's printing here; the finally block restores System.out even if start or
		// stop throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut ( new PrintStream ( printed, true ));
		try {
			Loader.start ( new String[0] );
			Loader.stop ( new String[0] );
		} finally {
			System.setOut ( out );
		}
		String output = printed.toString();
		int started = output.indexOf ( "Client startService from " + lib ( "reqLibs" ));
		assertTrue ( started >= 0 && output.indexOf ( "Client stopService from " + lib ( "reqLibs" )) > started, output );
		// The first and last index are equal only when "req.libs.path" is printed at most once.
		assertEquals ( output.indexOf ( "req.libs.path" ), output.lastIndexOf ( "req.libs.path" ), output );
	}

	@ParameterizedTest
	@CsvSource ( { "-statViewer, svLibs", "-sboxApp, sboxLibs" } )
	public void variationRunsFromItsFolderRefreshedFromReqLibs ( String flag, String folder ) throws Exception
	{
		File work = workDir();
		assertTrue ( start ( work, flag ).contains ( "Client runInteractively [" + flag + "] from " + lib ( folder )));

		// A broken copy older than the reqLibs copy is replaced
		Files.write ( lib ( folder ).toPath(), new byte[] { 1 });
		// After the first start the reqLibs copy is stamped TEMPLATE_TIME + 4000, so this broken
		// copy is 4000 ms older.
		lib ( folder ).setLastModified ( TEMPLATE_TIME );
		String output = start ( work, flag );
		assertTrue ( output.contains ( "Client runInteractively [" + flag + "] from " + lib ( folder )), output );
		assertArrayEquals ( Files.readAllBytes ( lib ( "reqLibs" ).toPath()), Files.readAllBytes ( lib ( folder ).toPath()));
	}

	@Test
	public void patchReplacesReqLibsCopy() throws Exception
	{
		File patch = new File ( new File ( config(), "patches" ), ServiceLauncher.CLIENT_JAR_NAME );
		patch.getParentFile().mkdirs();
		Files.copy ( TEMPLATE.toPath(), patch.toPath());
		// Stamped 60000 ms before the template, so the test shows a patch wins over a newer
		// template and its own time is kept on the reqLibs copy.
		patch.setLastModified ( TEMPLATE_TIME - 60000 );
		String output = start ( workDir());
		assertTrue ( output.contains ( "New client JAR patched." ), output );
		assertFalse ( patch.exists());
		assertEquals ( TEMPLATE_TIME - 60000, lib ( "reqLibs" ).lastModified());
		assertTrue ( output.contains ( "Client runInteractively [] from " + lib ( "reqLibs" )), output );
	}

	@Test
	public void newerTemplateReplacesCopyAndMissingOneIsReported() throws Exception
	{
		File copy = lib ( "reqLibs" );
		copy.getParentFile().mkdirs();
		Files.write ( copy.toPath(), new byte[] { 1 });
		// 1000 ms older than the template, so the broken copy is replaced and gets the copy stamp
		// TEMPLATE_TIME + 4000.
		copy.setLastModified ( TEMPLATE_TIME - 1000 );
		assertTrue ( start ( workDir()).contains ( "Client runInteractively" ));
		assertEquals ( TEMPLATE_TIME + 4000, copy.lastModified());

		// Without the template the reqLibs copy still starts; with neither nothing does
		File noTemplate = temp.resolve ( "noTemplate" ).toFile();
		noTemplate.mkdirs();
		String output = start ( noTemplate );
		assertTrue ( output.contains ( "template file: " + new File ( noTemplate, ServiceLauncher.CLIENT_JAR_TEMPLATE ) + " not found." ), output );
		assertTrue ( output.contains ( "Client runInteractively" ), output );
		// With no template and no reqLibs copy, Loader has no JAR to load.
		copy.delete();
		assertTrue ( start ( noTemplate ).contains ( "Unable to initialize launcher." ));
	}

	@Test
	public void sleepArgumentIsHonouredOnlyWithANumber() throws Exception
	{
		long begin = System.nanoTime();
		assertTrue ( start ( workDir(), Loader.SleepParam, "500" ).contains ( "Loader sleeping for 500 milliseconds" ));
		// 500 milliseconds is 500000000 nanoseconds, so a shorter run means the sleep was skipped.
		assertTrue ( System.nanoTime() - begin >= 500000000L );

		// A value that is not a number gives no sleep, and both words reach the client as plain
		// arguments.
		String output = start ( workDir(), Loader.SleepParam, "soon" );
		assertFalse ( output.contains ( "Loader sleeping" ), output );
		assertTrue ( output.contains ( "Client runInteractively [-Loader.sleep, soon] from " ), output );
	}
}
