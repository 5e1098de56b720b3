/*
 * Starts DeviceCloud on loopback and points the JVM's plain-HTTP proxy properties at its port. It
 * then makes one Iceberg report per device id and IMEI, and waits on a queue for each callback's
 * answer. The proxy properties must be set before the reports and cleared afterwards, along with
 * stopping the cloud.
 */
package com.quavenix.robinmanage;

import com.quavenix.iceberg.Iceberg;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.DeviceCloud;

/**
 * The Iceberg library's one call, as its user makes it: Iceberg.SearchIceberg sends two app-use
 * reports, each answer is printed with what the cloud stand-in recorded. The library posts to its
 * fixed address; the JVM's HTTP proxy setting hands that to the stand-in on loopback.
 * Run it with: mvn -B test -Dtest=IcebergExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class IcebergExample {

	@Test
	public void sendTwoReports() throws Exception {
		DeviceCloud cloud = new DeviceCloud().start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port the cloud actually listens on is read back from cloud.port.
		System.setProperty("http.proxyPort", "" + cloud.port);
		try {
			report(cloud, "RB0001000000AB01", "860000000000001");
			report(cloud, "RB0005000000AB05", "860000000000002");
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			cloud.stop();
		}
	}

	private static void report(DeviceCloud cloud, String devId, String imei) throws Exception {
		LinkedBlockingQueue<String> answer = new LinkedBlockingQueue<String>();
		// The callback only puts the answer on the queue. This lets the test thread block until it
		// arrives, whichever thread delivers it.
		new Iceberg().SearchIceberg("RobinManage", devId, imei, "1.0", answer::add);
		// After 20 seconds with no answer, poll returns null and "Answer: null" is printed instead
		// of the test hanging.
		System.out.println("Answer: " + answer.poll(20, TimeUnit.SECONDS));
		// This throws IndexOutOfBoundsException if the cloud recorded no report at all, because
		// size() - 1 is then -1.
		System.out.println("Recorded: " + cloud.reports.get(cloud.reports.size() - 1));
	}
}
