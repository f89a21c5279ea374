/*
 * Stand-in for the sign-in service, which can't be had here: it signs in at once with a new local
 * session id kept through Phone_sql, and opens Community when the main screen asked for it.
 */
package com.ixsavik.login;

import android.app.Activity;
import android.content.Intent;

import com.ixsavik.Sqlites.Phone_sql;
import com.ixsavik.travel_ui.Community;
import com.ixsavik.travel_ui.MainNewActivity;

import java.util.UUID;

public class WeixinLogin {

	public WeixinLogin(Activity activity) {
		new Phone_sql(activity.getApplicationContext()).set_sid(UUID.randomUUID().toString());
		if (MainNewActivity.run2community) {
			MainNewActivity.run2community = false;
			activity.startActivity(new Intent(activity, Community.class));
		}
	}
}
