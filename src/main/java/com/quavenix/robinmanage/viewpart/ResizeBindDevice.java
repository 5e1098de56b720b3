/*
 * Detects the soft keyboard from height changes of this LinearLayout and hides the search button
 * while the layout is shrunk. onMeasure stores the last laid-out height, and onSizeChanged posts a
 * check to the handler's thread that keeps the largest height seen and compares the new height
 * with it.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quavenix.robinmanage.R;

/**自定义一个带resize功能的LinearLayout*/
public class ResizeBindDevice extends LinearLayout {
	
	private Context context;
	/**当前屏幕的高度值*/
	private int height;
	/**高度值不变时，初始化时的高度，即软键盘没有弹出的情况*/
	private int height_screen;
	/** 与UI线程绑定的handler */  
    private Handler uiHandler = new Handler();  
    
	public ResizeBindDevice(Context context) {
		super(context);
		this.context = context;
		height = this.getHeight();
	}
	
	public ResizeBindDevice(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		height = this.getHeight();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// getHeight returns the size from the previous layout, so this value trails the measure in
		// progress.
		height = this.getHeight();
	}
	
	@Override
	protected void onSizeChanged(int w, int h , int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	    // update UI，抛到主线程执行  
        uiHandler.post(new Runnable() {  
            @Override  
            public void run() {  
            	// height_screen only grows; tallest 1800 and new h 1000 give a drop of 800, above
            	// 100, so the button goes.
            	if(height_screen < height){
        			height_screen = height;
        		}
        		if(height_screen < h){
        			height_screen = h;
        		}
        		if(height_screen-h>100){
//        			找到要隐藏的控件
        			findViewById(R.id.search_btn).setVisibility(GONE);
        		}else{
//        			显示搜索按钮控件
        			findViewById(R.id.search_btn).setVisibility(VISIBLE);
        		}
            }  
        });  
	}
}
