/*
 * Builds one custom analytics event by chaining with* calls that set the name, value, level, three
 * detail strings and named data sections, then hands everything to AnswersLogger in send. Most
 * data sections come from TaxonomyService and are stored under fixed keys in a Hashtable. A
 * failure while fetching one is swallowed, so that section is simply missing, while
 * withTransactionData and withExtraData let exceptions through to the caller.
 */
package com.tordazo.lifelinebase.model;

import android.content.Context;

import com.tordazo.lifelinebase.AnswersLogger;
import com.tordazo.lifelinebase.MenuAction;
import com.tordazo.lifelinebase.TaxonomyService;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsObj {

	private String name;
	private Integer value;
	private Integer level;
	private String details1;
	private String details2;
	private String details3;
	/**
	 * Maps section keys to payloads; Hashtable rejects null keys and values with
	 * NullPointerException, so a null payload either drops its section or reaches the caller,
	 * depending on whether the method catches.
	 */
	private final Hashtable<String,Object> data;	
	
	/**
	 * Defaults are an empty name, value and level 0, and no details or data, so any field left
	 * unset is sent with these values.
	 */
	public MetricsObj() {
		name = "";
		value = 0;
		level = 0;
		details1 = null;
		details2 = null;
		details3 = null;
		data = new Hashtable<>();
	}
	
	public MetricsObj(String name) {
		this();
		this.name = name;
	}

	public MetricsObj withName(String name) {
		this.name = name;
		return this;
	}

	public MetricsObj withValue(Integer value) {
		this.value = value;
		return this;
	}

	public MetricsObj withLevel(Integer level) {
		this.level = level;
		return this;
	}

	public MetricsObj withDetails1(String details1) {
		this.details1 = details1;
		return this;
	}

	public MetricsObj withDetails2(String details2) {
		this.details2 = details2;
		return this;
	}

	public MetricsObj withDetails3(String details3) {
		this.details3 = details3;
		return this;
	}

	public MetricsObj withLocationData(Context context) {
		try {
			JSONObject metrics = TaxonomyService.getLocationData(context);
			data.put("location", metrics);
		} catch (Exception e) {
		}
		return this;
	}

	public MetricsObj withUserStatsData() {
		try {
			JSONObject metrics = TaxonomyService.getUserStatsData();
			data.put("userstats", metrics);
		} catch (Exception e) {
		}
		return this;
	}

	public MetricsObj withInventoryData() {
		try {
			JSONObject metrics = TaxonomyService.getInventoryData();
			data.put("inventory", metrics);
		} catch (Exception e) {
		}
		return this;
	}

	public MetricsObj withABTestData(Context context) {
		try {
			JSONObject metrics = TaxonomyService.getABTestData(context);
			data.put("abtest", metrics);
		} catch (Exception e) {
		}
		return this;
	}
	
	/**
	 * A null reason throws inside put and is caught, so no "reason" entry is added.
	 */
	public MetricsObj withReason(String reason) {
		try {
			data.put("reason", reason);
		} catch (Exception e) {
		}
		return this;
	}
	
	/**
	 * Shares the "reward" key with withChapterRewardData, so whichever of the two runs last wins.
	 */
	public MetricsObj withRewardData() {
		try {
			JSONObject metrics = TaxonomyService.getRewardData();
			data.put("reward", metrics);
		} catch (Exception e) {
		}
		return this;
	}
	
	public MetricsObj withChapterRewardData() {
		try {
			JSONObject metrics = TaxonomyService.getChapterEndRewardData();
			data.put("reward", metrics);
		} catch (Exception e) {
		}
		return this;
	}	
	
	public MetricsObj withTransactionData(Product product) {
		JSONObject metrics = TaxonomyService.getTransactionData(product);
		data.put("transaction", metrics);			
		return this;
	}
	
	/**
	 * A null name or payload is not caught here and reaches the caller.
	 */
	public MetricsObj withExtraData(String dataName, JSONObject data) {
		this.data.put(dataName, data);			
		return this;
	}
	
	public MetricsObj withStandardData() {
		try {
			JSONObject metrics = TaxonomyService.getStandardData();
			data.put("standard", metrics);			
		} catch (Exception e) {
		}
		return this;
	}

	public MetricsObj withDownloadData(String chapterKey, boolean isChapter, Integer numSeconds) {
		try {
			JSONObject metrics = TaxonomyService.getDownloadData(chapterKey, isChapter, numSeconds);
			data.put("download", metrics);			
		} catch (Exception e) {
		}
		return this;
	}

	/**
	 * Records the tapped item as its action type's mapped name, its action data and a [row,
	 * column] array; for an item at row 2, column 3 the coordinates are [2, 3]. Any failure, such
	 * as a missing action, drops the whole section.
	 */
	public MetricsObj withGridItemData(GridItem item) {
		try {
			JSONArray coordinates = new JSONArray();
			coordinates.put(item.getRow());
			coordinates.put(item.getColumn());
			
			JSONObject metrics = new JSONObject();				
			metrics.put("tap_item_type", MenuAction.actionToStringMap.get(item.getAction().getActionType()));
			metrics.put("tap_item_name", item.getAction().getData());
			metrics.put("coordinates", coordinates);
			
			data.put("item_tapped", metrics);
		} catch (Exception e) {
		}
		return this;
	}	
	
	private String getName() {
		return name;
	}

	private Integer getValue() {
		return value;
	}

	private Integer getLevel() {
		return level;
	}

	private String getDetails1() {
		return details1;
	}

	private String getDetails2() {
		return details2;
	}

	private String getDetails3() {
		return details3;
	}

	private Hashtable<String, Object> getData() {
		return data;
	}
	
	public void send(AnswersLogger answersLogger) {
		answersLogger.logCustomEvent(this.getName(), this.getValue(), this.getLevel(), this.getDetails1(), this.getDetails2(), this.getDetails3(), this.getData());
	}
	
}
