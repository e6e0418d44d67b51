package org.talsalix.first3d.utils;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.behaviors.vp.ViewPlatformBehavior;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Enumeration;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Third person camera: the view stays behind the player, looking at a rotation center that the
 * game moves with the player. Dragging the mouse up and down on the canvas changes the latitude,
 * the wheel zooms; resetPosition brings both back.
 */
public class FollowingCameraBehavior extends ViewPlatformBehavior {
	private Point3d rotationCenter = new Point3d();
	private double playerYRotation = 0;
	private double latitude = 0;
	private double initialLatitude = 0;
	private double distanceFromCenter = 1;
	private double initialDistanceFromCenter = 1;
	private double zoomFactor = 1;
	private boolean reverseRotate;
	private boolean reverseZoom;
	private int lastMouseY;

	/**
	 * @param canvas the canvas whose mouse moves the camera.
	 * @param flags OrbitBehavior's REVERSE_ROTATE and REVERSE_ZOOM flags.
	 * @param owner the window showing the canvas.
	 */
	public FollowingCameraBehavior(Canvas3D canvas, int flags, Component owner) {
		reverseRotate = (flags & OrbitBehavior.REVERSE_ROTATE) != 0;
		reverseZoom = (flags & OrbitBehavior.REVERSE_ZOOM) != 0;
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				lastMouseY = e.getY();
			}
			public void mouseDragged(MouseEvent e) {
				// One pixel turns the camera by 0.01 radian, never over the poles.
				double step = (e.getY() - lastMouseY) * 0.01;
				lastMouseY = e.getY();
				// Mouse events arrive on the AWT thread, while integrateTransforms runs from the
				// game clock.
				synchronized (FollowingCameraBehavior.this) {
					latitude += reverseRotate ? -step : step;
					latitude = Math.max(-Math.PI / 2 + 0.01, Math.min(Math.PI / 2 - 0.01, latitude));
				}
			}
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each notch changes the distance by zoomFactor percent.
				double notches = reverseZoom ? -e.getWheelRotation() : e.getWheelRotation();
				synchronized (FollowingCameraBehavior.this) {
					// Example: zoomFactor 10 and two notches multiply the distance by 1.1² = 1.21.
					// Negative notches shrink it.
					distanceFromCenter *= Math.pow(1 + zoomFactor / 100, notches);
				}
			}
		};
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);
		canvas.addMouseWheelListener(mouse);
	}

	public synchronized void setRotationCenter(Point3d center) {
		// The coordinates are copied, so later changes to the caller's point don't move the
		// camera.
		rotationCenter.set(center);
	}

	public synchronized void updatePlayerYRotation(double yRotation) {
		playerYRotation = yRotation;
	}

	/**
	 * @param latitude angle of the view above (negative) or below the horizontal, in radians.
	 */
	public synchronized void setLatitude(double latitude) {
		this.latitude = latitude;
		// Not clamped like mouse input. The value is also what resetPosition returns to.
		initialLatitude = latitude;
	}

	public synchronized void setDistanceFromCenter(double distance) {
		distanceFromCenter = distance;
		initialDistanceFromCenter = distance;
	}

	/**
	 * @param zoomFactor percent of distance one mouse wheel notch zooms.
	 */
	public synchronized void setZoomFactor(double zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	public synchronized void resetPosition() {
		latitude = initialLatitude;
		distanceFromCenter = initialDistanceFromCenter;
	}

	/**
	 * Puts the view behind the player, distanceFromCenter away from the rotation center, and
	 * writes it to the view platform. The player walks towards -z when its y rotation is 0.
	 */
	public synchronized void integrateTransforms() {
		// Example: y rotation 0, latitude 0 and distance 5 put the eye at center + (0, 0, 5),
		// behind a player walking towards -z. A negative latitude raises the eye.
		Point3d eye = new Point3d(
				rotationCenter.x + distanceFromCenter * Math.sin(playerYRotation) * Math.cos(latitude),
				rotationCenter.y - distanceFromCenter * Math.sin(latitude),
				rotationCenter.z + distanceFromCenter * Math.cos(playerYRotation) * Math.cos(latitude));
		Transform3D view = new Transform3D();
		view.lookAt(eye, rotationCenter, new Vector3d(0, 1, 0));
		// lookAt builds the world to eye transform, but the view platform needs eye to world.
		view.invert();
		targetTG.setTransform(view);
	}

	public void initialize() {
		// Moved by the game clock through integrateTransforms, not by wake ups.
	}

	public void processStimulus(Enumeration criteria) {
	}
}
