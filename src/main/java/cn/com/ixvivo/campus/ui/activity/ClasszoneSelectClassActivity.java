/*
 * Shows a list of classes with check boxes, lets the user toggle them and returns the chosen ones.
 * onCreate reads the full list and the preselected list from the intent and wires a row click that
 * toggles that row's class in selectData, rebinds all rows and refreshes the count on the confirm
 * button. getView takes the check state from selectData, so that list is the only record of the
 * choice. btndetermine sends selectData back, while btnback closes without a result.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.ui.BaseActivity;

import java.util.ArrayList;

/**
 * 选择班级界面
 */
public class ClasszoneSelectClassActivity extends BaseActivity {

    private MyAdapter mAdapter;
    private static final String OK_TEXT = "确定(%d)";
    private ListView classListView;
    private ArrayList<Classzone> data;
    /**
     * This empty list is replaced in onCreate by the caller's preselected list.
     */
    private ArrayList<Classzone> selectData = new ArrayList<Classzone>();
    private Button ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classzones);
        classListView = (ListView) findViewById(R.id.school_class_listview);

        Intent intent = getIntent();
        // Both extras must be present as ArrayLists of Classzone, since formatText reads
        // selectData at once and the adapter reads data on the first bind.
        data = (ArrayList<Classzone>) intent.getExtras().get("classList");
        selectData = (ArrayList<Classzone>) intent.getExtras().get("selectedclassList");
        ok = (Button) findViewById(R.id.school_class_select_button);
        ok.setText(formatText());
        mAdapter = new MyAdapter();
        classListView.setAdapter(mAdapter);
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // performClick flips the row's CheckBox, a Button subclass, but
                // notifyDataSetChanged below rebinds every row from selectData, so the final check
                // state follows the list.
                Button checkboxBtn = ((Button) view.findViewById(R.id.checkBox1));
                checkboxBtn.performClick();
                // Membership goes by Classzone.equals, so preselected entries from the caller
                // match rows only as that method decides.
                if (selectData.contains(data.get(position))) {
                    selectData.remove(data.get(position));
                } else {
                    selectData.add(data.get(position));
                }
                mAdapter.notifyDataSetChanged();
                ok.setText(formatText());
            }
        });

    }

    /**
     * 返回按钮执行方法
     *
     * @param v
     */
    public void btnback(View v) {
        // Finishes without setResult, so the caller receives RESULT_CANCELED and no data.
        finish();
    }

    /**
     * 确定按钮执行方法
     *
     * @param v
     */
    public void btndetermine(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Returned under "classList", the key the full list arrived under, but holding only the
        // selection.
        bundle.putSerializable("classList", selectData);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 格式化字符串
     */
    private String formatText() {
        // Fills the count into OK_TEXT; with three classes selected the button reads 确定(3).
        return String.format(OK_TEXT, selectData.size());
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; this screen never changes data.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.classzones_item, null);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
                viewHolder.class_name = (TextView) convertView.findViewById(R.id.class_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.class_name.setText(data.get(position).name);

            if (selectData.contains(data.get(position))) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
            return convertView;
        }

        class ViewHolder {
            CheckBox checkBox;
            TextView class_name;
        }
    }
}
