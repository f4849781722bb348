package com.velronia.syncrify.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The class loader is a singleton fixed on first use; the build runs this class in a JVM of its own.
 */
public class DynamicClassLoaderForSyncrifyClientTest
{
	private static final String IMPL = "com.velronia.syncrify.client.service.ServiceLauncherImpl";

	@Test
	public void resetLoadsTheJarsNowInTheFolderAndCountsThemOnce ( @TempDir Path libs ) throws Exception
	{
		// Set before getInstance, since the singleton loader is fixed on first use; the folder is
		// still empty here.
		System.setProperty ( "req.libs.path", libs.toString());
		DynamicClassLoaderForSyncrifyClient loader = DynamicClassLoaderForSyncrifyClient.getInstance();
		ClassNotFoundException notFound = assertThrows ( ClassNotFoundException.class, () -> loader.loadClass ( IMPL ));
		assertTrue ( notFound.getMessage().contains ( IMPL ));

		// The build leaves the client template in the tests' working directory
		File jar = libs.resolve ( ServiceLauncher.CLIENT_JAR_NAME ).toFile();
		Files.copy ( new File ( ServiceLauncher.CLIENT_JAR_TEMPLATE ).toPath(), jar.toPath());
		// reset rescans the folder, so the JAR copied after the failed lookup is now found.
		loader.reset();
		assertEquals ( jar.toURI().toURL(), loader.loadClass ( IMPL ).getProtectionDomain().getCodeSource().getLocation());
		assertEquals ( 1, loader.getDynamicJarCount());
		// A second reset over the same folder must not count the JAR again.
		loader.reset();
		assertEquals ( 1, loader.getDynamicJarCount());
	}
}
