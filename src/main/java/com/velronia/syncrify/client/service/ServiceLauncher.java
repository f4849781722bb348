package com.velronia.syncrify.client.service;

/**
 * Entry points of the Syncrify client. ServiceLauncherImpl implements it in the
 * client JAR, which Loader loads from the chosen libs folder.
 */
public interface ServiceLauncher
{
	/**
	 * File name of the client JAR template, looked up in the working directory.
	 */
	public static final String CLIENT_JAR_TEMPLATE = "SyncrifyClient.template";

	/**
	 * File name of the client JAR in the reqLibs, svLibs, sboxLibs and patches folders.
	 */
	public static final String CLIENT_JAR_NAME = "SyncrifyClient.jar";

	public void runInteractively ( String[] args );

	/**
	 * Loader.start and the -simulateService flag call this; Loader.stop then calls stopService on
	 * the same launcher.
	 */
	public void startService();

	public void stopService();
}
