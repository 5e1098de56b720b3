/*
 * Routes Iceberg's report through the JVM's HTTP proxy properties to the cloud's port, then checks
 * the decoded form fields the cloud recorded and the answer passed to the callback.
 */
package com.quavenix.robinmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavenix.iceberg.Iceberg;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The app-use report: Iceberg posts to its fixed address, reached here through the JVM's proxy. */
public class IcebergTest extends AppTestBase {

	@Test
	public void theReportReachesItsAddressAndTheCallbackGetsTheAnswer() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + cloud.port);
		try {
			Answer none = new Answer(), answer = new Answer();
			// With a null imei the test expects no report recorded and nothing in none's queue.
			new Iceberg().SearchIceberg("RobinManage", LAMP, null, "1.0", none);
			// The space and ampersand in the imei test the form encoding, since the cloud decodes
			// values; result 1 is the report count after this single report.
			new Iceberg().SearchIceberg("RobinManage", LAMP, "86 0012&3", "1.0", answer);
			assertEquals("{\"code\":\"10000\",\"result\":1}", answer.json().toString());
			Map<String, String> sent = new HashMap<String, String>();
			sent.put("appName", "RobinManage");
			sent.put("devId", LAMP);
			sent.put("imei", "86 0012&3");
			sent.put("version", "1.0");
			assertEquals(sent, cloud.last.get("/pizza/pizza.php/AppUseRecord/appUseRecord"));
			assertEquals(1, cloud.reports.size());
			assertNull(none.queue.poll());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
