// A plain stand-in for Unity's UnityPlayerActivity, which the Unity engine supplies in a real build.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unity's own onCreate also creates the player view and shows it; this one only records
		// the activity.
		UnityPlayer.currentActivity = this;
	}
}
