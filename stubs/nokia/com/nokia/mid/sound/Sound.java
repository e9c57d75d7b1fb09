/*
 * Stand-in for the Nokia UI API's Sound: there is no speaker to drive on MicroEmulator, so a
 * Sound only keeps its state (playing from play until stop) and each call prints one line.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	private static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private static int count = 0;

	private int id;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type)
	{
		id = count++;
		System.out.println("Sound " + id + ": " + data.length + " bytes of type " + type);
	}

	public void setGain(int gain)
	{
		System.out.println("Sound " + id + ": gain " + gain);
	}

	public int getState()
	{
		return state;
	}

	public void play(int loop)
	{
		// Stays playing until stop, whatever the loop count.
		state = SOUND_PLAYING;
		System.out.println("Sound " + id + ": play, loop " + loop);
	}

	public void stop()
	{
		state = SOUND_STOPPED;
		System.out.println("Sound " + id + ": stop");
	}
}
