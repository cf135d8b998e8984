/*
 * Builds an audio settings panel and writes each change straight to the MediaPlayerControl. The
 * panel has a label and picker dialog for the audio track, an audio delay that can be typed in a
 * dialog or stepped by 0.05 s with buttons that repeat when held, and a boost seek bar. Track and
 * delay changes typed or picked in the dialogs are also posted through NotificationCenter. init()
 * registers this view for "onAudioStreamChanged", whose update() refreshes the track labels.
 * close() unregisters it and dismisses any open dialog.
 */
package com.peldavo.nplayer.widget.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class AudioSettingView extends LinearLayout implements Observer {
    public final String TAG = "AudioSettingView";
    
	public static final String ON_AUDIO_STREAM_INDEX_CHANGE_NOTIFICATION = "onAudioStreamIndexChange";
    public static final String ON_AUDIO_DELAY_TIME_UPDATE_NOTIFICATION = "onAudioDelayTimeUpdate";
	
	private IMediaController.MediaPlayerControl mMediaPlayerControl;

    private TextView mTextAudioDelayTime;
    private View mBtnAudioDelayTimePlus;
    private View mBtnAudioDelayTimeMinus;
	
    private TextView mTextAudioBoost;
    private SeekBar mSeekbarAudioBoost;
	
	private TextView mTextTrackInfo;
	private TextView mTextTrackName;
	private View mTrackInfoLayout;
	
	private AlertDialog mDialog;
	
	private View mParent;

	/**
	 * The fields are set before init() because init() reads the player control and uses the
	 * parent's context for its dialogs.
	 */
	public AudioSettingView(Context context, View parent, IMediaController.MediaPlayerControl mediaPlayerControl) {
		super(context);
		
		this.mParent = parent;
    	this.mMediaPlayerControl = mediaPlayerControl;
		
		init();
	}
	
	/**
	 * Tracks are numbered from 1 counting only audio tracks. Only the enabled one sets the
	 * labels; if none is enabled, the labels keep their old text.
	 */
	private void updateTrackInfo() {
		ArrayList<TrackInfo> trackInfoArray = mMediaPlayerControl.getTrackInfos();
		if(trackInfoArray != null) {
			int trackIndex = 0;
			for (TrackInfo trackInfo : trackInfoArray) {
				if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
			    	String codecName = trackInfo.getName().toUpperCase(Locale.getDefault());
			    	if (codecName.equalsIgnoreCase("DTS")) {
			    		// The top byte of the subtype is compared with character codes; any other
			    		// value keeps the plain "DTS" name.
			    		int profile = (trackInfo.getSubtype() >> 24) & 0xFF;
			            switch (profile) {
			            case 'l':
			            case 'L':
			                codecName = "DTS-HD Master Audio";
			                break;
			            case 'E':
			            case 'e':
			                codecName = "DTS Express";
			                break;
			            }
			    	}
			    	
			    	String language = trackInfo.getLanguage();
					String audioSampleRate = trackInfo.getMediaFormat().get("sampleRate");
					String audioChannelCounts = trackInfo.getMediaFormat().get("channel");
					String trackDescription = trackInfo.getDescription();
						
					boolean selected = trackInfo.isEnabled();
					
					// For example, a track named ac3 with channel "6" and sampleRate "48000" gives
					// "AC3 / 6ch / 48.0kHz / " followed by the display name of its language.
					String text = "";
					if (audioChannelCounts != null && audioSampleRate != null)
						text = String.format("%s / %sch / %s"
			                    , codecName
			                    , audioChannelCounts
			                    , getSampleRateString(audioSampleRate)
			                    ) + " / " + new Locale(language).getDisplayLanguage();
					else
						text = String.format("%s"
			                    , codecName
			                    ) + " / " + new Locale(language).getDisplayLanguage();
					
					if (trackDescription != null && trackDescription.length() > 0)
						text += " / " + trackDescription ;
				
					if (selected) {
						mTextTrackName.setText(String.format("%s #%d", getContext().getString(R.string.track), trackIndex + 1));
						mTextTrackInfo.setText(text);
					}
					trackIndex++;
				}
			}
		}
	}
	
	/**
	 * Converts a rate in Hz to kHz with one decimal, e.g. "44100" becomes "44.1kHz"; text that
	 * does not parse as an integer is returned unchanged after its stack trace is printed.
	 */
	private String getSampleRateString(String sampleRateString) {
		try
		{
			int sampleRate = Integer.valueOf(sampleRateString);
			
			double sampleRateKHz = ((double)sampleRate) / 1000.0;
			
			return String.format("%.1fkHz", sampleRateKHz);
		}
		catch (NumberFormatException e)
		{
		    e.printStackTrace();
		}
		
		return sampleRateString;
	}
	
	protected void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    // The layout is inflated into this view, so the findViewById calls below search its
	    // children.
	    inflater.inflate(R.layout.audio_setting_view, this);
	    
	    mTextAudioDelayTime = (TextView) findViewById(R.id.text_audio_delay_time);
	    mBtnAudioDelayTimePlus = findViewById(R.id.btn_audio_delay_time_plus);
	    mBtnAudioDelayTimeMinus = findViewById(R.id.btn_audio_delay_time_minus);
	    
		mTextAudioBoost = (TextView) findViewById(R.id.text_audio_boost);
		mSeekbarAudioBoost = (SeekBar) findViewById(R.id.seekbar_audio_boost);
		
	    mSeekbarAudioBoost.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.video_setting_title_color), android.graphics.PorterDuff.Mode.SRC_IN);
	    // SeekBar.getThumb() exists only from API 16, so older devices tint just the progress
	    // drawable.
	    if(Build.VERSION.SDK_INT >= 16) {
		    mSeekbarAudioBoost.getThumb().setColorFilter(getContext().getResources().getColor(R.color.video_setting_title_color), android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    
	    mTrackInfoLayout = findViewById(R.id.track_info_layout);
	    mTextTrackName = (TextView) findViewById(R.id.text_track_name);
	    mTextTrackInfo = (TextView) findViewById(R.id.text_track_info);
	    
		// The picker is wired only if the player reports tracks at init time; otherwise clicking
		// the track row does nothing.
		if(mMediaPlayerControl.getTrackInfos() != null) {
			updateTrackInfo();
			
			mTrackInfoLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
			        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.checked_text_view);
					final HashMap<String, Integer> trackMap = new HashMap<String, Integer>();

			        // i counts every track and is the index the player uses, while trackIndex
			        // counts only audio tracks and numbers the dialog rows.
			        int i = 0;
			        int selectedTrack = -1;
					int trackIndex = 0;
					for (TrackInfo trackInfo : mMediaPlayerControl.getTrackInfos()) {
						if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					    	String codecName = trackInfo.getName().toUpperCase(Locale.getDefault());
					    	String language = trackInfo.getLanguage();
							String audioSampleRate = trackInfo.getMediaFormat().get("sampleRate");
							String audioChannelCounts = trackInfo.getMediaFormat().get("channel");
							String trackDescription = trackInfo.getDescription();
								
							boolean selected = trackInfo.isEnabled();
							
							String text = "";
							if (audioChannelCounts != null && audioSampleRate != null)
								text = String.format("%s #%d\n%s / %sch / %s"
				                    , getContext().getString(R.string.track), trackIndex + 1
				                    , codecName
				                    , audioChannelCounts
				                    , getSampleRateString(audioSampleRate)
				                    ) + " / " + new Locale(language).getDisplayLanguage();
							else
								text = String.format("%s #%d\n%s"
				                    , getContext().getString(R.string.track), trackIndex + 1
				                    , codecName
				                    ) + " / " + new Locale(language).getDisplayLanguage();
							
							if (trackDescription != null && trackDescription.length() > 0)
								text += " / " + trackDescription ;
						
					        // Each row's text contains its audio track number, so the texts are
					        // unique keys that map back to the player-wide index.
					        trackMap.put(text, i);
							arrayAdapter.add(text);
							
							trackIndex++;

							// checked item is the position within the audio-only list
							if (selected)
						        selectedTrack = trackIndex - 1;
						}
				        i++;
					}
				          
			        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mParent.getContext());
			        alertDialog.setTitle(getContext().getString(R.string.track));
			        // selectedTrack stays -1 when no audio track is enabled, and then no row is
			        // checked.
			        alertDialog.setSingleChoiceItems(arrayAdapter, selectedTrack,
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog,int which) {
		                		// Resolves the row to the player-wide index; e.g. if a video track
		                		// comes first in the list, row 0 maps to index 1.
		                		int trackIndex = trackMap.get(arrayAdapter.getItem(which));
		                		Log.i(TAG, "select Track Index = " + trackIndex);
		                		mMediaPlayerControl.selectTrack(trackIndex);
		                        NotificationCenter.defaultCenter().postNotification(ON_AUDIO_STREAM_INDEX_CHANGE_NOTIFICATION, trackIndex);

			                	updateTrackInfo();
		                		dialog.dismiss();
			                }
			            }
			        );
			        
			        alertDialog.setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int which) {
			        		dialog.dismiss();
			        	}
			        });
			        // Kept so close() can dismiss the picker.
			        mDialog = alertDialog.show();
				}
			});
		}
	    
	    mTextAudioDelayTime.setText(String.format("%.02f s", mMediaPlayerControl.getAudioDelayTime()));		
	    mTextAudioDelayTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        final AlertDialog.Builder alert = new AlertDialog.Builder(mParent.getContext());
		        alert.setTitle(getContext().getString(R.string.subtitle_rate_setting));        
		        alert.setCancelable(true);

		        final EditText input = new EditText(mParent.getContext());
		        // Number keyboard that allows a sign and a decimal point, since a delay can be
		        // negative.
		        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		        input.setText(String.format("%.2f", mMediaPlayerControl.getAudioDelayTime()));
		        input.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus == false) {
							Util.hideKeyboard(getContext(), v);
							Log.i(TAG, "onFocusChane " + "hideKeyboard");
						}
					}
				});

		        input.setLayoutParams(new LinearLayout.LayoutParams(
		                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		        alert.setView(input);
		 
		        alert.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// Commas become dots, so "1,5" parses as 1.5. Empty input sets the delay to
		        	// zero, and unparsable input closes the dialog with the delay and label
		        	// unchanged.
		        	String subRate = input.getText().toString().replace(',', '.');
		            if (subRate.length() > 0) {
		            	Float rate;
		            	try {
		            		rate = Float.valueOf(subRate);
		            	} catch (NumberFormatException e) {
		            		return;
		            	}
		            	mMediaPlayerControl.setAudioDelayTime(rate);
						NotificationCenter.defaultCenter().postNotification(ON_AUDIO_DELAY_TIME_UPDATE_NOTIFICATION, rate);
		            }
		            else {
		            	mMediaPlayerControl.setAudioDelayTime(0.0);
						NotificationCenter.defaultCenter().postNotification(ON_AUDIO_DELAY_TIME_UPDATE_NOTIFICATION, Float.valueOf(0.0f));
		            }
	            	mTextAudioDelayTime.setText(String.format("%.02f s", mMediaPlayerControl.getAudioDelayTime()));		
		            }
		        });
		 
		        alert.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		          }
		        });
		        // Kept in a field so close() can dismiss it; the dismiss listener hides the
		        // keyboard however the dialog closes.
		        mAlertDialog = alert.create();
		        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Util.hideKeyboard(getContext(), (View) input);
						Log.i(TAG, "onDismiss" + "hideKeyboard");
					}
				});
		        mAlertDialog.show();
			}
		});

		mBtnAudioDelayTimePlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// After a press-and-hold the repeats have already moved the value, so the click
				// that follows release adds no extra step.
				if(mIsLongPress)
					return;

				Log.i(TAG, "audioDelayTime : " + mMediaPlayerControl.getAudioDelayTime());
				mMediaPlayerControl.setAudioDelayTime(mMediaPlayerControl.getAudioDelayTime() + (0.05F));
			    mTextAudioDelayTime.setText(String.format("%.02f s", mMediaPlayerControl.getAudioDelayTime()));		
			}
		});
		
		mBtnAudioDelayTimeMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mIsLongPress)
					return;
				
				Log.i(TAG, "audioDelayTime : " + mMediaPlayerControl.getAudioDelayTime());
				mMediaPlayerControl.setAudioDelayTime(mMediaPlayerControl.getAudioDelayTime() - (0.05F));
			    mTextAudioDelayTime.setText(String.format("%.02f s", mMediaPlayerControl.getAudioDelayTime()));		
			}
		});
		
		// Holding a delay button repeats the step every 200 ms after a 500 ms wait
		OnTouchListener onTouchListener = new OnTouchListener() {
			// State shared by both delay buttons: a Handler bound to the thread that builds the
			// view, the repeat Timer, and the delay value being stepped.
			private Handler mHandler = new Handler();
			private Timer mTimer;
			private double mDelay;
			
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mIsLongPress = false;
					// Each press starts from the player's current value, so repeated holds
					// continue from the last change.
					mDelay = mMediaPlayerControl.getAudioDelayTime();
					
					// The TimerTask runs on the timer's own thread, so each tick, first after 500
					// ms and then every 200 ms, is posted to mHandler before it touches the player
					// or the views.
					mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                    	@Override
                    	public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                	mIsLongPress = true;
                                	// The touched view sets the direction: the minus button steps
                                	// down and any other view steps up.
                                	if (v == mBtnAudioDelayTimeMinus) {
                                		mDelay -= (0.05F);
                                		setDelay(mDelay);
                                	} else {
                                		mDelay += (0.05F);
                                		setDelay(mDelay);
                                	}
                                }
                            });
                        }
                    }, 500, 200);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP ||
            			 event.getAction() == MotionEvent.ACTION_CANCEL){
                	// Cancelling stops further ticks; the posted setDelay then applies the last
                	// stepped value.
                	if (mTimer != null) {
						mTimer.purge();
						mTimer.cancel();
						mTimer = null;
                	}
                	mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                    		setDelay(mDelay);
                        }
                    });
                }

                // Returning false leaves the event to the button, so a short press still reaches
                // its click listener.
                return false;
			}
			
			private void setDelay(double delay) {
				mMediaPlayerControl.setAudioDelayTime(delay);
				mTextAudioDelayTime.setText(String.format("%.02f s", delay));
			}
		};
		mBtnAudioDelayTimeMinus.setOnTouchListener(onTouchListener);	
		mBtnAudioDelayTimePlus.setOnTouchListener(onTouchListener);	
		
		
		// Progress 0 to 350 maps to a boost of (50 + progress) / 100, that is 0.5 to 4.0; a key
		// step of 5 changes the boost by 0.05.
		mSeekbarAudioBoost.setMax(350);
		mSeekbarAudioBoost.setKeyProgressIncrement(5);
		setBoostText(mMediaPlayerControl.getAudioBoost());
	    
		mSeekbarAudioBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// For example, progress 50 gives a boost of 1.0, shown as "100%".
				setBoostText((50 + progress) / 100.0);	

			}
		});
		
		mTextAudioBoost.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicking the label resets the boost to 1.0, which moves the bar to progress 50.
				setBoostText(1.0);		
			}
		});
		
		
		NotificationCenter.defaultCenter().addObserver("onAudioStreamChanged", this);
	}
	
	/**
	 * Set by the first repeat tick and cleared on each new press; the click listeners read it.
	 */
	private boolean mIsLongPress = false;
	
	/**
	 * Unregisters the observer added in init() and dismisses whichever dialogs are still showing.
	 */
	public void close() {
		NotificationCenter.defaultCenter().removeObserver("onAudioStreamChanged", this);
		if (mDialog != null) {
			if (mDialog.isShowing())
				mDialog.dismiss();
		}
		if (mAlertDialog != null) {
			if (mAlertDialog.isShowing())
				mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}
	
	private AlertDialog mAlertDialog = null;
	
	/**
	 * Sends the value to the player, the label and the bar. When called from onProgressChanged,
	 * the recomputed progress equals the reported one; e.g. 1.23 gives round(123 - 50) = 73.
	 */
	private void setBoostText(double boostValue) {
		mMediaPlayerControl.setAudioBoost(boostValue);
		mTextAudioBoost.setText(String.format("%.0f%%", boostValue * 100.0));
		mSeekbarAudioBoost.setProgress((int)Math.round((boostValue * 100.0) - 50.0));
	}
	
	
	@Override
	public void update(Observable observable, Object data) {
		updateTrackInfo();
	}
	
}
