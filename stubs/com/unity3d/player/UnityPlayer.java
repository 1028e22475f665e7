// Stand-in for Unity's UnityPlayer: prints each message.
package com.unity3d.player;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Unity calls the method instead; tests read this text.
		System.out.println(gameObject + "." + method + ": " + message);
	}

}
