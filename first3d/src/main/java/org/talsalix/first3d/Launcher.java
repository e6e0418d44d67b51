/*
 * Builds the game window and its Java 3D scene, then runs the game loop from ticker callbacks. The
 * constructor adds the field, the local player, an optional dragon, lights, camera, sounds and the
 * JudgePepe panels to one root group and makes it live. It then tries a socket connection to a
 * server and finally starts the ticker and the race announcement. Each unpaused tick first applies
 * queued network messages and player actions, then updates views and the following camera.
 * isGamePaused gates both ticks and keys: JudgePepe's countdown clears it through startRace, and
 * laCourseEstFinie and resetForNewGame set it.
 */
package org.talsalix.first3d;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Group;
import javax.media.j3d.View;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.talsalix.first3d.server.NewPlayerMessage;
import org.talsalix.first3d.server.PlayerPositionMessage;
import org.talsalix.first3d.utils.FollowingCameraBehavior;
import org.talsalix.first3d.utils.PositionNotifier;
import org.talsalix.first3d.utils.local.LocalMessageRetreiver;
import org.talsalix.first3d.utils.sound.SoundBox;
import org.talsalix.first3d.utils.time.TickBehavior;
import org.talsalix.first3d.utils.time.TickerListener;

public class Launcher extends JFrame implements KeyListener, TickerListener, ComponentListener {
	/**
	 * Remote players created from NewPlayerMessage; the local player is kept apart in player.
	 */
	private Vector players = new Vector();
	/**
	 * Queue filled through addMessageToTreat and drained on the tick thread; Vector's synchronized
	 * methods guard each single add and remove.
	 */
	private Vector messagesToTreat = new Vector();
	private BranchGroup rootBranchGroup;
	private SimpleUniverse universe;
	private ObjectOutputStream eventNotifier;
	
	private FieldGenerator fieldGenerator;
	
	private Dragon dragon;
	private Player player;
	/**
	 * Random id from 0 to 100, e.g. 0.537 gives 54; it is sent in NewPlayerMessage and used to
	 * skip this client's own messages when they come back.
	 */
	private long mainPLayerId = Math.round(Math.random() * 100);
	private Options options;
	private FollowingCameraBehavior camera;
	private TickBehavior ticker;
	private JudgePepe judgePepe;
	private FenetreFin fenetreFin;
	private Identifiant identifiant;
	/**
	 * Starts true so ticks and keys are ignored until the countdown calls startRace.
	 */
	private boolean isGamePaused = true;
	private Canvas3D canvas;

	/**
	 * An optional single argument sets the locale before any message is looked up. main only shows
	 * Options, whose status text the constructor updates step by step.
	 */
	public static void main(String[] args) throws Exception {
	   if (args.length == 1) {
	      LocalMessageRetreiver.setLocale(args[0]);
	   }
      Options options = new Options();
      options.setVisible(true);
	}
	
	public Launcher(Options options) throws Exception {
	    /*
	     * Get Screen Size for Multi Screen Sizing Adjusting
	     */
	   this.options = options;
	    Toolkit k = Toolkit.getDefaultToolkit();
	    Dimension tailleEcran = k.getScreenSize();
	    int largeurEcran = (int) tailleEcran.width;
	    int hauteurEcran = (int) tailleEcran.height;
	    // Places the frame's top-left corner at one tenth of the screen width and height, e.g.
	    // 192, 108 on a 1920x1080 screen.
	    this.setLocation( largeurEcran*1/10  ,  hauteurEcran*1/10     );
	    
	    /*
	     * Frame Settings
	     */
	    Image JFrameIcon = k.getImage(getClass().getResource("/cassos.gif"));
		setIconImage(JFrameIcon);	
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);	

      
		options.setStatus(LocalMessageRetreiver.getMessage("TRAVEL_TO_FD_MSG_KEY"));
//Scene Graph Management
        canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		// One sphere of radius 50000 around the origin serves as the bounds for the lights,
		// camera, sounds and ticker.
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 50000.0);	
		universe = new SimpleUniverse(canvas);
		universe.getViewingPlatform().setNominalViewingTransform();
		universe.getViewer().getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
				
		// Create and populate the root branchgroup
		rootBranchGroup = new BranchGroup();
		// Capabilities must be set before addBranchGraph makes the group live.
		// ALLOW_CHILDREN_EXTEND is what lets treatPendingMessages and the ticker add children
		// afterward.
		rootBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		rootBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		rootBranchGroup.setCapability(1);
      rootBranchGroup.setCapability(5);
		rootBranchGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		rootBranchGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		
        options.setStatus(LocalMessageRetreiver.getMessage("PREPARING_FIELD_MSG_KEY"));
        fieldGenerator = new FieldGenerator(this, options);
        rootBranchGroup.addChild(fieldGenerator.getFieldGroup());

        options.setStatus(LocalMessageRetreiver.getMessage("GETTING_HOT_MSG_KEY"));
		player = new Player("Fonzy.mdl",  this, mainPLayerId);
		rootBranchGroup.addChild(player.getPlayerBranch());
        if (options.isDragonSelected()) {
           options.setStatus(LocalMessageRetreiver.getMessage("MOUSTIK_OUT_OF_CAGE_MSG_KEY"));
           dragon = new Dragon(this);
           rootBranchGroup.addChild(dragon.getPlayerBranch());
        }
        options.setStatus(LocalMessageRetreiver.getMessage("SUN_RISING_MSG_KEY"));
		// Create lights
		Color3f lColor = new Color3f(1.0f, 1.0f, 1.0f);		
		Vector3f lDir1 = new Vector3f(0.0f, -1.0f, 0.0f);
		AmbientLight aLgt = new AmbientLight(lColor);
		aLgt.setInfluencingBounds(bounds);
		aLgt.setEnable(true);
		rootBranchGroup.addChild(aLgt);
		
		DirectionalLight lgt1 = new DirectionalLight(lColor, lDir1);
		lgt1.setInfluencingBounds(bounds);
		rootBranchGroup.addChild(lgt1);

		lDir1 = new Vector3f(1.0f, 0.0f, 0.0f);	
		lgt1 = new DirectionalLight(lColor, lDir1);
		lgt1.setInfluencingBounds(bounds);
		rootBranchGroup.addChild(lgt1);

		lDir1 = new Vector3f(-1.0f, 0.0f, 0.0f);	
		lgt1 = new DirectionalLight(lColor, lDir1);
		lgt1.setInfluencingBounds(bounds);
		rootBranchGroup.addChild(lgt1);

		lDir1 = new Vector3f(0.0f, 0.0f, 1.0f);	
		lgt1 = new DirectionalLight(lColor, lDir1);
		lgt1.setInfluencingBounds(bounds);
		rootBranchGroup.addChild(lgt1);
		
		lDir1 = new Vector3f(0.0f, 0.0f, -1.0f);	
		lgt1 = new DirectionalLight(lColor, lDir1);
		lgt1.setInfluencingBounds(bounds);
		rootBranchGroup.addChild(lgt1);
		
		options.setStatus(LocalMessageRetreiver.getMessage("FELIX_IN_CAGE_MSG_KEY"));
        camera = new FollowingCameraBehavior(canvas, KeyEvent.VK_F1, this);
        camera.setSchedulingBounds(bounds);
		camera.setZoomFactor(10);
		camera.setLatitude(-0.1);
		camera.setDistanceFromCenter(2.5);
		
		universe.getViewer().getView().setFrontClipDistance(0.1f);
		universe.getViewer().getView().setBackClipDistance(20.0);
		
		// The camera behavior drives the viewing platform; updateView feeds it the player's
		// position and rotation on each tick.
		universe.getViewingPlatform().setViewPlatformBehavior(camera);

		// Null layout: the canvas and both panels are positioned by hand in updateFrame, called
		// from componentResized.
		getContentPane().setLayout(null);
		getContentPane().setBackground(Color.BLACK);
		getContentPane().add(canvas);
        this.addComponentListener(this);
        
        canvas.addKeyListener(this);
        
		judgePepe = new JudgePepe(this);
		getContentPane().add(judgePepe.getTitlePanel());
		getContentPane().add(judgePepe.getScorePanel());
		fenetreFin = new FenetreFin(this);

		options.setStatus(LocalMessageRetreiver.getMessage("MUSICIANS_GETTING_READY_MSG_KEY"));
		SoundBox.getInstance().init(options);
		SoundBox.getInstance().setSounds(rootBranchGroup, bounds, options.isMusicSelected());
		universe.getViewer().createAudioDevice();
		// The root group goes live only after the field, players, lights, camera and sounds are
		// attached to it.
		universe.addBranchGraph(rootBranchGroup);
		
      options.setStatus(LocalMessageRetreiver.getMessage("HERE_WE_GO_MSG_KEY"));
		try {
		   System.out.println("tryinig to connect to the server");
		   // If the socket cannot be opened, eventNotifier stays null and neither the listener
		   // thread nor PositionNotifier starts. The exception is only printed and the game runs
		   // locally.
		   Socket socket = new Socket("localhost", 1906);
		   eventNotifier = new ObjectOutputStream(socket.getOutputStream());
		   new GameEventListener(new ObjectInputStream(socket.getInputStream()), this).start();
		   System.out.println("connected");
		   System.out.println("Sending the new player message");
		   NewPlayerMessage message = new NewPlayerMessage();
		   message.id = mainPLayerId;
		   message.name = "Camille";
		   sendEvent(message);
         new PositionNotifier(this).start();
		}
		catch(Exception e) {
		   System.out.println("No Server available !");
		}
		
		System.out.println("Starting ticker...");
		// Ticker should be up last
		ticker = new TickBehavior(1000, bounds, true);
		ticker.addTickerListener(this);
		rootBranchGroup.addChild(ticker.getBranchGroup());
	   ticker.startTicking();
	   
	   	// Positions the camera on the player once before the countdown, since ticks do nothing
	   	// until startRace.
	   	updateView(0);
		judgePepe.announceRace();
		this.setSize(750, 500);
	}
	
	public void componentHidden(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	public void componentResized(ComponentEvent e) {
	    updateFrame();
	}
	public void componentShown(ComponentEvent e) {}
	
	/*
	 * Enforces a minimum frame size, then lays out the canvas,
	 * the title panel above it and the score panel below it.
	 */
	public void updateFrame(){
        // Enforcing a minimum calls setSize and returns. The size change fires componentResized
        // again, which re-enters with valid dimensions and does the layout.
        if(this.getHeight() <255){ this.setSize(this.getWidth(), 255 ); return; }
        if(this.getWidth() <515) { this.setSize(515,this.getHeight() ); return;}
        // The canvas takes 70% of the content height, centred vertically. For example, content 400
        // high gives a 280-high canvas at y 60, the 40-high title at y 10 and the 40-high score
        // panel at y 350.
        double ratio = 0.7;
        canvas.setSize(getContentPane().getWidth(), (int)(getContentPane().getHeight()*ratio));
        int canvasHeightLocation = (int)(getContentPane().getHeight() * (1-ratio) / 2);
        canvas.setLocation(0, canvasHeightLocation);
        
        judgePepe.getTitlePanel().setSize(canvas.getWidth(), judgePepe.getTitlePanel().getHeight());
        judgePepe.getTitlePanel().setLocation(0,
               (canvasHeightLocation-judgePepe.getTitlePanel().getHeight())/2
               );
        judgePepe.getTitlePanel().doLayout();
        judgePepe.getScorePanel().setSize(canvas.getWidth(), judgePepe.getScorePanel().getHeight());
        judgePepe.getScorePanel().setLocation(
        0,
        canvasHeightLocation+canvas.getHeight() + (getContentPane().getHeight() - canvasHeightLocation - canvas.getHeight() - judgePepe.getScorePanel().getHeight()) / 2);
      judgePepe.getScorePanel().doLayout();
      doLayout();
	}

	/**
	 * Called by the ticker; while paused, messages, actions and views all stay frozen.
	 */
	public void tick(long timePassed) {
	   if (!isGamePaused) {
         treatActions(timePassed);
         updateView(timePassed);
      }
	}

	public void treatActions(long timePassed) {
	   // Network messages are applied first, so remote players are updated before local movement
	   // in the same tick.
	   treatPendingMessages();
	   if (options.isDragonSelected()) {
	      dragon.treatActions(timePassed);
	   }  
	   player.treatActions(timePassed);	   
	}

	/**
	 * A NewPlayerMessage with a foreign id creates a Player and attaches its branch to the live
	 * root. A PlayerPositionMessage copies position, speed, y rotation and animation onto the
	 * remote player with the matching id, and has no effect if none matches. Messages carrying
	 * this client's id are skipped, and each handled message is removed from the queue.
	 */
	public void treatPendingMessages() {
	   Enumeration enumeration = messagesToTreat.elements();	   
		while (enumeration.hasMoreElements()) {
            Object o = enumeration.nextElement();
            if (o instanceof NewPlayerMessage) {
            	NewPlayerMessage newPlayerMessage = (NewPlayerMessage) o;
            	if (newPlayerMessage.id != mainPLayerId) {
            	   System.out.println("New Player Registered");
            		try {
                     Player player = new Player("Fonzy.mdl",  this, newPlayerMessage.id);
                     players.add(player);
                     rootBranchGroup.addChild(player.getPlayerBranch());
                  } catch (Exception e) {
                     e.printStackTrace();
                 }
            	}    	 
            }
            if (o instanceof PlayerPositionMessage) {
            	PlayerPositionMessage playerPositionMessage = (PlayerPositionMessage) o;
            	if (playerPositionMessage.playerID != mainPLayerId) {
	            	for (int i = 0; i < players.size(); i++) {
						Player player = (Player) players.elementAt(i);
						if (player.getPlayerID() == playerPositionMessage.playerID) {
							player.setPositionVector(playerPositionMessage.getPositionVector());
							player.setSpeedVector(playerPositionMessage.getSpeedVector());
							player.setyRotation(playerPositionMessage.getyRotation());
							
							player.playAnimation(playerPositionMessage.getAnimationPlaying());
						}
					}
            	}
            	
            }
            messagesToTreat.remove(o);
        }
    }

	boolean bugCorrected = false;
	
	/**
	 * Remote players are moved here by timePassed, while the local player moves in treatActions.
	 * The camera then centres at the player's height minus 0.6 above its position and follows its
	 * y rotation.
	 */
	public void updateView(long timePassed) {
	   judgePepe.updateView();
	   if (options.isDragonSelected()) {
	      dragon.updateView();
	   }
       player.updateView();

       for (int i = 0; i < players.size(); i++) {
          Player player = (Player) players.elementAt(i);
          player.move(timePassed);
          player.updateView();
       }
       Vector3d playerVector = player.getPositionVector();
       Point3d center = new Point3d(playerVector.x, playerVector.y + player.getHeight()-0.6, playerVector.z);
       camera.updatePlayerYRotation(player.getyRotation());
       camera.setRotationCenter(center);
       camera.integrateTransforms();
       
	}

	/**
	 * Called by JudgePepe when the tenth checkpoint is passed; pausing stops ticks and keys until
	 * resetForNewGame starts a new countdown.
	 */
	public void laCourseEstFinie() {
		fenetreFin.setVisible(true);
		isGamePaused = true;
	}
	public void indiquerLogEtPass(){
		identifiant = new Identifiant(this);
	}

	/**
	 * Pauses first so no tick runs between the resets, then updateView(0) redraws the reset player
	 * before the countdown restarts.
	 */
	public void resetForNewGame() {
		isGamePaused = true;
		player.reset();
		judgePepe.reset();
		updateView(0);
		judgePepe.announceRace();
	}

	public void startRace() {
		isGamePaused = false;
	}
	
	/**
	 * Entry point for incoming messages; they are applied on the next unpaused tick, so messages
	 * arriving while paused wait in the queue.
	 */
	public void addMessageToTreat(Object object) {
		messagesToTreat.add(object);
	}
	
	// Key Listener
	public void keyPressed(KeyEvent e) {
		if (isGamePaused) {
			return;
		}
		// 'c' resets the camera and is still passed to the player.
		if (e.getKeyChar() == 'c') {
			camera.resetPosition();
		}

		player.keyPressed(e);
	}
	public void keyReleased(KeyEvent e) {
		if (isGamePaused) {
			return;
		}
		player.keyReleased(e);
	}
	public void keyTyped(KeyEvent e) {
		if (isGamePaused) {
			return;
		}
		player.keyTyped(e);
	}
	
	/**
	 * Synchronized so concurrent senders don't interleave on the one stream. reset clears the
	 * stream's record of written objects, so a reused, changed message object is sent in full
	 * instead of as a back-reference to its first copy. Without a server connection eventNotifier
	 * is null and the call throws.
	 */
	public synchronized void sendEvent(Object message) throws Exception {
		eventNotifier.writeObject(message);
		eventNotifier.reset();
	}

	public BranchGroup getRootBranchGroup() {
		return rootBranchGroup;
	}
	public Player getPlayer() {
		return player;
	}
	public Vector getPlayers() {
		return players;
	}
   public JudgePepe getJudgePepe() {
      return judgePepe;
   }

}
