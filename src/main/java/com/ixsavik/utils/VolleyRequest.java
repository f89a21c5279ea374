package com.ixsavik.utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixsavik.travel_ui.Myapplication;

public class VolleyRequest {

	/**
	 * A tagged GET on the app's request queue; the answer or the error goes to vif.
	 */
	public static void RequestGet(String url, String tag, final VolleyInterface vif) {
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						vif.onMySuccess(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						vif.onMyError(error);
					}
				});
		request.setTag(tag);
		Myapplication.queues.add(request);
	}
}
