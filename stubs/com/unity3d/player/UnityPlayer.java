// A plain stand-in for Unity's UnityPlayer class, which the Unity engine supplies in a real build.
// It holds only what the plug-in calls, and shows each message as the engine would receive it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;
	/** Every message sent, as "gameObject.method(message)"; read by the tests. */
	public static final List<String> messages = new ArrayList<String>();

	/**
	 * Here the message is only printed and recorded; in Unity this call delivers it to the named
	 * method of that GameObject in the running scene.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}
}
