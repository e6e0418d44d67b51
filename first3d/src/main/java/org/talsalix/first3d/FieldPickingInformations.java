/*
 * Mutable holder for what a pick on the field found: whether the point lies on the road or on
 * playable ground, which checkpoint was hit, and the terrain height there.
 */
package org.talsalix.first3d;

public class FieldPickingInformations {
	private boolean isOnRoad = false;
	private boolean isOnPlayableGround = false;
	/**
	 * Stays null when no checkpoint was hit; the height defaults to 0.
	 */
	private String checkPoint = null;
	
	private double terrainHight;
	
	public boolean isOnRoad() {
		return isOnRoad;
	}
	public void setOnRoad(boolean isOnRoad) {
		this.isOnRoad = isOnRoad;
	}
	public boolean isOnPlayableGround() {
		return isOnPlayableGround;
	}
	public void setOnPlayableGround(boolean isOnPlayableGround) {
		this.isOnPlayableGround = isOnPlayableGround;
	}
	public double getTerrainHight() {
		return terrainHight;
	}
	public void setTerrainHight(double terrainHight) {
		this.terrainHight = terrainHight;
	}
	public String getCheckPoint() {
		return checkPoint;
	}
	public void setCheckPoint(String checkPoint) {
		this.checkPoint = checkPoint;
	}	
	
	
}
