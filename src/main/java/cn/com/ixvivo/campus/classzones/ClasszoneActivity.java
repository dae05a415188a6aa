/*
 * Lets the user pick several class zones from the list passed in under the "classList" extra, and
 * returns the picks under the same key. Tapping a row toggles its checkbox button and keeps the
 * chosen row maps in selectData, and the confirm button's label shows how many are chosen. Rows
 * are matched by Classzone.equals, which compares ids, so picking is by class id rather than by
 * map instance.
 */
package cn.com.ixvivo.campus.classzones;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import cn.com.ixvivo.campus.db.entity.Classzone;

public class ClasszoneActivity extends BaseActivity {

	private static final String OK_TEXT = "确定(%d)";
	
	/**
	 * Rows received from the caller; each map holds one Classzone under the key "class", and the
	 * adapter shows it in the row's name view through its toString.
	 */
	private ArrayList<Map<String, Classzone>> data;

	/**
	 * Chosen rows, starting empty on each launch; btndetermine hands this list back as the result.
	 */
	private ArrayList<Map<String, Classzone>> selectData = new ArrayList<Map<String, Classzone>>();
	
	private ListView classListView;
	
	private Button ok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classzones);
		
		classListView = (ListView) this.findViewById(R.id.school_class_listview);
		
		Intent intent = getIntent();
		data = (ArrayList<Map<String, Classzone>>) intent.getExtras().get("classList");
		
		ok = (Button) findViewById(R.id.school_class_select_button);
		ok.setText(formatText());
		
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.classzones_item,
		                                          new String[] {"class"},
		                                          new int[] {R.id.class_name}) {
			// Recycled row views keep the last checkbox background, so it is reset from selectData
			// for every position shown.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Button checkboxBtn = (Button) view.findViewById(R.id.checkBox1);
				checkboxBtn.setBackgroundResource(isSelected(position)
						? R.drawable.btn_check_on_normal : R.drawable.btn_check_off_normal);
				return view;
			}
		};
		classListView.setAdapter(adapter);
		classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Button checkboxBtn = (Button) view.findViewById(R.id.checkBox1);
				if (isSelected(position)) {
					checkboxBtn.setBackgroundResource(R.drawable.btn_check_off_normal);
					deleteSelected(position);
				} else {
					checkboxBtn.setBackgroundResource(R.drawable.btn_check_on_normal);
					// Stores the row map itself taken from data.
					selectData.add(data.get(position));
				}
				
				ok.setText(formatText());
			}
		});
	}
	
	public void btnback(View view) {
		finish();
	}
	
	public void btndetermine(View view) {
		Intent intent = new Intent();
		Bundle bn= new Bundle();
		bn.putSerializable("classList", selectData);
		intent.putExtras(bn);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Scans selectData in order and compares by class id; an empty selection returns false at
	 * once.
	 */
	private boolean isSelected(int position) {
		if (selectData.size() == 0) {
			return false;
		}
		Classzone cls = data.get(position).get("class");
		for (Map<String, Classzone> item : selectData) {
			if (item.get("class").equals(cls)) {
				return true;
			}
		}
		return false;
	}
	
	
	private void deleteSelected(int position) {
		Map<String, Classzone> item = data.get(position);
		Iterator<Map<String, Classzone>> it = selectData.iterator();
		while (it.hasNext()) {
			// Removes only the first match; the tap handler adds a row only when it is not already
			// selected, so one match is enough.
			if (it.next().get("class").equals(item.get("class"))) {
				it.remove();
				break;
			}
		}
	}
	
	private String formatText() {
		return String.format(ClasszoneActivity.OK_TEXT, selectData.size());
	}
}
