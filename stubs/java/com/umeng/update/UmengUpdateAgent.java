// Stand-in for the Umeng update SDK (outside library): the update check is a no-op here.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
