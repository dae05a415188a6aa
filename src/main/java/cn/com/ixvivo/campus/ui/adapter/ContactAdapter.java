/*
 * Binds map entries, keyed by contact and holding UserEMC users, into rows that show a letter
 * header whenever the letter changes from the row above. A click opens the officer details screen
 * when the signed-in account's roles make this an officer list. Otherwise it opens the friend
 * details screen, filled from the user and a database friend lookup. getSections rebuilds the
 * section letters and their first positions on each call. The two position lookups read those
 * cached lists and build them on first use.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.db.entity.UserEMC;
import cn.com.ixvivo.campus.ui.activity.FriendInfoActivity;
import cn.com.ixvivo.campus.ui.activity.OfficerInfoActivity;
import cn.com.ixvivo.campus.ui.widget.Sidebar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contact rows with a letter header at the start of each group. A row click opens the contact's
 * details. The sections are the headers in list order, which the sidebar reads through the list.
 */
public class ContactAdapter extends ArrayAdapter<Map.Entry<String, UserEMC>> implements SectionIndexer {

	private int res;
	private LayoutInflater layoutInflater;
	private List<String> sections;
	/**
	 * First adapter position of each entry in sections, index for index; null until getSections
	 * runs.
	 */
	private List<Integer> positionOfSection;

	public ContactAdapter(Context context, int resource, List<Map.Entry<String, UserEMC>> objects, Sidebar sidebar) {
		super(context, resource, objects);
		this.res = resource;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(res, parent, false);
		}
		TextView header = (TextView) convertView.findViewById(R.id.header);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView signature = (TextView) convertView.findViewById(R.id.signature);

		final Map.Entry<String, UserEMC> entry = getItem(position);
		final UserEMC user = entry.getValue();
		String letter = user.getHeader();
		// Row 0 always shows its letter; later rows show theirs only when it is non-null and
		// differs from the row above, so a sorted list gets one header per group.
		if (position == 0 || letter != null && !letter.equals(getItem(position - 1).getValue().getHeader())) {
			header.setVisibility(View.VISIBLE);
			header.setText(letter);
		} else {
			header.setVisibility(View.GONE);
		}
		name.setText(user.getNick());
		signature.setText(user.getClassName());
		ImageLoader.getInstance().displayImage(user.getAvatar(), avatar, BaseApplication.avatarOptions);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				if (isOfficerList()) {
					intent = new Intent(getContext(), OfficerInfoActivity.class);
					intent.putExtra("uid", user.getUsername());
				} else {
					// The entry key plus the current user id select the friend record, whose
					// identity becomes roleName.
					Friend friend = BaseApplication.getDbManager().findFriend(entry.getKey(),
							BaseApplication.getInstance().userid);
					intent = new Intent(getContext(), FriendInfoActivity.class);
					intent.putExtra("photo", user.getAvatar());
					intent.putExtra("name", user.getNick());
					intent.putExtra("username", user.getUsername());
					intent.putExtra("roleName", friend.identity);
					intent.putExtra("cellphone", user.getCellphone());
					intent.putExtra("schName", user.getSchName());
					intent.putExtra("className", user.getClassName());
				}
				getContext().startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * The contact list shows officers only for an account that is an officer and none of teacher,
	 * family or student.
	 */
	private boolean isOfficerList() {
		// Uses substring tests on the role string, so the string may hold several role names
		// together.
		String role = BaseApplication.getInstance().role;
		return role.contains(Role.Officer.getName()) && !role.contains(Role.Teacher.getName())
				&& !role.contains(Role.Family.getName()) && !role.contains(Role.Student.getName());
	}

	@Override
	public Object[] getSections() {
		sections = new ArrayList<String>();
		positionOfSection = new ArrayList<Integer>();
		for (int i = 0; i < getCount(); i++) {
			String letter = getItem(i).getValue().getHeader();
			// A letter seen again later is not added twice and only its first position is kept:
			// headers A,A,B,A give sections [A,B] at positions [0,2].
			if (letter != null && !sections.contains(letter)) {
				sections.add(letter);
				positionOfSection.add(i);
			}
		}
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		if (positionOfSection == null) {
			getSections();
		}
		// Out-of-range sections return -1 rather than throwing.
		if (section < 0 || section >= positionOfSection.size()) {
			return -1;
		}
		return positionOfSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		if (positionOfSection == null) {
			getSections();
		}
		int section = 0;
		// Keeps the last section starting at or before position: starts [0,2] with position 3 give
		// section 1, and positions before any start fall to 0.
		for (int i = 0; i < positionOfSection.size(); i++) {
			if (positionOfSection.get(i) <= position) {
				section = i;
			}
		}
		return section;
	}
}
