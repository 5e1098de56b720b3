/*
 * Holds a device's turn-on and turn-off schedules, both created by the constructor, so neither is
 * null afterwards. Each inner class has a fixed mode, 1 for on and 0 for off, plus hour, minute,
 * week string, state and owner.
 */
package com.quavenix.robinmanage.model;

public class DeviceClock {
	public TurnOnClock turnOnClock;
	public TurnOffClock turnOffClock;
	
	public DeviceClock(){
		turnOnClock = new TurnOnClock();
		turnOffClock = new TurnOffClock();
	}
	
	public class TurnOffClock{
		public final int mode = 0;
		public String  dev_id;
		public int time_hour;
		public int time_minute; 
		public String week;
		public int state;
		public int user_id;
	}
	
	public class TurnOnClock{
		public final int mode = 1;
		public String  dev_id;
		public int time_hour;
		public int time_minute; 
		public String week;
		public int state;
		public int user_id;
	}
}
