/*
 * Custom title bar that inflates title_bar into itself and starts with both side buttons and the
 * centre image hidden, showing each one only once a setter gives it an image. The title text and
 * both buttons send their clicks to this view's single onClick. That method dispatches by view id
 * to the listener stored by the matching setter and ignores the click when none is set. Setters
 * can be called in any order, and a later call replaces the image and the listener.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;

public class LayoutForTitle extends FrameLayout implements View.OnClickListener{
    private ImageView leftbutton;
    private ImageView rightbutton;
    private ImageView centimg;
    private TextView title;
    /**
     * Null until a setter with a listener runs; onClick checks for null before calling any of
     * these.
     */
    private View.OnClickListener mOnTitleClickListener;
    private View.OnClickListener mOnLeftClickListener;
    private View.OnClickListener mOnRightClickListener;
    
    /**
     * These three interfaces match View.OnClickListener in shape, but the fields and setters in
     * this class take View.OnClickListener.
     */
    public interface OnTitleClickListener {
        void onClick(View v);
    }
    public interface OnLeftClickListener {
        void onClick(View v);
    }
    public interface OnRightClickListener {
        void onClick(View v);
    }
    
    public LayoutForTitle(Context context, AttributeSet attr) {
        super(context, attr);
        initTitleView(context);
    }
    
    private void initTitleView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views directly to this FrameLayout, so
        // the findViewById calls below search them.
        inflater.inflate(R.layout.title_bar, this);
        leftbutton = (ImageView) findViewById(R.id.left_btn);
        rightbutton = (ImageView) findViewById(R.id.right_btn);
        centimg = (ImageView) findViewById(R.id.title_cent_img);
        title = (TextView) findViewById(R.id.title);
        
        leftbutton.setOnClickListener(this);
        rightbutton.setOnClickListener(this);
        title.setOnClickListener(this);
        // Hidden from the start, so an unconfigured bar shows only the title.
        leftbutton.setVisibility(View.GONE);
        rightbutton.setVisibility(View.GONE);
        centimg.setVisibility(View.GONE);
    }
    
    public void setTitleAndBothButton(String titleString,int leftId,View.OnClickListener leftlistener,int rightId,View.OnClickListener rightlistener){
        // A zero id leaves that button untouched: it keeps its current visibility and earlier
        // listener, and a listener passed with 0 is dropped.
        if(leftId!=0){
            leftbutton.setImageResource(leftId);
            leftbutton.setVisibility(View.VISIBLE);
            mOnLeftClickListener = leftlistener;
        }
        if(rightId!=0){
            rightbutton.setImageResource(rightId);
            rightbutton.setVisibility(View.VISIBLE);
            mOnRightClickListener = rightlistener;
        }
        setTitle(titleString);
    }
    
    /**
     * Changes only the text; any title listener set earlier stays in place.
     */
    public void setTitle(String str) {
        title.setText(str);
    }
    
    public void setTitle(int id) {
        title.setText(id);
    }
    
    public void setTitle(String str, View.OnClickListener listener) {
        title.setText(str);
        mOnTitleClickListener = listener;
    }
    
    public void setTitle(int id, View.OnClickListener listener) {
        title.setText(id);
        mOnTitleClickListener = listener;
    }
    
    public void setLeftButton(Drawable resid, View.OnClickListener listener) {
        leftbutton.setImageDrawable(resid);
        leftbutton.setVisibility(View.VISIBLE);
        mOnLeftClickListener = listener;
    }
    
    public void setLeftButton(int resid, View.OnClickListener listener) {
        leftbutton.setImageResource(resid);
        leftbutton.setVisibility(View.VISIBLE);
        mOnLeftClickListener = listener;
    }
    
    /**
     * resid sets the foreground image and picid the background, both as resource ids.
     */
    public void setLeftButton(int resid,int picid, View.OnClickListener listener) {
        leftbutton.setImageResource(resid);
        leftbutton.setBackgroundResource(picid);
        leftbutton.setVisibility(View.VISIBLE);
        mOnLeftClickListener = listener;
    }
    
    public void setRightButton(Drawable resid, View.OnClickListener listener) {
        rightbutton.setImageDrawable(resid);
        rightbutton.setVisibility(View.VISIBLE);
        mOnRightClickListener = listener;
    }
    
    public void setRightButton(int resid, View.OnClickListener listener) {
        rightbutton.setImageResource(resid);
        rightbutton.setVisibility(View.VISIBLE);
        mOnRightClickListener = listener;
    }

    /**
     * Gives the right button a pressed look by swapping between the two images on touch.
     */
    public void setRightButton(int resid,final int resid_press, View.OnClickListener listener) {
        final int imageResourceId = resid;
        final int imageResourceIdDown = resid_press;
    	rightbutton.setImageResource(resid);
        rightbutton.setVisibility(View.VISIBLE);
        mOnRightClickListener = listener;
        rightbutton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                	rightbutton.setImageResource(imageResourceIdDown);
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                	rightbutton.setImageResource(imageResourceId);
                }
                // Returning false leaves the event unconsumed, so the normal click still happens
                // and onClick reaches mOnRightClickListener.
                return false;
            }
        });
    }
    
    /**
     * Hides the button but keeps mOnRightClickListener; any right-button setter shows it again.
     */
    public void hideRightButton(){
    	rightbutton.setVisibility(View.GONE);
    }

    public void setCentImg(int resid){
    	centimg.setImageResource(resid);
    	centimg.setVisibility(View.VISIBLE);
    	
    }
    @Override
    public void onClick(View v) {
        // Each view registered in initTitleView has one of these three ids, so a click reaches at
        // most one listener.
        switch (v.getId()) {
        case R.id.title:
            if (mOnTitleClickListener != null) {
                mOnTitleClickListener.onClick(v);
            }
            break;
        case R.id.left_btn:
            if (mOnLeftClickListener != null) {
                mOnLeftClickListener.onClick(v);
            }
            break;
        case R.id.right_btn:
            if (mOnRightClickListener != null) {
                mOnRightClickListener.onClick(v);
            }
            break;
        }
    }
    
}
