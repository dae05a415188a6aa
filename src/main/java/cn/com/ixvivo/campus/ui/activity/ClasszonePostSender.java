/*
 * Lets the user compose a class-circle post by typing text, picking up to nine images, and
 * choosing the target classes and who can see it, then sends it. Sending runs in an AsyncTask. Its
 * background step uploads each image through PhotosAPI, collects the returned photo ids and then
 * calls ClasszonesAPI.createPost with the comma-joined class ids. Progress comes back as integer
 * codes through a Handler made on the UI thread. That handler updates the progress dialog and, on
 * success, returns the launch intent with the new post id. The flags isUploaded and success are
 * shared between the background step and the request listeners.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.AbleType;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.ClasszonePost;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.RunAsyTask;
import cn.com.ixvivo.campus.http.api.ClasszonesAPI;
import cn.com.ixvivo.campus.http.api.PhotosAPI;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.adapter.ImageAdapter;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表班级圈说说界面
 */
public class ClasszonePostSender extends BaseActivity {
    /**
     * Zero and negative values are phase codes for MyHandler, because positive codes carry the
     * 1-based number of the image being uploaded; these must stay below 1.
     */
    private static final int DIALOG_PROGRESS = 0;
    private static final int P_BEGIN_UPLOAD_PIC = -1;
    private static final int P_UPLOAD_PIC_FAILE = -2;
    private static final int P_BEGING_SEND = -4;
    private static final int P_SEND_FAILE = -5;
    private static final int P_SEND_FINISH = -99;
    private static final int P_END = 0;
    /**
     * Request codes for the visibility picker, the class picker and the image preview; the album
     * picker uses the literal 123456 instead.
     */
    public static final int REQUEST_ADD_ABLE_TYPE = 5;
    public static final int REQUEST_ADD_CLASSZONE = 6;
    public static final int REQUEST_CODE_ALBUM_PREVIEW = 123;
    private EditText mContentEdt;
    private Button mSenderBtn;
    private GridView mImageGV;
    private ImageAdapter imageAdapter;
    /**
     * Local image URIs picked so far, without the add tile; it is saved across recreation, and its
     * being empty decides whether leaving needs confirmation.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * Cleared by an upload listener on failure and reset at the start of each send.
     */
    private boolean isUploaded = true;
    /**
     * Cleared by requestListener when creating the post fails or its reply cannot be parsed;
     * MyHandler reads it again before closing the screen.
     */
    private boolean success = true;
    private ProgressDialog progressDialog;
    private String content;
    /**
     * Ids returned by the photo uploads in the order their listeners ran; null when the post has
     * no images.
     */
    private List<String> photosId;
    private RelativeLayout mClasszoneListLL;
    private TextView mClasszoneListText;
    /**
     * Names and ids of the target classes, each entry followed by a comma.
     */
    private StringBuilder classNames;
    private StringBuilder classIds;

    private RelativeLayout mAbleTypeLL;
    private TextView mAbleTypeText;
    private Intent mIntent;
    /**
     * Role names chosen as visibility; starts as only the public role.
     */
    private ArrayList<String> mAbleType;

    private DbManager dbManager;

    /**
     * Optional extra: when present only the matching class is preselected, otherwise every class
     * of the campus is.
     */
    private String classId;

    private MyHandler handler;
    /**
     * Sentinel URI for the trailing add-picture tile; item clicks compare against it to tell the
     * tile from real images.
     */
    public  static final String ADD_PIC_URL = ImageDownloader.Scheme.DRAWABLE.wrap("2130837518");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classzone_posts_sender);
        // Views must be bound before init fills them, and init creates imageAdapter before the
        // restore below writes into it.
        findViewById();
        init();
        setListener();
        // On recreation the previously picked images are restored and the grid is redrawn with the
        // add tile appended.
        if(null != savedInstanceState){
            ArrayList<String> list = savedInstanceState.getStringArrayList("selected_pic");
            imageUrls.addAll(list);
            imageAdapter.setData(getListWithAdd(imageUrls));
            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("selected_pic", imageUrls);
        super.onSaveInstanceState(outState);
    }

    private void findViewById(){
        mContentEdt = (EditText) findViewById(R.id.classzone_post_send_text_content);
        mSenderBtn = (Button) findViewById(R.id.classzone_post_send);
        mImageGV = (GridView) findViewById(R.id.classzone_post_send_image_content_gv);
        mClasszoneListLL = (RelativeLayout) findViewById(R.id.classzone_post_send_classzone_ll);
        mClasszoneListText = (TextView) findViewById(R.id.classzone_post_send_classzone_text);
        mAbleTypeLL = (RelativeLayout) findViewById(R.id.classzone_post_send_abletype_ll);
        mAbleTypeText = (TextView) findViewById(R.id.classzone_post_send_abletype_text);
    }

    private void init(){
        // Created on the UI thread, so messages posted from doInBackground are handled where the
        // dialog may be touched.
        handler = new MyHandler();

        mIntent = getIntent();
        classId =mIntent.getStringExtra("classId");

        classNames = new StringBuilder();
        classIds = new StringBuilder();
        // selectedClassList is a field initialised at construction, so it is ready here even
        // though it is declared further down.
        if(TextUtils.isEmpty(classId)){
            for(Classzone classzone:BaseApplication.getCampus().getClasszones()){
                classNames.append(classzone.name);
                classNames.append(",");
                classIds.append(classzone.id);
                classIds.append(",");
                selectedClassList.add(classzone);
            }
        }else{
            for(Classzone classzone:BaseApplication.getCampus().getClasszones()){
                if(classzone.id.equals(classId)){
                    classNames.append(classzone.name);
                    classNames.append(",");
                    classIds.append(classzone.id);
                    classIds.append(",");
                    selectedClassList.add(classzone);
                }
            }
        }
        // Drops the trailing comma for display, e.g. "A,B," is shown as "A,B"; if no class
        // matched, the label keeps its layout text.
        if(classNames.length() > 0){
            mClasszoneListText.setText(classNames.substring(0, classNames.length() - 1));
        }


        dbManager = BaseApplication.getDbManager();

        mAbleType = new ArrayList<String>();
        mAbleType.add(AbleType.Public.getName());
        mAbleTypeText.setText(AbleType.Public.getNameCN());

        imageAdapter = new ImageAdapter(this, getListWithAdd(imageUrls));
        mImageGV.setAdapter(imageAdapter);
    }

    private void setListener(){
        mSenderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        mClasszoneListLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The class picker receives all classes and the current selection, and its answer
                // comes back under REQUEST_ADD_CLASSZONE.
                Intent intent = new Intent(ClasszonePostSender.this,ClasszoneSelectClassActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("classList", BaseApplication.getInstance().classzones);
                bundle.putSerializable("selectedclassList", selectedClassList);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_ADD_CLASSZONE);
            }
        });

        mAbleTypeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClasszonePostSender.this,ClasszoneSelectAbleTypeActivity.class);
                Bundle bundle=new Bundle();
                bundle.putStringArrayList("roles", mAbleType);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_ADD_ABLE_TYPE);

            }
        });
        mImageGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The add tile is always last, so any other position is also that image's index in
                // imageUrls and becomes the preview's starting page.
                if (imageAdapter.getData().get(position).equals(ADD_PIC_URL)) {
                    btnCamera();
                } else {
                    Intent intent = new Intent(ClasszonePostSender.this,
                            AlbumImageViewPagerActivity.class);
                    intent.putStringArrayListExtra("page_images",
                            imageUrls);
                    intent.putStringArrayListExtra("selected_images", imageUrls);
                    intent.putExtra("page_indicator", position);
                    intent.putExtra("MAXNUM", imageUrls.size());
                    startActivityForResult(intent, REQUEST_CODE_ALBUM_PREVIEW);
                }
            }
        });

    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only DIALOG_PROGRESS is handled, and other ids yield null. The dialog cannot be
        // cancelled during a send, and it is kept in progressDialog for MyHandler.
        switch (id) {
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("开始发送班级动态......");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
        }
        return dialog;
    }
    private void send(){
        Editable content_edt = mContentEdt.getText();
        if(null!=content_edt){
            content = content_edt.toString();
        }

        // A post needs text or at least one image; photo-only posts get a default caption later in
        // doInBackground.
        if(null == imageUrls || imageUrls.size()==0){
            if(TextUtils.isEmpty(content)){
                Toast.makeText(this, "请输入您这一刻的想法或上传想分享的图片", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        RunAsyTask.executeAsyncTask(new SendTask());

    }

    /**
     * Listener for createPost: failures only clear success, while each post in the reply is stored
     * in the local database.
     */
    RequestListener requestListener = new RequestListener() {

        @Override
        public void onIOException(IOException arg0) {
            success = false;
            Log.e(BaseApplication.LOG_TAG, "创建说说失败", arg0);
        }

        @Override
        public void onError(CampusException arg0) {
            success = false;
            Log.e(BaseApplication.LOG_TAG, "创建说说失败:http status code=" + arg0.getStatusCode(), arg0);
        }

        @Override
        public void onComplete(String arg0) {
            try {

                JSONObject jsonObject = new JSONObject(arg0);
                // The reply holds a status_messages array, one element per created post, and each
                // element wraps a status_message object.
                JSONArray jsonArray = jsonObject.getJSONArray("status_messages");
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject2  = jsonArray.getJSONObject(i);
                    JSONObject jsonObject3 = jsonObject2.getJSONObject("status_message");
                    ClasszonePost post = new ClasszonePost();
                    post.id = jsonObject3.optString("id","");
                    post.classId = jsonObject3.optString("classzone_id","");
                    // The whole status_message JSON is kept as the message, so its other fields
                    // stay available.
                    post.message = jsonObject3.toString();
                    post.createTime = Long.parseLong(jsonObject3.optString("created_at", ""));
                    post.updateTime = Long.parseLong(jsonObject3.optString("updated_at",""));
                    post.comments = jsonObject3.optString("comments","");
                    post.likes = jsonObject3.optString("likes","");
                    post.photos = jsonObject3.optString("photos","");
                    // Overwritten on each pass, so with several posts returned, the result intent
                    // carries the id of the last one in the array.
                    mIntent.putExtra("id",post.id);
                    dbManager.newClasszonePost(post);
                }

            } catch (JSONException e) {
                // A parse failure also counts as a failed send, so P_END will not close the
                // screen.
                success = false;
                Log.e(BaseApplication.LOG_TAG, "json解析失败", e);
            }

        }
    };

    private class SendTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so progressDialog exists
            // before any handler message arrives.
            showDialog(DIALOG_PROGRESS);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // 每次发送前重置上一次的失败状态
            isUploaded = true;
            success = true;
            // Cleared so a photo-less post passes null ids instead of ids left from an earlier
            // attempt.
            photosId = null;
            if(imageUrls!=null&&imageUrls.size()>0){
                handler.sendEmptyMessage(P_BEGIN_UPLOAD_PIC);
                photosId = new ArrayList<String>();
                PhotosAPI photosAPI = new PhotosAPI();
                for(int i=0;i<imageUrls.size();i++){
                    // Posts the 1-based image number, e.g. i=0 posts 1 and the dialog reports the
                    // first picture's upload.
                    handler.sendEmptyMessage(i+1);
                    photosAPI.uploadPhoto(new RequestListener() {
                        @Override
                        public void onIOException(IOException arg0) {
                            isUploaded = false;
                            Log.e(BaseApplication.LOG_TAG, "上传图片失败", arg0);
                        }

                        @Override
                        public void onError(CampusException arg0) {
                            isUploaded = false;
                            Log.e(BaseApplication.LOG_TAG, "上传图片失败:http status code=" + arg0.getStatusCode(), arg0);
                        }

                        @Override
                        public void onComplete(String arg0) {
                            try {
                                JSONObject photoJSONObject = new JSONObject(arg0);
                                // A JSON error here only logs and leaves isUploaded true, so the
                                // send goes on with fewer ids than images.
                                photosId.add(photoJSONObject.optString("id",""));
                            } catch (JSONException e) {
                                Log.e(BaseApplication.LOG_TAG, "json解析失败", e);
                            }
                        }
                    }, imageUrls.get(i).replaceFirst("file://",""), BaseApplication.getCampus().getPhoneAlbum(), "说说");

                    // Checked right after each upload call; a failure posts P_UPLOAD_PIC_FAILE and
                    // ends the task without creating the post.
                    if(!isUploaded){
                        handler.sendEmptyMessage(P_UPLOAD_PIC_FAILE);
                        return null;
                    }
                }
            }
            ClasszonesAPI classzonesAPI = new ClasszonesAPI();
            if(TextUtils.isEmpty(content)){
                content = "分享照片";
            }
            handler.sendEmptyMessage(P_BEGING_SEND);
            // split drops the trailing empty entry, e.g. "12,34," becomes ["12","34"].
            classzonesAPI.createPost(requestListener, classIds.toString().split(","), content, mAbleType, photosId);

            // On success two messages are queued in order, so the dialog is closed before P_END
            // finishes the screen.
            if(!success){
                handler.sendEmptyMessage(P_SEND_FAILE);
            }else{
                handler.sendEmptyMessage(P_SEND_FINISH);
                handler.sendEmptyMessage(P_END);
            }
            return null;
        }
    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Codes below 1 are phases; any positive code is the number of the image being
            // uploaded.
            if(msg.what<1){
                switch(msg.what){
                    case P_BEGIN_UPLOAD_PIC:
                        progressDialog.setMessage("正在上传图片......");
                        break;
                    case P_UPLOAD_PIC_FAILE:
                        progressDialog.setMessage("图片上传失败...");
                        // The dialog closes but the screen stays open, so the user can send again.
                        progressDialog.dismiss();
                        Toast.makeText(ClasszonePostSender.this, "图片上传失败，请检查网络", Toast.LENGTH_SHORT).show();
                        break;
                    case P_BEGING_SEND:
                        progressDialog.setMessage("开始发送班级动态");
                        break;
                    case P_SEND_FAILE:
                        progressDialog.setMessage("校园动态发送失败...");
                        progressDialog.dismiss();
                        Toast.makeText(ClasszonePostSender.this, "校园动态发送失败，请检查网络", Toast.LENGTH_SHORT).show();
                        break;
                    case P_SEND_FINISH:
                        progressDialog.setMessage("发送完毕");
                        progressDialog.dismiss();
                        break;
                    case P_END:
                        // Re-checks success; when true the launch intent, now holding the post id
                        // extra, is returned as RESULT_OK.
                        if(success){
                            setResult(RESULT_OK,mIntent);
                            finish();
                        }
                        break;
                }
            }else{
                progressDialog.setMessage("正在上传第"+msg.what+"张图片...");
            }
        }
    }

    /**
     * How many more images the album picker may return; recomputed before each launch.
     */
    int picCount = 9;
    /**
     * Classes currently chosen, passed to the class picker as its preselection.
     */
    ArrayList<Classzone> selectedClassList = new ArrayList<Classzone>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Visibility results go to addAbleType whatever the resultCode, and that method checks for
        // a null intent; the other cases require RESULT_OK.
        switch (requestCode) {

            case REQUEST_ADD_ABLE_TYPE:
                addAbleType(data);
                break;
            case REQUEST_ADD_CLASSZONE:
                if(resultCode==RESULT_OK){
                    Bundle bundle=data.getExtras();
                    if(bundle!=null){
                        addClass((List<Classzone>) bundle.get("classList"));
                    }
                }
                break;
            case REQUEST_CODE_ALBUM_PREVIEW:
                if (resultCode == RESULT_OK) {
                    showImage2(data);
                }
                break;
            // Result of the album picker launched by btnCamera.
            case 123456:
                if (resultCode == RESULT_OK) {
                    showImage(data);
                }
                break;
        }

    }

    public void btnCamera() {
        // At most nine images in total, e.g. with 4 already chosen the picker may return 5 more.
        picCount = 9 - imageUrls.size();
        Intent intent = new Intent(ClasszonePostSender.this, AlbumActivity.class);
        intent.putExtra("maxnum", picCount);
        startActivityForResult(intent, 123456);
    }

    /**
     * 添加班级
     */
    private void addClass(List<Classzone> list){

        // The returned list replaces the selection even when empty; in that case the label and ids
        // keep their previous values.
        selectedClassList=(ArrayList<Classzone>) list;
        if(list!=null&&list.size()>0){
            classNames.delete(0, classNames.length());
            classIds.delete(0, classIds.length());
            for(Classzone classzone:list){
                classNames.append(classzone.name);
                classNames.append(",");
                classIds.append(classzone.id);
                classIds.append(",");
            }
            mClasszoneListText.setText(classNames.substring(0, classNames.length()-1));
        }
    }
    /**
     * Copies the list and appends the add tile when fewer than nine images are present, e.g. 3
     * images give 4 grid items. With nine or more, the same list is returned with no tile, so
     * nothing more can be added.
     */
    private ArrayList<String> getListWithAdd(ArrayList<String> list){
        ArrayList<String> list2 = new ArrayList<String>(list);
        if(list.size()<9){
            list2.add(ADD_PIC_URL);
        }else{
            list2 = list;
        }

        return list2;
    }

    /**
     * 添加可见人群
     */
    private void addAbleType(Intent data){
        if(data!=null){
            Bundle bundle = data.getExtras();
            if(bundle!=null){
                // If the result has no extras, the previous roles are kept and relabelled.
                mAbleType = bundle.getStringArrayList("roles");
            }
            StringBuilder role = new StringBuilder();
            boolean isPublic = false;
            for(String name:mAbleType){
                if(name.equals(AbleType.Public.getName())){
                    isPublic = true;
                }

                role.append(AbleType.getRole(name).getNameCN());
                role.append(",");
            }
            // If the public role is among those chosen, only its label is shown; otherwise the
            // localized names are joined with commas.
            if(isPublic){
                mAbleTypeText.setText(AbleType.Public.getNameCN());
            }else{
                if(role.length()>0){
                    mAbleTypeText.setText(role.substring(0, role.length()-1));
                }
            }
        }
    }
    /**
     * Appends the images picked in the album to those already chosen.
     */
    private void showImage(Intent data) {
        Bundle bundle = data.getExtras();
        ArrayList<String> pics = bundle.getStringArrayList("selected_pic");
        imageUrls.addAll(pics);
        imageAdapter.setData(getListWithAdd(imageUrls));
        imageAdapter.notifyDataSetChanged();

    }

    /**
     * Replaces the whole selection with the list returned by the preview, which may have dropped
     * images.
     */
    private void showImage2(Intent data) {
        Bundle bundle = data.getExtras();
        imageUrls = bundle.getStringArrayList("selected_pic");
        imageAdapter.setData(getListWithAdd(imageUrls));
        imageAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onDestroy() {
        // Closes the progress dialog if it is still showing when the activity is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissDialog(DIALOG_PROGRESS);
        }
        super.onDestroy();
    }
    @Override
    public void back(View view) {
        // Leaves at once when there is no text and no image; otherwise asks the user to confirm.
        if(TextUtils.isEmpty(mContentEdt.getText())&&imageUrls.size()<=0){
            finish();
        }else{
            showExitDialog();
        }
    }
    private void showExitDialog() {
        // Uses the dialog from Tools.showDialog: its cancel button is made visible, its title
        // hidden, and its message set to warn about the unsent post.
        final AlertDialog dialog = Tools.showDialog(this);
        Window window = dialog.getWindow();
        Button cancle = (Button) window.findViewById(R.id.btn_cancel);
        cancle.setVisibility(View.VISIBLE);
        Button ok = (Button) window.findViewById(R.id.btn_ok);
        ((TextView)window.findViewById(R.id.alert_message)).setText("您有未发送的班级动态 ，确定退出吗？");
        ((TextView)window.findViewById(R.id.title)).setVisibility(View.GONE);

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and keeps the draft.
                dialog.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClasszonePostSender.this.finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same rule as back(), and returning true stops the default
        // handling from also closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(TextUtils.isEmpty(mContentEdt.getText())&&imageUrls.size()<=0){
                finish();
            }else{
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
