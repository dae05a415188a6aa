package cn.com.ixvivo.campus.chat;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.util.SmileyParser;

import java.util.ArrayList;

/**
 * The chat's input area with its smiley panel (face_grid), opened and closed by btn_face. A tapped
 * smiley goes into chat_send_message as ":name:", the code SmileyParser draws.
 */
public class FaceRelativeLayout extends RelativeLayout {
	private GridView mFaceView;
	private EditText mEditText;
	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayList<Integer> mIcons = new ArrayList<Integer>();

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFaceView = (GridView) findViewById(R.id.face_grid);
		mEditText = (EditText) findViewById(R.id.chat_send_message);
		Resources res = getResources();
		for (String name : res.getStringArray(R.array.smiley_name_en)) {
			int id = res.getIdentifier(name, "drawable", getContext().getPackageName());
			if (id != 0) {
				mNames.add(name);
				mIcons.add(id);
			}
		}
		mFaceView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return mIcons.size();
			}

			public Object getItem(int position) {
				return mNames.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView icon = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
				icon.setImageResource(mIcons.get(position));
				return icon;
			}
		});
		mFaceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SmileyParser.init(getContext());
				CharSequence smiley = SmileyParser.getInstance().addSmileySpans(":" + mNames.get(position) + ":", 20, 20);
				mEditText.getText().insert(mEditText.getSelectionStart(), smiley);
			}
		});
		findViewById(R.id.btn_face).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFaceView.getVisibility() == View.VISIBLE) {
					hideFaceView();
				} else {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					mFaceView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void hideFaceView() {
		mFaceView.setVisibility(View.GONE);
	}
}
