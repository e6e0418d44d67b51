/*
 * Stand-in for the Java 3D demo utilities' scene-graph traverser (not served by any registry):
 * only the members the game uses.
 */
package com.sun.j3d.demos.utils.scenegraph.traverser;

import java.util.Enumeration;

import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Node;

/**
 * Depth-first walk of a scene graph that calls a processor on every node of the given classes.
 * The game always passes false for both flags: every child of a Switch is visited, and a shared
 * group as often as it is linked.
 */
public class TreeScan {

    public static void findNode(Node root, Class nodeClass, ProcessNodeInterface processor,
            boolean onlyEnabledSwitchChildren, boolean sharedGroupsOnce) {
        findNode(root, new Class[] {nodeClass}, processor, onlyEnabledSwitchChildren, sharedGroupsOnce);
    }

    public static void findNode(Node root, Class[] nodeClasses, ProcessNodeInterface processor,
            boolean onlyEnabledSwitchChildren, boolean sharedGroupsOnce) {
        if (root == null) {
            return;
        }
        for (int i = 0; i < nodeClasses.length; i++) {
            if (nodeClasses[i].isInstance(root)) {
                processor.processNode(root);
                break;
            }
        }
        if (root instanceof Link) {
            findNode(((Link) root).getSharedGroup(), nodeClasses, processor, false, false);
        } else if (root instanceof Group) {
            Enumeration children = ((Group) root).getAllChildren();
            while (children.hasMoreElements()) {
                findNode((Node) children.nextElement(), nodeClasses, processor, false, false);
            }
        }
    }
}
