/*
 * Shows the signed-in user's contacts for one class and one role, read from the local contact
 * store and sorted by pinyin. On creation it sets the header: officers see the organisation name,
 * and other users see class names, with a picker when there is more than one class.
 * GetClassContactTask fetches the chosen class's members from the server and replaces that class's
 * friend rows in the local database. On success it calls refresh, which restyles the three role
 * tabs and rebuilds the adapter from getContactList. The chosen class index and role are shared
 * state read by both the list query and the fetch task.
 */
package cn.com.ixvivo.campus.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseFragment;
import cn.com.ixvivo.campus.db.dao.ContactDAO;
import cn.com.ixvivo.campus.db.entity.Friend;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.db.entity.School;
import cn.com.ixvivo.campus.db.entity.UserEMC;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.ui.adapter.ContactAdapter;
import cn.com.ixvivo.campus.ui.widget.Sidebar;
import cn.com.ixvivo.campus.util.Text_Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactlistFragment extends BaseFragment {

	ImageView down;
	private TextView title;

	private InputMethodManager inputMethodManager;
	private ListView listView;
	private Sidebar sidebar;
	private String TAG = getClass().getName();
	/**
	 * Stays null until getContactList picks a default from the account's roles; the role tabs
	 * overwrite it later.
	 */
	private Role mSelectedRole = null;
	private TextView mFriendsRoleStudent, mFriendsRoleFamily, mFriendsRoleTeacher;
	private LinearLayout contactsRoleLayout;
	private ProgressBar mProgressBar;
	private GetClassContactTask task;
	/**
	 * Position passed to setSelection on every refresh; each role tab resets it to 0, so switching
	 * roles scrolls the list back to the top.
	 */
	private int mLisetViewSelect;
	private boolean hidden;
	/**
	 * Static handle to the live fragment, set in onActivityCreated and cleared in onDestroy.
	 */
	public static ContactlistFragment mInstance;
	private ContactAdapter adapter;
	private ContactDAO contactDAO = new ContactDAO(); 

	/**
	 * classNames and classID are parallel arrays filled by initClassNameArray, and
	 * classChoosedIndex indexes both; for officers they stay null.
	 */
	private String classNames[];
	private String classID[];
	private int classChoosedIndex = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		mInstance = this;
		title = (TextView) getView().findViewById(R.id.message_title);
		down = (ImageView) getView().findViewById(R.id.class_selector);
		mProgressBar = (ProgressBar) getView().findViewById(
				R.id.loading_progressbar);
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		listView = (ListView) getView().findViewById(R.id.list);
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		contactsRoleLayout = (LinearLayout) getActivity().findViewById(
				R.id.contacts_role_layout);
		sidebar.setListView(listView);

		// Officers skip initClassNameArray, so classNames and classID stay null, and the
		// class-members fetch below is never started for them.
		if (BaseApplication.getInstance().role.contains(Role.Officer.getName())) {
			title.setText(BaseApplication.getInstance().orgName);
			down.setVisibility(View.GONE);
		} else {
			// 初始化班级名数组
			initClassNameArray();

			// 班级数为1时，则隐藏下拉关闭
			if (BaseApplication.getInstance().classzones.size() <= 1) {
				// With zero classes the array is empty and the title keeps its layout text; with
				// exactly one class it shows that class's name.
				if (classNames.length == 1)
					title.setText(BaseApplication.getInstance().classzones.get(0).name);
				down.setVisibility(View.GONE);
			} else {
				title.setText(BaseApplication.getInstance().classzones.get(0).name);
				down.setVisibility(View.VISIBLE);
				// The title and the arrow open the same class picker, but this handler also calls
				// refresh first, so the locally stored rows for the new class appear before the
				// fetch finishes.
				title.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(getActivity())
								.setTitle("选择班级")
								.setSingleChoiceItems(classNames, classChoosedIndex,
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The index must be set before the new task is
												// built, because GetClassContactTask copies
												// classChoosedIndex when it is constructed.
												classChoosedIndex = which;
												dialog.dismiss();
												title.setText(classNames[classChoosedIndex]);
												mProgressBar.setVisibility(View.VISIBLE);

												refresh();
												// The previous fetch is cancelled so that its
												// onPostExecute skips its UI work, and only the new
												// task updates the list.
												task.cancel(true);
												task = new GetClassContactTask();
												RunAsyTask.executeAsyncTask(task);
											}
										}).setNegativeButton("取消", null).show();
					}
				});
				down.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						new AlertDialog.Builder(getActivity())
								.setTitle("选择班级")
								.setSingleChoiceItems(
										classNames,
										classChoosedIndex,
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												classChoosedIndex = which;
												dialog.dismiss();
												title.setText(classNames[classChoosedIndex]);
												mProgressBar.setVisibility(View.VISIBLE);
												// 开始获取联系人
												task.cancel(true);
												task = new GetClassContactTask();
												RunAsyTask.executeAsyncTask(task);
											}
										}).setNegativeButton("取消", null).show();
					}
				});
			}
		}

		// getContactList also picks the default role here, before any tab has been tapped.
		adapter = new ContactAdapter(getActivity(), R.layout.easemob_row_contact, getContactList(),sidebar);

		listView.setAdapter(adapter);
		// 设置OnTouchListener
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getActivity().getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});

		registerForContextMenu(listView);
		mFriendsRoleTeacher = (TextView) getActivity().findViewById(R.id.friends_role_teacher);
		mFriendsRoleFamily = (TextView) getActivity().findViewById(R.id.friends_role_family);
		mFriendsRoleStudent = (TextView) getActivity().findViewById(R.id.friends_role_student);
		// Each role tab follows the same steps: reset the scroll position, set the role, then
		// refresh to restyle the tabs and re-query the list.
		mFriendsRoleFamily.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLisetViewSelect = 0;
				mSelectedRole = Role.Family;
				refresh();
			}
		});
		mFriendsRoleTeacher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLisetViewSelect = 0;
				mSelectedRole = Role.Teacher;
				refresh();
			}
		});
		
		mFriendsRoleStudent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLisetViewSelect = 0;
				mSelectedRole = Role.Student;
				refresh();
			}
		});
		mLisetViewSelect = 0;

		// The fetch starts only when the class arrays were built (not for officers) and the account
		// has at least one class.
		if (classID != null && BaseApplication.getInstance().classzones.size() > 0) {
			// 开始获取联系人
			task = new GetClassContactTask();
			RunAsyTask.executeAsyncTask(task);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		// The elapsed milliseconds for the resume, including the full list rebuild in refresh, are
		// logged under the "devtrace" tag.
		long start = System.currentTimeMillis();
		super.onResume();
		refresh();
		Log.i("devtrace", this.toString() + " " + (System.currentTimeMillis() - start));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
	}

	private void initClassNameArray() {
		// Copies classzones by index, e.g. classzones [A with id 5, B with id 9] gives classNames
		// {A, B} and classID {5, 9}.
		classNames = new String[BaseApplication.getInstance().classzones.size()];
		classID = new String[BaseApplication.getInstance().classzones.size()];
		for (int i = 0; i < classNames.length; i++) {
			classNames[i] = BaseApplication.getInstance().classzones.get(i).name;
			classID[i] = BaseApplication.getInstance().classzones.get(i).id;
		}
	}

	public void refresh() {
		// The selected tab gets a shaded background with white text and the other two turn grey
		// (#969696); any other role, such as Officer, hides the whole role bar instead.
		if (mSelectedRole == Role.Teacher) {
			mFriendsRoleTeacher.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.title_left_bg_shape2));
			mFriendsRoleTeacher.setTextColor(Color.parseColor("#ffffff"));
			mFriendsRoleFamily.setBackgroundColor(getResources().getColor(R.color.white));
			mFriendsRoleFamily.setTextColor(Color.parseColor("#969696"));
			mFriendsRoleStudent.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.title_right_bg_shape));
			mFriendsRoleStudent.setTextColor(Color.parseColor("#969696"));
		} else if (mSelectedRole == Role.Family) {
			mFriendsRoleFamily.setBackgroundColor(getResources().getColor(
							R.color.light_blue));
			mFriendsRoleFamily.setTextColor(Color.parseColor("#ffffff"));
			mFriendsRoleTeacher.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.title_left_bg_shape));
			mFriendsRoleTeacher.setTextColor(Color.parseColor("#969696"));
			mFriendsRoleStudent.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.title_right_bg_shape));
			mFriendsRoleStudent.setTextColor(Color.parseColor("#969696"));
		} else if (mSelectedRole == Role.Student) {
             mFriendsRoleStudent.setBackgroundDrawable(getResources().getDrawable(
                             R.drawable.title_right_bg_shape2));
             mFriendsRoleStudent.setTextColor(Color.parseColor("#ffffff"));
			mFriendsRoleTeacher.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.title_left_bg_shape));
			mFriendsRoleTeacher.setTextColor(Color.parseColor("#969696"));
			mFriendsRoleFamily.setBackgroundColor(getResources().getColor(
					R.color.white));
			mFriendsRoleFamily.setTextColor(Color.parseColor("#969696"));
		} else {
			contactsRoleLayout.setVisibility(View.GONE);
		}
		List<Map.Entry<String, UserEMC>> objects = getContactList();
		// A new adapter is built on every call rather than only notifying the old one, so the list
		// always reflects the current role and class query.
		adapter = new ContactAdapter(getActivity(),
				R.layout.easemob_row_contact, objects,sidebar );
		listView.setAdapter(adapter);
		listView.setSelection(mLisetViewSelect);
		adapter.notifyDataSetChanged();
	}

	private List<Map.Entry<String, UserEMC>> getContactList() {
		// Default choice: an account with the teacher role opens on Family; an account with
		// neither family nor student opens on Officer if it has that role, else Family; any other
		// account opens on Teacher. For example, roles "teacher,family" give Family, and "student"
		// gives Teacher.
		if (mSelectedRole == null) {
			// 首次登陆，系统默认的进入角色
			// 复杂情况判断，比如老师和家长，默认选择老师角色进入；学生和家长，默认选择学生角色进入
			if (BaseApplication.getInstance().role.contains(Role.Teacher.getName())) {
				mSelectedRole = Role.Family;
			} else if (!BaseApplication.getInstance().role.contains(Role.Family.getName())
					&& !BaseApplication.getInstance().role
							.contains(Role.Student.getName())) {
				if (BaseApplication.getInstance().role.contains(Role.Officer
						.getName())) {
					mSelectedRole = Role.Officer;
				} else {
					mSelectedRole = Role.Family;
				}
			} else {
				mSelectedRole = Role.Teacher;
			}
		}

		// get user entity list
		List<Map.Entry<String, UserEMC>> list = new ArrayList<Map.Entry<String, UserEMC>>();
		// 获取本地好友
		String classname = (classNames == null || classNames.length == 0)?null:classNames[classChoosedIndex];
		Map<String, UserEMC> localUsers = contactDAO.getAllContactListByRole2(mSelectedRole.getName(),classname);
		// 构造原始listview数据源
		list = new ArrayList<Map.Entry<String, UserEMC>>(localUsers.entrySet());

		// 排序
		Collections.sort(list, new Comparator<Map.Entry<String, UserEMC>>() {
			@Override
			public int compare(Map.Entry<String, UserEMC> lhs,Map.Entry<String, UserEMC> rhs) {
				int result = 0;
				try {
					result = lhs.getValue().getPinyin().compareTo(rhs.getValue().getPinyin());
				} catch (Exception e) {
					Log.e(TAG,"compare exception!",e);
					result = lhs.getValue().getHeader().compareTo(rhs.getValue().getHeader());
				}
				return result;
			}
		});
		return list;
	}

	@Override
	public void onDestroy() {
		mInstance = null;
		// Starting a fetch cancels the one before it, so only the last started one is left.
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Runs one class-members fetch. doInBackground returns whatever result holds once
	 * getClasszonesByClass returns; result starts as "", which onPostExecute treats as a failure
	 * because only "true" counts as success.
	 */
	class GetClassContactTask extends AsyncTask<Void, Void, String> {

		String result = "";
		/**
		 * Captured when the task is constructed, so a later pick in the class dialog cannot change
		 * which class this task deletes and rewrites.
		 */
		int index = classChoosedIndex;

		@Override
		protected String doInBackground(Void... params) {
			// A task cancelled before it starts returns without calling the API.
			if(isCancelled()){
				return "";
			}
			ClasszonesAPI classzonesApi = new ClasszonesAPI();

			classzonesApi.getClasszonesByClass(new RequestListener() {

						@Override
						public void onComplete(String response) {
							try {
								JSONObject classzoneObj = new JSONObject(
										response);
								// Existing rows are deleted and replaced only when the response
								// has "people"; a response without it still ends with result
								// "true".
								if (classzoneObj.has("people")) {
									JSONArray people = new JSONArray(
											classzoneObj.optString("people"));
									// 删除其原有信息
									BaseApplication
											.getDbManager()
											.deleteFriendsByClassid(
													String.valueOf(BaseApplication
															.getCampus().getUserId()),
													classNames[index]);
									// 插入新的联系人信息
									for (int i = 0; i < people.length(); i++) {
										// Each entry's "person" field is parsed as its own object;
										// a missing field yields "", whose parse throws
										// JSONException, stops the loop and reports "false", while
										// rows already inserted stay.
										JSONObject reaObj = new JSONObject(
												new JSONObject(people.get(i)
														.toString())
														.optString("person", ""));
										Friend c = new Friend();

										if (reaObj.has("id"))
											c.id = reaObj.optInt("id", 0);
										if (reaObj.has("name"))
											c.name = reaObj.optString("name",
													"");
										if (reaObj.has("avatar")) {
											String headurl = reaObj
													.optString("avatar");

											// The avatar is either an object holding small, medium
											// and large URLs, or a single URL that is used for all
											// three sizes.
											if (headurl.startsWith("{")) {
												c.headurl = new JSONObject(
														headurl).optString(
														"medium", "");
												c.headurl_small = new JSONObject(
														headurl).optString(
														"small", "");
												c.headurl_large = new JSONObject(
														headurl).optString(
														"large", "");
											} else {
												c.headurl = headurl;
												c.headurl_small = headurl;
												c.headurl_large = headurl;
											}
										}
										if (reaObj.has("name_pinyin"))
											c.pinyin_name = reaObj
													.optString("name_pinyin",
															"");

										// When the server sends no pinyin or an empty one, it is
										// computed from the name, so the sort in getContactList
										// has a value to compare.
										if (TextUtils.isEmpty(c.pinyin_name)) {
											c.pinyin_name = Text_Util.getStringPinYin(c.name);
										}
										if (reaObj.has("bio"))
											c.remark = reaObj.optString("bio",
													"");
										// After the loop classId holds the last classzone's id,
										// and className joins every name with commas, e.g. "A" and
										// "B" give "A,B".
										JSONArray classzoneObjs = reaObj
												.getJSONArray("classzones");
										for (int j = 0; j < classzoneObjs
												.length(); j++) {
											JSONObject obj = classzoneObjs
													.getJSONObject(j)
													.getJSONObject("classzone");
											c.classId = obj.getInt("id");
											if (j == 0)
												c.className = obj
														.getString("name");
											else
												c.className = c.className
														+ ","
														+ obj.getString("name");
										}
										// mobile_number, classzones and roles are read with
										// getters that throw JSONException when a field is
										// missing; identity is the name of the first role only.
										c.cellphone = reaObj
												.getString("mobile_number");
										c.identity = reaObj.getJSONArray(
												"roles").getJSONObject(0)
												.getJSONObject("role")
												.getString("name");
										c.isfriend = 'Y';
										if (reaObj.has("guid")) {
											c.guid = reaObj.optString("guid",
													"");
										}
										if (reaObj.has("username")) {
											c.username = reaObj.optString(
													"username", "");
										}
										// 获取本用户所属学校
										School school = BaseApplication.getCampus().getSchool();
										c.schId = school.schId;
										c.schName = school.schName;
										// Each friend is stored under the current user's id, the
										// same key used for the delete above.
										BaseApplication
												.getDbManager()
												.newFriend(
														c,
														String.valueOf(BaseApplication
																.getCampus().getUserId()));
									}

								}
								result = "true";
							} catch (JSONException e) {
								Log.e(BaseApplication.LOG_TAG,
										"获取班级成员信息 json解析失败 json str:"
												+ response, e);
								result = "false";
							} catch (Exception e) {
								e.printStackTrace();
								result = "false";
							}
						}

						@Override
						public void onIOException(IOException e) {
							Log.e(BaseApplication.LOG_TAG,
									"获取班级成员信息失败", e);
							result = "false";
						}

						@Override
						public void onError(CampusException e) {
							Log.e(BaseApplication.LOG_TAG,
									"获取班级成员信息失败", e);
							result = "false";
						}

					}, classID[index]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task leaves the progress bar to the task that replaced it.
			if (!isCancelled()) {
				mProgressBar.setVisibility(View.GONE);
				if (result.equals("true")) {
					refresh();
				} else {
					// A failed fetch leaves the list as it was and only shows a toast.
					Toast.makeText(getActivity(),
							"通讯录数据获取失败", 1000).show();
				}
				super.onPostExecute(result);
			}
		}
		
	}
}
