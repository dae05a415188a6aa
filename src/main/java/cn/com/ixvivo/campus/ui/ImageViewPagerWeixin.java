/*
 * Full-screen pager for browsing a list of local pictures and ticking the ones to send, up to a
 * maximum count. The caller passes all paths, the current selection, the cap, a send-button label
 * and a start position as intent extras. init builds one page per path, and freshData rebuilds the
 * checkbox, count badge and send-button state from selectedDataList after every page change or
 * toggle. Back, the back icon and the send button all return the selection list on the launching
 * intent and differ only in the result code. onCreate runs findViewById before init and init
 * before setListener, because each step uses the views or data set up by the one before.
 */
package cn.com.ixvivo.campus.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.util.ImageManager2;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageViewPagerWeixin extends BaseActivity {

    private static final String STATE_POSITION = "STATE_POSITION";
    DisplayImageOptions options;//用于配置ImageView及图片
    private ViewPager pager;//用于存放图片
    private ImageManager2 imageManager;//图片存储读取管理
    private CheckBox mCheckBox;//用于选择相片是否发送
    private ImageView mBackIv;//用于返回事件。
    private Button mSendBtn;//用于发送
    private ImageView mSelectedCountBg;//显示已选择图片数量的背景
    private TextView mCount;//显示已选择图片数量

    private ArrayList<String> allDataList;//所有相片的数据列表
    private ArrayList<String> selectedDataList;//用户选择的图片数据列表
    /**
     * Defaults to 9 when the caller omits "picCount"; ticking another picture is refused once
     * selectedDataList reaches this size.
     */
    private int picCount;//用户可选择的图片的最大数量
    /**
     * A string resource id passed straight to Button.setText, defaulting to the selecting-send
     * label.
     */
    private int sendBtnRes;//发送按钮的文字标题res

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_image_viewpager);
        findViewById();
        init(savedInstanceState);
        setListener();
    }

    private void findViewById() {
        pager = (ViewPager) findViewById(R.id.image_viewpager);
        mCheckBox = (CheckBox)findViewById(R.id.photos_select_checkbox);
        mBackIv = (ImageView)findViewById(R.id.go_back_btn);
        mSendBtn = (Button)findViewById(R.id.send_btn);
        mSelectedCountBg = (ImageView)findViewById(R.id.media_selected_count_bg);
        mCount = (TextView)findViewById(R.id.media_selected_count);
    }

    private void init(Bundle savedInstanceState) {
        imageManager = ImageManager2.from(this);//实例化图片存储管理类
        //加载数据
        Bundle bunde = getIntent().getExtras();//获取传送过来的参数
        // Missing lists become empty lists, so the later size, contains and iterator calls need no
        // null checks.
        selectedDataList = bunde.getStringArrayList("selectedDataList");
        if(selectedDataList==null) selectedDataList = new ArrayList<String>();
        allDataList = bunde.getStringArrayList("allDataList");
        if(allDataList==null) allDataList = new ArrayList<String>();
        picCount = bunde.getInt("picCount", 9);
        sendBtnRes = bunde.getInt("sendBtnRes",R.string.gallery_pic_selecting_send);
        mSendBtn.setText(sendBtnRes);//显示发送按钮的文字标题

        int pagerPosition = bunde.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);//从哪一个图片启动查看大图
        // After the activity is recreated, the saved position replaces the one the caller asked
        // for, so the viewer stays on the same picture.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        // This runs before the adapter and the start position are set, so it reflects the first
        // picture; instantiateItem calls freshData again as pages are built.
        freshData();

        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.download_image_icon)
                .showImageOnFail(R.drawable.image_download_fail_icon)
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        //生成图片浏览器的所有图片链接
        ArrayList<String> images = new ArrayList<String>();
        for(String file:allDataList){
            images.add("file://"+file);
        }
        pager.setAdapter(new ImagePagerAdapter(images));//加载适配器
        // ViewPager clamps an out-of-range position into the adapter's range.
        pager.setCurrentItem(pagerPosition);//加载图片位置

    }

    private void setListener(){
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // Only the checkbox and the badge depend on the page; the listener is registered
                // after setCurrentItem in init, so the initial jump does not reach here.
                freshData();
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        //返回事件
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bunde = new Bundle();
                bunde.putStringArrayList("selectedDataList", selectedDataList);

                // The back icon reports RESULT_CANCELED but still returns the possibly changed
                // selection; putExtras adds it to the launching intent, so the caller's other
                // extras travel back with it.
                ImageViewPagerWeixin.this.setResult(RESULT_CANCELED, getIntent().putExtras(bunde));
                ImageViewPagerWeixin.this.finish();
            }
        });

        //发送按钮
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //把选择好的的相片传回
                Bundle bunde = new Bundle();
                bunde.putStringArrayList("selectedDataList", selectedDataList);

                // Same payload as the back paths, but RESULT_OK tells the caller to send;
                // freshData keeps this button disabled while the selection is empty.
                ImageViewPagerWeixin.this.setResult(RESULT_OK, getIntent().putExtras(bunde));
                ImageViewPagerWeixin.this.finish();
            }
        });

        //checkbox的点击事件
        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click fires after the CheckBox has toggled, so isChecked is the new state.
                // Example: with picCount 9 and 9 selected, ticking a tenth picture shows the toast
                // and reverts the tick, while unticking at the limit skips this branch because
                // isChecked is false.
                if(selectedDataList.size()>=picCount && mCheckBox.isChecked()){
                    Toast.makeText(ImageViewPagerWeixin.this, "你最多可以选择"+picCount+"张图片", Toast.LENGTH_SHORT).show();
                    mCheckBox.setChecked(false);
                }else{
                    //选中则加入，取消选中则删除当前图片
                    if(mCheckBox.isChecked()){
                        // The current page index maps straight into allDataList because the
                        // adapter's list was built in the same order.
                        selectedDataList.add(allDataList.get(pager.getCurrentItem()));
                    }else{
                        //注意要使用Iterator迭代器来删除
                        for (Iterator<String> it = selectedDataList.iterator(); it.hasNext(); ){
                            String tmpPath = it.next();
                            if(tmpPath.equals(allDataList.get(pager.getCurrentItem())))
                                it.remove();
                        }
                    }
                    freshData();
                }
            }
        });
    }

    //刷新数据
    private void freshData(){
        // An empty allDataList leaves the checkbox unchecked, since there is no current picture.
        // The checkbox state is always derived from selectedDataList, never kept on its own.
        if(!allDataList.isEmpty() && selectedDataList.contains(allDataList.get(pager.getCurrentItem())))//判断是否为选中的图片
            mCheckBox.setChecked(true);
        else
            mCheckBox.setChecked(false);
        // Example: after the last picture is unticked the size is 0, so the badge hides and send
        // is disabled.
        if(selectedDataList.size()>0){//当前选中的内容大于0
            mSelectedCountBg.setVisibility(View.VISIBLE);
            mCount.setVisibility(View.VISIBLE);
            mCount.setText(String.valueOf(selectedDataList.size()));
            mSendBtn.setEnabled(true);
        }else{
            mSelectedCountBg.setVisibility(View.GONE);
            mCount.setVisibility(View.GONE);
            mSendBtn.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current page so init can restore it after the activity is recreated.
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    //image的适配器
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<String> images;//图片集合
        private LayoutInflater inflater;

        ImagePagerAdapter(ArrayList<String> images) {
            this.images = images;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the FrameLayout that instantiateItem returned, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated with attachToRoot false and added by hand below, so the method can return
            // this same layout as the page key.
            FrameLayout imageLayout = (FrameLayout)inflater.inflate(R.layout.activity_album_image_viewpager_item, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.pager_image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            String url = images.get(position);
            // replaceFirst strips only the first occurrence, so imageManager receives a plain
            // filesystem path.
            if(url.contains("file://"))
                url= url.replaceFirst("file://", "");
            spinner.setVisibility(View.VISIBLE);
            // Keeps the checkbox and badge in step with the current item whenever the pager builds
            // a page.
            freshData();
            imageManager.displayImage(imageView,url,R.color.transparent);
            spinner.setVisibility(View.GONE);

            view.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own root view, which is what instantiateItem returns.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null keeps no adapter state; the activity saves the page index itself.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean sucess = false;
        // Back is consumed here and returns the selection with RESULT_CANCELED, as the back icon
        // does; other keys fall through to the default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            //把选择好的的相片传回
            Bundle bunde = new Bundle();
            bunde.putStringArrayList("selectedDataList", selectedDataList);

            ImageViewPagerWeixin.this.setResult(RESULT_CANCELED, getIntent().putExtras(bunde));
            finish();
            sucess =true;
        }
        else
            sucess = super.onKeyDown(keyCode, event);
        return sucess;
    }
}
