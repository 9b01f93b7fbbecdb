/*
 * Holds one schedule of a beacon: its schedule id, the id of the beacon it belongs to, a name, and
 * a start and end day and time. Days and times are strings stored exactly as given, with no
 * parsing or range check. BeaconSchedules builds these from the server's reply and turns them back
 * into request fields when saving or deleting. There is no equals override, so list lookups such
 * as contains match only the same instance.
 */
package com.quadario.model.beacons;

/**
 * Modèle des calendriers de balise
 *
 */
public class BeaconSchedule {

	private int schedule_id;
	private int beacon_id;
	private String schedule_start_time;
	private String schedule_start_day;
	private String schedule_end_time;
	private String schedule_end_day;
	private String schedule_name;
	
	/**
	 * Constructeur vide
	 */
	public BeaconSchedule(){
		
	}

	/**
	 * Constructeur sans identifiant calendrier
	 *
	 * @param beaconId
	 * @param scheduleName
	 * @param startDay
	 * @param startTime
	 * @param endDay
	 * @param endTime
	 */
	public BeaconSchedule(int beaconId, String scheduleName, String startDay, String startTime, String endDay, String endTime){
        // The schedule id stays 0 here, which BeaconSchedules reads as a schedule not yet on the
        // server, so saving it sends add_schedules rather than update_schedules.
        this.beacon_id = beaconId;
		this.schedule_name = scheduleName;
		this.schedule_start_day = startDay;
		this.schedule_start_time = startTime;
		this.schedule_end_day = endDay;
		this.schedule_end_time = endTime;
	}

	/**
	 * Constructeur complet
	 *
	 * @param beaconId
	 * @param scheduleID
	 * @param scheduleName
	 * @param startDay
	 * @param startTime
	 * @param endDay
	 * @param endTime
	 */
	public BeaconSchedule(int beaconId, int scheduleID, String scheduleName, String startDay, String startTime, String endDay, String endTime) {
		this.beacon_id = beaconId;
		this.schedule_id = scheduleID;
		this.schedule_name = scheduleName;
		this.schedule_start_day = startDay;
		this.schedule_start_time = startTime;
		this.schedule_end_day = endDay;
		this.schedule_end_time = endTime;
	}
	
	public int getBeaconId(){
		return this.beacon_id;
	}

	public int getScheduleId(){
		return this.schedule_id;
	}
	
	public String getScheduleName(){
		return this.schedule_name;
	}
	
	public String getStartDay(){
		return this.schedule_start_day;
	}
	
	public String getStartTime(){
		return this.schedule_start_time;
	}
	
	public String getEndDay(){
		return this.schedule_end_day;
	}
	
	public String getEndTime(){
		return this.schedule_end_time;
	}

	/**
	 * As in Beacon, each setter stores the argument only when it differs by !=, which for the
	 * strings compares references, so the field always ends up holding the argument.
	 */
	public void setBeaconId(int beaconID){
		if(beaconID != this.beacon_id){
			this.beacon_id = beaconID;
		}
	}
	
	public void setScheduleId(int scheduleID){
		if(scheduleID != this.schedule_id){
			this.schedule_id = scheduleID;
		}
	}
	
	public void setScheduleName(String name){
		if(name != this.schedule_name){
			this.schedule_name = name;
		}
	}
	
	public void setStartDay(String sday){
		if(sday != this.schedule_start_day){
			this.schedule_start_day = sday;
		}
	}
	
	public void setStartTime(String stime){
		if(stime != this.schedule_start_time){
			this.schedule_start_time = stime;
		}
	}
	
	public void setEndDay(String eday){
		if(eday != this.schedule_end_day){
			this.schedule_end_day = eday;
		}
	}
	
	public void setEndTime(String etime){
		if(etime != this.schedule_end_time){
			this.schedule_end_time = etime;
		}
	}
}
