package com.easemob.chatuidemo.activity;

import android.app.Activity;

/**
 * Base of the chat screens.
 */
public class BaseActivity extends Activity {
}
