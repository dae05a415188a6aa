// Stand-in for the Umeng feedback SDK's screen (outside library): an EditText and a send Button built in code;
// what the user sends is kept in memory (getSentFeedback) instead of going to the maker's server.
package com.umeng.fb;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class FeedbackActivity extends Activity {
	private static final List<String> sent = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(this);
		input.setHint("意见反馈");
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString();
				if (text.trim().length() > 0) {
					synchronized (sent) {
						sent.add(text);
					}
					input.setText("");
				}
			}
		});
		layout.addView(input);
		layout.addView(send);
		setContentView(layout);
	}

	public static List<String> getSentFeedback() {
		synchronized (sent) {
			return new ArrayList<String>(sent);
		}
	}
}
