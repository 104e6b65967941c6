/*
 * Shows an alert dialog that lists the device model and the SDK version string from Controler as
 * colored HTML lines, each pair repeated seven times. Test stores the activity in a shared static
 * field, builds the view, resets the accumulated text and then appends lines. Every append goes
 * through runOnUiThread, which extends lastinfo and re-renders the whole string into mTextView.
 */
package com.mf.mpos.adapetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mf.mpos.pub.Controler;

public class CAdapeTest {
	static Activity mContext;
	static TextView mTextView;
	static ScrollView svResult;
	/**
	 * This is the accumulated HTML source. It must be non-null before the first append, because
	 * concatenating onto null would prefix the text with "null". Test sets it to empty for that
	 * reason.
	 */
	static String lastinfo;
	private static void appendhtml(final String msg)
	{
		mContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				lastinfo = lastinfo+msg;
				mTextView.setText(Html.fromHtml(lastinfo));
			}
		});
	}
	private static void clear()
	{
		mContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mTextView.setText("");
				lastinfo = "";
			}
		});
	}
	

	/**
	 * Each helper except appenderr starts a new line with a br tag. The colors are hex RGB values
	 * for the font tag.
	 */
	private static void appendtitle(String info)	{	appendhtml("<br><b>"+info+"</b>");	}
	private static void appendtext(String info)	{	appendhtml("<br>"+info);	}
	private static void appendsucc(String info)	{	appendhtml("<br><font color='#006400'>"+info+"</font>");	}
	private static void appendwaring(String info)	{	appendhtml("<br><font color='#8B4513'>"+info+"</font>");	}
	private static void appenderr(String info)	{	appendhtml("<h1><font color='#8B0000'>"+info+"</font><h1>");	}
	
	/**
	 * Builds a horizontal row that holds mTextView and a second, red text view with fixed text,
	 * inside a relative layout. mTextView is assigned here, so initview must run before any append
	 * touches it.
	 */
	private static View initview()
	{
		RelativeLayout layout_main;
		{
	        RelativeLayout.LayoutParams rp  = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        LinearLayout linearlist = new LinearLayout(mContext);
	        linearlist.setOrientation(LinearLayout.HORIZONTAL);
	        linearlist.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

	        mTextView = new TextView(mContext);
	        TextView mTextView2 = new TextView(mContext);
	        mTextView2.setText("222");
	        mTextView2.setTextColor(0xffff0000);
	        LinearLayout.LayoutParams lineparam = new LinearLayout.LayoutParams(
	        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        mTextView.setLayoutParams(lineparam);
	        mTextView2.setLayoutParams(lineparam);
	        linearlist.addView(mTextView);
	        linearlist.addView(mTextView2);
	        
	        layout_main = new RelativeLayout(mContext);
	        layout_main.addView(linearlist, rp);
		}
        return layout_main;
	}
	
	public static void Test(Activity context)
	{
		// mContext must be set before initview, because every view and the dialog builder are
		// created with it.
		mContext = context;
        View view = initview();
		
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
    	
    	// Reset before appending, so a repeated call does not carry over text from the previous
    	// run.
    	lastinfo = "";
    	
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());

        // The dialog shows the view built above, so the appended lines appear in it.
        b.setTitle("适配性测试").setView(view).show();
        
		return;
	}
}
