/*
 * Sends one UDP datagram to a single LAN device and waits for at most one reply, reporting the
 * result to an HttpCallback as a JSON array string. Work runs on a new thread, and a second thread
 * closes the socket after Config.GETLANDEVICESTATE_TIMEOUT so a blocked receive ends. A parsed
 * reply gains the sender address under "ip"; no reply or an error gives "[]", and an unparsable
 * reply gives "".
 */
package www.robinwatch.squid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

import www.robinwatch.squid.network.HttpCallback;
import www.robinwatch.squid.utils.L;

public class GetLanDeviceState {
	Socket socket;
	DataOutputStream dout;
	DataInputStream din;

	//向指定设备发送 UDP 请求获取其状态，返回json array

	public void getLanDeviceState(final int port, final String dataString, final String deviceip, final HttpCallback cb) {

		// The method returns at once, and the callback runs on this worker thread, not on the
		// caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int MAX_DATA_PACKET_LENGTH = 128;
				byte[] sendbuffer = new byte[MAX_DATA_PACKET_LENGTH];
				// setData replaces this 128-byte buffer before sending, so it only serves to build
				// the packet.
				DatagramPacket dataPacket = new DatagramPacket(sendbuffer, MAX_DATA_PACKET_LENGTH);
				JSONArray jArray=new JSONArray();

				try {
					// An unbound socket takes an ephemeral local port, and the reply arrives on
					// that port.
					final DatagramSocket udpSocket = new DatagramSocket();
					byte[] data = dataString.getBytes();
					dataPacket.setData(data);
					dataPacket.setLength(data.length);
					dataPacket.setPort(port);

					try {
						InetAddress udpAddr = InetAddress.getByName(deviceip);
						dataPacket.setAddress(udpAddr);
						udpSocket.send(dataPacket);
					} catch (Exception e) {
						// The closing thread below is not started yet.
						udpSocket.close();
						// The rethrow reaches the outer catch, which reports "[]".
						throw e;
					}

					// 超时后关闭 socket，使阻塞的 receive 返回
					new Thread(){
						@Override
						public void run() {
							try{
								// Once the request is sent, this is the only place the socket is
								// closed, so it runs even when a reply has already arrived.
								Thread.sleep(Config.GETLANDEVICESTATE_TIMEOUT);
								// Closing makes a pending receive throw; if a reply came first, it
								// just releases the socket.
								udpSocket.close();
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();

					byte[] recvdata = new byte[256];
					DatagramPacket receivePacket = new DatagramPacket(recvdata , MAX_DATA_PACKET_LENGTH);

					try {
						// Timeout and close errors are swallowed; the address check below
						// separates them from a real reply.
						udpSocket.receive(receivePacket);
					} catch (Exception e) {
					}

					try{
						// The packet was built without an address, so it stays null unless a
						// datagram arrived.
						if(receivePacket.getAddress() != null)
						{
							String quest_ip = receivePacket.getAddress().toString();

							// InetAddress.toString puts a slash before the numeric address;
							// removing it leaves the bare address text.
							String ipString =quest_ip.replaceAll("\\/", "");
							String codeString = new String(recvdata , 0, receivePacket.getLength());
							// parseData receives the whole array, including bytes past the
							// received length.
							JSONObject jsonObject = DeviceData.parseData(recvdata);
							if(jsonObject==null){
								// This path reports an empty string rather than "[]", so callers
								// see two different empty results.
								cb.excute("");
								return;
							}
							else {
								jsonObject.put("ip", ipString);
								L.i("fuck ver=" + jsonObject.getString("ver") + ",head="+jsonObject.getString("head") + ",mac=" + jsonObject.getString("mac") + ",id="+jsonObject.getString("id") + ",state=" + jsonObject.getString
										("state") + ",check="+jsonObject.getString("check"));
								jArray.put(jsonObject);
								L.i("收到来自：" + ipString + "UDP请求。。。\n");
								L.i("请求内容：" + codeString + "\n\n");
							}
						}
						// With no reply the array is empty and "[]" is sent; with a parsed reply
						// it holds one object.
						cb.excute(jArray.toString());
					} catch (Exception e) {
						e.printStackTrace();
						cb.excute(jArray.toString());
					}
				} catch(IOException e) {
					e.printStackTrace();
					cb.excute(jArray.toString());
				} catch (Exception e) {
					e.printStackTrace();
					cb.excute(jArray.toString());
				}
			}
		}).start();
	}
}
