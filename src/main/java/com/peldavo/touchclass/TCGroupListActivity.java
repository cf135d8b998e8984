/*
 * Shows the signed-in member's groups in a two-column grid, loaded from the server on start, on
 * swipe-to-refresh and after some child screens return. Each successful response replaces
 * mGroupList, which the adapter reads on every bind and tap, and recomputes isGroupSelect, which
 * decides whether the bottom button just closes the screen or offers logout. Tapping an approved
 * group stores its Cp_Id in the session and opens the course screen; tapping any other group opens
 * a status-change screen. Child screens started with request code 600 either hand back a chosen
 * group, which is forwarded to this activity's caller, or cause the list to be fetched again.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.Map;

public class TCGroupListActivity extends TCBaseActivity {
	private TextView mGroupCountTextView;
	private RecyclerView mRecyclerView;
	private Button mLogoutAndBackButton;
	/**
	 * Starts as an empty list so getItemCount returns 0 before the first response; onSuccess later
	 * swaps in a new list object rather than filling this one.
	 */
	private ArrayList<Map> mGroupList = new ArrayList<Map>();
	private GroupListViewAdapter mAdapter;
	/**
	 * True only while the latest list has a row whose Mb_Home and Mb_Status are both "1"; it
	 * switches the bottom button between close and logout.
	 */
	private boolean isGroupSelect = false;
	private SwipeRefreshLayout mGroupRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_group_list);
	    initView();
	    requestGroupList();
	}

	/**
	 * The adapter is created at the end, but the refresh listener only touches it when a swipe
	 * happens, after this method has returned.
	 */
	private void initView() {
		mGroupCountTextView = findViewById(R.id.group_count);
		mRecyclerView = findViewById(R.id.group_view);
		mLogoutAndBackButton = findViewById(R.id.logout_and_back_button);
		mGroupRefreshLayout = findViewById(R.id.group_refresh_layout);

		mGroupRefreshLayout.setColorSchemeResources(TCUtil.refreshColorIds);
		mGroupRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Emptying the grid first gives immediate feedback while the request runs; the new
				// list arrives in onSuccess.
				mGroupList.clear();
				mAdapter.notifyDataSetChanged();

				requestGroupList();
			}
		});

		mLogoutAndBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 선택된 그룹이 있으면 돌아가고, 없으면 로그아웃 여부를 묻는다.
				if(isGroupSelect) {
					finish();
				}else {
					TCUtil.customDialog(TCGroupListActivity.this,"", getResources().getString(R.string.tc_do_logout), new View.OnClickListener() {
                        public void onClick(View v) {
                            // Logout clears the stored login flag and the server session, then
                            // opens the login screen with CLEAR_TASK and NEW_TASK so earlier
                            // screens are removed from the back stack.
                            TCPreferences.getInstance().setLogin(false);
                            TCSession.getInst().requestLogout();

                            Intent intent = new Intent(TCGroupListActivity.this, TCLoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }, new View.OnClickListener() {
                        public void onClick(View v) {
                        }
                    }, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_cancel));

				}
			}
		});

		Button buttonAddGroup = findViewById(R.id.group_add_button);
		buttonAddGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TCGroupListActivity.this, TCGroupSearchActivity.class);
				if(mGroupList != null) {
					// The search screen receives the groups already shown.
					intent.putExtra("groupList", mGroupList);
				}
				// Request code 600 is also used for the status-change screen, so onActivityResult
				// handles both alike.
				startActivityForResult(intent, 600);
			}
		});

		mAdapter = new GroupListViewAdapter();
		// Two columns; GroupItemViewHolder sizes each cell to half the usable width to match.
		mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
		mRecyclerView.setAdapter(mAdapter);
	}

	public void requestGroupList() {
		MemberRequest.groupList().enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map data) {
                mGroupRefreshLayout.setRefreshing(false);

				// Replacing the field is enough for the adapter, because it reads mGroupList on
				// every call rather than keeping its own copy.
				mGroupList = (ArrayList<Map>)data.get("items");
				mGroupCountTextView.setText(String.valueOf(mGroupList.size()));

				// isGroupSelect is recomputed from each response, so it reflects the latest list.
				isGroupSelect = false;
				for(Map gb : mGroupList) {
					String GbCfHome = (String)gb.get("Mb_Home");
					String GbCfStatus = (String)gb.get("Mb_Status");

					// Example: Mb_Home "1" with Mb_Status "1" marks a selected group; Mb_Home "1"
					// with Mb_Status "2" does not.
					if(GbCfHome != null && GbCfStatus != null && GbCfHome.equals("1") && GbCfStatus.equals("1")) {
						isGroupSelect = true;
						mLogoutAndBackButton.setText(null);
						break;
					}
				}

				// 현재 선택된 그룹 또는 과정이 없을 경우 로그아웃 필요
				if(isGroupSelect) {
					mLogoutAndBackButton.setText(null);
				}else {
					mLogoutAndBackButton.setText(getString(R.string.tc_logout));
					// The background is cleared only in the logout case; the selected case keeps
					// the button's existing background.
					mLogoutAndBackButton.setBackgroundResource(0);
				}

				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed(String resultMessage) {
                // The refresh spinner is stopped on failure as well, so a failed swipe does not
                // leave it spinning.
                mGroupRefreshLayout.setRefreshing(false);
				TCUtil.showAlertDialog(TCGroupListActivity.this, resultMessage);
			}
		});
	}

	/**
	 * Binds each group map to a square cell and routes taps by the row's Mb_Status.
	 */
	class GroupListViewAdapter extends RecyclerView.Adapter<GroupItemViewHolder> {
		@Override
		public GroupItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			GroupItemViewHolder groupItemViewHolder = new GroupItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false));
            groupItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is attached once per holder, and holders are reused for
					// different rows, so the current position is read at tap time; NO_POSITION
					// occurs while the adapter is mid-update.
					int position = groupItemViewHolder.getAdapterPosition();
					if(position == RecyclerView.NO_POSITION) return;

					String status = (String)mGroupList.get(position).get("Mb_Status");

					// Mb_Status "1" means approved; that group's Cp_Id becomes the session's
					// current one before the course screen opens.
					if(status != null && status.equals("1")) {			// 승인 완료된 항목중에서 선택하면 해당 과정 목록을 보여 준다.
						String selectCpId = (String)mGroupList.get(position).get("Cp_Id");

						TCSession.getInst().setCpId(selectCpId);

						Intent intent = new Intent(TCGroupListActivity.this, TCCourseActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}else {
						// A missing status is passed on as "0".
						if(status == null) status = "0";

						Intent intent = new Intent(TCGroupListActivity.this, TCGroupStatusChangeActivity.class);
						// The row map is converted to a HashMap so it can travel as an intent
						// extra.
						intent.putExtra("groupData", TCUtil.convertStringMapToHashMap(mGroupList.get(position)));
						intent.putExtra("status", status);
						startActivityForResult(intent, 600);
					}
				}
			});
			return groupItemViewHolder;
		}

		@Override
		public void onBindViewHolder(GroupItemViewHolder holder, int position) {
			Map group = mGroupList.get(position);

			String name = (String)group.get("Cp_Name");
			String siteLogo = (String)group.get("Cp_SiteLogo");

			if(!TextUtils.isEmpty(name)) {
				holder.groupTitle.setText(name);
			}else {
				holder.groupTitle.setText("");
			}

			// Logo values of two characters or fewer are treated as having no logo.
			if(siteLogo != null && siteLogo.length() > 2)
			{
				holder.groupProgress.setVisibility(View.VISIBLE);

				// The progress bar stays visible until one of the listener callbacks hides it;
				// both return false so Glide still applies its own result or placeholder.
				Glide.with(TCGroupListActivity.this)
						.load(SecureUtil.getUrl(TCImage.getResizeImageUrl(siteLogo, "s")))
						.listener(new RequestListener<Drawable>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
								holder.groupProgress.setVisibility(View.GONE);
								holder.groupImageView.setImageResource(R.drawable.icon_nologo);
								return false;
							}

							@Override
							public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
								holder.groupProgress.setVisibility(View.GONE);

								if(drawable == null) {
									holder.groupImageView.setImageResource(R.drawable.icon_nologo);
								}
								return false;
							}
						})
						.placeholder(R.drawable.icon_nologo)
						.into(holder.groupImageView);
			}else {
				// Clearing cancels any earlier load on this recycled view, so a previous row's
				// logo cannot arrive later and replace the default icon.
				Glide.with(TCGroupListActivity.this).clear(holder.groupImageView);
				holder.groupProgress.setVisibility(View.GONE);
				holder.groupImageView.setImageResource(R.drawable.icon_nologo);
			}

			String courseHome = (String)group.get("Mb_Home");
			String courseStatus = (String)group.get("Mb_Status");
			String moddate = (String)group.get("Mb_Date");

			// Uses the same Home-and-Status rule as isGroupSelect, so the highlighted cell matches
			// the button state.
			if(courseHome != null && courseStatus != null && courseHome.equals("1") && courseStatus.equals("1")) {
				holder.groupSelectImage.setSelected(true);
				holder.groupSelectImage.setVisibility(View.VISIBLE);
				holder.groupImageView.setBackgroundResource(R.drawable.circle_shape_blue);
			}else {
				holder.groupSelectImage.setSelected(false);
				holder.groupSelectImage.setVisibility(View.GONE);
				holder.groupImageView.setBackgroundResource(R.drawable.circle_shape_white);
			}

			// 승인 완료 상태만 상태 표시를 숨기고, 나머지는 상태 문구를 보여준다.
			boolean isAvailableEnter = true;
			String status = "";
			// Orange is the default label colour; only status "4" switches it to gray.
			int statusBackground = R.drawable.round_group_status_shape_orange;
			
			// The label is updated only when Mb_Status is present; otherwise it keeps whatever it
			// last showed.
			if(courseStatus != null) {
				// "1" hides the label; "2" through "9" show a status text, with "3" and "8"
				// sharing one; any other code shows an empty but visible label.
				switch(courseStatus) {
					case "1":
						isAvailableEnter = true;
						break;
					case "2":
						status = getResources().getString(R.string.tc_wait_accept_invitation);
						isAvailableEnter = false;
						break;
					case "3":
					case "8":
						status = getResources().getString(R.string.tc_wait_approval);
						isAvailableEnter = false;
						break;
					case "4":
						status = getResources().getString(R.string.tc_temporary_pause);
						statusBackground = R.drawable.round_group_status_shape_gray;
						isAvailableEnter = false;
						break;
					case "5":
						status = getResources().getString(R.string.tc_reject_invitaion);
						isAvailableEnter = false;
						break;
					case "6":
						status = getResources().getString(R.string.tc_wait_agree);
						isAvailableEnter = false;
						break;
					case "7":
						status = getResources().getString(R.string.tc_reject_signup);
						isAvailableEnter = false;
						break;
					case "9":
						status = getResources().getString(R.string.tc_wait_withdraw);
						isAvailableEnter = false;
						break;
					default:
						status = "";
						isAvailableEnter = false;
						break;
				}
				holder.groupStatus.setBackgroundResource(statusBackground);
				holder.groupStatus.setVisibility(isAvailableEnter ? View.GONE : View.VISIBLE);
				holder.groupStatus.setText(status);
			}
			
			// 최근 갱신 정보를 표시한다
			holder.groupNewImage.setVisibility(!TextUtils.isEmpty(moddate) && TCTime.isNew(moddate) ? View.VISIBLE : View.GONE);
		}

		@Override
		public int getItemCount() {
			// Guards against a null list, which occurs if a response has no "items" entry.
			return mGroupList != null ? mGroupList.size() : 0;
		}
	}

	/**
	 * Sizes the cell and places the two badge icons when the holder is created, so this depends on
	 * the RecyclerView's measured width at that moment.
	 */
	class GroupItemViewHolder extends RecyclerView.ViewHolder {
		private TextView groupTitle;
		private TextView groupStatus;
		private ImageView groupNewImage;
		private ImageView groupSelectImage;
		private ImageView groupImageView;
		private ProgressBar groupProgress;

		private GroupItemViewHolder(View view) {
			super(view);

            // Inner width minus 40 px of spacing. Example: a 1080 px wide view with no padding
            // gives 1040, so each cell is 520 × 520.
            int width = (mRecyclerView.getWidth() - mRecyclerView.getPaddingLeft() - mRecyclerView.getPaddingRight() - (20 * 2));
			view.setLayoutParams(new AbsListView.LayoutParams(width / 2, width / 2));
			
			groupSelectImage = view.findViewById(R.id.course_mode_button);
			groupNewImage = view.findViewById(R.id.course_new_image);
			groupProgress = view.findViewById(R.id.progress_bar);
			groupImageView = view.findViewById(R.id.group_image);
			groupTitle = view.findViewById(R.id.group_name);
			groupStatus = view.findViewById(R.id.status_name);
			// 여기서 반드시 레이아웃 파라미터를 지정해 주도록 한다
			
			updateGroupUiPosition(width);
		}

		// 원형 이미지 둘레의 대각선 위치에 선택/새 항목 아이콘을 배치한다
		private void updateGroupUiPosition(int width) {
            // The badge icons are 30 dp wide, converted to pixels for the current screen.
            int imageSize = (int)TCUtil.convertDpToPixel(30, TCGroupListActivity.this);
            // dist is the left and top margin that would center a badge in the cell; cx is that
            // distance projected onto each axis at 45 degrees.
            int dist = ((width / 2) - imageSize) / 2;
            int cx = (int)(dist / Math.sqrt(2));

            ConstraintLayout.LayoutParams llSelected = (ConstraintLayout.LayoutParams)groupSelectImage.getLayoutParams();
            ConstraintLayout.LayoutParams llNew = (ConstraintLayout.LayoutParams) groupNewImage.getLayoutParams();

            int margin = 8;
            // Example: cell 520, badge 90 px at density 3, so dist = 215 and cx = 152; the
            // selected badge sits at 359, 359 (lower right) and the new badge at 53, 53 (upper
            // left), both on the diagonal.
            llSelected.setMargins((dist + cx) - margin, (dist + cx) - margin, 0, 0);
            groupSelectImage.setLayoutParams(llSelected);

            llNew.setMargins((dist - cx) - (margin + 2), (dist - cx) - (margin + 2), 0, 0);
            groupNewImage.setLayoutParams(llNew);
		}
	}

	// 선택된 값이 존재하면 결과를 돌려주고 종료한다.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Both the search and the status-change screens use code 600.
		if(resultCode == RESULT_OK && requestCode == 600)
		{
			boolean isSelected = data.getBooleanExtra("selected", false);

			if(isSelected) {	// 그룹 선택시
				Intent intent = new Intent();
				// Forwards the chosen group's Cp_Id to whichever screen started this one.
				intent.putExtra("Cp_Id",data.getStringExtra("Cp_Id"));
				setResult(RESULT_OK, intent);		
				finish();
			}else {
				// 그룹 상태를 다시 확인하기 위해 목록을 다시 요청한다.
				requestGroupList();
			}
		}
	}
}
