/*
 * Lets the user pick one of the built-in profile images from a grid and returns the choice to the
 * caller. The current choice lives in mSelectedPos. It is seeded from the caller's "attach_file"
 * path or from saved state, changed by grid taps, and read both by the adapter when drawing cells
 * and by the save button when building the result. Cell 0 is a random pick: tapping it sets
 * isRandom and a random position, and the adapter then draws that image dimmed in cell 0. The
 * adapter is attached after a short delay because cell sizes come from the grid's measured width.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCUtil;
import com.nineoldandroids.view.ViewHelper;

import java.util.Random;

public class TCProfileImageActivity extends TCBaseActivity {

    private GridView mProfileGridView;
    private int mProfileImageMargin;
    private Button mSaveButton;
    /**
     * Index into TCDefine.defaultProfile. 0 means nothing has been chosen yet, since position 0 is
     * the random cell, and the save button ignores taps while it stays 0.
     */
    private int mSelectedPos = 0;
    /**
     * True when the current position came from the random cell, which makes cell 0 show that image
     * dimmed instead of its own.
     */
    private boolean isRandom = false;
    private LayoutInflater mInflater;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_image);
        // Saved state takes precedence over the intent, so a recreated screen keeps the user's
        // last pick rather than the caller's original one.
        if (savedInstanceState != null) {
            onRestoreInstance(savedInstanceState);
        } else {
            initIntent(getIntent());
        }
        init();
        initGridView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected position is stored under the same key the caller uses for the file path,
        // but as an int.
        outState.putInt("attach_file", mSelectedPos);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onRestoreInstance(savedInstanceState);
    }


    public void onRestoreInstance(Bundle savedInstanceState) {
        mSelectedPos = savedInstanceState.getInt("attach_file", 0);
        // Only a real pick enables saving; a restored 0 leaves the button as it is.
        if (mSelectedPos > 0) {
            activateSaveButton();
        }
    }

    // The file name starts with the position of the default profile image, e.g. ".../3_xxx"
    private void initIntent(Intent intent) {
        // Recovers the position from the leading number of the last path segment. For example,
        // "/img/3_face.png" gives filename "3_face.png", prefix "3" and mSelectedPos 3. A path
        // with no slash, no underscore or a non-numeric prefix leaves mSelectedPos at 0.
        String path = intent.getStringExtra("attach_file");
        if (path == null) return;
        int i = path.lastIndexOf("/");
        String filename = "";
        if (i >= 0) {
            filename = path.substring(i + 1);

            if (filename.indexOf("_") >= 0) {
                String pos = filename.substring(0, filename.indexOf("_"));
                try {
                    mSelectedPos = Integer.parseInt(pos);
                } catch (NumberFormatException e) {
                    TCUtil.printStatckTrack(e);
                }
            }
        }
    }


    private void init() {
        mSaveButton = (Button) findViewById(R.id.right_button);
        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing chosen the tap does nothing. Otherwise the caller receives both the
                // image resource value at that position and the position itself.
                if (mSelectedPos != 0) {
                    Intent intent = new Intent();
                    intent.putExtra("attach_file", TCDefine.defaultProfile[mSelectedPos]);
                    intent.putExtra("image_list_position", mSelectedPos);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

    }

    private void initGridView() {
        mProfileGridView = (GridView) findViewById(R.id.group_view);
        mProfileImageMargin = (int) TCUtil.convertDpToPixel(18.0f, this);
        final ArrayAdapter<Integer> mGroupAdapter = new ArrayAdapter<Integer>(this, R.layout.group_item) {
            @Override
            public Integer getItem(int position) {
                return TCDefine.defaultProfile[position];
            }

            @Override
            public int getCount() {
                return TCDefine.defaultProfile.length;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                if (mInflater == null) {
                    mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                if (convertView == null) {
                    // Cells are square and one third of the grid's inner width. The holder and its
                    // laid-out views are reused for recycled cells, so this sizing and the mark
                    // placement run once per inflated view.
                    int imageSizeW = mProfileGridView.getWidth() - mProfileGridView.getPaddingLeft() - mProfileGridView.getPaddingRight();
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.default_profile_item, null);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(imageSizeW / 3, imageSizeW / 3));

                    holder.profileSelectedImage = (ImageView) convertView.findViewById(R.id.image_select_button);
                    holder.profileSelectedView = convertView.findViewById(R.id.image_select_view);
                    holder.profileImageView = (ImageView) convertView.findViewById(R.id.group_image);
                    holder.randomImageView = (ImageView) convertView.findViewById(R.id.random_image);
                    holder.randomTextView = (TextView) convertView.findViewById(R.id.random_textview);
                    convertView.setTag(holder);
                    holder.upadteGroupUiPosition(imageSizeW);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The random icon and caption appear only on cell 0.
                holder.randomImageView.setVisibility((position == 0 ? View.VISIBLE : View.GONE));
                holder.randomTextView.setVisibility((position == 0 ? View.VISIBLE : View.GONE));

                int item = 0;
                float alpha = 1.0f;
                // Cell 0 never shows the selection mark, even for a random pick. The mark appears
                // on the randomly chosen cell instead, because mSelectedPos equals that position.
                if (position == 0) {
                    holder.updateGroupSelected(false);
                    // The random cell shows the randomly picked image dimmed
                    if (isRandom) {
                        item = getItem(mSelectedPos);
                        alpha = 0.3f;
                    } else {
                        item = getItem(position);
                    }
                } else {
                    // Only real positions can show the selection mark.
                    holder.updateGroupSelected((mSelectedPos == position));
                    item = getItem(position);
                }

                ViewHelper.setAlpha(holder.profileImageView, alpha);
                holder.profileImageView.setImageResource(item);

                return convertView;
            }
        };

        // getView reads the grid's width, which is zero until the first layout pass, and posting
        // setAdapter 100 ms later lets layout run first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mProfileGridView.setAdapter(mGroupAdapter);
            }
        }, 100);

        mProfileGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    isRandom = true;
                    Random rand = new Random();

                    // nextInt(10) yields 0 to 9, so a random pick lands on positions 1 through 10
                    // and never on 0. Redrawing the grid afterwards moves the mark and refreshes
                    // cell 0.
                    mSelectedPos = rand.nextInt(10) + 1;
                } else {
                    isRandom = false;
                    mSelectedPos = position;
                }
                activateSaveButton();
                mGroupAdapter.notifyDataSetChanged();
            }
        });
    }

    private void activateSaveButton() {
        // The check limits the enable and color change to the first activation, so repeated calls
        // do nothing.
        if (!mSaveButton.isEnabled()) {
            mSaveButton.setEnabled(true);
            mSaveButton.setTextColor(getResources().getColor(R.color.v3_blue_color));
        }
    }

    public class ViewHolder {
        public ImageView profileImageView;
        public ImageView profileSelectedImage;
        public View profileSelectedView;
        public ImageView randomImageView;
        public TextView randomTextView;

        private void upadteGroupUiPosition(int imageSizeW) {
            // Places the check mark inside the cell. The gap is half of the cell width minus
            // mProfileImageMargin, and the offset adds that gap divided by √2, less 8 px. For
            // imageSizeW 900 and a margin of 30, the cell is 300 and the gap (300−30)/2 = 135.
            // Then 135/√2 ≈ 95.46 truncates to 95, and both left and top margins become 135 + 95 −
            // 8 = 222.
            int firstMarginWidth =  (imageSizeW / 3 - mProfileImageMargin) / 2;
            double selectedIvWidth =  firstMarginWidth;
            double rootVal = Math.sqrt(2);
            selectedIvWidth = selectedIvWidth / rootVal;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) profileSelectedImage.getLayoutParams();
            lp.setMargins(firstMarginWidth + (int) selectedIvWidth - 8, firstMarginWidth + (int) selectedIvWidth - 8, 0, 0);
            profileSelectedImage.setLayoutParams(lp);
        }

        /**
         * The mark image and its overlay view are shown or removed together.
         */
        private void updateGroupSelected(boolean isSelected) {
            profileSelectedImage.setSelected(isSelected);
            profileSelectedImage.setVisibility((isSelected ? View.VISIBLE : View.GONE));
            profileSelectedView.setVisibility((isSelected ? View.VISIBLE : View.GONE));
        }
    }

}
