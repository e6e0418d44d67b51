/*
 * Stand-in for the Java 3D demo utilities' scene-graph traverser (not served by any registry):
 * only the members the game uses.
 */
package com.sun.j3d.demos.utils.scenegraph.traverser;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Node;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Switch;

/**
 * Depth-first walk of a scene graph that calls a processor on every node of the given classes.
 */
public class TreeScan {

    public static void findNode(Node root, Class nodeClass, ProcessNodeInterface processor,
            boolean onlyEnabledSwitchChildren, boolean sharedGroupsOnce) {
        findNode(root, new Class[] {nodeClass}, processor, onlyEnabledSwitchChildren, sharedGroupsOnce);
    }

    public static void findNode(Node root, Class[] nodeClasses, ProcessNodeInterface processor,
            boolean onlyEnabledSwitchChildren, boolean sharedGroupsOnce) {
        scan(root, nodeClasses, processor, onlyEnabledSwitchChildren,
                sharedGroupsOnce ? new HashSet() : null);
    }

    private static void scan(Node node, Class[] nodeClasses, ProcessNodeInterface processor,
            boolean onlyEnabledSwitchChildren, Set visitedSharedGroups) {
        if (node == null) {
            return;
        }
        for (int i = 0; i < nodeClasses.length; i++) {
            if (nodeClasses[i].isInstance(node)) {
                processor.processNode(node);
                break;
            }
        }
        if (node instanceof Link) {
            SharedGroup shared = ((Link) node).getSharedGroup();
            if (visitedSharedGroups == null || visitedSharedGroups.add(shared)) {
                scan(shared, nodeClasses, processor, onlyEnabledSwitchChildren, visitedSharedGroups);
            }
        } else if (node instanceof Switch && onlyEnabledSwitchChildren) {
            Switch sw = (Switch) node;
            for (int i = 0; i < sw.numChildren(); i++) {
                int which = sw.getWhichChild();
                if (which == Switch.CHILD_ALL || which == i
                        || (which == Switch.CHILD_MASK && sw.getChildMask().get(i))) {
                    scan(sw.getChild(i), nodeClasses, processor, onlyEnabledSwitchChildren, visitedSharedGroups);
                }
            }
        } else if (node instanceof Group) {
            Enumeration children = ((Group) node).getAllChildren();
            while (children.hasMoreElements()) {
                scan((Node) children.nextElement(), nodeClasses, processor, onlyEnabledSwitchChildren,
                        visitedSharedGroups);
            }
        }
    }
}
