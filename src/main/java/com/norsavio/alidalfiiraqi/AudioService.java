package com.norsavio.alidalfiiraqi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service: the screens bind to it through a ServiceBinder and start it with its actions.
 */
public class AudioService extends Service {

	public enum PlayerState {
		Preparing, Stopped, Playing, Paused
	}

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	private PlayerState playerState = PlayerState.Stopped;

	public PlayerState getPlayerState() {
		return playerState;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
