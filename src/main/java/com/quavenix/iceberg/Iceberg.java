/*
 * Reports one use of the app to a fixed server. SearchIceberg URL-encodes the app name, version,
 * device id and IMEI as UTF-8 form values and posts them through HttpBean, which gets the given
 * callback for the reply.
 */
package com.quavenix.iceberg;

import com.quavenix.iceberg.network.HttpBean;
import com.quavenix.iceberg.network.HttpCallback;

import java.net.URLEncoder;
import java.util.HashMap;

public class Iceberg {

	public void SearchIceberg(String appName,String devId,String imei,String version,HttpCallback hCallback) {
		
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.put("appName", URLEncoder.encode(appName, "utf-8"));
			params.put("version", URLEncoder.encode(version, "utf-8"));
			params.put("devId", URLEncoder.encode(devId,"utf-8"));
			params.put("imei", URLEncoder.encode(imei,"utf-8"));
		  
			HttpBean bean = new HttpBean("http://203.0.113.16/pizza/pizza.php/AppUseRecord/appUseRecord"); 

		    bean.doPost(params, hCallback, null);
		} catch (Exception e) {
			// A null argument makes URLEncoder throw before doPost runs, so the request is skipped
			// and the error is only printed.
			e.printStackTrace();
		}
	}
	
}
