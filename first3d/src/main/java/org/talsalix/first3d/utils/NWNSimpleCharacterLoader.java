package org.talsalix.first3d.utils;

import com.sun.j3d.demos.utils.scenegraph.traverser.AppearanceChangeProcessor;
import com.sun.j3d.demos.utils.scenegraph.traverser.ProcessNodeInterface;
import com.sun.j3d.demos.utils.scenegraph.traverser.TreeScan;
import com.sun.j3d.loaders.Scene;

import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.TransformGroup;

import net.sf.nwn.loader.AnimationBehavior;
import net.sf.nwn.loader.NWNLoader;
import net.sf.nwn.loader.ParticleCollection;
import net.sf.nwn.loader.Walkmesh;

/**
 * 
 * This class is used to load 3D character models from an nwn model
 * files.
 *
 */
public class NWNSimpleCharacterLoader {


	/**
	 * Each name is resolved against the classpath root, so the .mdl file must sit at the top of a
	 * jar or classes directory.
	 */
	public static final String FILE_NAME_SPIDER = "Giant_Spider.mdl";
	public static final String FILE_NAME_FIRE_ELEMENTAL = "Fire_Elemental.mdl";
	public static final String FILE_NAME_IRON_GOLEM = "Iron_Golem.mdl";
	public static final String FILE_NAME_PENGUIN = "Penguin.mdl";
	public static final String FILE_NAME_AIR_ELEMENTAL = "Air_Elemental.mdl";

	// Animation names 
	public final static String MOVE_ANIMATION_NAME = ":marche";
	/**
	 * Keys in animationNames are these constants; the stored value is the full animation name that
	 * contains the key.
	 */
	public final static String TURN_LEFT_ANIMATION_NAME = ":chturnl";
	public final static String TURN_RIGHT_ANIMATION_NAME = ":chturnr";
	public final static String STAND_ANIMATION_NAME = ":pause";

	/**
	 * The keys from here on have no leading colon, so they match anywhere inside an animation
	 * name, not only after a model prefix.
	 */
	public final static String FREINS_ANIMATION_NAME = "frein";
	public final static String FLY_ANIMATION_NAME = "afly";
	public final static String SWORD_ANIMATION_NAME = "epee";
	/**
	 * The jump keys differ only in their last digit, so each can only match its own animation
	 * name.
	 */
	public final static String JUMP_UP_ANIMATION_NAME = "saut1";
	public final static String JUMP_DOWN_ANIMATION_NAME = "saut2";



	//Animation names go in the following hashtable
	//KEYS HERE ARE: MOVE ANIMATION NAME and THE ACTUAL NAME IS IN VALUE
	private Hashtable animationNames = new Hashtable();
	private AnimationBehavior playerAnimation;
	private BranchGroup playerGroup;

	private static final int TEX_METAL = 1;
	private static final int TEX_MAIN = 0;

	// Raw Java 3D capability bits needed for animation and texturing
	private static ProcessNodeInterface capabilityProcessor =
		new ProcessNodeInterface() {
		public void processNode(Node n) {
			if (n instanceof Group) {
				// Java 3D refuses most changes to a live or compiled node unless the matching
				// capability bit was set beforehand, so this must run before compile().
				n.setCapability(12);

				if( n instanceof TransformGroup ) {
					n.setCapability(11);
				}
			} else if (n instanceof Shape3D) {
				Shape3D s = (Shape3D) n;
				s.setCapability(14);
				// Assumes every Shape3D has an appearance; a shape without one throws here.
				s.getAppearance().setCapability(20);
				s.getAppearance().clearCapabilityIsFrequent(20);
				s.getAppearance().setCapability(15);
				s.getAppearance().clearCapabilityIsFrequent(15);
				s.getAppearance().setCapability(13);
				s.getAppearance().clearCapabilityIsFrequent(13);
				// Setting capability on each texture unit.
				for (int i=0; i<s.getAppearance().getTextureUnitCount(); i++) {
					if (s.getAppearance().getTextureUnitState(i) != null ) {
						// setCapability is only allowed before the object becomes compiled or
						// live, hence the guards; a shared unit that is already live keeps its
						// bits as they are.
						if (!s.getAppearance().getTextureUnitState(i).isCompiled()  && !s.getAppearance().getTextureUnitState(i).isLive() )
							s.getAppearance().getTextureUnitState(i).setCapability(0);
						// Assumes every non-null texture unit carries a texture and texture
						// attributes; a null one throws.
						if (!s.getAppearance().getTextureUnitState(i).getTexture().isCompiled() && !s.getAppearance().getTextureUnitState(i).getTexture().isLive() ) {
							s.getAppearance().getTextureUnitState(i).getTexture().setCapability(1);
							s.getAppearance().getTextureUnitState(i).getTexture().clearCapabilityIsFrequent(1);
						}
						if (!s.getAppearance().getTextureUnitState(i).getTextureAttributes().isCompiled()  && !s.getAppearance().getTextureUnitState(i).getTextureAttributes().isLive()) {
							s.getAppearance().getTextureUnitState(i).getTextureAttributes().setCapability(1);
							s.getAppearance().getTextureUnitState(i).getTextureAttributes().clearCapabilityIsFrequent(1);
						}
					}
				}
			}
		}
	};

	/**
	 * Cached lazily by loadClass on first use and shared by every instance.
	 */
	static Class shape3DClass;
	static Class groupClass;

	/**
	 * @param nwnPlayerFileName name of the requested file for the player model.
	 * @throws Exception exception that might occur when loading the nwn file.
	 */
	public NWNSimpleCharacterLoader(final String nwnPlayerFileName) throws Exception {

		// A missing resource yields a null URL, which is passed to the loader as it is.
		URL modelFile = getClass().getResource("/" + nwnPlayerFileName);
		// Creating a loader and load the file
		NWNLoader nwn = new NWNLoader();
		Scene s = nwn.load(modelFile);
		playerGroup = s.getSceneGroup();
		// Setting capabilities
		setCapabilities(playerGroup);
		// The metal texture unit starts disabled on every model loaded here.
		setTextureUnitState(TEX_METAL, false, playerGroup);
	
		//Setting up the UserData used for picking
		TreeScan.findNode(playerGroup, 
				shape3DClass == null ? (shape3DClass = NWNSimpleCharacterLoader.loadClass("javax.media.j3d.Shape3D")) : shape3DClass,
						
				new AppearanceChangeProcessor(){
			// Every shape of the player carries the same user data, so a pick result cannot tell
			// the player's shapes apart.
			public void changeAppearance(Shape3D shape, Appearance app){
				shape.setUserData("Player");
			}
		}, false, false);
	
		// Getting player's animation
		playerAnimation = (AnimationBehavior) s.getNamedObjects().get("AnimationBehavior");

		//Loop in Animation names and set the right keys
		Set animationNamesSet = playerAnimation.getAllAnimationNames();
		// Set order is unspecified, so when several names contain the same key, which one is kept
		// is unpredictable.
		Iterator it = animationNamesSet.iterator();

		while(it.hasNext()) {
			String animationName = (String) it.next();

			// Each check is independent, so one name can fill several keys; a key with no matching
			// name stays absent and get() returns null.
			if (animationName.indexOf(MOVE_ANIMATION_NAME) != -1) {
				animationNames.put(MOVE_ANIMATION_NAME, animationName);
			}
			if (animationName.indexOf(TURN_LEFT_ANIMATION_NAME) != -1) {
				animationNames.put(TURN_LEFT_ANIMATION_NAME, animationName);
			}
			if (animationName.indexOf(TURN_RIGHT_ANIMATION_NAME) != -1) {
				animationNames.put(TURN_RIGHT_ANIMATION_NAME, animationName);
			}
			if (animationName.indexOf(STAND_ANIMATION_NAME) != -1) {
				animationNames.put(STAND_ANIMATION_NAME, animationName);
			}
			if (animationName.indexOf(FREINS_ANIMATION_NAME) != -1) {
				animationNames.put(FREINS_ANIMATION_NAME, animationName);
			}
			if (animationName.indexOf(FLY_ANIMATION_NAME) != -1) {
				animationNames.put(FLY_ANIMATION_NAME, animationName);
			}
			if (animationName.indexOf(SWORD_ANIMATION_NAME) != -1) {
				animationNames.put(SWORD_ANIMATION_NAME, animationName);
			}
			if (animationName.indexOf(JUMP_DOWN_ANIMATION_NAME) != -1) {
				animationNames.put(JUMP_DOWN_ANIMATION_NAME, animationName);
			}
			if (animationName.indexOf(JUMP_UP_ANIMATION_NAME) != -1) {
				animationNames.put(JUMP_UP_ANIMATION_NAME, animationName);
			}
		}

		//Compiling
		playerGroup.compile();
	}

	/**
	 * Getting the player's animation names.
	 * @return a Hashtable containing the animations names for the player.
	 */
	public Hashtable getAnimationNames() {
		// The live table is returned, so changes made by callers are seen by this loader.
		return animationNames;
	}

	/**
	 * Getting the player's animations.
	 * @return the animation behavior of the player.
	 */
	public AnimationBehavior getPlayerAnimation() {
		return playerAnimation;
	}

	/**
	 * Getting the player's 3D group.
	 * Transforms can be done on the returned Branchgroup.
	 * @return the player
	 */
	public BranchGroup getPlayerGroup() {
		// After construction this group is compiled; later changes work only through the
		// capabilities set above.
		return playerGroup;
	}

	
	/**
	 * Setting up some needed capabilities for animation and texturing.
	 * @param bg the BranchGroup on which we need to add capabilities
	 */
	public void setCapabilities(BranchGroup bg) {
		// Setting capabilities
		TreeScan.findNode(bg, new Class[] {
				groupClass == null ? (groupClass = NWNSimpleCharacterLoader.loadClass("javax.media.j3d.Group")) : groupClass,
						shape3DClass == null ? (shape3DClass = NWNSimpleCharacterLoader.loadClass("javax.media.j3d.Shape3D")) : shape3DClass}, capabilityProcessor, false, false);
	}
	/**
	 * Setting up and activate/deactive TextureUnitState. Used for shapes used by nwn
	 * @param unit the texture unit to be activated
	 * @param enable true to enable, false to disabled
	 * @param group the Group to be checked on
	 */
	public void setTextureUnitState(final int unit, final boolean enable, Group group){
		// Particle collections and walkmeshes are skipped because they are not ordinary textured
		// shapes.
		treeScan(new AppearanceChangeProcessor(){
			public void changeAppearance(Shape3D shape, Appearance app){
				if( shape instanceof ParticleCollection || shape instanceof Walkmesh ) {
					return;
				}
				// If it's metal and only one texture, we do nothing
				if (unit == TEX_METAL && app.getTextureUnitCount()==1) return;
				TextureUnitState tus = app.getTextureUnitState(unit);
				if (tus != null) tus.getTexture().setEnable(enable);
			}
		}, group);
	}
	
	/**
	 * sets a specified TextureUnit to a specified mode
	 * @param unit the texture unit, TEX_MAIN or TEX_METAL
	 * @param mode the texture mode to apply
	 * @param group the Group to check on 
	 */
	public void setTextureUnitMode(final int unit, final int mode, Group group) {
		// Changing the texture mode on a live graph needs the texture attributes capability set in
		// capabilityProcessor.
		treeScan(new AppearanceChangeProcessor() {
			public void changeAppearance(Shape3D shape, Appearance app) {
				if (shape instanceof ParticleCollection || shape instanceof Walkmesh) {
					return;
				}
				// If it's metal and there's only 1 texture, we do nothing              
				if (unit == TEX_METAL && app.getTextureUnitCount() == 1) return;
				TextureUnitState textureUnitState = app.getTextureUnitState(unit);
				if (textureUnitState != null) textureUnitState.getTextureAttributes().setTextureMode(mode);
			}
		}, group);
	} 	
	
	public static void treeScan(ProcessNodeInterface pni, Node root) {
		TreeScan.findNode(root, shape3DClass == null ? (shape3DClass = NWNSimpleCharacterLoader.loadClass("javax.media.j3d.Shape3D")) : shape3DClass, pni, false, false);
	}   

	/**
	 * A missing Java 3D class is rethrown as an Error, so callers need not catch a checked
	 * exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
