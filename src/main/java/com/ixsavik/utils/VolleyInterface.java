package com.ixsavik.utils;

import com.android.volley.VolleyError;

/**
 * Receives the answer of a request made through VolleyRequest, on the main thread.
 */
public abstract class VolleyInterface {

	public abstract void onMySuccess(String result);

	public abstract void onMyError(VolleyError error);
}
