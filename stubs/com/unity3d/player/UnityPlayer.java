// Stand-in for Unity's UnityPlayer, the host that loads this plug-in. It is not the real class:
// it holds only the field the plug-in reads, set by whoever plays Unity's part (the example, the
// tests). It is compiled with the code and left out of the jar; Unity brings the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
