/*
 * Stand-in for the NWN model loader library (net.sf.nwn.loader, not served by any registry):
 * only the members the game uses.
 */
package net.sf.nwn.loader;

import javax.media.j3d.Shape3D;

/**
 * Shape of a walkmesh ("aabb") node: geometry that is walked on, never drawn.
 */
public class Walkmesh extends Shape3D {
}
