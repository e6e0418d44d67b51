/*
 * Holds one player's position, speed and y-axis rotation as public doubles, plus a private
 * animation name, in a serializable object. setPosition copies each vector component into the
 * fields, and the getters build fresh Vector3d objects from them, so changing a returned vector
 * leaves the message unchanged.
 */
package org.talsalix.first3d.server;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * This is an update on the player position, rotation and speed.
 */
public class PlayerPositionMessage implements Serializable {
	public long playerID = 0;
	
	public double xPos = 0;
	public double yPos = 0;
	public double zPos = 0;
	//rotation is a rotation around the y-axis (upwards)
	public double yRotation = 0;
	
	public double xSpeed = 0;
	public double ySpeed = 0;
	public double zSpeed = 0;
	
	private String animationPlaying;
		
	public Vector3d getPositionVector() {
		return new Vector3d(xPos,yPos,zPos);
	}
	
	public Vector3d getSpeedVector() {
		return new Vector3d(xSpeed,ySpeed,zSpeed);
	}
	
	public double getyRotation() {
		return yRotation;
	}
	
	public String getAnimationPlaying() {
		return animationPlaying;
	}
	
	/**
	 * A null positionVector throws before any field changes, but a null speedVector throws after
	 * the position fields are already overwritten.
	 */
	public void setPosition(Vector3d positionVector, Vector3d speedVector
			, double yRotation, String animationPlayed) {
		xPos = positionVector.x;
		yPos = positionVector.y;
		zPos = positionVector.z;
		
		xSpeed = speedVector.x;
		ySpeed = speedVector.y;
		zSpeed = speedVector.z;
		
		this.yRotation = yRotation;
		this.animationPlaying = animationPlayed;
	}
	
}
