/*
 * Keeps an 18-slot table of sounds loaded from a storage pack and plays them through Android
 * MediaPlayer, with a single sound tracked as current. Static state ties it together: current and
 * its priority decide whether a new play may interrupt, lastTime throttles back-to-back plays, and
 * music with musicFlags describes the background music. Each updateSound call restarts or replaces
 * the music and stops the current sound when a fade-out was requested. Playback picks an app raw
 * resource from the sound's pack id, and the loaded bytes only mark the sound as available.
 */
package Mega.Builder;

import android.media.MediaPlayer;

import java.io.IOException;

final class Sound implements MediaPlayer.OnCompletionListener
{
	static final int TYPE_AMR = 0;
	static final int TYPE_MIDI = 1;
	static final int TYPE_TONE = 2;
	static final int TYPE_WAV = 3;
	private final static int [] MIN_VOLUME = { 30, 10, 10, 10 };
	private final static int [] MAX_VOLUME = { 100, 100, 100, 100 };
	private final static String [] CONTENT_TYPE = { "audio/amr", "audio/midi", "audio/x-tone-seq", "audio/x-wav" };
	/**
	 * This sound's player is the one stopCurrent stops; play will not interrupt it while it plays
	 * at equal or higher priority.
	 */
	private static Sound current = null;
	/**
	 * Set when unloadSound meets the playing current sound, so the unload happens in stopCurrent
	 * instead.
	 */
	private static boolean unloadCurrentWhenStopped = false;
	private static int currentVolumeLevel = 0;
	/**
	 * A positive value starts a play at volume zero; a negative value makes updateSound stop the
	 * current sound.
	 */
	private static int fadeStep = 0;
	private static long lastTime = 0;
	static Sound music = null;
	static int musicFlags = 0;
	private static Sound [] realizedSounds = null;	
	private static Sound [] sounds = null;

	private MediaPlayer player = null;
	private byte [] data = null;
	private int contentType = -1;
	private int priority = 0;
	private int usage = 0;
	private int id = 0;
	
	static
	{
		sounds = new Sound[18];
	}

	private static long musicWasLastPlaying = 0;
	
	static final int MUSIC_NO_FADE = 1;
	static final int MUSIC_REPLACE_CURRENT = 1 << 1;
	static final int MUSIC_NO_LOOP = 1 << 2;
	
	private Sound(int id, byte [] data, int contentType) throws IOException
	{
		this.data = data;
		this.contentType = contentType;
	}
	
	/**
	 * The low 16 bits of id pick the slot, and pack entry id + pakIdOffset supplies the data; an
	 * unrecognised file type leaves the slot null. The pack id is stored as the sound's id, which
	 * play maps to a raw resource.
	 */
	static void loadSound(int id, Storage pak, int pakIdOffset) throws IOException
	{
		id = id & 0xFFFF;
		int pakId = id + pakIdOffset;
		int contentType = getTypeFromStorageType(pak.getFileType(pakId));
		sounds[id] = contentType >= 0 ? new Sound(id, pak.getData(pakId), contentType) : null;
		if (sounds[id] != null)
			sounds[id].id = pakId;
	}	

	static void unloadSound(int id, boolean now)
	{
		id = id & 0xFFFF;
		if (sounds[id] == null)
			return;		

		// A sound still playing is not unloaded now; if it is current, stopCurrent unloads it
		// later. The slot is cleared either way.
		if (now || !sounds[id].isPlaying())
		{
			sounds[id].unload();
		} else
		{
			if (sounds[id] == current)
				unloadCurrentWhenStopped = true;
		}
		
		sounds[id] = null;		
	}

	static void play(int id, boolean reallocate, int fadeStep)
	{
		// The low 16 bits hold the slot; 0x00050003 plays slot 3 at priority 5.
		int index = id & 0xFFFF;
		
		// Upper 16 bits carry the priority
		if (sounds[index] != null)
			sounds[index].play(reallocate, id >>> 16, fadeStep);
	}
	
	static boolean isLoaded(int id)
	{
		id = id & 0xFFFF;
		
		return sounds[id] != null;
	}

	// Private methods
	
	private static int getTypeFromStorageType(int storageType)
	{
		return	storageType == Storage.TYPE_AMR_SOUND ? TYPE_AMR :
				storageType == Storage.TYPE_MIDI_SOUND ? TYPE_MIDI :
				storageType == Storage.TYPE_TONE_SOUND ? TYPE_TONE :
				storageType == Storage.TYPE_WAV_SOUND ? TYPE_WAV : -1;
	}
	
	private void unload()
	{
		if (this == current)
			stopCurrent();
		
		if (this == music)
			music = null;
		
		if (player != null)
			player = null;
		
		data = null;
	}
	
	private void play(boolean reallocate, int priority, int fadeStep)
	{
		if (data == null || !Storage.isOptionOn(Storage.OPTION_SOUND))
			return;		

		try
		{
			// Do not interrupt a sound of equal or higher priority that is still playing
			if ( (current != null && current.priority >= priority && current.isPlaying()) || Screen.time - lastTime < 100)
				return;

			// Plays are also refused within 100 Screen.time units of the previous accepted one;
			// this stamp starts that window.
			lastTime = Screen.time;

			Screen.watchdog = 0;
			
			this.priority = priority;
			// reallocate on the current sound makes stopCurrent release its player, forcing a
			// fresh MediaPlayer; otherwise replaying the same sound just restarts its player.
			if (this != current || reallocate)
			{
				stopCurrent();
				if (player == null)
				{
					int resId = 0;
					switch (id & 0xFFFF)
					{
						case 20:
							resId = R.raw.collapse;
							break;
						case 21:
							resId = R.raw.explosion_1;
							break;
						case 22:
							resId = R.raw.insertbrick;
							break;
						case 23:
							resId = R.raw.grenadebounce;
							break;
						case 24:
							resId = R.raw.filler;
							break;
						case 25:
							resId = R.raw.pick;
							break;
						case 26:
							resId = R.raw.electric;
							break;							
						case 27:
							resId = R.raw.crash;
							break;
						case 28:
							resId = R.raw.explosion;
							break;
						case 29:
							resId = R.raw.insertbrickcomplete;
							break;
						case 30:
							resId = R.raw.achievement_01;
							break;
						case 31:
							resId = R.raw.levelcomplete01;
							break;
						case 32:
							resId = R.raw.gameover01;
							break;
						case 35:
							resId = R.raw.title06;
							break;
						default:
							break;
					}
					
					// Pack ids with no mapped raw resource play nothing, and usage is not counted.
					if (resId == 0)
						return;
					
					player = MediaPlayer.create(Screen.theMidlet, resId);
				}
				
				current = this;
				
				if (player != null)
				{
					fade(fadeStep);
					player.start();
					if (fadeStep > 0)
						setCurrentVolume(0);
					else
						applyVolume();
				}
			} else
			{
				player.start();
			}
		} catch (Exception e)
		{
			Screen.lastIgnoredException = e;
			e.printStackTrace();
		}

		// Counted even when the try block failed with an exception, but never after an early
		// return.
		usage++;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		
	}
	
	private boolean isPlaying()
	{
		return player != null && player.isPlaying();
	}

	static boolean isAnySoundPlaying()
	{
		return current != null && current.isPlaying();
	}

	static void stopCurrent()
	{
		if (current != null)
		{
			if (current.player != null)
			{
				try
				{
					current.player.stop();
					// Waits until the player reports stopped before releasing and dropping it.
					while (current.player.isPlaying())
						Thread.yield();

					current.player.release();
					current.player = null;
				} catch (Exception e)
				{
					Screen.lastIgnoredException = e;
					e.printStackTrace();
				}
			}
			
			// current is cleared before unload, so unload's check against current does not call
			// back into stopCurrent.
			Sound c = current;
			current = null;
			
			if (unloadCurrentWhenStopped)
				c.unload();
		}
		
		unloadCurrentWhenStopped = false;
	}

	private static int getVolume()
	{
		return Storage.getOption(Storage.OPTION_VOLUME) * (MAX_VOLUME[current.contentType] - MIN_VOLUME[current.contentType]) / 8 + MIN_VOLUME[current.contentType];
	}

	static void applyVolume()
	{
	}

	static void setCurrentVolume(int volume)
	{
	}
	
	static void onPaused()
	{
		// Stamping lastTime means plays within 100 time units of the pause are refused.
		lastTime = Screen.time;
		stopCurrent();
	}
	
	static void fade(int step)
	{
		fadeStep = step;
	}
	
	static void updateSound()
	{
		updateMusic();
		
		// Update fading
		if (current != null && fadeStep < 0)
		{
			// A negative fadeStep is carried out at once: the current sound stops and fadeStep
			// resets.
			stopCurrent();
			fadeStep = 0;
		}
	}
	
	static void setMusic(int musicId, int flags)
	{
		if (musicId >= 0)
		{
			musicId = musicId & 0xFFFF;		
			music = sounds[musicId];
		}
		else
			music = null;

		musicFlags = flags;
	}
	
	private static void updateMusic()
	{
		// Start/change/stop music 
		boolean fade = (musicFlags & MUSIC_NO_FADE) == 0, currentIsPlaying = false;

		if (current != null)
		{
			currentIsPlaying = current.isPlaying();
			
			// A different playing sound gives way to the music. With fading, fadeStep becomes -5,
			// the enclosing updateSound stops the sound right after, and the music starts on the
			// next call; without fading, the music can start in this call. The flag is cleared, so
			// this happens once.
			if (currentIsPlaying && (musicFlags & MUSIC_REPLACE_CURRENT) != 0 && current != music)
			{
				if (fade)
					fade(-5);
				else
				{
					stopCurrent();
					currentIsPlaying = false;
				}
				musicFlags &= ~MUSIC_REPLACE_CURRENT;				
			}
		}

		// Music starts when nothing plays, and after finishing while still current it restarts
		// only without MUSIC_NO_LOOP. At priority 127, plays of priority 127 or less cannot
		// interrupt it.
		if (!currentIsPlaying && music != null && (music != current || (musicFlags & MUSIC_NO_LOOP) == 0))
		{
			music.play(true, 127, fade ? 5 : 0);
		}
	}
}
