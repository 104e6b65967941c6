package com.mf.mpos.adapetest;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennemex.jfpalpay_v2_ui.R;

/**
 * Builds its view from the layout content_fragment: a text in a scroll view above a retry button.
 */
public class ContentFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.content_fragment, container, false);
	}

}
