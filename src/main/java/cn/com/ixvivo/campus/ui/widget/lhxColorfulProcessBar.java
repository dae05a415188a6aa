/*
 * A horizontal bar view that fills a light gray background and then draws a coloured bar whose
 * width is the proportion current/sum. It can also print the whole-number percentage just past the
 * end of the bar. The setters store values and invalidate. onDraw recomputes every width, position
 * and text size from current, sum and the view's size on each draw.
 */
package cn.com.ixvivo.campus.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class lhxColorfulProcessBar extends View{
	/**
	 * mPaint draws both rectangles and is recoloured twice on each draw. mPaint2 is used only for
	 * the percentage text.
	 */
	Paint mPaint;
	Paint mPaint2;
	/**
	 * scaledDensity turns the 5-unit text gap into pixels.
	 */
	float density;
	/**
	 * The font's top metric from the last draw, which is negative. DrawSingleLineText uses -top as
	 * the baseline.
	 */
	float top;
	int sum = 100;//数量和
	int current = 50;//当前数量
	int mColor = Color.GRAY;//当前颜色
	int mBackgraoudColor = Color.rgb(230, 230, 230);//背景颜色
	String mProcessValue="0%";
	boolean isShowText = true;//是否显示文本
	public lhxColorfulProcessBar(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().scaledDensity;
		mPaint=new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint2=new Paint();
		mPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint2.setColor(Color.BLACK);
		mPaint2.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
	}

	/**
	 * This sets up the paints exactly as the other constructor does.
	 */
	public lhxColorfulProcessBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().scaledDensity;
		mPaint=new Paint();
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint2=new Paint();
		mPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint2.setColor(Color.BLACK);
		mPaint2.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
	}

	public int getColor(){
		return mColor;
	}
	public void setColor(int color){
		mColor = color;
		mPaint.setColor(mColor);
		invalidate();
	}
	public int getSum() {
		return sum;
	}
	/**
	 * sum is the divisor of both ratios in onDraw, so it must be nonzero.
	 */
	public void setSum(int sum) {
		if (this.sum != sum) {
			this.sum = sum;
			invalidate();
		}
	}
	/**
	 * This does not invalidate, so the change shows only on the next redraw.
	 */
	public void isShowText(boolean is) {
		isShowText = is;
	}
	public int getCurrent() {
		return current;
	}
	public void setCurrent(int current) {
		if (this.current != current) {
			this.current = current;
			invalidate();
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		mPaint.setColor(mBackgraoudColor);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

		mPaint.setColor(mColor);
		// The multiplication happens before the division, in integers. Example: width 300, current
		// 50, sum 100 gives 15000/100 = 150 px filled.
		canvas.drawRect(0, 0, getWidth()*current/sum, getHeight(), mPaint);
		if (isShowText) {
			mPaint2.setTextSize(getTextSizeByHeight(getHeight()));
			Paint.FontMetrics fontMetrics = mPaint2.getFontMetrics();
			top = fontMetrics.top;
			// The percentage truncates. Example: current 2, sum 3 gives 200/3 = 66%.
			mProcessValue = current*100/sum+"%";
			float procesValue_width = mPaint2.measureText(mProcessValue);
			float xPosition ;
			// If the text placed 5*density past the bar would run off the right edge, it is pinned
			// 5*density inside that edge. Example: width 300, bar 290, text 30, density 2 gives
			// 290+30+10 = 330 > 300, so x = 300-10-30 = 260.
			if (getWidth()*current/sum+procesValue_width+5*density>getWidth()) {
				xPosition = getWidth()-5*density-procesValue_width;
			}else {
				xPosition = getWidth()*current/sum+5*density;
			}
			DrawSingleLineText(canvas, mProcessValue, xPosition,mPaint2);
		}
		

	}
	
    // 函数介绍：根据View的高度计算出合适的文字大小  
    private int getTextSizeByHeight(int contentHeight) {
        // Example: a 40 px tall bar gets a text size of 40/1.326, which truncates to 30.
        return (int)(contentHeight/1.326);
    }
    // 函数介绍：单行文本输出  
    private void DrawSingleLineText(Canvas canvas, String str, float x, Paint paint) {
    	// A baseline of -top puts the font's top extent at y = 0, so the text hangs from the top
    	// of the view.
    	canvas.drawText(str, x, -top, paint);
    }
}
