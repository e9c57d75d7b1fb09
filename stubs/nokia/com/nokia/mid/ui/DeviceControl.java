/*
 * Stand-in for the Nokia UI API's DeviceControl: there is no backlight or vibrator to drive on
 * MicroEmulator, so each call prints one line saying what the game asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
		System.out.println("DeviceControl: lights " + num + " at " + level);
	}

	public static void startVibra(int freq, long duration)
	{
		// No range checks here, unlike Nokia's.
		System.out.println("DeviceControl: vibrate " + duration + " ms at " + freq);
	}
}
