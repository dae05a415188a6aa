/*
 * Shows a selectable list of accounts from a JSON array whose elements each hold a user object
 * with sys_username, name and a roles array. select marks one row and redraws the list, and
 * getSelectAccount reads that row's username. getView draws each row with its account, name, role
 * icon and a check mark shown only on the selected row.
 */
package cn.com.ixvivo.campus.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.entity.Role;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	账号选择列表的适配器
 *
 */
public class chooseAdapter extends BaseAdapter {
	class ViewHolder
	{
		TextView name;
		TextView account;
		ImageView selectedView;
		ImageView roleView;
		View divider;
	}

	JSONArray jsonlist;
	/**
	 * Defaults to the first row, so before any select call row 0 is the one marked.
	 */
	int selected_position=0;
	Context mContext;
	
	public chooseAdapter(JSONArray jlist,Context c)
	{
		super();
		jsonlist=jlist;
		mContext=c;
	}
	public void setData(JSONArray list)
	{
		jsonlist=list;
		this.notifyDataSetChanged();
		
	}
	
	public void select(int position)
	{
		selected_position=position;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Returns an empty string when the list is empty, the position is out of range or sys_username
	 * is missing, because any exception is caught and logged.
	 */
	public String getSelectAccount()
	{
		String result="";
		try {
			result=jsonlist.getJSONObject(selected_position).getJSONObject("user").getString("sys_username");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	@Override
	public int getCount() {
		return jsonlist.length();
	}

	@Override
	public Object getItem(int position) {
		Object result=null;
		try {
			// Returns the element's user object, or null when it cannot be read.
			result=jsonlist.getJSONObject(position).getJSONObject("user");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This fresh holder is discarded when a recycled view already carries one in its tag.
		ViewHolder viewHolder = new ViewHolder();
		if(convertView==null)
		{
			convertView=LayoutInflater.from(mContext).inflate(
					R.layout.choose_adapter_view, null);
			viewHolder.selectedView=(ImageView)convertView.findViewById(R.id.selectedView);
			viewHolder.account=(TextView)convertView.findViewById(R.id.account);
			viewHolder.name=(TextView)convertView.findViewById(R.id.name);
			viewHolder.roleView=(ImageView)convertView.findViewById(R.id.role);
			viewHolder.divider=convertView.findViewById(R.id.divider);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		String accout="";
		String name="";
		String role="";
		// A failure partway through keeps the values read so far. If no role was read, role stays
		// empty and the student icon is shown.
		try {
			JSONObject obj = jsonlist.getJSONObject(position).getJSONObject("user");
			accout=obj.getString("sys_username");
			name=obj.getString("name");
			// Only the first entry of the roles array decides the icon.
			role = obj.getJSONArray("roles").getJSONObject(0).getString("name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		viewHolder.account.setText(accout);
		viewHolder.name.setText(name);
		//设置角色图标
		if(role.equals(Role.Teacher.getName())){
			viewHolder.roleView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.shi));
		}
		else if(role.equals(Role.Family.getName())){
			viewHolder.roleView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.jia));
		}
		else{
			viewHolder.roleView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.xue));
		}
		
		if(selected_position==position)
		{
			viewHolder.selectedView.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the check mark's space in unselected rows.
			viewHolder.selectedView.setVisibility(View.INVISIBLE);
			
		}
		return convertView;
	}


	
}
