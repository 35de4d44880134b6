package com.galretia.userinterface.uimain;

/**
 * State of the player buttons shared by all the tool bars.
 */
public final class PlayerActiveAction {
	private boolean playing = false;
	private boolean paused = false;
	private boolean playEnabled = false;

	public PlayerActiveAction() {
		super();
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPlayEnabled() {
		return playEnabled;
	}

	public void setPlayEnabled(boolean playEnabled) {
		this.playEnabled = playEnabled;
	}

	/**
	 * Pause is possible while a media plays.
	 */
	public boolean isPauseEnabled() {
		return playing && !paused;
	}

	/**
	 * Stop is possible while a media plays or is paused.
	 */
	public boolean isStopEnabled() {
		return playing || paused;
	}
}
