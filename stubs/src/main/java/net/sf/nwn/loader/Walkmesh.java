/*
 * Stand-in for the NWN model loader library (net.sf.nwn.loader, not served by any registry):
 * only the members the game uses.
 */
package net.sf.nwn.loader;

import javax.media.j3d.Shape3D;

/**
 * Shape of a walkmesh node, walked on and never drawn; the game only skips such shapes when it
 * changes textures.
 */
public class Walkmesh extends Shape3D {
}
