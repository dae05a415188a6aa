/*
 * Draws the 27 index letters in equal vertical slots and maps each touch's y position to one slot.
 * On down and move it highlights the bar and shows the letter in a sibling TextView with id
 * floating_header. It also scrolls the list to the section whose object equals the letter, but
 * only when the adapter is a SectionIndexer. Up or cancel clears the highlight and hides the
 * header.
 */
package cn.com.ixvivo.campus.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;

/**
 * Letter index beside a contact list. Touching a letter moves the list to the first row of that
 * letter and shows the letter in the floating header until the finger lifts.
 */
public class Sidebar extends View {

	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private Paint paint;
	private ListView listView;
	private TextView header;

	public Sidebar(Context context) {
		super(context);
		init();
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getResources().getDimension(R.dimen.sidebar_text_size));
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets getHeight()/27 pixels, and its baseline sits at the slot's bottom less
		// half the spare space. For example, a slot of 20 and a text size of 14 give A a baseline
		// of 20 - 3 = 17.
		float height = (float) getHeight() / LETTERS.length;
		float center = getWidth() / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], center, height * (i + 1) - (height - paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundResource(R.drawable.easemob_sidebar_background_pressed);
			moveTo(event.getY());
			// Returning true on down keeps the move and up events of this gesture coming here.
			return true;
		case MotionEvent.ACTION_MOVE:
			moveTo(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			if (header != null) {
				header.setVisibility(View.GONE);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveTo(float y) {
		// Uses the same slot size as onDraw, so y 45 in 20-pixel slots gives index 2, which is C.
		// A drag past either end is clamped to A or #.
		int index = (int) (y / ((float) getHeight() / LETTERS.length));
		if (index < 0) {
			index = 0;
		} else if (index >= LETTERS.length) {
			index = LETTERS.length - 1;
		}
		String letter = LETTERS[index];
		if (header == null) {
			// Looked up once from the parent and kept. If the parent has no such view, it stays
			// null and the lookup repeats on the next touch.
			header = (TextView) ((View) getParent()).findViewById(R.id.floating_header);
		}
		if (header != null) {
			header.setText(letter);
			header.setVisibility(View.VISIBLE);
		}
		if (listView == null) {
			return;
		}
		if (!(listView.getAdapter() instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) listView.getAdapter();
		Object[] sections = indexer.getSections();
		// When no section equals the letter, the list stays where it is.
		for (int i = 0; i < sections.length; i++) {
			if (letter.equals(sections[i])) {
				listView.setSelection(indexer.getPositionForSection(i));
				return;
			}
		}
	}
}
