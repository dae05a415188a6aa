/*
 * Shows every AbleType as a checkable row and returns the checked roles' names under the "roles"
 * result key. The starting selection comes from the "roles" string list extra and is edited in
 * place in selectedRoles; rows display getNameCN, but selection is stored and compared by getName.
 * onCreate must look up the views, then build the adapter, then attach the listeners, since each
 * step uses what the one before set. Role 0 is exclusive: checking it unchecks all others, and
 * checking any other role unchecks role 0.
 */
package cn.com.ixvivo.campus.classzones;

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
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.db.entity.AbleType;

import java.util.ArrayList;
import java.util.Iterator;

public class ClasszonePostAbleType extends BaseActivity {

	private AbleType[] roles;

	private Button mBtn;

	private ListView ableTypeListView;

	/**
	 * Names (getName) of checked roles; the adapter changes this list directly and btndetermine
	 * returns it as is.
	 */
	private ArrayList<String> selectedRoles;

	private AbleTypeAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.able_type);
		findViewById();
		init();
		setListener();
	}

	/**
	 * Shares the name of Activity.findViewById only; it takes no argument, so the calls inside
	 * still reach the framework method.
	 */
	private void findViewById() {
		ableTypeListView = (ListView) findViewById(R.id.classzone_post_able_type_listview);
		mBtn = (Button) findViewById(R.id.classzone_post_able_type_select_button);

	}

	private void init() {
		roles = AbleType.values();
		selectedRoles = this.getIntent().getExtras().getStringArrayList("roles");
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
			@Override
			public void onClick(View v) {
				btndetermine(v);
			}
		});
	}

	public void btndetermine(View view) {
		Intent intent = new Intent();
		Bundle bn = new Bundle();
		bn.putStringArrayList("roles", selectedRoles);
		intent.putExtras(bn);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Matches by getName against the stored strings, so a name in the incoming extra that no
	 * AbleType has stays in the list and is returned, but is never shown as checked.
	 */
	private boolean isSelected(AbleType role) {
		for (String roleName : selectedRoles) {
			if (roleName.equals(role.getName())) {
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
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Reuses the class list row layout, so it must keep class_name and
				// checkBox1.
				convertView = LayoutInflater.from(ClasszonePostAbleType.this).inflate(R.layout.classzones_item,
						null);
				holder.mRoleName = (TextView) convertView.findViewById(R.id.class_name);
				holder.mCheckBoxBtn = (Button) convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The checkbox background is set on every call because recycled rows carry the
			// previous role's state.
			holder.mRoleName.setText(roles[position].getNameCN());
			if (isSelected(roles[position])) {
				holder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_on_normal);
			} else {
				holder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_off_normal);
			}
			return convertView;
		}

		class ViewHolder {
			TextView mRoleName;
			Button mCheckBoxBtn;
		}

		/**
		 * Toggles one role and changes checkbox backgrounds directly on the row views instead of
		 * calling notifyDataSetChanged; it relies on the holder tag set in getView.
		 */
		public void check(View view, int position, AdapterView<?> parent) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			AbleType role = roles[position];
			// Unchecking removes the first matching name; the add path runs only when the name is
			// absent, so taps never add a duplicate.
			if (isSelected(role)) {
				viewHolder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_off_normal);
				for (Iterator<String> it = selectedRoles.iterator(); it.hasNext();) {
					String roleName = it.next();
					if (roleName.equals(role.getName())) {
						it.remove();
						break;
					}
				}
				return;
			} else {
				if (position == 0) {
					// the first role excludes all the others
					for (int i = 1; i < roles.length; i++) {
						// Looks up the other rows by their child index in the list, treating child
						// i as role i.
						ViewHolder holder = (ViewHolder) parent.getChildAt(i).getTag();
						holder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_off_normal);
						for (Iterator<String> it = selectedRoles.iterator(); it.hasNext();) {
							String roleName = it.next();
							if (roleName.equals(roles[i].getName())) {
								it.remove();
								break;
							}
						}
					}
				} else {
					// Example: with role 0 checked, tapping row 2 first unchecks and removes role
					// 0, then checks and adds role 2 below.
					if (isSelected(roles[0])) {
						ViewHolder holder = (ViewHolder) parent.getChildAt(0).getTag();
						holder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_off_normal);
						for (Iterator<String> it = selectedRoles.iterator(); it.hasNext();) {
							String roleName = it.next();
							if (roleName.equals(roles[0].getName())) {
								it.remove();
								break;
							}
						}
					}
				}
				viewHolder.mCheckBoxBtn.setBackgroundResource(R.drawable.btn_check_on_normal);
				selectedRoles.add(role.getName());
			}
		}
	}

}
