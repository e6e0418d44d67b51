package org.talsalix.first3d;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * This interface have to be implemented by any moving object to be able to
 * perform collision detection.
 * 
 */

public interface movingObject {
	
	Vector3d getPositionVector();
	Vector3d getSpeedVector();
	
	/**
	 * Only the float setter is required, so collision code can set speed but only read position.
	 */
	void setSpeedVector(Vector3f speedVector); 
}
