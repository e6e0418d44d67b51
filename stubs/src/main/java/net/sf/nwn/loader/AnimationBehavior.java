/*
 * Stand-in for the NWN model loader library (net.sf.nwn.loader, not served by any registry):
 * only the members the game uses.
 */
package net.sf.nwn.loader;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Behavior;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Plays the model's named animations: every frame the key frames of the current animation are
 * interpolated onto the transform groups of the nodes they move.
 */
public class AnimationBehavior extends Behavior {

    /** Key frames of one node in one animation. */
    static class Track {
        double[] positionTimes = new double[0];
        Vector3d[] positions;
        double[] orientationTimes = new double[0];
        Quat4d[] orientations;
    }

    /** One "newanim" block: its length in seconds and the tracks per node. */
    static class Animation {
        double length;
        Map tracks = new HashMap(); // TransformGroup -> Track
    }

    private final WakeupOnElapsedFrames everyFrame = new WakeupOnElapsedFrames(0);
    private final Map animations = new LinkedHashMap(); // name -> Animation
    /** Nodes rest unrotated at their positions; animations move them from there. */
    private static final Quat4d REST_ORIENTATION = new Quat4d(0, 0, 0, 1);
    private final Map restPositions = new HashMap(); // TransformGroup -> Vector3d

    private Animation current;
    private boolean loop;
    private double time;
    private float timeScale = 1f;
    private long lastFrameNanos;

    /** Adds a node of the model, placed at its rest position. */
    void addNode(TransformGroup group, Vector3d position) {
        restPositions.put(group, position);
        setTransform(group, position, REST_ORIENTATION);
    }

    void addAnimation(String name, Animation animation) {
        animations.put(name, animation);
    }

    /** Seconds of real time per second of animation: below 1 the animation plays faster. */
    public synchronized void setAnimationTimeScale(float scale) {
        timeScale = scale;
    }

    /** Starts the named animation from its beginning; an unknown or null name is ignored. */
    public synchronized void playAnimation(String name, boolean loop) {
        Animation next = name == null ? null : (Animation) animations.get(name);
        if (next == null) {
            return;
        }
        if (current != null) {
            for (Iterator it = current.tracks.keySet().iterator(); it.hasNext();) {
                TransformGroup group = (TransformGroup) it.next();
                setTransform(group, (Vector3d) restPositions.get(group), REST_ORIENTATION);
            }
        }
        current = next;
        this.loop = loop;
        time = 0;
    }

    public Set getAllAnimationNames() {
        return animations.keySet();
    }

    public void initialize() {
        lastFrameNanos = System.nanoTime();
        wakeupOn(everyFrame);
    }

    public void processStimulus(Enumeration criteria) {
        long now = System.nanoTime();
        synchronized (this) {
            if (current != null && timeScale > 0) {
                time += (now - lastFrameNanos) / 1e9 / timeScale;
                if (time > current.length) {
                    time = loop && current.length > 0 ? time % current.length : current.length;
                }
                for (Iterator it = current.tracks.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    TransformGroup group = (TransformGroup) entry.getKey();
                    Track track = (Track) entry.getValue();
                    Vector3d position = (Vector3d) restPositions.get(group);
                    Quat4d orientation = REST_ORIENTATION;
                    int i = keyBefore(track.positionTimes, time);
                    if (i >= 0) {
                        position = new Vector3d();
                        int j = Math.min(i + 1, track.positionTimes.length - 1);
                        position.interpolate(track.positions[i], track.positions[j],
                                fraction(track.positionTimes, i, j, time));
                    }
                    i = keyBefore(track.orientationTimes, time);
                    if (i >= 0) {
                        orientation = new Quat4d();
                        int j = Math.min(i + 1, track.orientationTimes.length - 1);
                        orientation.interpolate(track.orientations[i], track.orientations[j],
                                fraction(track.orientationTimes, i, j, time));
                    }
                    setTransform(group, position, orientation);
                }
            }
        }
        lastFrameNanos = now;
        wakeupOn(everyFrame);
    }

    private static int keyBefore(double[] times, double t) {
        int i = times.length - 1;
        while (i > 0 && times[i] > t) {
            i--;
        }
        return i;
    }

    private static double fraction(double[] times, int i, int j, double t) {
        return j == i ? 0 : Math.max(0, Math.min(1, (t - times[i]) / (times[j] - times[i])));
    }

    private static void setTransform(TransformGroup group, Vector3d position, Quat4d orientation) {
        group.setTransform(new Transform3D(orientation, position, 1));
    }
}
