/*
 * Plain data record for one checkpoint entry: a waypoint and title, achievement and hidden flags,
 * an integer cost and a segment flag, filled through constructors and setters.
 */
package com.tordazo.lifelinebase.model;

public class CheckpointItem {
	private String waypoint;
	private String title;
	private boolean achievement;
	private boolean isHidden;
	/**
	 * Boxed, so it can hold null; the first two constructors set it to 0.
	 */
	private Integer cost;
	private boolean segment;
	
	
	public CheckpointItem() {
		super();
		waypoint = "";
		title = "";
		achievement = false;
		isHidden = false;
		cost = 0;
		segment = false;
	}
	/**
	 * Stores waypoint and title as given, including null, and gives the rest the same defaults as
	 * the empty constructor.
	 */
	public CheckpointItem(String waypoint, String title) {
		super();
		this.waypoint = waypoint;
		this.title = title;
		achievement = false;
		isHidden = false;
		cost = 0;
		segment = false;
	}
	
	/**
	 * Sets only the segment flag, so waypoint, title and cost stay null and both other flags stay
	 * false.
	 */
	public CheckpointItem(boolean isSegment) {
		super();
		this.segment = isSegment;
	}

	public String getWaypoint() {
		return waypoint;
	}

	public void setWaypoint(String waypoint) {
		this.waypoint = waypoint;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isAchievement() {
		return achievement;
	}
	public void setAchievement(boolean achievement) {
		this.achievement = achievement;
	}
	public boolean isHidden() {
		return isHidden;
	}
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
	
	public Integer getCost() {
		return cost;
	}
	public void setCost(Integer cost) {
		this.cost = cost;
	}
	
	public boolean isSegment() {
		return segment;
	}
	public void setSegment(boolean segment) {
		this.segment = segment;
	}
	
}
