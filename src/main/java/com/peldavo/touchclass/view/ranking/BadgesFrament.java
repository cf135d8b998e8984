/*
 * Shows a list of badge maps in a grid whose column count follows the screen width, greys out
 * badges without an acquisition date and marks favourites with a check. The host supplies the list
 * through setData, which also switches the empty-status message on or off. updateBadge flips one
 * badge's favourite flag in the shared map and refreshes only that cell. Tapping a cell passes its
 * map to the registered OnBadgeSelectListener. Each holder loads its image through its own Glide
 * target, so a recycled view ignores images from an earlier binding.
 */
package com.peldavo.touchclass.view.ranking;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.lib.SimpleTarget;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.view.common.TCFragment;

import java.util.ArrayList;
import java.util.Map;

public class BadgesFrament extends TCFragment {
    /**
     * Bundle key under which newInstance stores the page number; nothing in this class reads it
     * back.
     */
    public static final String ARG_PAGE = "ARG_PAGE";
    
	/**
	 * Raw list of Map rows with string values, read directly by the adapter; setData swaps the
	 * reference and notifies the adapter.
	 */
	protected ArrayList mBadgeList;
  	private RecyclerView   mRecyclerView;
  	
  	OnBadgeSelectListener mOnBadgeSelectListener;
  	private Context mContext;
  	
    public static BadgesFrament newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        BadgesFrament fragment = new BadgesFrament();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		// The container's context is kept for the Glide requests each holder makes.
		mContext = container.getContext();
		mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.badge_frgment, container, false);
    	
    	mRecyclerView = (RecyclerView) mRelativeLayout.findViewById(R.id.recycler_view);
    	
    	initRankingReport();

    	return mRelativeLayout;
	}
	
	private void initRankingReport () {
		int mColumnCount;
		int width = getResources().getDisplayMetrics().widthPixels;
		int imageSize = getResources().getDimensionPixelSize(R.dimen.badge_max_size);
		
		// Integer division: a 1080 px width with a 300 px badge size gives 3 columns, while 720 px
		// gives 2 and is raised to the minimum of 3.
		mColumnCount = width / imageSize;
		if(mColumnCount < 3)
			mColumnCount = 3;
		final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), mColumnCount);
		mRecyclerView.setLayoutManager(layoutManager);
		// The adapter reads mBadgeList on demand, so it shows zero items until setData supplies a
		// list.
		BadgeAdapter adapter = new BadgeAdapter();
		mRecyclerView.setAdapter(adapter);
		
	}
	
	/**
	 * Stores the given list reference and redraws every cell; a null or empty list shows the empty
	 * status with a message chosen by type.
	 */
	public void setData(ArrayList result, int type) {
		mBadgeList = result;
  		
		if(mBadgeList != null && mBadgeList.size() > 0) {
  			hideStatus();
  		}else {
  			showStatus(TCDefine.ViewStatus.EMPTY, getEmptyString(type));
  		}
		mRecyclerView.getAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Linear search by Badge_ID: the first match gets is_Favorite set to "1" or "0" and only its
	 * cell is rebound. The same map is returned, so the caller sees the change, and null comes
	 * back when no badge has that code.
	 */
	public Map updateBadge(String badgeCode, boolean isFavorite) {
		for(int i = 0; i < mBadgeList.size(); i++) {
			Map badge = (Map) mBadgeList.get(i);
			String code = (String) badge.get("Badge_ID");
			if(badgeCode.equals(code)) {
				badge.put("is_Favorite", isFavorite ? "1" : "0");
				mRecyclerView.getAdapter().notifyItemChanged(i);
				
				return badge;
			}
		}
		
		return null;
	}
	
	/**
	 * 0 selects tc_badge_empty; any other value selects tc_get_badge_empty.
	 */
	private String getEmptyString(int type) {
		if(type == 0)
			return getString(R.string.tc_badge_empty);
		else 
			return getString(R.string.tc_get_badge_empty);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	public void setOnBadgeSelectListener(OnBadgeSelectListener listener) {
		mOnBadgeSelectListener = listener;
	}
	
	//뱃지 아이템 클릭 이벤트
    public interface OnBadgeSelectListener {
        void OnBadgeSelectEvent(Map badge);
    }
    
	class BadgeHolder extends RecyclerView.ViewHolder {
		ImageView badgeImageView;
		TextView badgeGetDate;
		TextView badgeNameLabel, badgeDescLabel;
		ImageView checkImage;
		/**
		 * The Glide target currently bound to this holder, replaced on every bindView.
		 */
		SimpleTarget<Drawable> imageTarget;
		
		public BadgeHolder(View v) {
			super(v);
			badgeImageView = (ImageView) v.findViewById(R.id.badge_image);
			badgeGetDate = (TextView) v.findViewById(R.id.date_text);
			badgeNameLabel = (TextView) v.findViewById(R.id.badge_name);
			badgeDescLabel = (TextView) v.findViewById(R.id.badge_desc);
			checkImage = (ImageView) v.findViewById(R.id.check_image);
		}
		
		public void bindView(Map badgeMap) {
  			String imgName = (String) badgeMap.get("Badge_AppImg_On");
			String date = (String)badgeMap.get("Get_Date");
			String badgeName = (String)badgeMap.get("Badge_Name");
			String badgeCount = (String) badgeMap.get("Badge_Cnt");
			String isFavorite = (String) badgeMap.get("is_Favorite");
			String badgeMode = (String) badgeMap.get("Badge_Mode");
  			
			// A date longer than two characters counts as acquired, and only the text before the
			// first space is shown. The filter is cleared because a recycled holder may still
			// carry the grey filter.
			if(date != null && date.length() > 2) {
	   			date = date.split(" ")[0];
	   			badgeImageView.setColorFilter(null);
			} else {
   				// An unacquired badge gets a two-space date and a zero-saturation color matrix,
   				// which draws its image in greyscale.
   				date = "  ";
   				ColorMatrix matrix = new ColorMatrix();
		         matrix.setSaturation(0);
   
		         ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		         badgeImageView.setColorFilter(filter);
   			}
			
			// Only the exact string "1" shows the check mark, which matches what updateBadge
			// writes.
			if(isFavorite != null && isFavorite.equals("1")) {
				checkImage.setVisibility(View.VISIBLE);
			}else {
				checkImage.setVisibility(View.GONE);
			}
			
			badgeDescLabel.setText(TCString.getBadgeDescByMode(badgeMode, badgeCount, getContext()));
			badgeNameLabel.setText(badgeName);
			badgeGetDate.setText(TCTime.displayTime(date));

  			// Cancels this holder's previous request before a new target is created.
  			Glide.with(mContext).clear(imageTarget);
  			imageTarget = new SimpleTarget<Drawable>() {
						@Override
						public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
							// Drops a late result from a target this holder has since replaced, so
							// a recycled cell never shows another badge's image.
							if(imageTarget == this) {
								badgeImageView.setImageDrawable(resource);
							}
						}
					};
  			// The "s" URL from TCImage.getResizeImageUrl is passed through SecureUtil.getUrl; the
  			// badge background shows until the load completes.
  			Glide.with(mContext)
					.load(SecureUtil.getUrl(TCImage.getResizeImageUrl(imgName, "s")))
					.placeholder(R.drawable.b_badge_bg)
					.into(imageTarget);
  			
		}
	}
	
	class BadgeAdapter extends RecyclerView.Adapter<BadgeHolder> {
		
		@Override
		public BadgeHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View itemView = LayoutInflater.from(getContext()).inflate(R.layout.badge_list_item, viewGroup, false);
			
			BadgeHolder viewHolder = new BadgeHolder(itemView);
	    	
	    	itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The position is read at click time because items may have moved since the
					// holder was created; NO_POSITION means the item is no longer bound.
					int position = viewHolder.getAdapterPosition();
					if(position == RecyclerView.NO_POSITION) {
						return;
					}
					
					if(mOnBadgeSelectListener != null) {
						Map data = (Map) mBadgeList.get(position);
						
						mOnBadgeSelectListener.OnBadgeSelectEvent(data);
					}
				}
			});
			return viewHolder;
		}
		
		@Override
		public void onBindViewHolder(BadgeHolder viewHolder, int position) {
			Map badgeMap = (Map) mBadgeList.get(position);
	   		viewHolder.bindView(badgeMap);
		}
		
		@Override
		public int getItemCount() {
			// Zero until setData supplies a list, and again after it supplies null.
			if(mBadgeList != null)
				return mBadgeList.size();
			else 
				return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}
		 
		@Override
	    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
	        super.onAttachedToRecyclerView(recyclerView);
	    }
	 
	    @Override
	    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
	        super.onDetachedFromRecyclerView(recyclerView);
	    }
	}

}
