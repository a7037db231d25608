// Stand-in for Google's legacy AdMob SDK (com.google.ads), which no registry serves: only what the app calls.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}
}
