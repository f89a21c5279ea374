/*
 * Fills two optional text views with temperature and humidity for a city, caching readings in the
 * "Date" shared preferences along with the value from DateUtils.getDate. When the stored date
 * differs, it requests the weather service through VolleyRequest, parses the JSON "result" object,
 * stores the readings, updates the shared Singleton and posts it on the default EventBus.
 * Otherwise it reads the cached strings into the Singleton and views. On the network path the
 * views update later, inside the callback.
 */
package com.ixsavik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixsavik.bean.URL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import us.pinguo.edit.sdk.widget.Singleton;

public class Weather {
    public void get(Context context,String city,final TextView Wedu,final TextView Shidu){
        final SharedPreferences sp = context.getSharedPreferences("Date", context.MODE_PRIVATE);
        final String date = sp.getString("date", "");
        final Singleton s = Singleton.getInstance();
        Log.i("aaa","date:"+date);
        final String Date = DateUtils.getDate();
        final SharedPreferences.Editor editor=sp.edit();
        String cityEncode="";
        try {
            // The 市 character is stripped before URL encoding, so the city is sent without it.
            city=city.replace("市","");
            cityEncode= URLEncoder.encode(city, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Fetch from the service at most once per day; otherwise use the cached values
        if(!Date.equals(date)) {
            // The encoded city is passed as the weaid parameter; if encoding failed it stays
            // empty.
            String url = URL.WEATHER_URL + "?app=weather.today&weaid="+cityEncode+"&appkey=YOUR_APP_KEY&sign=YOUR_SIGN&format=json";
            VolleyRequest.RequestGet(url, "weather", new VolleyInterface() {
                @Override
                public void onMySuccess(String result) {
                    Log.i("aaa","result:"+result);
                    if (result != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            JSONObject weather = jsonObj.getJSONObject("result");
                            if (weather != null) {
                                String temp=weather.get("temp_curr").toString();
                                String humidity = weather.get("humidity").toString().replace("%", "");

                                // The date is only written after a successful parse, so a failed
                                // or empty response leaves the old date and the next call requests
                                // again.
                                editor.putString("date", Date);
                                editor.putString("temp", temp);
                                editor.putString("humidity", humidity);
                                // The % was removed above so Double.valueOf can parse the value,
                                // e.g. "45%" becomes 45.0.
                                s.setShidu(Double.valueOf(humidity));
                                s.setWendu(Double.valueOf(temp));
                                EventBus.getDefault().post(s);
                                // A JSONException thrown before this point means none of the three
                                // values are committed.
                                editor.commit();
                                // Either view may be null, so callers can rely on the Singleton
                                // and event alone.
                                if(Wedu!=null){
                                    Wedu.setText(temp);
                                }
                                if(Shidu!=null){
                                    Shidu.setText(humidity);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onMyError(VolleyError error) {
                }
            });
        }else{
            String temp = sp.getString("temp", " ");
            String humidity = sp.getString("humidity", " ");
            // The cached branch updates the Singleton but posts no EventBus event, so subscribers
            // hear only of fresh network results.
            s.setShidu(Double.valueOf(humidity));
            s.setWendu(Double.valueOf(temp));
            if(Wedu!=null){
                Wedu.setText(temp);
            }
            if(Shidu!=null){
                Shidu.setText(humidity);
            }
        }
    }

}
