/*
 * Simulates a lamp that keeps channel, guard, schedule, delay-off and firmware state and serves it
 * over the network from start until stop, which closes the sockets start opens. Lamps whose
 * addresses share a prefix up to the last dot share one UDP socket on that prefix plus 255, kept
 * in LAMPS and RECEIVERS under the LAMPS lock and closed when the last lamp stops. Each
 * "opensesame" gets every lamp's discoveryReply, led by a different lamp each time. Each TCP
 * connection carries either a checksummed 36-byte command frame passed to apply, or a firmware
 * push read in 256-byte chunks, both acked with 0xFC.
 */
package standin;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Robin lamp on the LAN (the real device can't be had here). It answers the UDP
 * discovery ("opensesame" on port 5359) sent to its network's broadcast address (one receiving
 * socket per network hands each datagram to every lamp on it, as a broadcast reaches them all),
 * and takes control frames and the firmware push on TCP port 2018, in the frame layouts written
 * at the top of www.robinwatch.squid.DeviceData, www.robinwatch.squid.utils.ParseControlData and
 * www.robinwatch.squid.Squid; control is acked with 0xFC. It keeps its lamp state, guard,
 * schedule, pending delay-off and firmware, and reports its state in the io_state form of
 * com.quavenix.robinmanage.model.ParseIoState. It listens on loopback addresses only.
 */
public class RobinDevice {

	public static final int DISCOVERY_PORT = 5359, CONTROL_PORT = 2018;

	public final String id, ip;
	public volatile String io;
	public volatile int guard, fwVersion, wifiResets;
	public volatile int onHour, onMinute, offHour, offMinute;
	public volatile String onWeek = "00000000", offWeek = "00000000";
	public volatile long delayOffAt;
	public final List<Integer> commands = new ArrayList<Integer>();
	byte[] firmware;
	DeviceCloud cloud;

	/** The lamps started on each network, and the socket that receives that network's discovery. */
	private static final Map<String, List<RobinDevice>> LAMPS = new HashMap<String, List<RobinDevice>>();
	private static final Map<String, DatagramSocket> RECEIVERS = new HashMap<String, DatagramSocket>();

	private ServerSocket tcp;
	private Thread control;

	public RobinDevice(String id, String ip, int fwVersion) {
		this.id = id;
		this.ip = ip;
		this.fwVersion = fwVersion;
		this.io = channels() == 2 ? "00" : "0";
	}

	/** A two-tube lamp ("0001") and a two-channel LED ("0006") have two channels; the rest one. */
	int channels() {
		String type = id.substring(2, 6);
		return type.equals("0004") || type.equals("0005") ? 1 : 2;
	}

	boolean isLed() {
		String type = id.substring(2, 6);
		return type.equals("0005") || type.equals("0006");
	}

	public synchronized String ioState() {
		if (delayOffAt > 0 && System.currentTimeMillis() >= delayOffAt) {
			delayOffAt = 0;
			io = channels() == 2 ? "00" : "0";
		}
		return io + "," + guard + "," + fwVersion + "," + time(onHour, onMinute) + "," + onWeek + ","
				+ time(offHour, offMinute) + "," + offWeek;
	}

	private static String time(int hour, int minute) {
		return String.format("%02d:%02d", hour, minute);
	}

	/** Applies one command as the control frame carries it; false for a command it doesn't know. */
	public synchronized boolean apply(int type, byte[] data) {
		String full = isLed() ? "a" : "1";
		switch (type) {
		case 7:
			io = channels() == 2 ? full + full : full;
			break;
		case 6:
			io = channels() == 2 ? "00" : "0";
			break;
		case 9:
			io = "10";
			break;
		case 8:
			io = "01";
			break;
		case 4:
			io = level(data[0]) + (channels() == 2 ? level(data[1]) : "");
			break;
		case 101:
			delayOffAt = data[0] == 0 ? 0 : System.currentTimeMillis() + (data[0] & 0xFF) * 1000L;
			break;
		case 100:
			offHour = data[0];
			offMinute = data[1];
			offWeek = week(data[2]);
			onHour = data[3];
			onMinute = data[4];
			onWeek = week(data[5]);
			break;
		case 104:
			guard = data[0];
			break;
		case 103:
			wifiResets++;
			break;
		default:
			return false;
		}
		commands.add(type);
		return true;
	}

	private static String level(byte b) {
		return b >= 10 ? "a" : String.valueOf(Math.max(0, (int) b));
	}

	/** Bit i of the week byte (bit 0 Sunday) is character i. */
	private static String week(byte bits) {
		StringBuilder week = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			week.append((bits >> i & 1) == 1 ? '1' : '0');
		}
		return week.toString();
	}

	/** Links this device to the cloud, as a real one keeps its connection to the device cloud. */
	public void connect(DeviceCloud cloud) {
		this.cloud = cloud;
		cloud.online.put(id, this);
	}

	private String net() {
		return ip.substring(0, ip.lastIndexOf('.') + 1);
	}

	public void start() throws Exception {
		final ServerSocket tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(ip, CONTROL_PORT));
		this.tcp = tcp;
		synchronized (LAMPS) {
			if (!LAMPS.containsKey(net())) {
				final DatagramSocket udp = new DatagramSocket(null);
				udp.setReuseAddress(true);
				udp.bind(new InetSocketAddress(net() + "255", DISCOVERY_PORT));
				final List<RobinDevice> lamps = new ArrayList<RobinDevice>();
				LAMPS.put(net(), lamps);
				RECEIVERS.put(net(), udp);
				daemon(new Runnable() {
					public void run() {
						discovery(udp, lamps);
					}
				});
			}
			LAMPS.get(net()).add(this);
		}
		control = daemon(new Runnable() {
			public void run() {
				control(tcp);
			}
		});
	}

	public void stop() {
		if (cloud != null) {
			cloud.online.remove(id);
			cloud.lastState.put(id, ioState());
		}
		synchronized (LAMPS) {
			List<RobinDevice> lamps = LAMPS.get(net());
			if (lamps != null && lamps.remove(this) && lamps.isEmpty()) {
				LAMPS.remove(net());
				RECEIVERS.remove(net()).close();
			}
		}
		try {
			tcp.close();
			// the port is free only once the accepting thread has let go of the socket
			control.join(1000);
		} catch (Exception e) {
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Receives one network's discovery; every lamp on it answers, each from its own address. Real
	 * lamps' replies arrive in varying order, so each discovery is answered first by the next lamp.
	 */
	private static void discovery(DatagramSocket udp, List<RobinDevice> lamps) {
		byte[] buffer = new byte[128];
		for (int turn = 0; !udp.isClosed(); turn++) {
			try {
				DatagramPacket ask = new DatagramPacket(buffer, buffer.length);
				udp.receive(ask);
				if (!new String(buffer, 0, ask.getLength()).equals("opensesame")) {
					continue;
				}
				List<RobinDevice> answering;
				synchronized (LAMPS) {
					answering = new ArrayList<RobinDevice>(lamps);
				}
				Collections.rotate(answering, -turn);
				for (RobinDevice lamp : answering) {
					byte[] reply = lamp.discoveryReply();
					DatagramSocket out = new DatagramSocket(0, InetAddress.getByName(lamp.ip));
					out.send(new DatagramPacket(reply, reply.length, ask.getSocketAddress()));
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** The reply frame that www.robinwatch.squid.DeviceData reads. */
	byte[] discoveryReply() {
		byte[] data = ioState().getBytes();
		byte[] frame = new byte[28 + data.length];
		frame[0] = (byte) 0xA5;
		frame[1] = (byte) fwVersion;
		for (int i = 0; i < 6; i++) {
			frame[2 + i] = (byte) id.charAt(10 + i);
		}
		System.arraycopy(id.getBytes(), 0, frame, 8, 16);
		frame[24] = (byte) io.charAt(0);
		frame[25] = io.length() > 1 ? (byte) io.charAt(1) : 0;
		frame[26] = (byte) data.length;
		System.arraycopy(data, 0, frame, 27, data.length);
		int check = 0;
		for (int i = 0; i < 27 + data.length; i++) {
			check += frame[i] & 0xFF;
		}
		frame[27 + data.length] = (byte) check;
		return frame;
	}

	private void control(ServerSocket tcp) {
		while (!tcp.isClosed()) {
			try {
				final Socket socket = tcp.accept();
				daemon(new Runnable() {
					public void run() {
						serve(socket);
					}
				});
			} catch (Exception e) {
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			int head = in.read();
			if (head == 0x5A) {
				byte[] frame = new byte[36];
				frame[0] = (byte) head;
				in.readFully(frame, 1, 35);
				int check = 0;
				for (int i = 0; i < 35; i++) {
					check += frame[i] & 0xFF;
				}
				byte[] data = new byte[16];
				System.arraycopy(frame, 19, data, 0, 16);
				if ((byte) check == frame[35] && new String(frame, 3, 16).equals(id)
						&& apply(frame[1] & 0xFF, data)) {
					out.write(0xFC);
				}
			} else if (head == 0x5B) {
				byte[] type = new byte[4];
				in.readFully(type);
				int version = in.readInt(), length = in.readInt();
				if (!new String(type).equals(id.substring(2, 6))) {
					return;
				}
				out.write(0xFC);
				byte[] image = new byte[length];
				for (int at = 0; at < length; at += 256) {
					in.readFully(image, at, Math.min(256, length - at));
					if (at + 256 >= length) {
						firmware = image;
						fwVersion = version;
					}
					out.write(0xFC);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/** Runs one device: RobinDevice ID [IP] [FIRMWARE_VERSION], e.g. RD000100000000A1 127.0.0.2 1 */
	public static void main(String[] args) throws Exception {
		RobinDevice device = new RobinDevice(args[0], args.length > 1 ? args[1] : "127.0.0.2",
				args.length > 2 ? Integer.parseInt(args[2]) : 1);
		device.start();
		System.out.println("Robin device " + device.id + " on " + device.ip);
		Thread.currentThread().join();
	}
}
