package com.peldavo.touchclass;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of the screens that talk to Kakao and Facebook. The SDKs themselves are initialised in
 * TCApplication, and the subclass keeps its own session callbacks and result routing; this class
 * provides `self`, the activity as the Context that SDK callbacks (inner classes) show their
 * messages with.
 */
public class TCSnsBaseActivity extends TCBaseActivity {
	protected Context self;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cleared in onDestroy: SDK responses can still arrive after it and show a toast.
		self = this;
	}
}
