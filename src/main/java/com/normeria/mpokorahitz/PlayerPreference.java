package com.normeria.mpokorahitz;

/**
 * How the player gets a track's audio.
 */
public enum PlayerPreference {
	STREAM
}
