/*
 * Shows badges. Two BadgesFrament tabs list all badges and acquired badges, and three image slots
 * show up to three favorites. requestBadge loads the list, and setConvertData splits it between
 * the tabs and fills the slots. mSelectedBadgeViewList records each favorite with its slot index.
 * Selecting a badge in a tab, or tapping a filled slot, sends a set or unset request; on success
 * both tabs and the slots update locally, and if anything changed, onDestroy broadcasts the final
 * favorites.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.GamificationRequest;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.ranking.BadgesFrament;

import java.util.ArrayList;
import java.util.Map;

public class TCBadgeActivity extends TCBaseFragmentActivity implements View.OnClickListener {
	
	ViewPager mVewPager;
	
	TextView mBadgeCntTextView;
	ImageView mFristBadgeImageView;
	ImageView mSecondBadgeImageViewn;
	ImageView mThirdBadgeImageView;
	
	/**
	 * Favorite badge maps, each with an "index" key for its slot from 0 to 2; entries are added
	 * only while fewer than three exist or a slot is free.
	 */
	ArrayList mSelectedBadgeViewList = new ArrayList<>();
	/**
	 * Set after any successful set or unset; onDestroy broadcasts only when it is true.
	 */
	boolean isChange = false;

	BadgesFrament mTBadgeFrament;
	BadgesFrament mGBadgeFrament;
	
	private TCProgressDialog mProgressDilog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_badge);
		
		mVewPager = findViewById(R.id.view_pager);
        mVewPager.setAdapter(new BadgePagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mVewPager);
        
        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();				
			}
		});
        
        initBadgeUI();
        requestBadge();
	}
	
	public void initBadgeUI() {
		
		mBadgeCntTextView = findViewById(R.id.badge_cnt_text);
		mFristBadgeImageView = findViewById(R.id.badge_left_image);
		mSecondBadgeImageViewn = findViewById(R.id.badge_center_image);
		mThirdBadgeImageView = findViewById(R.id.badge_right_image);
		
		mFristBadgeImageView.setOnClickListener(this);
		mSecondBadgeImageViewn.setOnClickListener(this);
		mThirdBadgeImageView.setOnClickListener(this);
	}

	//Pager adapter
	class BadgePagerAdapter extends FragmentPagerAdapter {

		private int[] tabTitles = {
				R.string.tc_total_badge, R.string.tc_acquisition_badge
		};

		public BadgePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem runs only when the fragment manager lacks the fragment, so the fields are
			// set in instantiateItem, for restored pages too. They can be null until then, which
			// is why setConvertData checks them.
			return BadgesFrament.newInstance(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Captures the fragment for new and restored pages alike: position 0 is the all-badges
			// tab, position 1 the acquired tab. The select listener is attached again each time.
			BadgesFrament frament = (BadgesFrament) super.instantiateItem(container, position);
			if(position == 0) {
				mTBadgeFrament = frament;
			} else {
				mGBadgeFrament = frament;
			}
			frament.setOnBadgeSelectListener(mOnBadgeSelectListener);
			return frament;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().getString(tabTitles[position]);
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
	
	public void requestBadge() {
		showStatus(TCDefine.ViewStatus.LOADING);
		GamificationRequest.badgeList().enqueue(this, new ApiCallbackListener<Map<String, Object>>() {
			@Override
			public void onSuccess(Map<String, Object> data) {
				hideStatus();
				setConvertData(data);
			}

			@Override
			public void onFailed(String strMsg) {
				// On failure the tabs get no data, and the status view shows a retry message.
				showStatus(TCDefine.ViewStatus.ERROR, getString(R.string.tc_retry_load));
			}
		});
	}
	
	void setConvertData(Map<String, Object> packet) {
		int favoCnt = 0;
		// conf holds the allowed Badge_Mode values; a badge is kept when conf contains its mode as
		// a substring.
		String confStr = (String)packet.get("conf");
		ArrayList items = (ArrayList)packet.get("items");
		
		ArrayList state0List = new ArrayList<>();
		ArrayList state1List = new ArrayList<>();
		
		for(int i = 0; i < items.size(); i++) {
			Map info = (Map)items.get(i);
			String dateString = (String)(info.get("Get_Date"));
			
			String badgeModeStr = (String)info.get("Badge_Mode");
			
			if(confStr.contains(badgeModeStr)) {
				state0List.add(info);
				// A Get_Date of at least two characters marks the badge as acquired, so it also
				// goes to the second tab.
				if(dateString != null && dateString.length() >= 2) {
					state1List.add(info);
				}
				
				String favoState = (String)info.get("is_Favorite");
				// Favorites fill slots in list order: the first gets index 0 and the left image,
				// because getBadgeImageView is passed the new list size, 1 to 3.
				if(mSelectedBadgeViewList.size() < 3) {
					//최대 3개 리스트를 미리 구한다
					if(favoState != null && favoState.equals("1")) {
						info.put("index", favoCnt);
						mSelectedBadgeViewList.add(info);
						ImageView imgView = getBadgeImageView(mSelectedBadgeViewList.size());
						if(imgView != null) {
							String path = (String)info.get("Badge_AppImg_On");
							setFavoriteBadgeImage(imgView, path);
						}
						favoCnt += 1;
					}
				}
			}
		}
		
		// A fragment not yet instantiated is skipped and gets no data from this response.
		if(mTBadgeFrament != null) {
			mTBadgeFrament.setData(state0List, 0);
		}
		if(mGBadgeFrament != null) {
			mGBadgeFrament.setData(state1List, 1);
		}
		
		updateBadgeCount();
	}
	
	void updateBadgeCount() {
		if(mSelectedBadgeViewList.size() < 4) {
			// Shows the favorite count followed by " /", for example "2 /".
			mBadgeCntTextView.setText(mSelectedBadgeViewList.size() + " /");
		}
	}
	
	void setFavoriteBadgeImage(ImageView imageView, String filePath) {
		String newPath = SecureUtil.getUrl(TCImage.getResizeImageUrl(filePath, "s"));
		Glide.with(this).load(newPath)
			.placeholder(R.drawable.b_badge_bg)
			.into(imageView);
	}
	
	/**
	 * Maps a 1-based slot number to its image view; any other number gives null.
	 */
	ImageView getBadgeImageView(int cnt) {
		ImageView retImageView = null;

		switch(cnt) {
			case 1:
				retImageView = mFristBadgeImageView;
				break;
			case 2:
				retImageView = mSecondBadgeImageViewn;
				break;
			case 3:
				retImageView = mThirdBadgeImageView;
				break;
		}
		return retImageView;
	}
	
	@Override
	public void onClick(View v) {
		int viewIndex = getBadgeImageViewPosition(v.getId());
		
		if(viewIndex < 0) {
			return;
		}
		
		// Unsets the favorite stored in the tapped slot; an empty slot matches no entry and sends
		// no request.
		for(int i = 0; i < mSelectedBadgeViewList.size() ; i++) {
			Map info = (Map)mSelectedBadgeViewList.get(i);
			int index = (int)(info.get("index"));
			if(index == viewIndex) {
				//해제 요청
				String badgeId = (String)(info.get("Badge_ID"));
				requestBadgeState(badgeId, false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Sending on close gives listeners one update with the final favorites rather than one per
		// change.
		sendBadgeUpdateBroadcast();
	}
	
	private void sendBadgeUpdateBroadcast() {
		if(isChange) {
			ArrayList badgIDs = new ArrayList<>();
			for(int i = 0; i < mSelectedBadgeViewList.size(); i++) {
				Map info = (Map)mSelectedBadgeViewList.get(i);
				badgIDs.add(TCUtil.convertStringMapToHashMap(info));
			}
			// Each favorite map is converted to a HashMap and sent in a list under the key
			// "badge".
			Intent intent = new Intent("com.peldavo.touchclass.broadcast.badge");
			intent.putParcelableArrayListExtra("badge", badgIDs);
			sendBroadcast(intent);
		}
	}
	
	BadgesFrament.OnBadgeSelectListener mOnBadgeSelectListener = new BadgesFrament.OnBadgeSelectListener() {
		
		@Override
		public void OnBadgeSelectEvent(Map info) {
			
			String dateStr = (String)info.get("Get_Date");
			// A Get_Date of two characters or fewer marks the badge as not usable, and no request
			// is sent.
			if(dateStr == null || dateStr.length() <= 2) {
				TCUtil.showAlertDialog(TCBadgeActivity.this, getString(R.string.tc_badge_not_use));
				return;
			}
			
			String favoState = (String)info.get("is_Favorite");
			// A current favorite is unset; any other is set only while fewer than three favorites
			// exist.
			if(favoState != null && favoState.equals("1")) {
				//지우기 
				String badgeId = (String)info.get("Badge_ID");
				requestBadgeState(badgeId, false);

			} else {
				if(mSelectedBadgeViewList.size() < 3) {
					String badgeId = (String)info.get("Badge_ID");
					requestBadgeState(badgeId, true);
				} else {
					TCUtil.showAlertDialog(TCBadgeActivity.this, getString(R.string.tc_badge_max));
				}
			}
		}
	};
	
	void requestBadgeState(final String badgeId, final boolean isUse) {
		
		// A new dialog is shown when none is currently showing.
		if(mProgressDilog == null || !mProgressDilog.isShowing()) {
			String strProgress = getString(R.string.tc_save_loading);
			mProgressDilog = TCUtil.showLoadingProgress(this, strProgress);
		}
		
		GamificationRequest.badgeState(badgeId, isUse).enqueue(this, new ApiCallbackListener<Map<String, Object>>() {
			@Override
			public void onSuccess(Map<String, Object> data) {
				//성공했으면 로컬에서 갱신
				updateBadge(badgeId, isUse);
				TCUtil.dismissProgress(mProgressDilog);
			}

			@Override
			public void onFailed(String strMsg) {
				//실패
				TCUtil.dismissProgress(mProgressDilog);
				TCUtil.showAlertDialog(TCBadgeActivity.this,
						getString(isUse ? R.string.tc_dadge_set_error : R.string.tc_dadge_del_error));
			}
		});
	}
	
	void updateBadge(String badgeId, boolean isUse) {
		isChange = true;
		// Both tabs update their copies; the map returned by the all-badges tab drives the slots,
		// and null leaves the slots untouched.
		Map returnBadgeInfo = mTBadgeFrament.updateBadge(badgeId, isUse);
		mGBadgeFrament.updateBadge(badgeId, isUse);

		if(returnBadgeInfo != null) {
			updqteFavoriteBadge(returnBadgeInfo, isUse);
		}
		// Set 설정시 마지막 slot 갱신을 위해 갱신데이터를 더하고, 해당 slot 이미지 갱신.
		// Unset 설정시 해당 slot 이미지 갱신.
	}
	
	void updqteFavoriteBadge(Map info, boolean isUse) {

		String updateBadgeId = (String)info.get("Badge_ID");

		// All three slots start free; on set, each existing favorite marks its slot as taken.
		boolean[] slotPossitionFlag = {true, true, true};
		
		for(int i = 0; i < mSelectedBadgeViewList.size(); i++) {
			Map badgeInfo = (Map)mSelectedBadgeViewList.get(i);
			String badgeId = (String)badgeInfo.get("Badge_ID");
			int index = (int)badgeInfo.get("index");
			if(isUse) {//세팅인 경우에만 사용 중인 slot 표시
				slotPossitionFlag[index] = false;	
			} else {//지우기인 경우 
				// On unset, the matching entry is removed and its slot image reset to the
				// placeholder.
				if(updateBadgeId.equals(badgeId)) {
					mSelectedBadgeViewList.remove(badgeInfo);
					ImageView imgView = getBadgeImageView(index+1);
					if(imgView != null) {
						imgView.setImageResource(R.drawable.b_badge_bg);
					}
				}
			}
		}
		
		if(isUse) {
			// The new badge takes the lowest free slot: with slots 0 and 2 taken it gets index 1
			// and the center image. With no free slot it is not added.
			for(int i = 0; i < 3; i++) {
				if(slotPossitionFlag[i]) {
					//첫번째 가용 슬롯 채우기 
					info.put("index", i);					
					mSelectedBadgeViewList.add(info);
					ImageView imgView = getBadgeImageView(i+1);
					if(imgView != null) {
						String path = (String)info.get("Badge_AppImg_On");
						if(path != null) {
							Glide.with(this).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(path, "s")))
									.placeholder(R.drawable.b_badge_bg)
									.into(imgView);
						}
					}
					break;
				}
			}
		}

		updateBadgeCount();
	}

	// 버튼에 따른 Index 를 리턴.
	int getBadgeImageViewPosition(int btnId) {
		// Returns 0, 1 or 2 for the left, center and right slot views, and -1 for any other id.
		int retIndex = -1;

		switch(btnId) {
			case R.id.badge_left_image:		// 0
				retIndex = 0;
				break;
			case R.id.badge_center_image:	// 1
				retIndex = 1;
				break;
			case R.id.badge_right_image:	// 2
				retIndex = 2;
				break;
		}
		return retIndex;
	}
} // TCBadgeActivity class end
