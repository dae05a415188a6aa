/*
 * Lets the user choose which AbleType values apply and returns the chosen names to the caller.
 * onCreate looks up the views, then init reads the incoming name list and attaches the adapter,
 * then setListener wires the clicks; init must run before setListener because the listeners use
 * mAdapter and selectedRoles. selectedRoles is the one shared state: getView paints check marks
 * from it, check edits it on each tap, and btndetermine returns it under the same "roles" key it
 * was read from. The first AbleType is exclusive against all the others.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.AbleType;
import cn.com.ixvivo.campus.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 选择权限
 */
public class ClasszoneSelectAbleTypeActivity extends BaseActivity {
    private ListView ableTypeListView;
    private AbleTypeAdapter mAdapter;
    private Button mBtn;

    /**
     * Every AbleType value in declaration order; a row position indexes this array, so position 0
     * is the first constant.
     */
    private AbleType[] roles;
    /**
     * Holds names as given by getName, not enum constants; it starts as the caller's list and
     * check changes it in place.
     */
    private ArrayList<String> selectedRoles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.able_type);

        findViewById();

        init();

        setListener();
    }

    private void findViewById() {
        ableTypeListView = (ListView) findViewById(R.id.classzone_post_able_type_listview);
        mBtn = (Button) findViewById(R.id.classzone_post_able_type_select_button);
    }

    private void init() {
        roles = AbleType.values();
        // The starting intent must carry extras with a "roles" string list, since isSelected
        // iterates it on the first bind; names matching no AbleType stay in the list and are
        // returned as they came.
        selectedRoles = getIntent().getExtras().getStringArrayList("roles");

        mAdapter = new AbleTypeAdapter();
        ableTypeListView.setAdapter(mAdapter);
    }

    private void setListener() {
        ableTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.check(view, position, parent);
            }
        });

        mBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btndetermine(v);
            }

        });

    }

    /**
     * 确定按钮执行方法
     *
     * @param v
     */
    public void btndetermine(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Sends back the list the taps edited, under the key it arrived with, so a caller can pass
        // it straight back in next time.
        bundle.putStringArrayList("roles", selectedRoles);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 判断是否被选择了
     *
     * @param role
     * @return
     */
    private boolean isSelected(AbleType role) {
        // Matches by name string, so each call is linear in the selection size; it runs once per
        // row bind and up to twice per tap.
        for (String name : selectedRoles) {
            if (name.equals(role.getName())) {
                return true;
            }
        }
        return false;
    }

    class AbleTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return roles.length;
        }

        @Override
        public Object getItem(int position) {
            return roles[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is offered, and the ViewHolder tag
            // spares repeated findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(ClasszoneSelectAbleTypeActivity.this).inflate(R.layout.classzones_item, null);
                viewHolder.mRoleName = (TextView) convertView.findViewById(R.id.class_name);
                viewHolder.mCheckBoxBtn = (Button) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mRoleName.setText(roles[position].getNameCN());


            // The background is set in both branches so a recycled row never keeps the previous
            // row's check mark.
            if (isSelected(roles[position])) {
                viewHolder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_on_normal);
            } else {
                viewHolder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_off_normal);
            }

            return convertView;
        }

        /**
         * Toggles the tapped row, repainting visible rows directly instead of calling
         * notifyDataSetChanged and keeping selectedRoles in step. A tap on a selected row removes
         * its name and returns; otherwise the rule between the first role and the rest runs before
         * the name is added. Example with roles A, B, C and selection [B, C]: tapping A removes B
         * and C, leaving [A]; tapping C next removes A, leaving [C].
         */
        public void check(View convertView, int position, AdapterView<?> parent) {
            ViewHolder viewHolder;
            // convertView is the tapped row, so it carries the holder set in getView.
            viewHolder = (ViewHolder) convertView.getTag();
            AbleType role = roles[position];
            if (isSelected(role)) {
                viewHolder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_off_normal);
                for (Iterator<String> iterator = selectedRoles.iterator();
                     iterator.hasNext(); ) {
                    String name = iterator.next();
                    if (name.equals(role.getName())) {
                        iterator.remove();
                        // Only the first matching name is removed; taps only ever add names that
                        // are absent.
                        break;
                    }
                }
                return;
            } else {
                // The child views of the parent hold only the visible rows, offset from the roles
                // by the first visible position. Rows not shown are repainted when next bound.
                if (position == 0) { // 选择第一项时其它全部清空
                    for (int i = 1; i < roles.length; i++) {
                        View child = parent.getChildAt(i - parent.getFirstVisiblePosition());
                        if (child != null) {
                            ViewHolder tag = (ViewHolder) child.getTag();
                            tag.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_off_normal);
                        }
                        for (Iterator<String> iterator = selectedRoles.iterator();
                             iterator.hasNext(); ) {
                            String name = iterator.next();
                            if (name.equals(roles[i].getName())) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                } else {
                    if (isSelected(roles[0])) { // 选了其它项时把第一项清空
                        View child = parent.getChildAt(0 - parent.getFirstVisiblePosition());
                        if (child != null) {
                            ViewHolder tag = (ViewHolder) child.getTag();
                            tag.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_off_normal);
                        }
                        for (Iterator<String> iterator = selectedRoles.iterator();
                             iterator.hasNext(); ) {
                            String name = iterator.next();
                            if (name.equals(roles[0].getName())) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            }
            // Reached only from the unselected branch, so a tap adds a name once and never
            // duplicates it.
            viewHolder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_on_normal);
            selectedRoles.add(role.getName());
        }

        class ViewHolder {
            TextView mRoleName;
            Button mCheckBoxBtn;
        }
    }
}
