/*
 * Builds one playlist row from the media_player_item_view layout: a title and an icon. setTitle
 * sets the text and switches the row between the playing look and the idle look.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.nplayer.sdk.R;

class MediaPlayerItemView extends LinearLayout {
	private TextView mTextTitle;
	private ImageView mImageCurPlay;

	public MediaPlayerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public MediaPlayerItemView(Context context) {
		super(context);
		
		init();
	}

	public void setTitle(String title, boolean isCurPlay) {
		mTextTitle.setText(title);
		// The current item gets a menu_text_color title and a visible icon. Other rows get white
		// text, and their icon is GONE, so it takes no space.
		if(isCurPlay) {
			mTextTitle.setTextColor(getContext().getResources().getColor(R.color.menu_text_color));
			mImageCurPlay.setVisibility(View.VISIBLE);
		}
		else {
			mTextTitle.setTextColor(Color.WHITE);
			mImageCurPlay.setVisibility(View.GONE);
		}
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.media_player_item_view, this);
		
		mTextTitle = (TextView)findViewById(R.id.media_title);
		mImageCurPlay = (ImageView)findViewById(R.id.image_cur_play);
		
		// The icon is tinted once, with the same menu_text_color that the playing title uses.
		mImageCurPlay.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color));
	}
}
