/*
 * Shows one activity loaded from the local database by the activity_id intent extra, and lets the
 * author of an activity with no summary submit one. onCreate binds the views, init fills them, and
 * setListener attaches the handlers. Submitting runs SubmitSummaryTask, which shows the progress
 * dialog and sends the text through ActiveAPI. On a parsed response it saves the summary to the
 * database and sets the shared summary and success fields. onPostExecute then posts message 0 to
 * MyHandler, which closes the dialog and either replaces the form with the saved text or shows a
 * failure toast.
 */
package cn.com.ixvivo.campus.active;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.api.ActiveAPI;
import cn.com.ixvivo.campus.sdk.android.net.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveDetailActivity extends BaseActivity {

    /**
     * Defaults to 0 when the launching intent carries no activity_id extra.
     */
    private int activity_id;
    private Intent mIntent;
    private TextView mTitle;
    private TextView mTime;
    private TextView mType;
    private TextView mRole;
    private TextView mPrivacy;
    private TextView mDescription;
    private TextView mSummary;
    private EditText mSummaryEdt;
    private Button mSubmitBtn;
    private LinearLayout contentLL;

    /**
     * Created lazily by onCreateDialog the first time showDialog(DIALOG_PROGRESS) is called.
     */
    private ProgressDialog progressDialog;
    private static final int DIALOG_PROGRESS = 1;

    private MyHandler handler;

    /**
     * Summary text as returned by the server; the request callback writes it and MyHandler reads
     * it.
     */
    private String summary;
    /**
     * Set true only after a server response parses; MyHandler reads it to choose between showing
     * the summary and a failure toast.
     */
    private boolean success = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_detail);
        // Keeps the keyboard hidden on entry, even when the summary field is visible.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        // Views must be bound before init writes to them and before setListener attaches to them.
        findViewById();
        init();
        setListener();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_PROGRESS) {
            // A spinner that can't be cancelled, so the user waits for the submission result.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("正在提交......");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            dialog = progressDialog;
        }
        // Any id other than DIALOG_PROGRESS gives null.
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // A showing dialog is dismissed before the activity goes, so its window is not left
        // attached.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissDialog(DIALOG_PROGRESS);
        }
        super.onDestroy();
    }

    private void findViewById() {
        mTitle = (TextView) findViewById(R.id.active_detail_title);
        mTime = (TextView) findViewById(R.id.active_detail_time);
        mType = (TextView) findViewById(R.id.active_detail_type);
        mRole = (TextView) findViewById(R.id.active_detail_role);
        mPrivacy = (TextView) findViewById(R.id.active_detail_privacy);
        mDescription = (TextView) findViewById(R.id.active_detail_description);
        mSummary = (TextView) findViewById(R.id.active_detail_summary);
        mSummaryEdt = (EditText) findViewById(R.id.active_summary);
        mSubmitBtn = (Button) findViewById(R.id.active_summary_submit);

        contentLL = (LinearLayout) findViewById(R.id.active_detail_content_ll);
    }

    private void init() {
        handler = new MyHandler(this);
        mIntent = getIntent();
        activity_id = mIntent.getIntExtra("activity_id", 0);
        // If no row exists for the id, every view keeps its layout default.
        Active active = BaseApplication.getDbManager().getActive(activity_id);
        if (active != null) {
            mTitle.setText(active.title);
            String time = Tools.convert2CNString(active.started_at);
            // A finished_at of 0 marks an activity with no end, shown as permanently valid instead
            // of a start-end range.
            if (active.finished_at == 0) {
                time = "永久有效";
            } else {
                long finishTime = Long.valueOf(active.finished_at);
                time += ("-" + Tools.convert2CNString(finishTime));
            }
            mTime.setText("[活动时间] " + time);
            mType.setText("[活动范围] " + active.getAType());
            mRole.setText("[参加对象] " + active.getRole());
            if (active.isPublic()) {
                mPrivacy.setText("[活动隐私] " + "公开(全网用户可查看)");
            } else {
                mPrivacy.setText("[活动隐私] " + "不公开");
            }
            mDescription.setText(active.description);
            // The input field and button are shown only when no summary exists yet and the
            // signed-in user is the author; an existing summary is shown as plain text instead.
            if (TextUtils.isEmpty(active.summary)) {
                if (active.author_id == BaseApplication.getCampus().getUserId()) {
                    mSummaryEdt.setVisibility(View.VISIBLE);
                    mSubmitBtn.setVisibility(View.VISIBLE);
                }
            } else {
                mSummary.setText(active.summary);
            }
        }
    }

    private void setListener() {
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a prompt toast and sends nothing; the task reads the field
                // again itself rather than using this local copy.
                Editable summaryEdit = mSummaryEdt.getEditableText();
                if (summaryEdit != null) {
                    String summary = summaryEdit.toString();
                    if (TextUtils.isEmpty(summary)) {
                        Toast.makeText(ActiveDetailActivity.this,
                                "请输入活动总结", Toast.LENGTH_SHORT).show();
                    } else {
                        new SubmitSummaryTask().execute();
                    }
                }
            }
        });

        contentLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the content area hides the keyboard; returning false lets the touch
                // still reach other handlers.
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSummaryEdt.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Static, with a weak reference, so pending messages don't keep a destroyed activity alive; it
     * is built in onCreate, so it runs messages on the main thread.
     */
    private static class MyHandler extends Handler {

        private WeakReference<ActiveDetailActivity> mOuter;

        public MyHandler(ActiveDetailActivity activity){
            mOuter = new WeakReference<ActiveDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActiveDetailActivity outer = mOuter.get();
            // Messages that arrive after the activity is gone or finishing are dropped.
            if (outer == null || outer.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    // Message 0 is the only code handled and is sent once per submission, from
                    // onPostExecute.
                    outer.dismissDialog(DIALOG_PROGRESS);
                    if (outer.success) {
                        outer.mSummaryEdt.setVisibility(View.GONE);
                        outer.mSubmitBtn.setVisibility(View.GONE);
                        outer.mSummary.setText(outer.summary);
                    } else {
                        Toast.makeText(outer, "提交失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                }
            }
        }
    }

    class SubmitSummaryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background request starts.
            showDialog(DIALOG_PROGRESS);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread; the IO and API error callbacks only log, so either
            // failure leaves success false.
            ActiveAPI api = new ActiveAPI(BaseApplication.getCampus().getAccessToken());
            api.createActiveSummary(activity_id, mSummaryEdt.getEditableText().toString(),
                    new RequestListener() {
                        @Override
                        public void onIOException(IOException e) {
                            MyLog.e("CAMPUS", "提交活动总结失败", e);
                        }

                        @Override
                        public void onError(CampusException e) {
                            MyLog.e("CAMPUS", "提交活动总结失败", e);
                        }

                        @Override
                        public void onComplete(String response) {
                            try {
                                JSONObject summaryJson = new JSONObject(response);
                                // A response without a summary key throws JSONException and leaves
                                // success false, so the failure toast appears.
                                summary = summaryJson.getString("summary");
                                // Saved locally before success is flagged, so reopening the screen
                                // shows the summary from the database.
                                BaseApplication.getDbManager().updateActiveSummary(summary, activity_id);
                                success = true;
                            } catch (JSONException e) {
                                MyLog.e("CAMPUS", "提交活动总结失败", e);
                            }
                        }
                    });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Passes control to MyHandler, which closes the dialog and shows the result.
            handler.sendEmptyMessage(0);
        }
    }
}
