/*
 * Holds the signed-in player's account state: Rave ID, player ID, coin and crystal balances, web
 * token, timestamps, replay and achievement counts and a pending sign-in crystal reward.
 * initialize reads the token and the nested player_data, and update copies the fields. Every
 * update ends by checking balances, logging placements and posting NSNotificationCenter
 * notifications when coins reach zero or one or crystals reach zero.
 */
package com.tordazo.lifelinebase.model;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;

import java.sql.Timestamp;

import org.json.JSONObject;

public class Player {	
	private String raveID = null;
	private int playerID = -1;
	private int coins = 0;
	private int crystals = 0;
	private String webToken = null;
	private Timestamp updatedOn = null;
	private Timestamp createdOn = null;

	/**
	 * -1 means no reward is pending, and both shouldShowAuthRewardDialog and
	 * clearAuthRewardCrystals rely on that value.
	 */
	private int authCrystalReward = -1;
		
	private int numReplays = 0;
	private int numAchievements = 0;
	
	public Player() {
		
	}

	/**
	 * Expects {"token": ..., "player_data": {...}}; update catches its own errors, so the
	 * auth_reward check still runs after a bad field, but a missing token or player_data skips
	 * both.
	 */
	public void initialize(JSONObject playerData) {
		try {
			this.webToken = playerData.getString("token");
			JSONObject data = playerData.getJSONObject("player_data");	
			update(data);
			
			if (data.has("auth_reward")) {
				this.authCrystalReward = data.getInt("auth_reward");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void update(JSONObject playerData) {
		// Fields are read in order and the first failure stops the rest, leaving earlier fields
		// updated and later ones at their old values.
		try {
			this.raveID = playerData.getString("rave_id");
			this.playerID = playerData.getInt("id");
			this.coins = playerData.getInt("coins");
			this.crystals = playerData.getInt("crystals");			
			String updatedStamp = playerData.getString("updated_on");
			// A JSON null is read as the text "null", so this check keeps the old timestamp; any
			// other text must follow Timestamp.valueOf's yyyy-mm-dd hh:mm:ss form, or it throws
			// and is caught.
			if (updatedStamp != null && !"null".equals(updatedStamp)) {
				this.updatedOn = Timestamp.valueOf(updatedStamp);
			}			
			String createdStamp = playerData.getString("created_on");
			if (createdStamp != null && !"null".equals(createdStamp)) {
				this.createdOn = Timestamp.valueOf(createdStamp);
			}
			
			if (playerData.has("num_replays")) {
				this.numReplays = playerData.getInt("num_replays");
			}
			if (playerData.has("num_achievements")) {
				this.numAchievements = playerData.getInt("num_achievements");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Now check the currency
		checkCurrencyCounts();
	}

	public String getRaveID() {
		return raveID;
	}
	public void setRaveID(String raveID) {
		this.raveID = raveID;
	}

	public int getPlayerID() {
		return playerID;
	}
	public void setPlayerID(int playerID) {
		this.playerID = playerID;
	}	
	
	public int getCoins() {
		return coins;
	}
	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getCrystals() {
		return crystals;
	}
	public void setCrystals(int crystals) {
		this.crystals = crystals;
	}

	public String getWebToken() {
		return webToken;
	}

	public void setWebToken(String webToken) {
		this.webToken = webToken;
	}

	public Timestamp getUpdatedOn() {
		return updatedOn;
	}
	public void setUpdatedOn(Timestamp updatedOn) {
		this.updatedOn = updatedOn;
	}

	public Timestamp getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(Timestamp createdOn) {
		this.createdOn = createdOn;
	}	
	
	/**
	 * Logs a placement when the player's coin or crystal count is zero and posts notifications for low currency counts.
	 */
	private void checkCurrencyCounts() {
		if (coins <= 0) {
		  bfgGameReporting.sharedInstance().logCustomPlacement("coins_zero");
  		
	    // Post notification
	    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
	    if (nc != null) {
	      NSNotification notification = NSNotification.notificationWithName("COINS_ZERO", null);
	      nc.postNotification(notification, 0);
	    }		  
		}
		
		// The checks are independent: with 1 coin and 0 crystals this posts COINS_ONE and
		// CRYSTALS_ZERO, while 0 coins posts COINS_ZERO and logs a placement instead.
		if (coins == 1) {
	    // Post notification
	    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
	    if (nc != null) {
	      NSNotification notification = NSNotification.notificationWithName("COINS_ONE", null);
	      nc.postNotification(notification, 0);
	    }						
		}
				
		if (crystals <= 0) {
		  bfgGameReporting.sharedInstance().logCustomPlacement("crystals_zero");
  		
	    // Post notification
	    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
	    if (nc != null) {
	      NSNotification notification = NSNotification.notificationWithName("CRYSTALS_ZERO", null);
	      nc.postNotification(notification, 0);
	    }
		}
		
	}

	public boolean shouldShowAuthRewardDialog() {
		return (authCrystalReward != -1);
	}
	
	public int getAuthCrystalReward() {
		return authCrystalReward;
	}
	
	public void clearAuthRewardCrystals() {
		authCrystalReward = -1;
	}
	
	public int getNumReplays() {
		return numReplays;
	}
	
	public int getNumAchievements() {
		return numAchievements;
	}

  
}
