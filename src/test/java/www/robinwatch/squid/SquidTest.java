package www.robinwatch.squid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.DeviceCloud;
import standin.RobinDevice;
import www.robinwatch.squid.network.HttpCallback;
import www.robinwatch.squid.utils.ParseControlData;

/** Squid's calls, as the app makes them, against the cloud and device stand-ins. */
public class SquidTest {

	static final String LAMP = "RB0001000000AB01", PHONE = "13800000001";

	DeviceCloud cloud;
	RobinDevice lamp = new RobinDevice(LAMP, "127.0.0.2", 3);
	Squid squid = new Squid();

	/** Collects the answers of one call. */
	static class Answers implements HttpCallback {
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

		public void excute(String result) {
			// LinkedBlockingQueue rejects null, so a null answer is queued as a marker string.
			queue.add(result == null ? "<null>" : result);
		}

		String next() throws Exception {
			// A 60-second timeout also yields null, so next() can't tell a null answer from no
			// answer.
			String result = queue.poll(60, TimeUnit.SECONDS);
			return "<null>".equals(result) ? null : result;
		}

		String code() throws Exception {
			return new JSONObject(next()).getString("code");
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into cloud.port.
		cloud = new DeviceCloud().start(0);
		Config.BaseIp = "127.0.0.1:" + cloud.port;
		lamp.start();
		lamp.connect(cloud);
	}

	@After
	public void tearDown() {
		lamp.stop();
		cloud.stop();
	}

	String register(String pwd) throws Exception {
		Answers asked = new Answers();
		squid.askMsgNum(PHONE, asked);
		assertEquals("10000", asked.code());
		Answers registered = new Answers();
		squid.register(PHONE, pwd, cloud.sms.get(PHONE), registered);
		return registered.next();
	}

	JSONObject login(String pwd) throws Exception {
		Answers login = new Answers();
		squid.Login(PHONE, pwd, "android-id", login);
		return new JSONObject(login.next());
	}

	@Test
	public void registerOnceThenLoginWithTheRightPasswordOnly() throws Exception {
		assertEquals("10000", new JSONObject(register("secret1")).getString("code"));
		Answers again = new Answers();
		// The cloud checks for an existing user before the SMS code, so 20001 comes back whatever
		// code is sent.
		squid.register(PHONE, "secret2", "123456", again);
		assertEquals("20001", again.code());

		JSONObject right = login("secret1");
		assertEquals("10000", right.getString("code"));
		assertTrue(right.getJSONObject("result").getString("token").length() > 0);
		assertEquals("20003", login("secret2").getString("code"));
	}

	@Test
	public void getDevicesListsOnlyBoundDevices() throws Exception {
		register("secret1");
		JSONObject user = login("secret1").getJSONObject("result");
		String uid = user.getString("user_id"), token = user.getString("token");
		Answers none = new Answers();
		squid.getDevices(uid, token, none);
		// Before binding, the account has no devices and getDevState answers 20002.
		assertEquals("20002", none.code());

		Answers bind = new Answers();
		squid.bindDevice(uid, LAMP, token, bind);
		assertEquals("10000", bind.code());
		Answers devices = new Answers();
		squid.getDevices(uid, token, devices);
		JSONObject device = new JSONObject(devices.next()).getJSONArray("result").getJSONObject(0);
		assertEquals(LAMP, device.getString("dev_id"));
		// dev_state is 1 because setUp connected the lamp to the cloud.
		assertEquals("1", device.getString("dev_state"));

		Answers badToken = new Answers();
		// The token is checked before the path is acted on, so a forged one gives 20005.
		squid.getDevices(uid, "forged", badToken);
		assertEquals("20005", badToken.code());
	}

	@Test
	public void lanControlIsAckedByTheDeviceAndUnansweredElsewhere() throws Exception {
		byte[] frame = ParseControlData.hexStringToBytes(ParseControlData.parseControlData(7, 1, LAMP, new byte[16]));
		Answers acked = new Answers();
		squid.lanCtlDevice(frame, "127.0.0.2", 0, acked);
		// The test expects -4 from the acknowledged frame and the lamp's io at 11.
		assertEquals("-4", acked.next());
		assertEquals("11", lamp.io);

		Answers lost = new Answers();
		squid.lanCtlDevice(frame, "127.0.0.3", 0, lost);
		String nothing = lost.next();
		assertTrue(nothing == null || nothing.isEmpty());
	}

	@Test
	public void lanDiscoveryFindsTheDeviceOrAnswersAnEmptyArray() throws Exception {
		Answers found = new Answers();
		squid.getAllLanDeviceState("127.0.0.1", found);
		JSONArray devices = new JSONArray(found.next());
		assertEquals(1, devices.length());
		assertEquals(LAMP, devices.getJSONObject(0).getString("id"));
		assertEquals("127.0.0.2", devices.getJSONObject(0).getString("ip"));
		// ver 3 matches the last argument the lamp was built with.
		assertEquals("3", devices.getJSONObject(0).getString("ver"));

		Answers none = new Answers();
		squid.getAllLanDeviceState("127.0.99.1", none); // a network where no device listens
		assertEquals("[]", none.next());
	}
}
