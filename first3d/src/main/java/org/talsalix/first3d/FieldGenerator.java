/*
 * Builds the race field's scene graph: each model file is loaded from the classpath with
 * NWNLoader, prepared, compiled and added to one group, which is then rotated, scaled and placed
 * with a textured background under fieldGroup for callers of getFieldGroup. Every model goes
 * through setCapabilities and then setTextureUnitState to disable texture unit 1. Pickable models
 * also get geometry-read and pick-reporting bits, and each Shape3D gets a key string as user data,
 * so a pick can tell terrain, road zone, free zone or one of three checkpoints apart. Java 3D
 * refuses capability changes on compiled or live nodes, so all of this must happen before compile.
 */
package org.talsalix.first3d;

import com.sun.j3d.demos.utils.scenegraph.traverser.AppearanceChangeProcessor;
import com.sun.j3d.demos.utils.scenegraph.traverser.ProcessNodeInterface;
import com.sun.j3d.demos.utils.scenegraph.traverser.TreeScan;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;

import net.sf.nwn.loader.NWNLoader;
import net.sf.nwn.loader.ParticleCollection;
import net.sf.nwn.loader.Walkmesh;

public class FieldGenerator {
	/**
	 * Uniform scale for the whole field, applied after the rotation, so one model unit becomes 20
	 * scene units.
	 */
	private float fieldScale = 20;
	
	private static final String BASE_TERRAIN_FILE_NAME = "CircBase.mdl";
	private static final String TREES_TERRAIN_FILE_NAME = "CircTrees.mdl";
	private static final String WOODWALL_TERRAIN_FILE_NAME = "CircRond.mdl";
	/**
	 * Shared by the base terrain and the trees, so a pick on either one reports the same user
	 * data.
	 */
	public static final String TERRAIN_KEY = "Key.Terrain"; 
	
	private static final String ROADZONE_FILE_NAME = "ZonCircuit.mdl";
	public static final String ROADZONE_KEY = "key.zonecircuit";
	
	private static final String ZONEFRANCH_FILE_NAME = "ZonFranch.mdl";
	public static final String ZONEFRANCH_KEY = "key.zonefranch";
	
	private static final String CHECKP1_FILE_NAME = "check1.mdl";
	public static final String CHECKP1_KEY = "key.checkP1";
	
	private static final String CHECKP2_FILE_NAME = "check2.mdl";
	public static final String CHECKP2_KEY = "key.checkP2";
	
	private static final String CHECKP3_FILE_NAME = "check3.mdl";
	public static final String CHECKP3_KEY = "key.checkP3";
	
	
	
	/**
	 * Root handed out by getFieldGroup; it ends up holding the background and the scaled, rotated
	 * field.
	 */
	private BranchGroup fieldGroup = new BranchGroup();
	
	/**
	 * Stateless and shared by every instance. Groups get child-read rights, and TransformGroups
	 * also local-to-vworld read so world positions can be computed. Shape3D nodes get appearance
	 * read plus the bits below on their appearance, texture unit states, textures and texture
	 * attributes.
	 */
	private static ProcessNodeInterface capabilityProcessor = new ProcessNodeInterface() {
    	public void processNode(Node node) {
    		if (node instanceof Group) {
    			node.setCapability(Group.ALLOW_CHILDREN_READ);
    			if (node instanceof TransformGroup) {
        			node.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
    			}
    		}
    		else if (node instanceof Shape3D) {
    			Shape3D s = (Shape3D) node;
    			s.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    			// appearance, texture unit, texture and texture attributes capability bits
                s.getAppearance().setCapability(20);
                s.getAppearance().clearCapabilityIsFrequent(20);
                s.getAppearance().setCapability(15);
                s.getAppearance().clearCapabilityIsFrequent(15);
                s.getAppearance().setCapability(13);
                s.getAppearance().clearCapabilityIsFrequent(13);
                // Texture unit slots can be empty, so only non-null unit states are touched.
                for (int i=0; i< s.getAppearance().getTextureUnitCount(); i++) {
                	if (s.getAppearance().getTextureUnitState(i) !=null) {
                		s.getAppearance().getTextureUnitState(i).setCapability(0);
                		s.getAppearance().getTextureUnitState(i).getTexture().setCapability(1);
                        s.getAppearance().getTextureUnitState(i).getTextureAttributes().setCapability(1);
                        s.getAppearance().getTextureUnitState(i).getTexture().clearCapabilityIsFrequent(1);
                        s.getAppearance().getTextureUnitState(i).getTextureAttributes().clearCapabilityIsFrequent(1);
                	}
                }
    		}
    	}
	};
	
	/**
	 * Base terrain, road zone, free zone and the three checkpoints are always loaded; trees and
	 * wood walls depend on the options. Any load failure propagates and no field is built.
	 */
	public FieldGenerator(Component component, Options options) throws Exception {
		BranchGroup globalField = new BranchGroup();
		
		// add base terrain
		BranchGroup baseField = getPickableField(BASE_TERRAIN_FILE_NAME, TERRAIN_KEY);
		globalField.addChild(baseField);
		
		// also add trees if option was set
		if (options.isTreesSelected()) {
			BranchGroup trees = getPickableField(TREES_TERRAIN_FILE_NAME, TERRAIN_KEY);
			globalField.addChild(trees);
		}
		
		// also add wood walls if option was set
		if (options.isWoodWallsSelected()) {
			// Loaded without pick tagging, so the walls carry no key and are not prepared for
			// geometry picking.
			BranchGroup woodWalls = getSimpleField(WOODWALL_TERRAIN_FILE_NAME);
			globalField.addChild(woodWalls);
		}
		
		
		// race ground zones and check points
		
		BranchGroup road= getPickableField(ROADZONE_FILE_NAME, ROADZONE_KEY);
		globalField.addChild(road);
		
		BranchGroup zonefranch = getPickableField(ZONEFRANCH_FILE_NAME, ZONEFRANCH_KEY);
		globalField.addChild(zonefranch);
		
		BranchGroup checkP1franch = getPickableField(CHECKP1_FILE_NAME, CHECKP1_KEY);
		globalField.addChild(checkP1franch);
		
		BranchGroup checkP2franch = getPickableField(CHECKP2_FILE_NAME, CHECKP2_KEY);
		globalField.addChild(checkP2franch);
		
		BranchGroup checkP3franch = getPickableField(CHECKP3_FILE_NAME, CHECKP3_KEY);
		globalField.addChild(checkP3franch);
		
		// rotate whole field so that it fits with z = 0 (int the sky) and up = y
		TransformGroup rotTransformGroup = new TransformGroup();
		rotTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Transform3D rottransform3D = new Transform3D();
		// rotX(1.5π) maps (0,0,1) to (0,-sin 270°, cos 270°) = (0,1,0), so the model's z-up
		// becomes y-up.
		rottransform3D.rotX(Math.PI*1.5);
		rotTransformGroup.setTransform(rottransform3D);
		rotTransformGroup.addChild(globalField);
		
		// scale field
		TransformGroup transformGroup = new TransformGroup();
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Transform3D transform3D = new Transform3D();
		transform3D.setScale(fieldScale);
		transformGroup.setTransform(transform3D);
		// The scale group wraps the rotation group: model point (0,0,1) becomes (0,1,0), then
		// (0,20,0).
		transformGroup.addChild(rotTransformGroup);
		
		// setup background
		BoundingSphere worldBounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
        TextureLoader texLoader = new TextureLoader(getClass().getResource("/background.jpg"), component );
        ImageComponent2D image = texLoader.getImage();
        Background background = new Background();
        background.setImage(image);
        background.setImageScaleMode(4);
        background.setApplicationBounds(worldBounds);
        fieldGroup.addChild(background);
		
		// Background and field are siblings, so the background is not affected by the rotation or
		// the scale.
		fieldGroup.addChild(transformGroup);
	}

	/**
	 * Order matters: capabilities and texture changes first, then key tagging, and compile last,
	 * because compiled nodes reject capability changes.
	 */
	private BranchGroup getPickableField(String fileName, String key) throws MalformedURLException, FileNotFoundException {
		URL modelFile = getClass().getResource("/" + fileName);
		
		NWNLoader nwn = new NWNLoader();
		Scene s = nwn.load(modelFile);
		BranchGroup bg = s.getSceneGroup();
			
		this.setCapabilities(bg);
		this.setTextureUnitState(TEX_METAL, false, bg);
		
		PickableFieldAppearanceChangeProcessor fieldAppearanceChangeProcessor = new PickableFieldAppearanceChangeProcessor(key);
		
		// for classes Shape3D look depper to field and set flags
		TreeScan.findNode(bg, shape3DClass == null ? (shape3DClass = loadClass("javax.media.j3d.Shape3D")) : shape3DClass, fieldAppearanceChangeProcessor, false, false);
	
	
		fieldGroup.setCapability(Node.ALLOW_PICKABLE_READ);
		fieldGroup.setPickable(true);
		
		bg.compile();		
		
		return bg;
	}
	
	/**
	 * Same preparation as getPickableField but without the key and picking capabilities.
	 */
	private BranchGroup getSimpleField(String fileName) throws MalformedURLException, FileNotFoundException {
		URL modelFile = getClass().getResource("/" + fileName);
		
		NWNLoader nwn = new NWNLoader();
		Scene s = nwn.load(modelFile);
		BranchGroup bg = s.getSceneGroup();
		
		this.setCapabilities(bg);
		this.setTextureUnitState(TEX_METAL, false, bg);
		bg.compile();
		
		return bg;
	}
	
	public BranchGroup getFieldGroup() {
		return fieldGroup;
	}


	
	
	
	/**
	 * Texture unit indices for setTextureUnitState and setTextureUnitMode; unit 1 gets special
	 * handling there.
	 */
	private static final int TEX_METAL = 1;
	private static final int TEX_MAIN = 0;

    /** 
     * Sets the capability bits of the group and shape3D nodes in 
     * order to be able to change the scene
     */
    public void setCapabilities(BranchGroup bg) {
    	// Visits Group and Shape3D nodes. Both class objects are resolved lazily and cached.
    	TreeScan.findNode(bg, new Class[] {groupClass == null ? (groupClass = loadClass("javax.media.j3d.Group")) : groupClass, shape3DClass == null ? (shape3DClass = loadClass("javax.media.j3d.Shape3D")) : shape3DClass}, capabilityProcessor, false, false);
    }
    
	/**
	 * Walks every Shape3D under group, skipping ParticleCollection and Walkmesh shapes. For
	 * example, with unit 1, a shape with one texture unit is left alone, while a shape with two
	 * has unit 1's texture enabled or disabled.
	 */
	public void setTextureUnitState(final int unit, final boolean enabled, Group group) {		
		treeScan(new AppearanceChangeProcessor() {
			
			public void changeAppearance(Shape3D shape, Appearance app) {
				if(shape instanceof ParticleCollection) {
				}
                else if (shape instanceof Walkmesh) {
                }
				else {
					// special treatment for metal texture when it comes to change texturing 'zone': 
					// this texture is just deleted after treating it
					if (unit == TEX_METAL && app.getTextureUnitCount() == 1) {
						return;
					}
	                TextureUnitState tus = app.getTextureUnitState(unit);
	                if (tus != null) {
	                	tus.getTexture().setEnable(enabled);
	                }
				}
			}
		}, group);
	}

	/**
	 * Same traversal and exclusions as setTextureUnitState, but changes the texture mode of the
	 * unit's texture attributes instead of enabling it.
	 */
	public void setTextureUnitMode(final int unit, final int mode, Group group) {		
		treeScan(new AppearanceChangeProcessor() {
			
			public void changeAppearance(Shape3D shape, Appearance app) {
				if(shape instanceof ParticleCollection) {
				}
                else if (shape instanceof Walkmesh) {
                }
				else {
					// special treatment for metal texture when it comes to change texturing 'zone': 
					// this texture is just deleted after treating it
					if (unit == TEX_METAL && app.getTextureUnitCount() == 1) {
						return;
					}
	                TextureUnitState tus = app.getTextureUnitState(unit);
	                if (tus != null) {
	                	tus.getTextureAttributes().setTextureMode(mode);
	                }
				}
			}
		}, group);
	}

    /**
     * Applies pni to each Shape3D node below root.
     */
    public static void treeScan(ProcessNodeInterface pni, Node root) {
    	TreeScan.findNode(root, shape3DClass == null ? (shape3DClass = loadClass("javax.media.j3d.Shape3D")) : shape3DClass, pni, false, false);
    }

    /**
     * Filled lazily through loadClass the first time they are needed.
     */
    static Class shape3DClass, groupClass;

    /**
     * Turns the checked ClassNotFoundException into an error, so callers can resolve the class
     * inline without a try block.
     */
    static Class loadClass(String className) {
        try {
        	return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
        }
    }
	/**
	 * Inner class, so each instance belongs to a FieldGenerator. Each visited shape gets geometry
	 * read, pick reporting and pickable read, plus the geometry bits below, and stores key as its
	 * user data.
	 */
	public class PickableFieldAppearanceChangeProcessor extends AppearanceChangeProcessor {
		
		private String key;
		public PickableFieldAppearanceChangeProcessor(String key) {
			this.key = key;
		}
		
		public void changeAppearance(Shape3D shape, Appearance app) {
			shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			shape.setCapability(Node.ENABLE_PICK_REPORTING);
			shape.setCapability(Node.ALLOW_PICKABLE_READ);
			// geometry capability bits needed for picking
			shape.getGeometry().setCapability(18);
			shape.getGeometry().setCapability(8);
			shape.getGeometry().setCapability(17);
			shape.getGeometry().setCapability(0);
			shape.getGeometry().setCapability(9);
			// Picking code can read this key back through getUserData to know which zone was hit.
			shape.setUserData(key);			
		}
	
	}
}
