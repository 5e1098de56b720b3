/*
 * Detects the soft keyboard from height changes of this LinearLayout and, while the layout is more
 * than 100 pixels below the tallest height seen, hides the new-user and forgot-password links. The
 * third-party login block and its divider are set GONE in both branches. onMeasure supplies the
 * previous laid-out height, and onSizeChanged posts the comparison through uiHandler, so the
 * visibility changes run after the current layout callback returns.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quavenix.robinmanage.R;

/**自定义一个带resize功能的LinearLayout*/
public class ResizeLayoutLogin extends LinearLayout {
	
	private Context context;
	/**当前屏幕的高度值*/
	private int height;
	/**高度值不变时，初始化时的高度，即软键盘没有弹出的情况*/
	private int height_screen;
	/** 与UI线程绑定的handler */  
    private Handler uiHandler = new Handler();  
    
	public ResizeLayoutLogin(Context context) {
		super(context);
		this.context = context;
		height = this.getHeight();
	}
	
	public ResizeLayoutLogin(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		height = this.getHeight();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// getHeight still reports the last completed layout here, not the size being measured.
		height = this.getHeight();
	}
	
	@Override
	protected void onSizeChanged(int w, int h , int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	    // update UI，抛到主线程执行  
        uiHandler.post(new Runnable() {  
            @Override  
            public void run() {  
            	// Keeping the maximum means a later full-height pass restores the links: tallest
            	// 1800 with h 1790 is a drop of 10, not above 100, so they become visible again.
            	if(height_screen < height){
        			height_screen = height;
        		}
        		if(height_screen < h){
        			height_screen = h;
        		}
        		// The 100-pixel margin lets small size changes pass without hiding anything.
        		if(height_screen-h>100){
//        			找到要隐藏的控件
        			findViewById(R.id.newuser_tv).setVisibility(GONE);
        			findViewById(R.id.third_login_RelativeLayout).setVisibility(GONE);
        			findViewById(R.id.line_RelativeLayout).setVisibility(GONE);
        			findViewById(R.id.forgetpwd_tv).setVisibility(GONE);
        		}else{
//        			恢复显示新用户和忘记密码控件，第三方登录保持隐藏
        			findViewById(R.id.newuser_tv).setVisibility(VISIBLE);
        			findViewById(R.id.third_login_RelativeLayout).setVisibility(GONE);
        			findViewById(R.id.line_RelativeLayout).setVisibility(GONE);
        			findViewById(R.id.forgetpwd_tv).setVisibility(VISIBLE);
        		}
            }  
        });  
	}
}
