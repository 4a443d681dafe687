package com.peldenia.ddtank.GooglePlay;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The base of the game's billing helper. It is not an Android Activity: the game's activity sets
 * _gameActivity when it starts, and forwards its lifecycle to onResume, onPause and onDestroy.
 */
public class BaseActivity {
	public static Activity _gameActivity = null;

	private ProgressDialog mLoading = null;

	public void showLoading() {
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
				public void run() {
					if (mLoading == null) {
						mLoading = ProgressDialog.show(_gameActivity, null, "Loading...", true, false);
					}
				}
		});
	}

	public void hideLoading() {
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
				public void run() {
					if (mLoading != null) {
						mLoading.dismiss();
						mLoading = null;
					}
				}
		});
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
