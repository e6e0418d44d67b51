/*
 * Drives a dragon that chases the player across the horizontal plane. The constructor loads a
 * model, nests it under position, heading and two fixed orientation transforms, and starts a
 * looping fly animation. Each treatActions call runs move, which turns toward the player, adjusts
 * and clamps speed, advances the position, sets altitude from distance, and handles hits and
 * proximity sounds. updateView must run afterwards to push the new position and heading into the
 * scene graph.
 */
package org.talsalix.first3d;

import java.util.Random;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.talsalix.first3d.utils.NWNSimpleCharacterLoader;
import org.talsalix.first3d.utils.intersections.IntersectionUtils;
import org.talsalix.first3d.utils.sound.SoundBox;


public class Dragon implements movingObject{



	/**
	 * Heading around the Y axis in radians; at 0 the dragon moves toward -z, and it is not kept
	 * within any range.
	 */
	double yRotation = -0.7;


	double xPos = -400;
	double yPos =10;
	double zPos=-25;

	double xSpeed = 0;
	double ySpeed = 0;
	double zSpeed = 0;


	boolean ModeDebug = false;

	/**
	 * Applied to the translation transform, so the model is drawn at half size.
	 */
	private static double dragonScale = 0.5;

	public final static double rotationSpeed = 0.002;

	private double playerHeight = 1.5;

	NWNSimpleCharacterLoader nwnLoader;

	public static final String MAIN_PLAYER_KEY = "MAIN_PLAYER.KEY";

	BranchGroup playerBranch ;

	TransformGroup dragonTranslationTransformGroup;

	TransformGroup dragonRotationTransformGroup;

	private String lastPlayerAnimationPlayed = null;
	Launcher launcher ;

	long playerID;

	boolean isPlayerOnGround;



	public Dragon(Launcher launcher) throws Exception {

		this.launcher = launcher;

		nwnLoader = new NWNSimpleCharacterLoader("Dragon.mdl");



		BranchGroup playerGroup = nwnLoader.getPlayerGroup();


		nwnLoader.getPlayerAnimation().setAnimationTimeScale(0.5f);

		playerBranch = new BranchGroup();
		// Lets the whole dragon branch be detached from a live scene graph.
		playerBranch.setCapability(BranchGroup.ALLOW_DETACH);




		// The fixed turns of PI about Z and then -PI/2 about X orient the loaded model in the
		// scene before the heading is applied.
		TransformGroup mobRotationGroup2 = new TransformGroup();

		Transform3D mobRotation2 = new Transform3D();

		mobRotation2.rotZ(Math.PI);				
		mobRotationGroup2.setTransform(mobRotation2);
		mobRotationGroup2.addChild(playerGroup);


		
		TransformGroup mobRotationGroup = new TransformGroup();

		Transform3D mobRotation = new Transform3D();		
		mobRotation.rotX(-Math.PI / 2.0d);					
		mobRotationGroup.setTransform(mobRotation);
		mobRotationGroup.addChild(mobRotationGroup2);

		dragonRotationTransformGroup = new TransformGroup();
		// Write permission is needed because updateView and updateWithAngle replace this transform
		// after the graph is live; the translation group below gets the same permission.
		dragonRotationTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Transform3D playerRotationTransform3D = new Transform3D();
		playerRotationTransform3D.rotY(yRotation); 
		dragonRotationTransformGroup.setTransform(playerRotationTransform3D);
		dragonRotationTransformGroup.addChild(mobRotationGroup);


		dragonTranslationTransformGroup = new TransformGroup();
		Transform3D playerTransform3D = new Transform3D();
		playerTransform3D.setTranslation(getPositionVector());
		playerTransform3D.setScale(dragonScale);
		dragonTranslationTransformGroup.setTransform(playerTransform3D);
		dragonTranslationTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		dragonTranslationTransformGroup.addChild(dragonRotationTransformGroup);
		playerBranch.addChild(dragonTranslationTransformGroup);
		
		// Looks up the name stored under the "afly" key and loops it, at the half time scale set
		// above.
		String flyAnimationName = (String)nwnLoader.getAnimationNames().get("afly");
		nwnLoader.getPlayerAnimation().playAnimation(flyAnimationName, true);
		
		
	}



	public long getPlayerID(){
		return playerID;

	}


	public Vector3d getPositionVector(){

		return new Vector3d(xPos, yPos, zPos);
	}

	public Vector3d getSpeedVector(){

		return new Vector3d(xSpeed, ySpeed, zSpeed);
	}

	public void setPositionVector(Vector3d vector){

		this.xPos = vector.x;
		this.yPos = vector.y;
		this.zPos = vector.z;
	}

	public void setSpeedVector(Vector3f vector){

		this.xSpeed= vector.x;
		this.ySpeed = vector.y;
		this.zSpeed = vector.z;
	}

	

	public void setyRotation(double yRotation){

		this.yRotation = yRotation;
	}

	public BranchGroup getPlayerBranch(){

		return playerBranch;

	}
	


	/**
	 * Applies a rotation by the negated angle without storing it in yRotation, so the next
	 * updateView replaces it with yRotation.
	 */
	public void updateWithAngle(double yRotation){
		Transform3D playerRotationTransform3D = new Transform3D();
		playerRotationTransform3D.rotY(-yRotation); 
		dragonRotationTransformGroup.setTransform(playerRotationTransform3D);
	}
	
	
	/**
	 * lastHitTime and isDragonFlyingAway together hold the 15000 ms retreat that starts when the
	 * player hits the dragon.
	 */
	long lastHitTime = 0;
	boolean isDragonFlyingAway = false;
	private boolean wasDragonInPlayerVecinity = false;
	
	
	/**
	 * Per unit of timePassed: with timePassed 20 the dragon turns at most 0.04 rad, changes speed
	 * by 0.002 and at full speed 0.02 travels 0.4 units.
	 */
	double yMaxRotationSpeed = 0.002;
	double dragonSpeed = 0.01;
	double dragonMaxSpeed = 0.02;
	double dragonMinSpeed = 0.01;
	double dragonAcceleratin = 0.0001;
	public void move(long timePassed){
		if(isDragonFlyingAway && System.currentTimeMillis() - lastHitTime > 15000){
			isDragonFlyingAway = false;
			System.out.println("Dragon coming back");
		}
		
		Vector3d playerPosition = launcher.getPlayer().getPositionVector();
		Vector3d dragonPosition = getPositionVector();
		
		Vector3d dragonToPlayerVector = new Vector3d(playerPosition.x - dragonPosition.x,0,playerPosition.z - dragonPosition.z);
		
		
		// Vector3d.angle gives 0 to PI against -z; the sign is set from x next so the result
		// matches the heading convention used by the movement below.
		double angleToPlayer = dragonToPlayerVector.angle(new Vector3d(0,0,-1));
		
		if(dragonToPlayerVector.x > 0) angleToPlayer = -angleToPlayer;
		
		// The angle is NaN when the dragon sits exactly above or below the player (zero-length
		// vector); steering and speed are then left unchanged.
		if ( ! Double.isNaN(angleToPlayer)){

			double positiveAngeToPlayer = angleToPlayer;			
			while (positiveAngeToPlayer < 0){
				positiveAngeToPlayer += 2 * Math.PI;
			}
			while (positiveAngeToPlayer > 2 * Math.PI){
				positiveAngeToPlayer -= 2 * Math.PI;
			}
			
			double positiveYRotation = yRotation;
			while (positiveYRotation < 0){
				positiveYRotation += 2 * Math.PI;
			}
			while (positiveYRotation > 2 * Math.PI){
				positiveYRotation -= 2 * Math.PI;
			}
			
			// Both angles are first brought into 0..2PI so this difference can be folded into
			// -PI..PI, giving the shorter turning direction.
			double shortestAngle = positiveAngeToPlayer - positiveYRotation;
			if (shortestAngle > Math.PI){
				shortestAngle -= 2 * Math.PI;
			}
			if (shortestAngle < -Math.PI){
				shortestAngle += 2 * Math.PI;
			}
			
			// While flying away the heading is frozen, so the dragon keeps flying straight off.
			if ( ! isDragonFlyingAway){
				// When the remaining turn is within one step it snaps straight onto the target
				// instead of overshooting.
				if (Math.abs(shortestAngle) < yMaxRotationSpeed * timePassed){
					yRotation = angleToPlayer;
				}else{
					if (shortestAngle < 0) yRotation -= yMaxRotationSpeed * timePassed;
					else yRotation += yMaxRotationSpeed * timePassed;
				}
			}
			
			// Speeds up while the player is within 90 degrees of its heading and slows down
			// otherwise.
			if (Math.abs(shortestAngle) < Math.PI/2.0D) dragonSpeed += dragonAcceleratin * timePassed;
			else dragonSpeed -= dragonAcceleratin * timePassed;
			
			if (dragonSpeed < dragonMinSpeed)dragonSpeed = dragonMinSpeed;
			if (dragonSpeed > dragonMaxSpeed)dragonSpeed = dragonMaxSpeed;
			
			// This check runs after the clamp, so 1.2 times the player's walking speed may exceed
			// dragonMaxSpeed.
			if (launcher.getPlayer().getPlayerWalkingSpeed() > dragonSpeed) dragonSpeed = launcher.getPlayer().getPlayerWalkingSpeed() * 1.2D;
		}
		
		
		
		// Steps along the heading: at yRotation -PI/2, sin is -1, so xPos grows and the dragon
		// moves toward +x.
		xPos -= dragonSpeed * Math.sin(yRotation) * timePassed;
		zPos -= dragonSpeed * Math.cos(yRotation) * timePassed;
		
		double distanceToPlayer = dragonToPlayerVector.length();
		// Uses the distance measured before this step; at distance 10 the dragon flies 4.5 above
		// the player, and at 1 it is level with it.
		yPos = playerPosition.y + distanceToPlayer  * 0.5 - 0.5;
		
		
		
		
		// A hit only counts within 3 units and when not already retreating, so the retreat timer
		// is not restarted mid-retreat.
		if (distanceToPlayer < 3){
			if (! isDragonFlyingAway) {
				if (launcher.getPlayer().isPlayerHitting()){
					isDragonFlyingAway = true;
					lastHitTime = System.currentTimeMillis();
					SoundBox.getInstance().playDragonScreaming();
					System.out.println("Dragon hit");
				}
			}
		}
		
		// The flag makes the sound roll once per approach, not once per call, until the dragon
		// leaves the 1.5 radius.
		if (distanceToPlayer < 1.5){
			if (! wasDragonInPlayerVecinity){
				wasDragonInPlayerVecinity = true;
				
				Random random = new Random();
				// Values 0 to 3 of 10 pass, a 40% chance.
				if (random.nextInt(10) <= 3){
					SoundBox.getInstance().playPiqure();
				}
			}
		}else{
			wasDragonInPlayerVecinity = false;
		}		
	}


	public void treatActions(long timePassed) {

		move(timePassed);

	}

	/**
	 * Rebuilds both transforms from the fields that move changed.
	 */
	public void updateView(){

		Transform3D transformationTranslation = new Transform3D();
		transformationTranslation.setTranslation(new Vector3d(xPos, yPos, zPos));
		transformationTranslation.setScale(dragonScale);
		dragonTranslationTransformGroup.setTransform(transformationTranslation);

		Transform3D transformationRotation= new Transform3D();
		Matrix3d rotMatrix = new Matrix3d();
		rotMatrix.rotY(yRotation);
		transformationRotation.setRotation(rotMatrix);		
		dragonRotationTransformGroup.setTransform(transformationRotation);

	}

	private IntersectionUtils intersector = new IntersectionUtils();

	public double getyRotation() {		
		return yRotation;
	}	


	public String getLastPlayerAnimationPlayed() {

		return lastPlayerAnimationPlayed;
	}

	/**
	 * The animation restarts only when the name differs from the last one played.
	 */
	public void playAnimation(String animationToPlay){

		if (lastPlayerAnimationPlayed == null || ! lastPlayerAnimationPlayed.equals(animationToPlay)){
			nwnLoader.getPlayerAnimation().playAnimation(animationToPlay, true);
		}
		lastPlayerAnimationPlayed = animationToPlay;
	}

	public double getHeight() {
		return playerHeight;
	}	
}
