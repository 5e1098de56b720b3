/*
 * Turns an io_state string into a new DeviceState, or into null when it breaks the grammar above.
 * The io channels stay as text, while guard, firmware version and times become ints.
 */
package com.quavenix.robinmanage.model;

/**
 * Reads a device's io_state, as the cloud's getDevices answers it and as a device sends it in its
 * LAN discovery reply (devicedata):
 *
 *   io_state := io [ "," guard "," fw_ver "," on_time "," on_week "," off_time "," off_week ]
 *   io       := one or two of [0-9a]: channel A, then channel B where the device has two
 *               ("1"/"0" a tube or switch on/off, "0".."9","a" an LED's brightness 0..10)
 *   guard    := "0" | "1"
 *   fw_ver   := decimal digits
 *   on_time, off_time := HH ":" MM
 *   on_week, off_week := eight of [01], index 0 Sunday .. 6 Saturday, index 7 unused
 *
 * e.g. "10" (tube A on, no schedule) or "1,1,3,07:30,01111100,23:00,00000000".
 * Anything else gives null.
 */
public class ParseIoState {

	public static class DeviceState {
		public String io1;
		public String io2;
		public int guardState;
		public int fw_ver;
		public int on_time_hour, on_time_minute, off_time_hour, off_time_minute;
		public String on_week, off_week;
	}

	public static DeviceState parse(String io_state) {
		if (io_state == null) {
			return null;
		}
		// The limit -1 keeps empty fields, so "1,,3,..." still splits into seven parts and then
		// fails the checks below.
		String[] part = io_state.trim().split(",", -1);
		if (!part[0].matches("[0-9a]{1,2}") || (part.length != 1 && part.length != 7)) {
			return null;
		}
		DeviceState state = new DeviceState();
		state.io1 = part[0].substring(0, 1);
		state.io2 = part[0].length() == 2 ? part[0].substring(1) : null;
		if (part.length == 1) {
			return state;
		}
		// fw_ver is held to nine digits so that parseInt cannot overflow an int.
		if (!part[1].matches("[01]") || !part[2].matches("\\d{1,9}") || !part[3].matches("\\d\\d:\\d\\d")
				|| !part[4].matches("[01]{8}") || !part[5].matches("\\d\\d:\\d\\d") || !part[6].matches("[01]{8}")) {
			return null;
		}
		// A scheduled state of a one-channel device gets io2 "", so null marks only a bare
		// one-channel reading.
		if (state.io2 == null) {
			state.io2 = "";
		}
		state.guardState = Integer.parseInt(part[1]);
		state.fw_ver = Integer.parseInt(part[2]);
		// "07:30" gives hour 7 and minute 30; hours and minutes are not range-checked, so "99:99"
		// passes.
		state.on_time_hour = Integer.parseInt(part[3].substring(0, 2));
		state.on_time_minute = Integer.parseInt(part[3].substring(3));
		state.on_week = part[4];
		state.off_time_hour = Integer.parseInt(part[5].substring(0, 2));
		state.off_time_minute = Integer.parseInt(part[5].substring(3));
		state.off_week = part[6];
		return state;
	}
}
