package com.mf.mpos.adapetest;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds its view by inflating an XML string; inflating from a string parser instead of a compiled
 * resource may be rejected by the framework.
 */
public class ContentFragment extends Fragment {
	String layout = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
		"<FragmentLayout xmlns:android=\"http://schemas.android.com/apk/res/android\"" +
		"    android:layout_width=\"match_parent\"" +
		"    android:layout_height=\"match_parent\"" + "  >" +
		"    <ScrollView" + "        android:id=\"@+id/scrollView1\"" +
		"        android:layout_width=\"match_parent\"" +
		"        android:layout_height=\"match_parent\"" +
		"        android:layout_above=\"@+id/btnretry\"" +
		"        android:layout_below=\"@+id/ratingBar1\"" +
		"        android:layout_centerHorizontal=\"true\" >" +
		"        <TextView" + "            android:id=\"@+id/textView1\"" +
		"            android:layout_width=\"match_parent\"" +
		"            android:layout_height=\"wrap_content\"" +
		"            android:text=\"@string/hello_world\" />" +
		"    </ScrollView>" + "    <Button" +
		"        android:id=\"@+id/btnretry\"" +
		"        android:layout_width=\"match_parent\"" +
		"        android:layout_height=\"wrap_content\"" +
		"        android:layout_alignParentBottom=\"true\"" +
		"        android:text=\"重试\" />" +
		"</FragmentLayout>";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// If parser creation fails, xmlpp stays null and the next setInput throws
		// NullPointerException.
		XmlPullParser xmlpp = null;
		try {
			xmlpp = XmlPullParserFactory.newInstance().newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		try {
			xmlpp.setInput(new StringReader(layout));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return inflater.inflate(xmlpp, container, false);
	}

}
