/*
 * Backs a list of opinion posts whose row views are chosen by content. getItemViewType sorts each
 * post map into a kind: locked, video, one or several images, sticker, file, link or plain. When
 * no recycled view is offered, getView builds the matching OpinionItemView subclass, then gives
 * the view the shared content listener, the row position and the post. setData, setItem and
 * removeItem change the shared list, which getArrayList also exposes.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.gson.Gson;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.view.opinion.OpinionFileItemView;
import com.peldavo.touchclass.view.opinion.OpinionImageItemView;
import com.peldavo.touchclass.view.opinion.OpinionImageMultiItemView;
import com.peldavo.touchclass.view.opinion.OpinionItemView;
import com.peldavo.touchclass.view.opinion.OpinionLinkItemView;
import com.peldavo.touchclass.view.opinion.OpinionStickerItemView;
import com.peldavo.touchclass.view.opinion.OpinionVideoItemView;

import java.util.ArrayList;
import java.util.Map;

public class OpinionListAdapter extends BaseAdapter {
  static final String TAG = "OpinionListAdapter"; 
    private ArrayList<Map<String, String>> mOpinionList = new ArrayList<Map<String, String>>();
    Gson mGs = new Gson();

    private Context mContext;
    /**
     * Passed to every row view this adapter creates.
     */
    private int mOpinionType = 0;
    OpinionItemView.OnContentListener mOnContentListener;
    
    public OpinionListAdapter(Context c, int type, OpinionItemView.OnContentListener listener) {
        mContext = c;
        mOpinionType = type;
        mOnContentListener = listener;
    }

    /**
     * Appends the given posts, after emptying the list when isClear is true; a null list only
     * clears it. It does not call notifyDataSetChanged, so the caller must.
     */
    public void setData( ArrayList<Map<String, String>> list, boolean isClear ) {
      if(isClear) mOpinionList.removeAll(mOpinionList);
      if (list != null) mOpinionList.addAll(list);
    }

    /**
     * Replaces the post at position in place and refreshes the list.
     */
    public void setItem(Map data, int position) {
        mOpinionList.remove(position);
        mOpinionList.add(position, data);
        notifyDataSetChanged();
    }

  public int getCount() {
    if( mOpinionList == null ) return 0;
      return mOpinionList.size(); 
  }

  public Object getItem(int position) {
    return mOpinionList.get(position);
  }


  /**
   * 잠긴 Opinion인지 체크
   */
  private boolean isLockOpinion(Map item) {
      // A post is locked only when Op_Secret is "1" and the signed-in user's email differs from
      // its Mb_Mail, so authors still see their own secret posts.
      String lock = (String)item.get("Op_Secret");

      String mail = (String)item.get("Mb_Mail");

      if (lock != null && lock.equals("1")) {
          return !TCSession.getInst().getEmail().equals(mail);
      }

      return false;
  }

  /**
   * 항목 내용에 따라 뷰 타입 결정
   */
  public int getItemViewType(int position) {
    Map item = (Map)mOpinionList.get(position);

    if (item == null) return OpinionItemView.OPINION_DEFAULT;

    // 잠긴 Opinion
    if (isLockOpinion(item)) {
        return OpinionItemView.OPINION_LOCK;
    }

    // 최소 저장 길이
    final int MIN_LENGTH = 5;

    // 링크
    String link = (String)item.get("Op_Link");    

    // 비디오
    String movie = (String)item.get("Op_Mov");

    // 사진
    int photoCnt = 0;
    // Counts the filled slots among Op_Img1 to Op_Img5.
    for(int i=1;i<=5;i++) {
      String img = (String)item.get("Op_Img" + i);
      if (img != null && img.length() > MIN_LENGTH) photoCnt++;
    }

    // 스티커
    String sticker = (String)item.get("Op_Stk");

    // 파일
    String file = (String)item.get("Op_File");

    // After the lock check, the checks run in a fixed priority: video, then images, sticker, file
    // and finally link. For example, a post with a movie and two images becomes a video row, and a
    // post with only two images becomes a multi-image row. A field counts only when it is longer
    // than MIN_LENGTH, so values of five characters or fewer are treated as empty.
    if (movie != null && movie.length() > MIN_LENGTH) return OpinionItemView.OPINION_VIDEO;
    if (photoCnt > 0) {
      if (photoCnt > 1) return OpinionItemView.OPINION_IMAGE_MUTI;
      else return OpinionItemView.OPINION_IMAGE;
    }
    if (sticker != null && sticker.length() > MIN_LENGTH) return OpinionItemView.OPINION_STICKER;
    if (file != null && file.length() > MIN_LENGTH) return OpinionItemView.OPINION_FILE;
    if (link != null && link.length() > MIN_LENGTH) {
        // The parsed link is cached in "Op_Link_GS", so later calls skip Gson. A link whose "url"
        // is too short is blanked, so later calls return OPINION_DEFAULT without parsing again.
        Map url = (Map)item.get("Op_Link_GS");
        if (url == null) {
            url = mGs.fromJson(link, Map.class);

            String address = (String)url.get("url");

            if (address == null || address.length() <= MIN_LENGTH) {
              item.put("Op_Link", "");
              return OpinionItemView.OPINION_DEFAULT;
            }

            item.put("Op_Link_GS", url);
        }
        return OpinionItemView.OPINION_LINK;
    }

    return OpinionItemView.OPINION_DEFAULT;
  }

  public long getItemId(int position) {
    return position;
  }

    public int getViewTypeCount() {
        // Covers the types OPINION_DEFAULT to OPINION_LOCK.
        return 8;
    }

  public ArrayList<Map<String, String>> getArrayList() {
    return mOpinionList;
  }

  /**
   * Does not refresh the list, so the caller must notify.
   */
  public void removeItem(int position) {
      mOpinionList.remove(position);
  }

  public View getView(int position, View convertView, ViewGroup parent) {
      Map opinion = (Map)mOpinionList.get(position);
      View retval = convertView;

      // A recycled view is reused as it is. The list view only offers a view of the same view
      // type, so its class already matches the post.
      if (retval == null) {
          retval = getOpinionView(position);
      }

      OpinionItemView view = (OpinionItemView)retval;
      view.setOnContentListener(mOnContentListener, position);
      view.setData(opinion);

    return retval;
  }

    /**
     * The argument is a row position, which is classified again through getItemViewType. Locked
     * rows use the base view with its lock flag set.
     */
    private View getOpinionView(int viewType) {
      View ret;
      switch (getItemViewType(viewType)) {
          case OpinionItemView.OPINION_STICKER:
              ret = new OpinionStickerItemView(mContext, mOpinionType);
              break;
          case OpinionItemView.OPINION_VIDEO:
              ret = new OpinionVideoItemView(mContext, mOpinionType);
              break;
          case OpinionItemView.OPINION_IMAGE:
              ret = new OpinionImageItemView(mContext, mOpinionType);
              break;
          case OpinionItemView.OPINION_IMAGE_MUTI:
              ret = new OpinionImageMultiItemView(mContext, mOpinionType);
              break;
          case OpinionItemView.OPINION_LINK:
              ret = new OpinionLinkItemView(mContext, mOpinionType);
              break;
          case OpinionItemView.OPINION_FILE:
              ret = new OpinionFileItemView(mContext, mOpinionType);
              break;
          case OpinionItemView.OPINION_LOCK:
              ret = new OpinionItemView(mContext, mOpinionType, true);
              break;
          default:
              ret = new OpinionItemView(mContext, mOpinionType);
              break;
      }
      return ret;
    }
}
