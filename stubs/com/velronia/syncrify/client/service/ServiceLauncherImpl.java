/*
 * Stand-in for the client JAR: the real ServiceLauncherImpl is the Syncrify client
 * program itself. This one only prints what the loader asks of it and the JAR it was
 * loaded from, so a run shows which libs folder served it.
 */
package com.velronia.syncrify.client.service;

import java.util.Arrays;

public class ServiceLauncherImpl implements ServiceLauncher
{
	private String loadedFrom()
	{
		return getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
	}

	public void runInteractively ( String[] args )
	{
		System.out.println ( "Client runInteractively " + Arrays.toString ( args ) + " from " + loadedFrom());
	}

	public void startService()
	{
		System.out.println ( "Client startService from " + loadedFrom());
	}

	public void stopService()
	{
		System.out.println ( "Client stopService from " + loadedFrom());
	}
}
