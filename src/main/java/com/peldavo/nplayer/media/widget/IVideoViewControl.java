/*
 * Lets setting views read and change a video view's rendering and subtitle presentation. This
 * covers the aspect ratio as a width/height pair, the scaling mode, mirroring, subtitle
 * visibility, and subtitle font size and position.
 */
package com.peldavo.nplayer.media.widget;

/**
 * Video and subtitle display settings of a video view, for the setting views.
 */
public interface IVideoViewControl {

	boolean useSurfaceView();

	double getAspectRatioWidth();

	double getAspectRatioHeight();

	/**
	 * The ratio is given as two numbers, for example 16 and 9, rather than as one quotient.
	 */
	void setAspectRatio(double width, double height);

	int getScalingMode();

	void setScalingMode(int scalingMode);

	boolean isHorizontalMirror();

	void setHorizontalMirror(boolean mirror, boolean save);

	boolean isVerticalMirror();

	void setVerticalMirror(boolean mirror, boolean save);

	boolean isShowSubtitle();

	void setShowSubtitle(boolean show, boolean save);

	double getSubtitleFontSize();

	void setSubtitleFontSize(double size);

	float getSubtitleFontPosition();

	void setSubtitleFontPosition(float position);
}
