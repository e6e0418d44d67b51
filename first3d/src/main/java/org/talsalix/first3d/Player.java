package org.talsalix.first3d;

import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.talsalix.first3d.utils.NWNSimpleCharacterLoader;
import org.talsalix.first3d.utils.intersections.IntersectionUtils;
import org.talsalix.first3d.utils.sound.SoundBox;

/**
 * The player class. Its an object controlled by the keyboard.<br>
 *
 * Le coeur de la classe consiste à recevoir et stocker les actions demandés
 * par le clavier. Puis à chaque temps t, les actions seronts appliqués.
 */

public class Player implements movingObject, KeyListener{
	
	//****************************************************************
	//
	//	PLAYER CHARACTERISTIC 
	//
	//****************************************************************
		
	// For orientation of player
		private double yRotation = -0.7d;
		/**
		 * Radians per millisecond; move() adds it times the elapsed time to yRotation, so 0.002
		 * over a 16 ms frame turns the player 0.032 rad.
		 */
		private double yRotationSpeed = 0d;		
		
	// Player position 
		private double xPos = -39.0d;
		private double yPos = 10d;
		private double zPos = -25.0d;
				
		
	// Player speed
		private double xSpeed = 0d;
		private double ySpeed = 0d;
		private double zSpeed = 0d;			
		

	// Player Acceleration
		private double yAcceleration = -0.00002;
		/**
		 * Recomputed each frame in treatActions as (1/700/1000) times the elapsed ms, so this
		 * start value only matters until the first call.
		 */
		private double Acceleration = 0.00001;

	// player Properties
		private boolean ModeDebug= false; //pour savoir si le mode debbogue est activé
		/**
		 * Initial upward speed in units per ms given by a jump; applied only when the player is on
		 * the ground and not already rising.
		 */
		private double jumpSpeedVector = 0.01d;
		private static double playerScale = 0.5d;
		public static final double rotationSpeed = 0.002d;
		/**
		 * Forward speed in units per ms. At or below 0.003 the player counts as stopped for
		 * coasting, braking and the walk animation.
		 */
		private double playerWalkingSpeed = 0.003d;
		private double playerHeight = 1.5d;
		private double AnimTime = 0.5d;
		private double accelerationParSeconde = 0.00001;
		
	// Mob properties
		private NWNSimpleCharacterLoader nwnLoader;
		
		
	// Player actions
		private Vector currentActions = new Vector();
		
	// Posible actions
		private static final String MOVE_FORWARD_AC = "MOVE_FORWARD_AC";
		private static final String MOVE_BACKWARD_AC = "MOVE_BACKWARD_AC";
		private static final String TURN_LEFT_AC = "TURN_LEFT_AC";
		private static final String TURN_RIGHT_AC = "TURN_RIGHT_AC";
		
		
	//Strafes : MOVE_LEFT_AC AND MOVE_RIGHT_AC
		private static final String MOVE_LEFT_AC = "MOVE_LEFT_AC";
		private static final String MOVE_RIGHT_AC = "MOVE_RIGHT_AC";
		
	// il saute..........
		private static final String JUMP_AC = "JUMP_AC";
		
	// il frape!!!!
		private static final String SWING_SWORD_AC = "SWING_SWORD_AC";
	
	// >>>>>>>>>>>PlayerID  <<<<<<<<<<<<<<<<<<<<<<<
		public static final String MAIN_PLAYER_KEY = "MAIN_PLAYER.KEY";
		
	// 
		private BranchGroup playerBranch;
		private TransformGroup playerTranslationTransformGroup; 
		private TransformGroup playerRotationTransformGroup;
		
	// last player animation
		private String lastPlayerAnimationPlayed = null;
	
	private Launcher launcher;
	
	private long playerID;

	/**
	 * Creates a new player, using the specified character model in the Neverwinter Night model format.
	 * @param nwnModelFileName The NWN model name.
	 */
	public Player(String nwnModelFileName, Launcher launcher,long PlayerID) throws Exception
	{
		this.playerID = PlayerID;
		this.launcher = launcher;
		
		// Creating NWN model handler	
			nwnLoader = new NWNSimpleCharacterLoader(nwnModelFileName);
			
			// Must be fetched before the wrapping groups below so the model sits at the bottom of
			// the transform chain.
			BranchGroup playerGroup = nwnLoader.getPlayerGroup();

			
		// Setting animation time scale
			nwnLoader.getPlayerAnimation().setAnimationTimeScale(0.5f);
						
		// For model selection by the user and 3D algorithms
			playerBranch = new BranchGroup();
			// Detach is allowed so the whole player subtree can be taken out of a live scene
			// graph.
			playerBranch.setCapability(BranchGroup.ALLOW_DETACH);
			
		//Top-Level orientation of the model mesh
			TransformGroup mobRotationGroup2 = new TransformGroup();
			Transform3D mobRotation2 = new Transform3D();
			// The mesh is flipped half a turn around Z and then stood upright by the X rotation in
			// the outer group; both are fixed and never rewritten.
			mobRotation2.rotZ(Math.PI);
			mobRotationGroup2.setTransform(mobRotation2);
			mobRotationGroup2.addChild(playerGroup);
			
		// Top level orientation of the model mesh
			TransformGroup mobRotationGroup = new TransformGroup();
			Transform3D mobRotation =  new Transform3D();
			mobRotation.rotX(-Math.PI / 2);
			mobRotationGroup.setTransform(mobRotation);
			mobRotationGroup.addChild(mobRotationGroup2);
			
		// Orientation of the player
			playerRotationTransformGroup = new TransformGroup();
			// Write capability has to be set while the group is not yet live, otherwise the
			// per-frame setTransform calls would throw.
			playerRotationTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			Transform3D playerRotationTransform3D = new Transform3D();
			playerRotationTransform3D.rotY(yRotation);
			playerRotationTransformGroup.setTransform(playerRotationTransform3D);
			playerRotationTransformGroup.addChild(mobRotationGroup);		
			
		// Position of the player
			playerTranslationTransformGroup = new TransformGroup();
			Transform3D playerTransform3D = new Transform3D();
			// Translation and scale share one transform, so every rewrite of this group must set
			// the scale again or the model jumps to full size.
			playerTransform3D.setTranslation(getPositionVector());
			playerTransform3D.setScale(playerScale);
			
			playerTranslationTransformGroup.setTransform(playerTransform3D);
			playerTranslationTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			playerTranslationTransformGroup.addChild(playerRotationTransformGroup);
			
			playerBranch.addChild(playerTranslationTransformGroup);
	}	
	

	
	/**
	 * Get the player ID
	 * @return the player ID
	 */
	public long getPlayerID()
	{
		return this.playerID;
	}
	
	
	/**
	 * @return Gives the current absolute position of the player.
	 * Position is a 3D Vector of x, y and z.
	 */
	public Vector3d getPositionVector()
	{
		return new Vector3d(this.xPos, this.yPos, this.zPos);
	}

	
	/**
	 * @return Gives the current speed of the player.
	 * Speed is a 3D Vector of x, y and z.
	 */
	public Vector3d getSpeedVector()
	{
		return new Vector3d(this.xSpeed, this.ySpeed, this.zSpeed);
	}
	
	
	
	/**
	 * Changes the absolute position of the player.
	 * @param vector À 3D vector containing the position.
	 */
	public void setPositionVector(Vector3d vector)
	{
		this.xPos = vector.x;
		this.yPos = vector.y;
		this.zPos = vector.z;
	}
	
	
	/**
	 * Change la vitesse absolue du joueur
	 * @param vector speed as a 3D vector
	 */
	public void setSpeedVector(Vector3d vector)
	{
		this.xSpeed = vector.x;
		this.ySpeed = vector.y;
		this.zSpeed = vector.z;
	}
	
	
	public void setSpeedVector(Vector3f vector)
	{
		this.xSpeed = vector.x;
		this.ySpeed = vector.y;
		this.zSpeed = vector.z;
	}

	/**
	 * Changes the rotation of the player around the y axis.
	 * @param yRotation the new angle.
	 */
	
	public void setyRotation(double yRotation){
		
		this.yRotation=yRotation;
	}
	
	
	public  BranchGroup getPlayerBranch() {
		return playerBranch;
	}

	 
	 /**
	  * Update the view angle of the player.
	  * @param yRotation the new angle.
	  */	 
	 public void updateWithAngle(double yRotation)
	 {
	  Transform3D playerRotationTransform3D = new Transform3D();
	  // The sign is negated here, whereas updateView uses yRotation unchanged; callers must pass
	  // the angle in the convention this method expects.
	  playerRotationTransform3D.rotY(-yRotation);
	  
	  this.playerRotationTransformGroup.setTransform(playerRotationTransform3D);
	 }
	 
	 
	
//////////////////////////////////////////////////////////////////////////////////////
// The algorithmic part of the program
/////////////////////////////////////////////////////////////////////////////////// 
	 

	/**
	 * Moves the player through space.
	 * @param timePassed Temps passe en millisecondes depuis le dernier mouvement.
	 */	

	public void move(long timePassed)
	{
		//Pour se souvenir des position avant Colision
		double SavexPos=xPos;
		double SavezPos=zPos;

		// Speed is updated before position (semi-implicit Euler), so gravity already acts on this
		// frame's vertical step.
		this.ySpeed += this.yAcceleration * timePassed;
		this.xPos += this.xSpeed * timePassed;
		this.yPos += this.ySpeed * timePassed;
		this.zPos += this.zSpeed * timePassed;
		// A change in yRotation is only shown on screen when updateView is called; this method
		// writes only the translation group.
		this.yRotation += this.yRotationSpeed*timePassed; 

		Transform3D newTranslation = new Transform3D();
		newTranslation.setTranslation(getPositionVector());
		newTranslation.setScale(playerScale);
		this.playerTranslationTransformGroup.setTransform(newTranslation);
		
		
		// Ground sampling happens after the move, so terrain, road and collision tests look at the
		// new position.
		FieldPickingInformations fieldPickingInformations = getFieldPickingInformations();
		
		
		// Below the sampled terrain the player is snapped up onto it, which ends a jump and
		// cancels any sword swing still running.
		if(this.yPos<fieldPickingInformations.getTerrainHight()){//for jumping
			this.yPos=fieldPickingInformations.getTerrainHight();
			this.isPlayerOnGround = true;
			this.isPlayerHitting = false;
		}
		
		if(! ModeDebug){
			// Off walkable ground, x and z go back to their values from before this move and speed
			// returns to the 0.003 base; y is not restored.
			if(!fieldPickingInformations.isOnPlayableGround()){//cas où l'on colisione
				SoundBox.getInstance().playChoc();
				this.xPos=SavexPos;
				this.zPos=SavezPos;
				this.playerWalkingSpeed=0.003d;
			}

			// Off the road, speed drops by eight acceleration steps each frame but never through
			// this path below 0.005.
			if(!fieldPickingInformations.isOnRoad()&& (playerWalkingSpeed> 0.005d)){//cas où l'on est en hos de piste
				playerWalkingSpeed-=Acceleration*8;
			}			
			
			// Only the local player's gates count: other players are moved here too.
			if (this == launcher.getPlayer())
				launcher.getJudgePepe().passCheckPoint(fieldPickingInformations.getCheckPoint());
		}
	}
	
	
//////////////////////////////////////////////////////////////////////////////////////
// Input event listener.
/////////////////////////////////////////////////////////////////////////////////// 
	
	
	public void keyTyped(KeyEvent e)
	{
		// Do nothing.
	}
	
	
	/**
	 * Attaches any new action to the action list when keys are pressed.
	 */	
	public void keyPressed(KeyEvent e)
	{
		//<<<<<<<<<<<<
		//Return to main menu
		//<<<<<<<<<<<<	
		if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
		{
			// Escape starts a game reset and is still passed through the checks below, which do
			// not match it.
			launcher.resetForNewGame();
		}
		
		//<<<<<<<<<<<<
		//jump
		//<<<<<<<<<<<<
		if(e.getKeyChar() == 'q' || e.getKeyChar() == 'Q'){
			// The contains checks keep each action in the list at most once while the key
			// auto-repeats.
			if(!currentActions.contains(JUMP_AC))
				currentActions.add(JUMP_AC);
		}
		
		
		//<<<<<<<<<<<<
		//MOVE_RIGHT_AC
		//<<<<<<<<<<<<
		
		if(ModeDebug && e.getKeyChar() == 'z' && !currentActions.contains(MOVE_RIGHT_AC)){
			// Strafing keys only register in debug mode; the release handler is gated the same
			// way.
			currentActions.add(MOVE_RIGHT_AC);
		}
		
		//<<<<<<<<<<<<
		//MOVE_LEFT_AC
		//<<<<<<<<<<<<		
		
		if(ModeDebug && e.getKeyChar() == 'a' && !currentActions.contains(MOVE_LEFT_AC))
		{
			currentActions.add(MOVE_LEFT_AC);
		}

		//<<<<<<<<<<<<
		//SWING_SWORD_AC
		//<<<<<<<<<<<<				
		if( e.getKeyCode() == KeyEvent.VK_SPACE && !currentActions.contains(SWING_SWORD_AC))
		{
			currentActions.add(SWING_SWORD_AC);
		}
		
		
		if(e.getKeyCode() == KeyEvent.VK_UP && !currentActions.contains(MOVE_FORWARD_AC))
		{
			currentActions.add(MOVE_FORWARD_AC);
		}
			
		if(e.getKeyCode() == KeyEvent.VK_DOWN && !currentActions.contains(MOVE_BACKWARD_AC))
		{
			currentActions.add(MOVE_BACKWARD_AC);
		}
	
		if(e.getKeyCode() == KeyEvent.VK_LEFT && !currentActions.contains(TURN_LEFT_AC))
		{
			currentActions.add(TURN_LEFT_AC);
		}
		
		if(e.getKeyCode() == KeyEvent.VK_RIGHT && !currentActions.contains(TURN_RIGHT_AC))
		{
			currentActions.add(TURN_RIGHT_AC);
		}
	}
	
	
	/**
	 * Detach the action from the action list when the key is released.
	 */	
 	public void keyReleased(KeyEvent e)
 	{
 		//<<<<<<<<<<<<
		//jump
		//<<<<<<<<<<<<			
 		if(e.getKeyChar() == 'q' || e.getKeyChar() == 'Q'){
			// The loop removes every copy, in case duplicates were ever added.
			while(currentActions.contains(JUMP_AC))
				currentActions.remove(JUMP_AC);
 		}
 		

 		if( e.getKeyCode() == KeyEvent.VK_SPACE )
 		{
 			while(currentActions.contains(SWING_SWORD_AC))
 			{
 				currentActions.remove(SWING_SWORD_AC);
 			}
 		}
 		
 		if(ModeDebug && e.getKeyChar() == 'z')//pour se deplacer à droite
 		{
 			while(currentActions.contains(MOVE_RIGHT_AC))
 			{
 				currentActions.remove(MOVE_RIGHT_AC);
 			}
 		} 		
 		

 		if(ModeDebug && e.getKeyChar() == 'a')//pour se deplacer à gauche
 		{
 			while(currentActions.contains(MOVE_LEFT_AC))
 			{
 				currentActions.remove(MOVE_LEFT_AC);
 			}
 		}
 		

 		if(e.getKeyCode() == KeyEvent.VK_UP)
 		{
 			while(currentActions.contains(MOVE_FORWARD_AC))
 			{
 				currentActions.remove(MOVE_FORWARD_AC);
 			}
 		}
 		

 		if(e.getKeyCode() == KeyEvent.VK_DOWN)
 		{
 			while(currentActions.contains(MOVE_BACKWARD_AC))
 			{
 				currentActions.remove(MOVE_BACKWARD_AC);
 			}
 		}
 			
 		if(e.getKeyCode() == KeyEvent.VK_LEFT)
 		{
 			while(currentActions.contains(TURN_LEFT_AC))
 			{
 				currentActions.remove(TURN_LEFT_AC);
 			}
 		}
 			
 		if(e.getKeyCode() == KeyEvent.VK_RIGHT)
 		{
 			while(currentActions.contains(TURN_RIGHT_AC))
 			{
 				currentActions.remove(TURN_RIGHT_AC);
 			}
 			return;
 		}
 		
 	}	

 	
 	/**
	 * Treats all current actions and apply the move method.
	 */
 	public void treatActions(long timePassed)
	{
		// Idle animation by default; the later checks overwrite it, and the last one that matches
		// decides.
		String animationToPlay = (String)nwnLoader.getAnimationNames().get(":pause");
 		boolean mustAnimationLoop = true;

		if(playerWalkingSpeed > 0.003d )
	 		animationToPlay = (String)nwnLoader.getAnimationNames().get(":marche");
		

		// Per-ms acceleration is 1/700000, so a 16 ms frame gives 16/700000 ≈ 2.3e-5 units per ms
		// as the step.
		accelerationParSeconde = 1d/700d;
		accelerationParSeconde = accelerationParSeconde/1000d;
		Acceleration=accelerationParSeconde*timePassed;
		
		// A jump needs the key held, no upward speed and the ground flag; that flag is set again
		// only in move() when the player lands.
		if(currentActions.contains(JUMP_AC) && !(this.ySpeed > 0 ) && this.isPlayerOnGround )
		{
			this.ySpeed = this.jumpSpeedVector;
			SoundBox.getInstance().playCanaille();
			this.isPlayerOnGround = false;
		}
		
		
		if(currentActions.contains(TURN_LEFT_AC))
		{
		
			// Left wins when both turn keys are held.
			yRotationSpeed = rotationSpeed;
		}	
		
		else if(currentActions.contains(TURN_RIGHT_AC))
		{
			yRotationSpeed = -rotationSpeed;
			
		}	
		else
		{
		
			yRotationSpeed = 0d;
		}	


		// Horizontal speed is rebuilt from nothing each frame from the held keys and
		// playerWalkingSpeed.
		xSpeed=0;
		zSpeed=0;


// Debug mode MOVE_RIGHT_AC
		if(ModeDebug && currentActions.contains(MOVE_RIGHT_AC))
		{
			// Shifting yRotation by a quarter turn gives a heading sideways to the facing
			// direction for the strafe.
			xSpeed += - playerWalkingSpeed * Math.sin(this.yRotation-Math.PI/2);
			zSpeed += - playerWalkingSpeed * Math.cos(this.yRotation-Math.PI/2);
	 		animationToPlay = (String)nwnLoader.getAnimationNames().get(":marche");
		}

 			
// Debug mode MOVE_LEFT_AC
		if(ModeDebug && currentActions.contains(MOVE_LEFT_AC))
		{
			xSpeed += - playerWalkingSpeed * Math.sin(this.yRotation+Math.PI/2);
			zSpeed += - playerWalkingSpeed * Math.cos(this.yRotation+Math.PI/2);
			animationToPlay = (String)nwnLoader.getAnimationNames().get(":marche");
		}
		
		
 		if(currentActions.contains(MOVE_FORWARD_AC))
		{
 			
 			// Below 0.01, speed grows by three steps per frame, and by 1.5 steps above it, so
 			// gains slow once the player is fast.
 			if(playerWalkingSpeed>=0.01d){
 				playerWalkingSpeed+=Acceleration*1.5;
 			}
 			else{
 				playerWalkingSpeed+=Acceleration*3;
 			}
			// At yRotation 0 the forward motion is along -z; the signs set which way the model
			// faces.
			xSpeed += - playerWalkingSpeed * Math.sin(this.yRotation);
			zSpeed += - playerWalkingSpeed * Math.cos(this.yRotation);
			
	 		// Animation time scale gets smaller as speed rises. At 0.003 it is (0.5+0.25)/1.5 =
	 		// 0.5, at 0.006 it is (0.25+0.25)/1.5 ≈ 0.33.
	 		AnimTime=((((0.003d)/(playerWalkingSpeed))*0.5+(1.0d/4.0d))/1.5);
	 		nwnLoader.getPlayerAnimation().setAnimationTimeScale((float)AnimTime);
	 		animationToPlay = (String)nwnLoader.getAnimationNames().get(":marche");
		}
 		else
 			if(playerWalkingSpeed>0.003d)
			{
				playerWalkingSpeed-=Acceleration;
		 		AnimTime=((((0.003)/playerWalkingSpeed)*0.5+(1.0d/4.0d))/1.5);
		 		nwnLoader.getPlayerAnimation().setAnimationTimeScale((float)AnimTime);
				
				xSpeed += - playerWalkingSpeed * Math.sin(this.yRotation);
				zSpeed += - playerWalkingSpeed * Math.cos(this.yRotation);
			}
 		
 		
 		// Braking removes twelve steps per frame. A speed just above 0.003 can drop below it, and
 		// no check here bounds it.
 		if(currentActions.contains(MOVE_BACKWARD_AC) && playerWalkingSpeed>0.003d)
		{
 			
			playerWalkingSpeed-=Acceleration*12;
	 		AnimTime=((((0.003)/playerWalkingSpeed)*0.5+(1.0d/4.0d))/1.5);
	 		nwnLoader.getPlayerAnimation().setAnimationTimeScale((float)AnimTime);
			animationToPlay = (String)nwnLoader.getAnimationNames().get("frein");
		}
 		

 		

 		// In the air and not swinging, the rising or falling clip is shown as a one-shot,
 		// replacing walk or idle.
 		if(!this.isPlayerOnGround && ! isPlayerHitting  ){
 			
 			if(this.ySpeed>0)
 				 animationToPlay = (String)nwnLoader.getAnimationNames().get("saut1");
 			if(this.ySpeed<0)
 				 animationToPlay = (String)nwnLoader.getAnimationNames().get("saut2");
 			
 			mustAnimationLoop=false;
 		}
 		
 		
 		
 		// A swing lasts 1500 ms of wall-clock time, not game time.
 		if( this.isPlayerHitting && System.currentTimeMillis() - playerSwordSwingStartTime > 1500 ){
 			this.isPlayerHitting = false;
 		}
 		
 		// A swing can only start in the air and not during another swing. Landing in move() clears
 		// it.
 		if( currentActions.contains(SWING_SWORD_AC) && ! this.isPlayerOnGround && !isPlayerHitting ){
 			animationToPlay = (String) nwnLoader.getAnimationNames().get("epee");
 			SoundBox.getInstance().playCoupEpee();
 			playerSwordSwingStartTime = System.currentTimeMillis();
 			isPlayerHitting = true;
 			mustAnimationLoop = false;
 		}
 		
 		
 		
 		// Placed last so that while a swing is active it overrides every other animation choice.
 		if( isPlayerHitting ){
 			animationToPlay = (String) nwnLoader.getAnimationNames().get("epee");
 			mustAnimationLoop=false;	
		}
 		
 		// Restarts the clip only when the name changes, so a looping animation is not reset every
 		// frame.
 		if ( lastPlayerAnimationPlayed == null || ! lastPlayerAnimationPlayed.equals(animationToPlay) )
 		{
			nwnLoader.getPlayerAnimation().playAnimation(animationToPlay, mustAnimationLoop);
			nwnLoader.getPlayerAnimation().setAnimationTimeScale((float)AnimTime);
			lastPlayerAnimationPlayed = animationToPlay;
		}
 		
 		
 		 // Movement runs after the speeds are set, using the same timePassed.
 		 this.move(timePassed);
 		
	}
	
 	
 	
 	 /**
 	  * Update is view
 	  */

 	public void updateView()
 	{

 		Transform3D transformationTranslation= new Transform3D();
 		transformationTranslation.setTranslation(new Vector3d(this.xPos,this.yPos,this.zPos));
 		transformationTranslation.setScale(playerScale);
 		playerTranslationTransformGroup.setTransform(transformationTranslation);

 		Transform3D transformationRotation= new Transform3D();
 		Matrix3d rotMatrix = new Matrix3d();
 		rotMatrix.rotY(yRotation);
 		transformationRotation.setRotation(rotMatrix);
		playerRotationTransformGroup.setTransform(transformationRotation);

 	}

 	private IntersectionUtils intersector = new IntersectionUtils();
 	
 	private FieldPickingInformations getFieldPickingInformations()
 	{
 		FieldPickingInformations fieldPickingInformations = new FieldPickingInformations();

 		// A downward ray from height 30 with length 100 tests surfaces down to y = -70; anything
 		// higher than 30 is not hit.
 		Point3d pickOrigin=new Point3d(xPos,30d,zPos);
 		Vector3d pickVector=new Vector3d(0,-100,0);

 		PickTool picker = new PickTool(launcher.getRootBranchGroup());
 		picker.setShapeRay(pickOrigin, pickVector);

		// on recherche ce que le rayon touche et on le stocke dans info
		PickResult[] pickResults = picker.pickAll();
		// If no terrain is hit, the height stays at -1000, so the player keeps falling toward it.
		double yHeight = -1000;
		
		for(int i=0;pickResults!=null && i<pickResults.length;i++)
		{
			PickResult pickResult = pickResults[i];

			// Each picked shape is sorted by its user data tag; shapes with no tag are skipped.
			if( pickResult.getObject().getUserData() != null && pickResult.getObject().getUserData().equals("key.checkP1") )
			{
				GeometryArray[] arrays = pickResult.getGeometryArrays();
				Point3d j3dIntersect = new Point3d();

				for(int j=0;j<arrays.length;j++)
				{
					GeometryArray array=arrays[j];

					if(intersector.rayUnknownGeometry(pickOrigin,pickVector,0,array,pickResult.getLocalToVworld(),j3dIntersect, false))
						
						fieldPickingInformations.setCheckPoint("checkPoint1Name");
						
				}
			}
			else if( pickResult.getObject().getUserData() != null && pickResult.getObject().getUserData().equals("key.checkP2") )
			{
				GeometryArray[] arrays = pickResult.getGeometryArrays();
				Point3d j3dIntersect = new Point3d();

				for(int j=0;j<arrays.length;j++)
				{
					GeometryArray array=arrays[j];

					if(intersector.rayUnknownGeometry(pickOrigin,pickVector,0,array,pickResult.getLocalToVworld(),j3dIntersect, false))
					{
						fieldPickingInformations.setCheckPoint("checkPoint2Name");
					}
				}
			}
			else if( pickResult.getObject().getUserData() != null && pickResult.getObject().getUserData().equals("key.checkP3") )
			{
				GeometryArray[] arrays = pickResult.getGeometryArrays();
				Point3d j3dIntersect = new Point3d();

				for(int j=0;j<arrays.length;j++)
				{
					GeometryArray array=arrays[j];

					if(intersector.rayUnknownGeometry(pickOrigin,pickVector,0,array,pickResult.getLocalToVworld(),j3dIntersect, false))
						
						fieldPickingInformations.setCheckPoint("checkPoint3Name");
				}
			}
// For detecting if the player is running on a road			
			else if( pickResult.getObject().getUserData() != null && pickResult.getObject().getUserData().equals("key.zonecircuit") )
			{
				GeometryArray[] arrays = pickResult.getGeometryArrays();
				Point3d j3dIntersect = new Point3d();
				
				for(int j=0;j<arrays.length;j++)
				{
					GeometryArray array=arrays[j];

					if(intersector.rayUnknownGeometry(pickOrigin,pickVector,0,array,pickResult.getLocalToVworld(),j3dIntersect, false))
						fieldPickingInformations.setOnRoad(true);
				}
			}
// For deteting if the player can run on the ground			
			else if( pickResult.getObject().getUserData() != null && pickResult.getObject().getUserData().equals("key.zonefranch") )
			{
				GeometryArray[] arrays = pickResult.getGeometryArrays();
				Point3d j3dIntersect = new Point3d();

				for(int j=0;j<arrays.length;j++)
				{
					GeometryArray array=arrays[j];

					if(intersector.rayUnknownGeometry(pickOrigin,pickVector,0,array,pickResult.getLocalToVworld(),j3dIntersect, false))
						fieldPickingInformations.setOnPlayableGround(true);
				}
			}
// For computing the height of the terrain under the player			
			else if( pickResult.getObject().getUserData() != null && pickResult.getObject().getUserData().equals("Key.Terrain") && pickResult !=null )
			{
				try
				{
					Point3d j3dIntersect = new Point3d();
					GeometryArray[] arrays = pickResult.getGeometryArrays();
					
					for(int j=0;j<arrays.length;j++)
					{
						GeometryArray array=arrays[j];
	
						// Every array writes into the same point, so the height comes from the
						// last array tested, not the highest one.
						intersector.rayUnknownGeometry(pickOrigin,pickVector,0,array,pickResult.getLocalToVworld(),j3dIntersect, false);
					}
					if(yHeight<j3dIntersect.y)
						yHeight=j3dIntersect.y;
				}
				
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		fieldPickingInformations.setTerrainHight(yHeight);
		
 		return fieldPickingInformations;
 	}
 	


 	
 	/**
	 * @return the current angle of view on the xz plane of the player.
	 */
 	
 	
	public double getyRotation()
	{
		return yRotation;
	}

	/**
	 * Gets the last animation played by the player.
	 */
 	public String getLastPlayerAnimationPlayed()
 	{
 		return lastPlayerAnimationPlayed;
 	}
 	
 	
 	/**
	 * Force the player to play an animation.
	 * @param animationToPlay
	 */
 	public void playAnimation(String animationToPlay)
 	{
 		if ( lastPlayerAnimationPlayed == null || ! lastPlayerAnimationPlayed.equals(animationToPlay) )
 		{
 			nwnLoader.getPlayerAnimation().playAnimation(animationToPlay, true);
 		}
 		// The name is recorded even when nothing new is played, so the next treatActions compares
 		// against it.
 		lastPlayerAnimationPlayed = animationToPlay;
 	}
 	
 	
 	public double getHeight()
	{
		return playerHeight;
	}
 	
 	
 	public double getPlayerWalkingSpeed()
 	{
 		return this.playerWalkingSpeed;
 	}


	/**
	 * Speeds are set to zero, not to the constructor values. The scene graph, jump and swing flags
	 * are left unchanged until the next update.
	 */
	public void reset()
	{
		yRotation = -0.7d;
		xPos = -39.0d;
		yPos = 10d;
		zPos = -25.0d;

		xSpeed = 0d;
		ySpeed = 0d;
		zSpeed = 0d;			

		Acceleration = 0d;
		playerWalkingSpeed = 0d;
		
		currentActions.removeAllElements();
	}




	/**
	 * Defaults to false, so no jump is possible until the first move() has placed the player on
	 * the terrain.
	 */
	private boolean isPlayerOnGround;
	private long playerSwordSwingStartTime;
	private boolean isPlayerHitting;
	public boolean isPlayerHitting() {
		return isPlayerHitting;
	}
}
