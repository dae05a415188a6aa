/*
 * Shows the signed-in user's settings screen: profile fields, role badges and VIP status are read
 * from the BaseApplication singleton, and tapping a row opens another screen. onActivityCreated
 * runs the setup in order: it registers three broadcast receivers on the host activity, finds and
 * wires the views, fills them, and starts the feedback agent. Later broadcasts reload the profile
 * or show the VIP end date. onDestroy unregisters the receivers. Logging out goes through a
 * confirm dialog, clears the user data, and replaces the host activity with the login screen.
 */
package cn.com.ixvivo.campus.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseFragment;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.Role;
import cn.com.ixvivo.campus.ui.activity.AboutMe;
import cn.com.ixvivo.campus.ui.activity.ChangePassword;
import cn.com.ixvivo.campus.ui.activity.LoginActivity;
import cn.com.ixvivo.campus.ui.activity.MessageSettingActivity;
import cn.com.ixvivo.campus.ui.activity.PersonalInfo;
import cn.com.ixvivo.campus.ui.activity.Recharge;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.util.UserUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.FeedbackAgent;

public class FragmentForSetting extends BaseFragment {

    protected static final int REQUEST_EXIT = 0;

    private String TAG = FragmentForSetting.class.getName();

    /**
     * Each receiver is created and registered in onActivityCreated and unregistered in onDestroy;
     * a null field means that registration never ran.
     */
    private RefreshUI refreshUI;
    private ImageView mAvatar;
    private TextView mName;
    private TextView mUserName;
    private ImageView mRoleTeacher;
    private ImageView mRoleFamily;
    private ImageView mRoleStudent;

    private TextView mVipLabel;
    private TextView mVipDate;

    private CheckVip checkVip;

    private RefreshVip refreshVip;

    private RelativeLayout mRechargeRL;

    /**
     * Set by setUpUmengFeedback, which runs after the click listeners are attached; the feedback
     * row reads it only when tapped.
     */
    FeedbackAgent fb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_fragment_setting, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registration uses the activity rather than the fragment, so onDestroy must unregister
        // through getActivity() as well.
        IntentFilter vipInfoFilter = new IntentFilter();
        vipInfoFilter.addAction("check_is_vip");
        checkVip = new CheckVip();
        getActivity().registerReceiver(checkVip, vipInfoFilter);

        IntentFilter vipViewFilter = new IntentFilter();
        vipViewFilter.addAction("check_vip_end_time");
        refreshVip = new RefreshVip();
        getActivity().registerReceiver(refreshVip, vipViewFilter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(JPushConfig.REFRESH_UI);
        refreshUI = new RefreshUI();
        getActivity().registerReceiver(refreshUI, intentFilter);

        // Views are looked up through the activity, which works because onCreateView has already
        // returned by now. initialViews must run before updateData, since updateData writes into
        // the fields that initialViews fills.
        initialViews();

        updateData();

        setUpUmengFeedback();
    }

    @Override
    public void onResume() {
        ImageView myAppNew = (ImageView) getActivity().findViewById(R.id.setting_app_new);
        // The new-version marker is only ever made visible here, never hidden, so once shown it
        // stays for the life of the view.
        if (Tools.compareVersionUpdate(getActivity())) {
            myAppNew.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    /**
     * 个人资料详情
     * 
     * @param v
     */
    public void personalInfo(View v) {
        Intent intent = new Intent(getActivity(), PersonalInfo.class);
        startActivity(intent);
    }

    /**
     * Caches the profile and VIP views and attaches a click handler to each settings row; each row
     * starts its own activity or dialog.
     */
    public void initialViews() {
        mAvatar = (ImageView) getActivity().findViewById(R.id.settings_myinfo_avatar);
        mName = (TextView) getActivity().findViewById(R.id.settings_myinfo_name);
        mUserName = (TextView) getActivity().findViewById(R.id.settings_myinfo_username);

        mRoleTeacher = (ImageView) getActivity().findViewById(R.id.settings_myinfo_role_teacher);
        mRoleFamily = (ImageView) getActivity().findViewById(R.id.settings_myinfo_role_family);
        mRoleStudent = (ImageView) getActivity().findViewById(R.id.settings_myinfo_role_student);

        mVipLabel = (TextView) getActivity().findViewById(R.id.vip_label);
        mVipDate = (TextView) getActivity().findViewById(R.id.vip_date);
        mRechargeRL = (RelativeLayout) getActivity().findViewById(R.id.recharge_rl);

        // The recharge row is null-checked, while the rows below are dereferenced directly.
        if (mRechargeRL != null) {
            mRechargeRL.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    recharge();
                }
            });
        }

        View userInfoLayout = getActivity().findViewById(R.id.settting_user_info_layout);
        userInfoLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                personalInfo(v);
            }
        });

        View changePasswordView = getActivity().findViewById(
                R.id.setting_group_change_password_layout);
        changePasswordView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChangePassword.class);
                startActivity(intent);
            }
        });

        View messageSet = getActivity().findViewById(R.id.setting_group_message_layout);
        messageSet.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MessageSettingActivity.class);
                startActivity(intent);
            }
        });

        View aboutView = getActivity().findViewById(R.id.setting_group_about_me_layout);
        aboutView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutMe.class);
                startActivity(intent);
            }
        });
        View feedbackView = getActivity().findViewById(R.id.setting_group_feedback_layout);
        feedbackView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // fb comes from setUpUmengFeedback, which onActivityCreated calls right after this
                // method returns.
                fb.startFeedbackActivity();
            }
        });
        View exitView = getActivity().findViewById(R.id.setting_group_logout_btn);
        exitView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exitDialog();
            }
        });
    }

    private void setUpUmengFeedback() {
        // The agent is configured on the calling thread; only updateUserInfo is pushed to a
        // separate thread.
        fb = new FeedbackAgent(getActivity());
        fb.sync();
        fb.openAudioFeedback();
        fb.openFeedbackPush();
        new Thread(new Runnable() {

            @Override
            public void run() {
                fb.updateUserInfo();
            }
        }).start();
    }

    /**
     * Copies avatar, name and username from BaseApplication into the views, then sets the role
     * badges, recharge row and VIP label. It runs once at setup and again on each REFRESH_UI
     * broadcast.
     */
    private void updateData() {
        ImageLoader.getInstance().displayImage(BaseApplication.getInstance().avatar, mAvatar,
                BaseApplication.displayImageOptions);
        mName.setText(BaseApplication.getInstance().name);
        mUserName.setText(BaseApplication.getInstance().username);

        // The three role checks run in order, and each one overwrites the recharge row's
        // visibility, so the last match decides it. For example, a role value containing both the
        // Family and Student names shows both badges but hides recharge, because the Student check
        // runs last.
        if (BaseApplication.getInstance().role.contains(Role.Teacher.getName())) {
            mRoleTeacher.setVisibility(View.VISIBLE);
            mRechargeRL.setVisibility(View.GONE);
        }
        if (BaseApplication.getInstance().role.contains(Role.Family.getName())) {
            mRoleFamily.setVisibility(View.VISIBLE);
            mRechargeRL.setVisibility(View.VISIBLE);
        }
        if (BaseApplication.getInstance().role.contains(Role.Student.getName())) {
            mRoleStudent.setVisibility(View.VISIBLE);
            mRechargeRL.setVisibility(View.GONE);
        }

        // The date view is only hidden here. It becomes visible only through initVip, when a
        // non-zero end time arrives by broadcast.
        boolean isVipd = BaseApplication.getInstance().viper;
        if (isVipd) {
            mVipLabel.setTextColor(Color.RED);
            mVipLabel.setVisibility(View.VISIBLE);
        } else {
            mVipLabel.setTextColor(Color.parseColor("#d3d3d3"));
            mVipLabel.setVisibility(View.GONE);
            mVipDate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if its field was set, so this is skipped for any
        // receiver that onActivityCreated never registered.
        super.onDestroy();
        if (refreshVip != null) {
            getActivity().unregisterReceiver(refreshVip);
        }
        if (checkVip != null) {
            getActivity().unregisterReceiver(checkVip);
        }

        if (refreshUI != null) {
            getActivity().unregisterReceiver(refreshUI);
        }
    }

    private class CheckVip extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * An end time of 0 is treated as "no date", and the date view is left as it is. Any other
     * value is formatted by Tools.convert2String and shown in parentheses.
     */
    private void initVip(long end_time) {
        if (end_time != 0) {
            String date = Tools.convert2String(end_time);
            mVipDate.setText("(" + date + ")");
            mVipDate.setVisibility(View.VISIBLE);
        }
    }

    private class RefreshVip extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra falls back to 0, which initVip ignores.
            long end_time = intent.getLongExtra("vip_end_time", 0);
            initVip(end_time);
        }
    }

    private class RefreshUI extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads every profile view from the BaseApplication values current at the time of
            // the broadcast.
            updateData();
        }
    }

    protected void exitDialog() {
        // The dialog's buttons and text views are looked up by id inside the window that
        // Tools.showDialog returns. The cancel button is made visible and the title is hidden, so
        // only the message and the two buttons show.
        final AlertDialog dialog = Tools.showDialog(getActivity());
        final AlertDialog window = dialog;
        Button cancle = (Button) window.findViewById(R.id.btn_cancel);
        cancle.setVisibility(View.VISIBLE);
        Button ok = (Button) window.findViewById(R.id.btn_ok);
        TextView alert_message = (TextView) window.findViewById(R.id.alert_message);
        alert_message.setText("您确定退出当前账号吗？");
        TextView tv_title = (TextView) window.findViewById(R.id.title);
        tv_title.setVisibility(View.GONE);

        cancle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // cancel() also triggers any cancel listener on the dialog, whereas the ok path
                // uses dismiss() before logging out.
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                exit();
            }
        });
    }

    /**
     * finish() only schedules the host's teardown, so the fragment is still attached and can start
     * LoginActivity right after it. The user data is cleared before either step.
     */
    private void exit() {
        UserUtil.logoutClearData(getActivity());
        getActivity().finish();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * 充值接口
     */
    public void recharge() {
        Intent intent = new Intent(getActivity(), Recharge.class);
        startActivity(intent);
    }
}
