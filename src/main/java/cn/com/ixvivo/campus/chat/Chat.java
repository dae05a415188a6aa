/*
 * Runs a one-to-one chat screen with a single contact, whose id and name arrive as Intent extras.
 * Outgoing text and pictures are first written to the local message database as Sending rows keyed
 * by a fresh uid. They are then delivered on worker threads through MessageAPI, PhotosAPI and
 * JPushAPI, whose callbacks post numbered messages to mHandler. On the main thread, mHandler
 * updates each row's send state by uid and broadcasts REFRESH_UI, and the RefreshUI receiver
 * reloads the conversation and hands it to the list adapter. A hold-to-talk button drives
 * AudioRecorder, while a polling thread samples amplitude every 200 ms into static fields that the
 * handler reads to pick a level image.
 */
package cn.com.ixvivo.campus.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.jpush.ContentType;
import cn.com.ixvivo.campus.jpush.ErrorCode;
import cn.com.ixvivo.campus.jpush.JPushAPI;
import cn.com.ixvivo.campus.config.JPushConfig;
import cn.com.ixvivo.campus.db.entity.JPushMessage;
import cn.com.ixvivo.campus.jpush.MsgType;
import cn.com.ixvivo.campus.jpush.ReceiverType;
import cn.com.ixvivo.campus.db.entity.Sms;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.MessageAPI;
import cn.com.ixvivo.campus.http.api.PhotosAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.util.NotificationHelper;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.util.AudioRecorder;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.widget.MyEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Activity whose handler codes form one protocol: 1 locks input, 2 unlocks, clears and reloads, 4
 * redraws the list, 5 and 1011 mark a row Success, 3, -1 and 6 mark it Fail, and the two recording
 * codes drive the voice dialog.
 */
public class Chat extends BaseActivity {

    private MyEditText                  mMessageContent;
    private Button                      mBtnSend;
    private ImageButton                 mBtnVoice;
    private ImageButton                 mBtnKeyboard;
    private Button                      mBtnVoiceRecorder;
    /**
     * Replaced wholesale by refresh() with the list returned by findSms, not filled in place; the
     * adapter only sees the new list once handler message 4 calls setMsgs, so between those two
     * steps the adapter and this field hold different lists.
     */
    private ArrayList<Sms>              msgs          = new ArrayList<Sms>();
    private ListView                    mMessageListView;
    private TextView                    mChatTitle;
    /**
     * Contact id from the "linkman" extra, 0 when absent; used as the database linkman key (as its
     * decimal string) and as the suffix of the push alias, e.g. 42 gives "productuserid_42".
     */
    private int                         linkman;
    /**
     * Shown as the title and used to compute the notification id; if the extra is missing this is
     * null and String.valueOf turns it into the text "null" for that id.
     */
    private String                      linkman_name;
    /**
     * Registered in init and unregistered in onDestroy, so it receives REFRESH_UI only while the
     * activity exists.
     */
    private RefreshUI                   refreshUI;

    private ChatMsgViewAdapter          mAdapter;
    private FaceRelativeLayout          mFaceRL;
    private NotificationManager         mNM;

    /**
     * A new dialog is built on every press of the record button; the release path and the time-out
     * path dismiss whichever one is current.
     */
    private Dialog dialog;
    /**
     * Recreated on each press with a new uid file name, so it belongs to one recording only; the
     * polling thread reads its amplitude while recording is in progress.
     */
    private AudioRecorder ar;
    private String voiceFileName;
    /**
     * Seconds recorded so far, advanced by 0.2 per 200 ms tick on the polling thread and read on
     * the main thread at release; being static, it is shared by every Chat instance.
     */
    private static float recodeTime=0.0f;
    /**
     * Last amplitude sampled by the polling thread; setDialogImage maps it to a level image, and
     * it is set back to 0 after the recorder stops.
     */
    private static double voiceValue=0.0;
    private ImageView voice_img;
    /**
     * With its value 0 the time-out branch in ImgThread never runs, so HANDLE_RECORD_TIME_OUT is
     * never sent and recording lasts as long as the button is held.
     */
    private static int MAX_TIME=0;    //最长录制时间，单位秒，0为无时间限制
    /**
     * Compared with recodeTime at release: after four ticks recodeTime is about 0.8, which is
     * below 1, so the too-short toast is shown and the state goes back to RECORD_NO instead of
     * calling sendVoice.
     */
    private static int MIX_TIME=1;    //最短录制时间，单位秒
   
    private static int RECORD_NO=0;   //不在录音
    private static int RECORD_ING=1;  //正在录音
    private static int RECODE_ED=2;   //完成录音
    /**
     * Moves RECORD_NO to RECORD_ING on press and RECORD_ING to RECODE_ED on release; only a
     * too-short recording puts it back to RECORD_NO. The polling thread loops while it equals
     * RECORD_ING, so leaving that state is what ends the thread.
     */
    private static int RECODE_STATE=0;//录音的状态

     
    /**
     * Kept apart from the small send-result codes (-1 to 6 and 1011) that the same handler switch
     * also handles.
     */
    private static final int HANDLE_RECORD_TIME_OUT = 10000;
    private static final int HANDLE_RECORDING = 10001;
     
   
    private static boolean playState=false;      //播放状态
    /**
     * Holds the thread from the latest press; each press starts a new one.
     */
    private Thread recordThread;
    private MediaPlayer mediaPlayer;   //播放器
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        // Keeps the soft keyboard closed when the screen opens, until the user taps the input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Order matters: init and setListener both dereference the view fields, so the views must
        // be looked up first.
        findViewById();
        init();
        setListener();
    }

    /**
     * Private overload with no parameters; the calls inside pass an id, so they resolve to
     * Activity.findViewById(int) rather than recursing.
     */
    private void findViewById() {
        mFaceRL = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
        mMessageContent = (MyEditText) findViewById(R.id.chat_send_message);
        mMessageListView = (ListView) findViewById(R.id.chat_message_listview);
        mBtnSend = (Button) findViewById(R.id.chat_btn_send);
        mChatTitle = (TextView) findViewById(R.id.chat_title);
        mBtnVoiceRecorder = (Button) findViewById(R.id.btn_voice_recorder);
        mBtnVoice = (ImageButton) findViewById(R.id.btn_voice);
        mBtnKeyboard = (ImageButton) findViewById(R.id.btn_keyboard);
    }

    private void init() {
        // sendBtnRes and dirPath are inherited fields; dirPath becomes the image cache directory
        // path ending in a separator.
        sendBtnRes = R.string.gallery_pic_chatting_send;
        dirPath = BaseApplication.imageCache().getAbsolutePath()+File.separator;
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays disabled until the text watcher sees non-empty input.
        mBtnSend.setEnabled(false);
        linkman = this.getIntent().getIntExtra("linkman", 0);
        linkman_name = this.getIntent().getStringExtra("linkman_name");
        mChatTitle.setText(linkman_name);
        mAdapter = new ChatMsgViewAdapter(this, msgs);
        mMessageListView.setAdapter(mAdapter);
        // Queued rather than handled inline, so it runs after onCreate returns: it enables the
        // input, clears it and loads the conversation through refresh().
        mHandler.sendEmptyMessage(2);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(JPushConfig.REFRESH_UI);
        refreshUI = new RefreshUI();
        // Registered before the broadcast below, so this receiver also gets it and reloads the
        // list a second time.
        registerReceiver(refreshUI, intentFilter);
        Intent refresh = new Intent(JPushConfig.REFRESH_UI); 
        sendBroadcast(refresh);
        // Clears any pending notification for this contact, whose id is derived from the contact
        // name.
        mNM.cancel(NotificationHelper.getNotificationID(String.valueOf(linkman_name)));
    }
    
    /**
     * Switches the input bar to voice mode: only the keyboard toggle and the hold-to-talk button
     * stay visible.
     */
    private void inputVoice(){
    	mBtnKeyboard.setVisibility(View.VISIBLE);
		mBtnVoiceRecorder.setVisibility(View.VISIBLE);
		mBtnVoice.setVisibility(View.GONE);
		mBtnSend.setVisibility(View.GONE);
    	mMessageContent.setVisibility(View.GONE);
    }
    
    
    /**
     * Restores text mode, the reverse of inputVoice.
     */
    private void inputText(){
    	mBtnVoice.setVisibility(View.VISIBLE);
		mBtnSend.setVisibility(View.VISIBLE);
		mMessageContent.setVisibility(View.VISIBLE);
		mBtnKeyboard.setVisibility(View.GONE);
		mBtnVoiceRecorder.setVisibility(View.GONE);
    }
    
    /**
     * Builds a full-screen, untitled dialog; the level image stays hidden until the first
     * HANDLE_RECORDING message calls setDialogImage.
     */
    private void showVoiceDialog(){
    	dialog = new Dialog(this, R.style.VoiceDialogStyle);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	dialog.setContentView(R.layout.voice_record_dialog);
    	voice_img=(ImageView)dialog.findViewById(R.id.voice_rcd_img);
    	voice_img.setVisibility(View.GONE);
    	dialog.show(); 
    }
    
    private void setListener() {
        mBtnSend.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Touching the message list hides both the keyboard and the face panel; returning false
        // leaves the touch to the ListView so scrolling still works.
        mMessageListView.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(mMessageContent.getWindowToken(), 0);

                mFaceRL.hideFaceView();

                return false;
            }
        });
        mMessageContent.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = "";
                Editable editable = mMessageContent.getText();
                if (editable != null) {
                    text = editable.toString();
                }
                // TextUtils.isEmpty only checks length, so input made only of spaces still enables
                // Send, and send() accepts it too because it also checks only length.
                if (TextUtils.isEmpty(text)) {
                    mBtnSend.setEnabled(false);
                } else {
                    mBtnSend.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });
        mBtnVoice.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	inputVoice();
            }
        });
        mBtnKeyboard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inputText();
			}
		});
        
        // Returning false hands each event on to the Button's own touch handling, which claims the
        // gesture, so the ACTION_UP or ACTION_CANCEL for the same press still reaches this
        // listener.
        mBtnVoiceRecorder.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				  switch (event.getAction()) {
		                case MotionEvent.ACTION_DOWN: 
		                    // Ignores a second down while already recording; from RECORD_NO or
		                    // RECODE_ED a new recording starts.
		                    if(RECODE_STATE != RECORD_ING ){   
		                    	showVoiceDialog();
		                    	// The state is set before the polling thread starts, so the
		                    	// thread's loop condition is true on its first check.
		                    	ar = new AudioRecorder(getVoiceFileName());
		                        RECODE_STATE = RECORD_ING; 
		                        try {
		                        	// If start fails the error is only logged; the state stays
		                        	// RECORD_ING and the polling thread still starts.
		                        	ar.start();
		                        } catch (IOException e) {  
		                        	MyLog.e("CAMPUS", "录音失败", e);
		                        }   
		                        mythread(); 
		                    }
		                    break;
		                // A cancelled gesture is handled the same way as a normal release.
		                case MotionEvent.ACTION_UP:
		                case MotionEvent.ACTION_CANCEL:
		                    
		                    if(RECODE_STATE == RECORD_ING){
		                        // Changing the state first makes the polling loop exit after its
		                        // current sleep and stops it from sampling amplitude again.
		                        RECODE_STATE = RECODE_ED; 
		                        if (dialog.isShowing()) {
		                            dialog.dismiss();
		                        }
		                        
		                        try {
		                        	ar.stop();
		                            // Runs only if stop succeeds; on an IOException voiceValue
		                            // keeps its last sample.
		                            voiceValue = 0.0;
		                        } catch (IOException e) {
									e.printStackTrace();
								}
		                        mBtnVoiceRecorder.setText("按住 说话");
		                        // Example: a 1.4-second press reaches about 1.4 after seven ticks,
		                        // which is not below MIX_TIME, so sendVoice is called and the
		                        // state stays RECODE_ED.
		                        if(recodeTime<MIX_TIME){
		                        	showWarnToast();
		                        	RECODE_STATE=RECORD_NO;
		                        }else{
		                        	sendVoice();
		                        }
		                    }
		                    break;
		            }
				return false;
			}
		});
    }
    
    /**
     * Polling loop run on recordThread: it resets the elapsed time, then every 200 ms adds 0.2
     * seconds, samples the recorder's amplitude and posts HANDLE_RECORDING so the main thread can
     * update the dialog.
     */
    private Runnable ImgThread=new Runnable(){
        public void run() {
            recodeTime=0.0f;
            while (RECODE_STATE==RECORD_ING) {
                // MAX_TIME!=0 makes 0 mean no limit; with a limit set, the loop would keep posting
                // the time-out message until the handler changes the state.
                if (recodeTime >= MAX_TIME&& MAX_TIME!=0){
                    mHandler.sendEmptyMessage(HANDLE_RECORD_TIME_OUT);
                }else {
                    try {
                        Thread.sleep(200);
                        // Elapsed time is counted from sleep intervals, not measured from a clock.
                        recodeTime += 0.2;
                        // The state is checked again after the sleep because the button may have
                        // been released meanwhile; this keeps the thread from sampling a recorder
                        // that has already been stopped.
                        if(RECODE_STATE==RECORD_ING){
                            voiceValue = ar.getAmplitude();
                            mHandler.sendEmptyMessage(HANDLE_RECORDING);
                        }
                    } catch (InterruptedException e) {
                    	MyLog.e("CAMPUS", "录音失败", e);
                    }
                }
            }

        }
    };
    
    /**
     * Starts a fresh polling thread for the current press; it shares RECODE_STATE, recodeTime and
     * voiceValue with the main thread through the static fields.
     */
    void mythread(){
        recordThread=new Thread(ImgThread);
        recordThread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 leads to a single picture and 7 to a list of pictures; any other code or
        // a non-OK result is ignored.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            sendPic(data);
        } else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            sendMultiPic(data);
        }
    }
    
    private void sendVoice(){
    	
    }
    
    /**
     * Stores the new uid in voiceFileName and also returns it, so the recorder and the field name
     * the same file.
     */
    private String getVoiceFileName(){
    	voiceFileName=Tools.uid();
    	return voiceFileName;
    }

    private void sendPic(Intent data) {
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            final String path = bundle.getString("path");
            // Locks input while the row is created; message 2 below unlocks it and reloads the
            // list.
            mHandler.sendEmptyMessage(1);
            String url = "file://" + path;
            final String photoPath=path;
            final Sms sms = new Sms();
            sms.linkman = String.valueOf(linkman);
            sms.linkman_name = linkman_name;
            sms.type = Sms.Type.SEND.getValue();
            sms.time = System.currentTimeMillis();
            sms.content = "*#p" + url;
            sms.read = true;
            sms.belong = String.valueOf(BaseApplication.getCampus().getUserId());
            sms.send_state = Sms.SendState.Sending.getValue();
            // The uid ties the database row, the push message and every handler message about this
            // send together.
            sms.uid = Tools.uid();
            sms.content_type = Sms.ContentType.Sms.getValue();
            BaseApplication.getDbManager().newSms(sms);
            final JPushMessage jpushMessage = new JPushMessage();
            jpushMessage.receiverType = ReceiverType.Alias.getValue();
            // The receiver is addressed by alias built from the contact id, e.g. linkman 7 gives
            // "productuserid_7".
            jpushMessage.receiverValue = "productuserid_" + linkman;
            jpushMessage.msgType = MsgType.CustomMessage.getValue();
            jpushMessage.uid = sms.uid;
            mHandler.sendEmptyMessage(2);
            // Uploads on a worker thread (Android refuses network calls on the main thread); the
            // Sending row has been written and is shown by message 2.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    PhotosAPI api = new PhotosAPI(BaseApplication.getCampus().getAccessToken());
                    api.uploadPhoto(new RequestListener() {
                        
                        // Upload failures are logged and reported to the handler, which marks the
                        // stored row Fail by uid.
                        @Override
                        public void onIOException(IOException e) {
                            // IO failures post -1 (network toast) and server errors post 3
                            // (generic toast); both mark the row Fail by uid.
                            MyLog.e("CAMPUS", "聊天图片上传失败", e);    
                            final Message msg = mHandler.obtainMessage();
                            msg.what = -1;
                            msg.obj = sms.uid;
                            msg.sendToTarget();
                        }
                        
                        @Override
                        public void onError(CampusException e) {
                            MyLog.e("CAMPUS", "聊天图片上传失败 code:"+e.getStatusCode(), e);    
                            final Message msg = mHandler.obtainMessage();
                            msg.what = 3;
                            msg.obj = sms.uid;
                            msg.sendToTarget();
                        }
                        
                        @Override
                        public void onComplete(String response) {
                            try {
                                // Picks the "full" size URL, falling back to "large"; if neither
                                // is present photoUrl stays empty and the message is the bare
                                // prefix.
                                JSONObject sizes = new JSONObject(response);
                                sizes = sizes.getJSONObject("sizes");
                                String photoUrl = ""; 
                                if(sizes.has("full")){
                                    photoUrl = sizes.getString("full");
                                }else if(sizes.has("large")){
                                    photoUrl = sizes.getString("large");
                                }
                                final JPushMessage.CustomMessage msgContent = new JPushMessage.CustomMessage();
                                msgContent.message = "*#p"+photoUrl;
                                // The title carries the sender's user id as a string.
                                msgContent.title = String.valueOf(BaseApplication.getCampus().getUserId());
                                msgContent.content_type = ContentType.SimpleText.name();
                                jpushMessage.customMessage = msgContent;
                                // Extras hold the row's uid, content type and local send time as
                                // one JSON object, e.g.
                                // {"jpush_message_uid":…,"jpush_message_content_type":…,"jpush_message_send_time":…}.
                                JSONStringer jsonStringer = new JSONStringer();
                                try {
                                    jsonStringer.object();
                                    jsonStringer.key("jpush_message_uid");
                                    jsonStringer.value(sms.uid);
                                    jsonStringer.key("jpush_message_content_type");
                                    jsonStringer.value(sms.content_type);
                                    jsonStringer.key("jpush_message_send_time");
                                    jsonStringer.value(sms.time);
                                    jsonStringer.endObject();
                                    jpushMessage.customMessage.extras = jsonStringer.toString();
                                } catch (JSONException e) {
                                    MyLog.e("CAMPUS", "构建 json字符串失败", e);
                                }
                                JPushAPI.sendMsg(jpushMessage, new RequestListener() {
            
                                    @Override
                                    public void onIOException(IOException e) {
                                        MyLog.e("CAMPUS", "发送消息失败", e);                            
                                        final Message msg = mHandler.obtainMessage();
                                        msg.what = -1;
                                        msg.obj = jpushMessage.uid;
                                        msg.sendToTarget();
                                    }
            
                                    @Override
                                    public void onError(CampusException e) {
                                        MyLog.e("CAMPUS", "发送消息失败", e);                            
                                        final Message msg = mHandler.obtainMessage();
                                        msg.what = 3;
                                        msg.obj = jpushMessage.uid;
                                        msg.sendToTarget();
            
                                    }
            
                                    @Override
                                    public void onComplete(String response) {    
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // optInt and optLong give 0 when the key is missing,
                                            // so a response without errcode is compared as code 0.
                                            int errcode = jsonObject.optInt("errcode");
                                            long time = jsonObject.optLong("time");
                                            // The stored send time is replaced by the server's
                                            // time before the errcode is checked, so it happens
                                            // for error replies too.
                                            BaseApplication.getDbManager().updateSmsSendTime(jpushMessage.uid, time);
                                            ErrorCode errorCode = ErrorCode.getErrorCode(errcode);
                                            if(errcode == ErrorCode.NOERROR.value()){
                                                final Message msg = mHandler.obtainMessage();
                                                msg.what = 5;
                                                msg.obj = jpushMessage.uid;
                                                msg.sendToTarget();
                                            }else if(errcode == ErrorCode.InvalidPush.value()){
                                                final Message msg = mHandler.obtainMessage();
                                                msg.what = 1011;
                                                msg.obj  = jpushMessage.uid;
                                                msg.sendToTarget();
                                            }else{
                                                // Any other code posts 6 with a map holding the uid
                                                // and the error text from ErrorCode, which the
                                                // handler puts in its toast.
                                                final Message msg = mHandler.obtainMessage();
                                                msg.what = 6;
                                                HashMap<String, String> map = new HashMap<String, String>();
                                                map.put("uid", jpushMessage.uid);
                                                map.put("errorMsg", errorCode.errorMsg());
                                                msg.obj = map;
                                                msg.sendToTarget();
                                            }
                                        } catch (JSONException e) {
                                            MyLog.e("CAMPUS", "发送消息 json解析失败", e);                                
                                            mHandler.sendEmptyMessage(3);
                                        }                         
                                    }
                                });
                            } catch (JSONException e) {
                                // Neither branch sends a handler message here, so when the upload
                                // response cannot be parsed the row keeps its Sending state.
                                MyLog.e("CAMPUS", "json解析失败", e);                                
                            }
                        }
                    }, photoPath, BaseApplication.getCampus().getPhoneAlbum(), "聊天图片");
                }
            }).start();
        }
    }

    /**
     * Sends each picture from the "selectedPic" list; when the bundle is null, files stays the
     * empty list and the loop does nothing.
     */
    private void sendMultiPic(Intent data) {
        List<String> files = new ArrayList<String>();
        List<String> urls = new ArrayList<String>();
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            files = bundle.getStringArrayList("selectedPic");
        }
        for (String file : files) {
            String url = "file://" + file;
            urls.add(url);
        }
        // Input is locked once for the whole batch, then each iteration's message 2 unlocks it and
        // reloads the list.
        mHandler.sendEmptyMessage(1);
        // Each file gets its own row, uid and upload, each on its own worker thread.
        for(String file:files){
            String url = "file://" + file;
            final String photoPath=file;
            final Sms sms = new Sms();
            sms.linkman = String.valueOf(linkman);
            sms.linkman_name = linkman_name;
            sms.type = Sms.Type.SEND.getValue();
            sms.time = System.currentTimeMillis();
            sms.content = "*#p" + url;
            sms.read = true;
            sms.belong = String.valueOf(BaseApplication.getCampus().getUserId());
            sms.send_state = Sms.SendState.Sending.getValue();
            sms.uid = Tools.uid();
            sms.content_type = Sms.ContentType.Sms.getValue();
            BaseApplication.getDbManager().newSms(sms);
            final JPushMessage jpushMessage = new JPushMessage();
            jpushMessage.receiverType = ReceiverType.Alias.getValue();
            jpushMessage.receiverValue = "productuserid_" + linkman;
            jpushMessage.msgType = MsgType.CustomMessage.getValue();
            jpushMessage.uid = sms.uid;
            // Posted once per file, so the list reloads after each new Sending row is written.
            mHandler.sendEmptyMessage(2);
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    PhotosAPI api = new PhotosAPI(BaseApplication.getCampus().getAccessToken());
                    api.uploadPhoto(new RequestListener() {
                        
                        @Override
                        public void onIOException(IOException e) {
                            MyLog.e("CAMPUS", "聊天图片上传失败", e);    
                            final Message msg = mHandler.obtainMessage();
                            msg.what = -1;
                            msg.obj = sms.uid;
                            msg.sendToTarget();
                        }
                        
                        @Override
                        public void onError(CampusException e) {
                            MyLog.e("CAMPUS", "聊天图片上传失败 code:"+e.getStatusCode(), e);    
                            final Message msg = mHandler.obtainMessage();
                            msg.what = 3;
                            msg.obj = sms.uid;
                            msg.sendToTarget();
                        }
                        
                        @Override
                        public void onComplete(String response) {
                            try {
                                JSONObject sizes = new JSONObject(response);
                                sizes = sizes.getJSONObject("sizes");
                                String photoUrl = ""; 
                                if(sizes.has("full")){
                                    photoUrl = sizes.getString("full");
                                }else if(sizes.has("large")){
                                    photoUrl = sizes.getString("large");
                                }
                                final JPushMessage.CustomMessage msgContent = new JPushMessage.CustomMessage();
                                msgContent.message = "*#p"+photoUrl;
                                msgContent.title = String.valueOf(BaseApplication.getCampus().getUserId());
                                msgContent.content_type = ContentType.SimpleText.name();
                                jpushMessage.customMessage = msgContent;
                                JSONStringer jsonStringer = new JSONStringer();
                                try {
                                    jsonStringer.object();
                                    jsonStringer.key("jpush_message_uid");
                                    jsonStringer.value(sms.uid);
                                    jsonStringer.key("jpush_message_content_type");
                                    jsonStringer.value(sms.content_type);
                                    jsonStringer.key("jpush_message_send_time");
                                    jsonStringer.value(sms.time);
                                    jsonStringer.endObject();
                                    jpushMessage.customMessage.extras = jsonStringer.toString();
                                } catch (JSONException e) {
                                    MyLog.e("CAMPUS", "构建 json字符串失败", e);
                                }
                                JPushAPI.sendMsg(jpushMessage, new RequestListener() {
            
                                    @Override
                                    public void onIOException(IOException e) {
                                        MyLog.e("CAMPUS", "发送消息失败", e);                            
                                        final Message msg = mHandler.obtainMessage();
                                        msg.what = -1;
                                        msg.obj = jpushMessage.uid;
                                        msg.sendToTarget();
                                    }
            
                                    @Override
                                    public void onError(CampusException e) {
                                        MyLog.e("CAMPUS", "发送消息失败", e);                            
                                        final Message msg = mHandler.obtainMessage();
                                        msg.what = 3;
                                        msg.obj = jpushMessage.uid;
                                        msg.sendToTarget();
            
                                    }
            
                                    @Override
                                    public void onComplete(String response) {                            
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            int errcode = jsonObject.optInt("errcode");
                                            long time = jsonObject.optLong("time");
                                            BaseApplication.getDbManager().updateSmsSendTime(jpushMessage.uid, time);
                                            ErrorCode errorCode = ErrorCode.getErrorCode(errcode);
                                            if(errcode == ErrorCode.NOERROR.value()){
                                                final Message msg = mHandler.obtainMessage();
                                                msg.what = 5;
                                                msg.obj = jpushMessage.uid;
                                                msg.sendToTarget();
                                            }else if(errcode == ErrorCode.InvalidPush.value()){
                                                final Message msg = mHandler.obtainMessage();
                                                msg.what = 1011;
                                                msg.obj  = jpushMessage.uid;
                                                msg.sendToTarget();
                                            }else{
                                                final Message msg = mHandler.obtainMessage();
                                                msg.what = 6;
                                                HashMap<String, String> map = new HashMap<String, String>();
                                                map.put("uid", jpushMessage.uid);
                                                map.put("errorMsg", errorCode.errorMsg());
                                                msg.obj = map;
                                                msg.sendToTarget();
                                            }
                                        } catch (JSONException e) {
                                            MyLog.e("CAMPUS", "发送消息 json解析失败", e);                                
                                            mHandler.sendEmptyMessage(3);
                                        }                         
                                    }
                                });
                            } catch (JSONException e) {
                                MyLog.e("CAMPUS", "json解析失败", e);                                
                            }
                        }
                    }, photoPath, BaseApplication.getCampus().getPhoneAlbum(), "聊天图片");
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in init.
        unregisterReceiver(refreshUI);
    }

    /**
     * Sends the typed text. It writes a Sending row, then on one worker thread calls
     * MessageAPI.sendConversation, whose result is only logged, followed by JPushAPI.sendMsg,
     * whose callbacks set the row's final state through mHandler. Empty input only shows a toast.
     */
    private void send() {
        final String message = mMessageContent.getText().toString();
        if (message.length() > 0) {
            // Both 1 and 2 are queued on the main thread while send() is still running there, so
            // they are handled after it returns, in order: input is locked and then unlocked at
            // once, cleared and reloaded.
            mHandler.sendEmptyMessage(1);
            final JPushMessage jpushMessage = new JPushMessage();
            jpushMessage.receiverType = ReceiverType.Alias.getValue();
            jpushMessage.receiverValue = "productuserid_" + linkman;
            jpushMessage.msgType = MsgType.CustomMessage.getValue();
            JPushMessage.CustomMessage msgContent = new JPushMessage.CustomMessage();
            msgContent.message = message;
            msgContent.title = String.valueOf(BaseApplication.getCampus().getUserId());
            msgContent.content_type = ContentType.SimpleText.name();
            jpushMessage.customMessage = msgContent;
            Sms sms = new Sms();
            sms.linkman = String.valueOf(linkman);
            sms.linkman_name = linkman_name;
            sms.type = Sms.Type.SEND.getValue();
            // Local wall-clock time; after sendMsg replies, updateSmsSendTime replaces it with the
            // server time.
            sms.time = System.currentTimeMillis();
            sms.content = message;
            sms.read = true;
            sms.belong = String.valueOf(BaseApplication.getCampus().getUserId());
            sms.send_state = Sms.SendState.Sending.getValue();
            sms.uid = Tools.uid();
            sms.content_type = Sms.ContentType.Sms.getValue();
            BaseApplication.getDbManager().newSms(sms);
            mHandler.sendEmptyMessage(2);
            JSONStringer jsonStringer = new JSONStringer();
            try {
                jsonStringer.object();
                jsonStringer.key("jpush_message_uid");
                jsonStringer.value(sms.uid);
                jsonStringer.key("jpush_message_content_type");
                jsonStringer.value(sms.content_type);
                jsonStringer.key("jpush_message_send_time");
                jsonStringer.value(sms.time);
                jsonStringer.endObject();
                jpushMessage.customMessage.extras = jsonStringer.toString();
            } catch (JSONException e) {
                MyLog.e("CAMPUS", "构建 json字符串失败", e);
            }
            // Lets every REFRESH_UI receiver, this one included, reload the conversation with the
            // new Sending row.
            Intent intent = new Intent(JPushConfig.REFRESH_UI);
            sendBroadcast(intent);
            // Set before the thread starts, because every callback reports results under this uid.
            jpushMessage.uid = sms.uid;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    MessageAPI api = new MessageAPI(BaseApplication.getCampus().getAccessToken());
                    // The sender id is passed as an int parsed from the user id string; success or
                    // failure of this call does not change the row state.
                    api.sendConversation(null, message, linkman, Integer.parseInt(BaseApplication.getCampus().getUserId()), new RequestListener() {
                        
                        @Override
                        public void onIOException(IOException e) {
                            MyLog.e("CAMPUS", "私信发送失败", e);                            
                        }
                        
                        @Override
                        public void onError(CampusException e) {
                            MyLog.e("CAMPUS", "私信发送失败", e);                            
                        }
                        
                        @Override
                        public void onComplete(String response) {
                            MyLog.i("CAMPUS", "私信发送成功:"+response);                            
                        }
                    });
                    // This is the call whose callbacks decide whether the row ends as Success or
                    // Fail.
                    JPushAPI.sendMsg(jpushMessage, new RequestListener() {

                        @Override
                        public void onIOException(IOException e) {
                            MyLog.e("CAMPUS", "发送消息失败", e);                            
                            final Message msg = mHandler.obtainMessage();
                            msg.what = -1;
                            msg.obj = jpushMessage.uid;
                            msg.sendToTarget();
                        }

                        @Override
                        public void onError(CampusException e) {
                            MyLog.e("CAMPUS", "发送消息失败", e);                            
                            final Message msg = mHandler.obtainMessage();
                            msg.what = 3;
                            msg.obj = jpushMessage.uid;
                            msg.sendToTarget();

                        }

                        @Override
                        public void onComplete(String response) {                            
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing errcode reads as 0 and a missing time as 0.
                                int errcode = jsonObject.optInt("errcode");
                                long time = jsonObject.optLong("time");
                                BaseApplication.getDbManager().updateSmsSendTime(jpushMessage.uid, time);
                                ErrorCode errorCode = ErrorCode.getErrorCode(errcode);
                                // Same mapping as for pictures: no error posts 5, InvalidPush
                                // posts 1011, and any other code posts 6 with the error text.
                                if(errcode == ErrorCode.NOERROR.value()){
                                    final Message msg = mHandler.obtainMessage();
                                    msg.what = 5;
                                    msg.obj = jpushMessage.uid;
                                    msg.sendToTarget();
                                }else if(errcode == ErrorCode.InvalidPush.value()){
                                    final Message msg = mHandler.obtainMessage();
                                    msg.what = 1011;
                                    msg.obj  = jpushMessage.uid;
                                    msg.sendToTarget();
                                }else{
                                    final Message msg = mHandler.obtainMessage();
                                    msg.what = 6;
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("uid", jpushMessage.uid);
                                    map.put("errorMsg", errorCode.errorMsg());
                                    msg.obj = map;
                                    msg.sendToTarget();
                                }
                            } catch (JSONException e) {
                                MyLog.e("CAMPUS", "发送消息 json解析失败", e);                                
                                mHandler.sendEmptyMessage(3);
                            }                         
                        }
                    });
                }
            }).start();
            
        } else {
            Toast.makeText(this, "请输入要发送的信息", Toast.LENGTH_SHORT).show();
        }

    }

    private void refresh() {
        // Reloads the conversation for the current user and this contact, restricted to the Sms
        // content type, replacing msgs; message 4 then passes it to the adapter on the main
        // thread.
        msgs = BaseApplication.getDbManager().findSms(String.valueOf(BaseApplication.getCampus().getUserId()),String.valueOf(linkman),Sms.ContentType.Sms.getValue());
        mHandler.sendEmptyMessage(4);
    }

    /**
     * Reacts to every REFRESH_UI broadcast, including those this activity sends after each state
     * change: it clears this contact's notification and reloads the list.
     */
    private class RefreshUI extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mNM.cancel(NotificationHelper.getNotificationID(String.valueOf(linkman_name)));
            refresh();
        }
    }

    /**
     * Builds the too-short warning toast in code, with an icon above white 14 sp text on a hint
     * background, centred on screen.
     */
    void showWarnToast(){
     
        Toast toast = new Toast(this);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20, 20, 20, 20);
         
        ImageView imageView = new ImageView(this); 
        imageView.setImageResource(R.drawable.voice_to_short);
        TextView mTv = new TextView(this);
        mTv.setText("时间太短   录音失败");
        mTv.setTextSize(14);
        mTv.setTextColor(Color.WHITE);
        
        linearLayout.addView(imageView);
        linearLayout.addView(mTv);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setBackgroundResource(R.drawable.voice_rcd_hint_bg);
        toast.setView(linearLayout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    /**
     * Maps the latest amplitude to one of seven level images by range, e.g. 300 gives amp1, 1500
     * gives amp3 and 30000 gives amp7; it also makes the image visible on the first call.
     */
    private void setDialogImage() {

        voice_img.setVisibility(View.VISIBLE);
        
        if (voiceValue < 400.0) {
            voice_img.setImageResource(R.drawable.amp1);
        } else if (voiceValue > 400.0 && voiceValue < 1000) {
            voice_img.setImageResource(R.drawable.amp2);
        } else if (voiceValue > 1000.0 && voiceValue < 2000) {
            voice_img.setImageResource(R.drawable.amp3);
        } else if (voiceValue > 2000.0 && voiceValue < 5000) {
            voice_img.setImageResource(R.drawable.amp4);
        } else if (voiceValue > 5000.0 && voiceValue < 12000) {
            voice_img.setImageResource(R.drawable.amp5);
        } else if (voiceValue > 12000.0 && voiceValue < 25000) {
            voice_img.setImageResource(R.drawable.amp6);
        } else if (voiceValue > 25000.0) {
            voice_img.setImageResource(R.drawable.amp7);
        }
    } 
    
    /**
     * Created during field initialisation on the main thread, so it is bound to the main looper;
     * worker threads and the polling thread post here so that views and the database are touched
     * from one thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Called about every 200 ms while recording; it refreshes the level image and the
                // button's release prompt.
                case HANDLE_RECORDING:
                    setDialogImage(); 
                    mBtnVoiceRecorder.setText("松开 结束");
                    break;
                case HANDLE_RECORD_TIME_OUT:
                    // Guard so that a time-out arriving after release does nothing.
                    if (RECODE_STATE == RECORD_ING) {

                        RECODE_STATE = RECODE_ED;
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        try {
                        	ar.stop();
                            voiceValue = 0.0;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Here the threshold is the literal 1 rather than MIX_TIME; a timed-out
                        // recording of at least one second is left in RECODE_ED.
                        if (recodeTime < 1) {
                        	showWarnToast();
                            RECODE_STATE = RECORD_NO;
                        }
                    }
                    break;
                // Locks the input so nothing new is typed or sent while a row is being created.
                case 1:
                    mBtnSend.setEnabled(false);
                    mMessageContent.setEnabled(false);
                    break;
                // Unlocks and clears the input, then reloads the conversation from the database.
                case 2:
                    mBtnSend.setEnabled(true);
                    mMessageContent.setEnabled(true);
                    mMessageContent.setText("");
                    refresh();
                    break;
                // Server-side failure: shows a toast, unlocks the input, marks the row whose uid
                // is in obj as Fail and broadcasts so the list redraws.
                case 3:
                    Toast.makeText(Chat.this, "消息发送失败", Toast.LENGTH_SHORT).show();
                    mBtnSend.setEnabled(true);
                    mMessageContent.setEnabled(true);
                    BaseApplication.getDbManager().updateSmsSendState((String)msg.obj, Sms.SendState.Fail.getValue());
                    sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
                    break;
                // Hands the freshly loaded list to the adapter, redraws, and asks the list to move
                // to its end so the newest messages are in view.
                case 4:
                    mAdapter.setMsgs(msgs);
                    mAdapter.notifyDataSetChanged();
                    mMessageListView.setSelection(msgs.size());
                    break;
                // Delivery succeeded: the row is marked Success and the broadcast makes the list
                // show the new state.
                case 5:
                    BaseApplication.getDbManager().updateSmsSendState((String)msg.obj, Sms.SendState.Success.getValue());
                    sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
                    break;
                case 6:
                    // obj is the map built in the send callbacks, holding "uid" and "errorMsg",
                    // not a plain uid string.
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    Toast.makeText(Chat.this, "消息发送失败:"+map.get("errorMsg"), Toast.LENGTH_SHORT).show();
                    BaseApplication.getDbManager().updateSmsSendState(map.get("uid"), Sms.SendState.Fail.getValue());
                    sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
                    break;
                // The recipient has no push registration; the long toast tells the user the
                // message went by private message instead, and the row counts as sent.
                case 1011:
                    Toast.makeText(Chat.this, "对方还未登录过手机客户端，信息已发到人人通私信", Toast.LENGTH_LONG).show();
                    BaseApplication.getDbManager().updateSmsSendState((String)msg.obj, Sms.SendState.Success.getValue());
                    sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
                    break;
                // Network failure: like code 3, but with a toast telling the user to check the
                // connection.
                case -1:
                    Toast.makeText(Chat.this, "消息发送失败,请检查网络连接", Toast.LENGTH_SHORT).show();
                    mBtnSend.setEnabled(true);
                    mMessageContent.setEnabled(true);
                    BaseApplication.getDbManager().updateSmsSendState((String)msg.obj, Sms.SendState.Fail.getValue());
                    sendBroadcast(new Intent(JPushConfig.REFRESH_UI));
                    break;
                default:
                    break;
            }
        };
    };
}
