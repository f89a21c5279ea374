/*
 * Builds the drawer from the stored SOS numbers and the stored sign-in id, and rebuilds it from
 * storage after every change. Clicks on the sign-in control, on the add control and on a list row
 * all end in refresh_login. That method reads Phone_sql again instead of editing the list in
 * place, so the rows shown are whatever storage holds.
 */
package com.ixsavik.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsavik.Sqlites.Phone_sql;
import com.ixsavik.login.WeixinLogin;
import com.ixsavik.travel.R;

/**
 * The drawer: whether the user is signed in (with a sign-in control when not), and the SOS numbers,
 * which are added from the field and deleted by tapping one.
 */
public class Menu_fragment extends Fragment implements View.OnClickListener {
	private TextView user_tv, login_tv;
	private EditText phone_et;
	private ArrayAdapter<String> adapter;
	private Phone_sql mysql;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		mysql = new Phone_sql(getActivity().getApplicationContext());
		user_tv = (TextView) view.findViewById(R.id.id_user);
		login_tv = (TextView) view.findViewById(R.id.id_login);
		phone_et = (EditText) view.findViewById(R.id.id_phone);
		ListView phones_lv = (ListView) view.findViewById(R.id.id_phones);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		phones_lv.setAdapter(adapter);
		phones_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Each row's text is the number as it was stored, so it is passed back as the key
				// to delete; the row disappears only because refresh_login reloads the list.
				mysql.delete(adapter.getItem(position));
				refresh_login();
			}
		});
		login_tv.setOnClickListener(this);
		view.findViewById(R.id.id_add_phone).setOnClickListener(this);
		refresh_login();
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.id_login) {
			new WeixinLogin(getActivity());
		} else if (!TextUtils.isEmpty(phone_et.getText())) {
			mysql.insert(phone_et.getText().toString());
			phone_et.setText("");
		}
		refresh_login();
	}

	/**
	 * Shows the sign-in state and the SOS numbers as they are stored now.
	 */
	public void refresh_login() {
		// A non-null session id from storage counts as signed in: the user line shows and the
		// sign-in control hides, and the other way round when it is null.
		boolean signedIn = mysql.get_sid() != null;
		user_tv.setVisibility(signedIn ? View.VISIBLE : View.GONE);
		login_tv.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		// Clearing first keeps a refresh from appending the same numbers a second time.
		adapter.clear();
		adapter.addAll(mysql.query());
	}
}
