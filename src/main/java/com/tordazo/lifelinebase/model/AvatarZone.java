/*
 * Holds one named avatar slot: its layout offsets, depth and flip direction, the avatar placed in
 * it, and flags for available, temporary, new and hidden states. setAvatar and clear set available
 * according to whether avatar is null. AvatarTransition reads depth and isFlipped to delay and
 * direct its animations.
 */
package com.tordazo.lifelinebase.model;

public class AvatarZone {
	/**
	 * Three separate horizontal offsets with their own accessors; nothing here relates them to
	 * each other.
	 */
	float xOffset = 0.0f;
	float xOffset2 = 0.0f;
	float xOffset3 = 0.0f;
	int yOffset = 0;
	boolean isFlipped = false;
	String name = "";
	/**
	 * AvatarTransition multiplies this by 400 ms for its start delay, so depth 1 waits 400 ms.
	 */
	int depth = 0;
	String avatar = null;
	boolean available = true;
	boolean isTemporary = false;
	boolean isNew = false;
	boolean isHidden = false;
	
	/**
	 * Kept apart from avatar; setting it leaves avatar and available unchanged.
	 */
	String swappedAvatar = null;
	
	
			
	public AvatarZone(String name) {
		super();
		this.avatar = null;
		this.available = true;
		this.name = name;
	}
	
			
	public String getName() {
		return name;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
		// Passing null frees the zone, and any other value marks it taken.
		this.available = (this.avatar == null);
	}
	
	/**
	 * Frees the zone and drops the temporary flag; isNew, isHidden and swappedAvatar keep their
	 * values.
	 */
	public void clear() {
		this.avatar = null;
		this.available = true;
		this.isTemporary = false;
	}

	public boolean isAvailable() {
		return available;
	}

	public String getAvatar() {
		return avatar;
	}

	
	public float getXOffset() {
		return xOffset;
	}

	public void setXOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	
	public float getxOffset2() {
		return xOffset2;
	}
	public void setxOffset2(float xOffset2) {
		this.xOffset2 = xOffset2;
	}
	public float getxOffset3() {
		return xOffset3;
	}
	public void setxOffset3(float xOffset3) {
		this.xOffset3 = xOffset3;
	}

	public int getYOffset() {
		return yOffset;
	}
	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}


	public int getDepth() {
		return depth;
	}


	public void setDepth(int depth) {
		this.depth = depth;
	}
	
	@Override
	public boolean equals (Object obj) {
	     if (this != obj) {
	            if ((obj == null) || (getClass() != obj.getClass()))
	                return false;
	            AvatarZone p1 = (AvatarZone)obj;
	            if (p1 != null) {
		            return p1.equals(p1.avatar);
	            } else if (p1.avatar == null) {
	               //all equal
	            } else {
	            	//not equal
	            	return false;
	            }

	        }
	        return true;
	}


	public boolean isFlipped() {
		return isFlipped;
	}


	public void setFlipped(boolean isFlipped) {
		this.isFlipped = isFlipped;
	}


	public boolean isTemporary() {
		return isTemporary;
	}


	public void setTemporary(boolean isTemporary) {
		this.isTemporary = isTemporary;
	}


	public boolean isNew() {
		return isNew;
	}


	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}


	public boolean isHidden() {
		return isHidden;
	}


	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}


	public String getSwappedAvatar() {
		return swappedAvatar;
	}


	public void setSwappedAvatar(String swappedAvatarID) {
		this.swappedAvatar = swappedAvatarID;
	}

	
}
