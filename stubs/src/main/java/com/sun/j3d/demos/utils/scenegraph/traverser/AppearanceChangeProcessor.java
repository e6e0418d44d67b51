/*
 * Stand-in for the Java 3D demo utilities' scene-graph traverser (not served by any registry):
 * only the members the game uses.
 */
package com.sun.j3d.demos.utils.scenegraph.traverser;

import javax.media.j3d.Appearance;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;

/**
 * Hands every Shape3D found by TreeScan to changeAppearance together with its Appearance.
 */
public abstract class AppearanceChangeProcessor implements ProcessNodeInterface {

    public void processNode(Node node) {
        Shape3D shape = (Shape3D) node;
        changeAppearance(shape, shape.getAppearance());
    }

    public abstract void changeAppearance(Shape3D shape, Appearance app);
}
