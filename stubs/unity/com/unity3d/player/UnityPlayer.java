// Stand-in for Unity's engine class, which Unity hands to the plug-in at run time. It holds only
// what the plug-in reads; it is compiled for the build and left out of the packaged jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
