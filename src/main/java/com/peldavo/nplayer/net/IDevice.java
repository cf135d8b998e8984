package com.peldavo.nplayer.net;

/**
 * A playback target on the network (UPnPDevice, GooglecastDevice).
 */
public interface IDevice {

	String getId();

	String getFriendlyName();

	String getModelDescription();

	/** 1: UPnP renderer, 2: Google Cast receiver */
	int getDeviceType();
}
