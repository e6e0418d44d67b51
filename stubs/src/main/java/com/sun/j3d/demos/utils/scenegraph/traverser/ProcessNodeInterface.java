/*
 * Stand-in for the Java 3D demo utilities' scene-graph traverser (not served by any registry):
 * only the members the game uses.
 */
package com.sun.j3d.demos.utils.scenegraph.traverser;

import javax.media.j3d.Node;

/**
 * Called by TreeScan for every node it finds.
 */
public interface ProcessNodeInterface {

    void processNode(Node node);
}
