// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's tone player is a
// device, so this one plays nothing.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void release() {
	}
}
