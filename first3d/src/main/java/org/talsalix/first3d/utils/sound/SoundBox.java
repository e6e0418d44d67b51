package org.talsalix.first3d.utils.sound;

import java.net.URL;

import javax.media.j3d.BackgroundSound;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.MediaContainer;
import javax.media.j3d.Sound;

import org.talsalix.first3d.Options;

/**
 * Plays the music and the sound effects of the game as Java 3D sounds. Nothing here throws: a
 * sound that cannot be loaded or played is only printed, and without an audio device Java 3D
 * stays silent.
 */
public class SoundBox {
	/**
	 * Created on the first getInstance call. The lock keeps two threads from each creating one.
	 */
	private static SoundBox instance;

	/**
	 * A field stays null when its file is missing or fails to load; addSound and play then skip
	 * that sound.
	 */
	private MediaContainer musicMedia, chocMedia, canailleMedia, coupEpeeMedia, dragonScreamingMedia, piqureMedia;
	private BackgroundSound music, choc, canaille, coupEpee, dragonScreaming, piqure;
	/**
	 * The bump sound is asked for on every tick while the player is blocked, so it is not started
	 * again until this many milliseconds have passed.
	 */
	private static final long CHOC_DURATION = 500;
	/**
	 * Starts at 0, so the first bump always plays.
	 */
	private long lastChocTime;

	public static synchronized SoundBox getInstance() {
		if (instance == null) {
			instance = new SoundBox();
		}
		return instance;
	}

	/**
	 * Loads the sound files.
	 */
	public void init(Options options) {
		// A missing file is only printed. Its sound is then never added to the scene and never
		// plays.
		musicMedia = load("/music.wav");
		chocMedia = load("/choc.wav");
		canailleMedia = load("/canaille.wav");
		coupEpeeMedia = load("/coupEpee.wav");
		dragonScreamingMedia = load("/dragonScreaming.wav");
		piqureMedia = load("/piqure.wav");
	}

	/**
	 * Adds the sounds to the scene, before it is live. The music loops from the start only when
	 * it was chosen.
	 */
	public void setSounds(BranchGroup root, Bounds bounds, boolean isMusicOn) {
		try {
			BranchGroup sounds = new BranchGroup();
			// The music loops without end. It is enabled, and so plays, only when isMusicOn is
			// true.
			music = addSound(sounds, musicMedia, bounds, Sound.INFINITE_LOOPS, isMusicOn);
			choc = addSound(sounds, chocMedia, bounds, 0, false);
			canaille = addSound(sounds, canailleMedia, bounds, 0, false);
			coupEpee = addSound(sounds, coupEpeeMedia, bounds, 0, false);
			dragonScreaming = addSound(sounds, dragonScreamingMedia, bounds, 0, false);
			piqure = addSound(sounds, piqureMedia, bounds, 0, false);
			root.addChild(sounds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so the time check and the update of lastChocTime happen together. Example: a
	 * call 300 ms after the last bump is dropped; one 500 ms after it plays.
	 */
	public synchronized void playChoc() {
		long now = System.currentTimeMillis();
		if (now - lastChocTime >= CHOC_DURATION) {
			lastChocTime = now;
			play(choc);
		}
	}

	public void playCanaille() {
		play(canaille);
	}

	public void playCoupEpee() {
		play(coupEpee);
	}

	public void playDragonScreaming() {
		play(dragonScreaming);
	}

	public void playPiqure() {
		play(piqure);
	}

	private MediaContainer load(String fileName) {
		try {
			URL url = getClass().getResource(fileName);
			if (url == null) {
				System.out.println("Sound not found: " + fileName);
				return null;
			}
			return new MediaContainer(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private BackgroundSound addSound(BranchGroup group, MediaContainer media, Bounds bounds, int loop, boolean enable) {
		if (media == null) {
			return null;
		}
		BackgroundSound sound = new BackgroundSound(media, 1.0f);
		// Capabilities must be set before the group is live; play calls setEnable on the live
		// sound and needs them.
		sound.setCapability(Sound.ALLOW_ENABLE_WRITE);
		sound.setCapability(Sound.ALLOW_ENABLE_READ);
		sound.setLoop(loop);
		sound.setSchedulingBounds(bounds);
		sound.setEnable(enable);
		group.addChild(sound);
		return sound;
	}

	/**
	 * Starts a one-shot sound from its beginning.
	 */
	private void play(BackgroundSound sound) {
		try {
			if (sound != null) {
				// Enabling an already enabled sound changes nothing, so it is switched off first
				// to make it start again.
				sound.setEnable(false);
				sound.setEnable(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
