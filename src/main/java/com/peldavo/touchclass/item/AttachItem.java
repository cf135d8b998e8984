/*
 * Holds one attachment's path, type, media store id, rotation and a modified flag, and carries
 * them between components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in the same order. getAttachBitmap loads a preview either from the media store
 * thumbnail or by decoding the file at url.
 */
package com.peldavo.touchclass.item;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * 첨부 아이템
 * @ClassName AttachItem
 */
public class AttachItem implements Parcelable {

	private String url;

	private int type;
	/**
	 * The value -1 means there is no media store id, which makes getAttachBitmap decode url as a
	 * file path instead of asking for a thumbnail.
	 */
	private int _id = -1;
	private int _rotation = 0; //rotate 값
	
	private boolean isModify;

	public AttachItem() {

	}

	public AttachItem(Parcel parcel) {
		// Reads must follow writeToParcel's order exactly: modify flag, url, type, id, rotation;
		// any mismatch shifts every later field.
		isModify = parcel.readByte() != 0; 
		url = parcel.readString();
		type = parcel.readInt();
		_id = parcel.readInt();
		_rotation = parcel.readInt();
		
	}

	public boolean isModify() {
		return isModify;
	}

	public void setModify(boolean modify) {
		isModify = modify;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}
	public void setRotation(int r) {
		this._rotation = r;
	}
	public int getRotation() {
		return this._rotation ;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (isModify ? 1 : 0));
		dest.writeString(url);
		dest.writeInt(type);
		dest.writeInt(_id);
		dest.writeInt(_rotation);
	}

	public static final Parcelable.Creator<AttachItem> CREATOR = new Parcelable.Creator<AttachItem>() {
		@Override
		public AttachItem createFromParcel(Parcel in) {
			return new AttachItem(in);
		}

		@Override
		public AttachItem[] newArray(int size) {
			return new AttachItem[size];
		}
	};

	public Bitmap getAttachBitmap(ContentResolver cr) {
		Bitmap bm;

		if (_id != -1) {
			bm= MediaStore.Images.Thumbnails.getThumbnail(cr, _id,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		} else {
			bm = BitmapFactory.decodeFile(url);
		}
		
		return bm;
	}

}
