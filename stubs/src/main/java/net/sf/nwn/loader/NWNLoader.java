/*
 * Stand-in for the NWN model loader library (net.sf.nwn.loader, not served by any registry):
 * only the members the game uses. It reads the plain ASCII .mdl subset of the game's
 * placeholder models:
 *
 *   newmodel NAME / beginmodelgeom NAME
 *   node dummy|trimesh NODE ... endnode   with parent, position x y z,
 *       diffuse r g b, alpha a, render 0|1,
 *       verts N (N lines x y z), faces M (M lines a b c ..., only the first three indices used)
 *   endmodelgeom NAME
 *   newanim ANIM NAME ... doneanim ANIM NAME   with length seconds and
 *       node TYPE NODE ... endnode holding positionkey K (K lines t x y z) and
 *       orientationkey K (K lines t ax ay az angle)
 *   donemodel NAME
 *
 * Other lines are skipped.
 */
package net.sf.nwn.loader;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.SceneBase;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Loads a model into a Scene: a BranchGroup with one TransformGroup per node (Shape3D for the
 * meshes) and an AnimationBehavior, also available as the named object "AnimationBehavior".
 */
public class NWNLoader {

    public Scene load(URL url) throws FileNotFoundException {
        if (url == null) {
            throw new FileNotFoundException("no model file");
        }
        List lines = new ArrayList();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "US-ASCII"))) {
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    lines.add(line.split("\\s+"));
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new ParsingErrorException(url + ": " + e.getMessage());
        }
        try {
            return parse(lines);
        } catch (RuntimeException e) {
            throw new IncorrectFormatException(url + ": bad model line: " + e);
        }
    }

    private Scene parse(List lines) {
        BranchGroup root = new BranchGroup();
        AnimationBehavior animationBehavior = new AnimationBehavior();
        Map groups = new HashMap(); // node name -> TransformGroup
        for (int i = 0; i < lines.size(); i++) {
            String[] t = (String[]) lines.get(i);
            if (t[0].equals("node") && t.length > 2) {
                i = parseNode(lines, i, t[1], t[2], root, groups, animationBehavior);
            } else if (t[0].equals("newanim") && t.length > 1) {
                i = parseAnimation(lines, i, t[1], groups, animationBehavior);
            }
        }
        animationBehavior.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
        root.addChild(animationBehavior);
        SceneBase scene = new SceneBase();
        scene.setSceneGroup(root);
        scene.addNamedObject("AnimationBehavior", animationBehavior);
        return scene;
    }

    private int parseNode(List lines, int i, String type, String name, BranchGroup root, Map groups,
            AnimationBehavior animationBehavior) {
        String parent = "NULL";
        Vector3d position = new Vector3d();
        Color3f diffuse = new Color3f(0.8f, 0.8f, 0.8f);
        float alpha = 1;
        boolean render = true;
        Point3f[] verts = new Point3f[0];
        int[] faces = new int[0];
        for (i++; !first(lines, i).equals("endnode"); i++) {
            String[] t = (String[]) lines.get(i);
            if (t[0].equals("parent")) {
                parent = t[1];
            } else if (t[0].equals("position")) {
                position = new Vector3d(d(t, 1), d(t, 2), d(t, 3));
            } else if (t[0].equals("diffuse")) {
                diffuse = new Color3f((float) d(t, 1), (float) d(t, 2), (float) d(t, 3));
            } else if (t[0].equals("alpha")) {
                alpha = (float) d(t, 1);
            } else if (t[0].equals("render")) {
                render = !t[1].equals("0");
            } else if (t[0].equals("verts")) {
                verts = new Point3f[Integer.parseInt(t[1])];
                for (int v = 0; v < verts.length; v++) {
                    String[] p = (String[]) lines.get(++i);
                    verts[v] = new Point3f((float) d(p, 0), (float) d(p, 1), (float) d(p, 2));
                }
            } else if (t[0].equals("faces")) {
                faces = new int[3 * Integer.parseInt(t[1])];
                for (int f = 0; f < faces.length; f += 3) {
                    String[] p = (String[]) lines.get(++i);
                    for (int k = 0; k < 3; k++) {
                        faces[f + k] = Integer.parseInt(p[k]);
                    }
                }
            }
        }
        TransformGroup group = new TransformGroup();
        group.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        animationBehavior.addNode(group, position);
        TransformGroup parentGroup = (TransformGroup) groups.get(parent);
        if (parentGroup != null) {
            parentGroup.addChild(group);
        } else {
            root.addChild(group);
        }
        groups.put(name, group);
        if (type.equals("trimesh") && faces.length > 0) {
            Shape3D shape = new Shape3D();
            shape.setGeometry(triangles(verts, faces));
            shape.setAppearance(appearance(diffuse, alpha, render));
            group.addChild(shape);
        }
        return i;
    }

    private int parseAnimation(List lines, int i, String name, Map groups,
            AnimationBehavior animationBehavior) {
        AnimationBehavior.Animation animation = new AnimationBehavior.Animation();
        AnimationBehavior.Track track = null;
        for (i++; !first(lines, i).equals("doneanim"); i++) {
            String[] t = (String[]) lines.get(i);
            if (t[0].equals("length")) {
                animation.length = d(t, 1);
            } else if (t[0].equals("node") && t.length > 2 && groups.containsKey(t[2])) {
                track = new AnimationBehavior.Track();
                animation.tracks.put(groups.get(t[2]), track);
            } else if (t[0].equals("positionkey") && track != null) {
                int n = Integer.parseInt(t[1]);
                track.positionTimes = new double[n];
                track.positions = new Vector3d[n];
                for (int k = 0; k < n; k++) {
                    String[] p = (String[]) lines.get(++i);
                    track.positionTimes[k] = d(p, 0);
                    track.positions[k] = new Vector3d(d(p, 1), d(p, 2), d(p, 3));
                }
            } else if (t[0].equals("orientationkey") && track != null) {
                int n = Integer.parseInt(t[1]);
                track.orientationTimes = new double[n];
                track.orientations = new Quat4d[n];
                for (int k = 0; k < n; k++) {
                    String[] p = (String[]) lines.get(++i);
                    track.orientationTimes[k] = d(p, 0);
                    track.orientations[k] = quat(p, 1);
                }
            }
        }
        animationBehavior.addAnimation(name, animation);
        return i;
    }

    /** Flat-shaded triangles, one normal per face. */
    private static GeometryArray triangles(Point3f[] verts, int[] faces) {
        TriangleArray triangles = new TriangleArray(faces.length, GeometryArray.COORDINATES | GeometryArray.NORMALS);
        Vector3f u = new Vector3f(), v = new Vector3f(), normal = new Vector3f();
        for (int f = 0; f < faces.length; f += 3) {
            Point3f a = verts[faces[f]], b = verts[faces[f + 1]], c = verts[faces[f + 2]];
            u.sub(b, a);
            v.sub(c, a);
            normal.cross(u, v);
            if (normal.length() > 0) {
                normal.normalize();
            }
            for (int k = 0; k < 3; k++) {
                triangles.setCoordinate(f + k, verts[faces[f + k]]);
                triangles.setNormal(f + k, normal);
            }
        }
        return triangles;
    }

    private static Appearance appearance(Color3f diffuse, float alpha, boolean visible) {
        Appearance appearance = new Appearance();
        // One texture unit, the mesh's main texture; these models carry no bitmap, so it is empty.
        appearance.setTextureUnitState(new TextureUnitState[1]);
        Color3f ambient = new Color3f(diffuse);
        ambient.scale(0.5f);
        appearance.setMaterial(new Material(ambient, new Color3f(), diffuse, new Color3f(0.1f, 0.1f, 0.1f), 8));
        PolygonAttributes polygons = new PolygonAttributes();
        polygons.setCullFace(PolygonAttributes.CULL_NONE);
        polygons.setBackFaceNormalFlip(true);
        appearance.setPolygonAttributes(polygons);
        if (alpha < 1) {
            appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 1 - alpha));
        }
        if (!visible) {
            RenderingAttributes rendering = new RenderingAttributes();
            rendering.setVisible(false);
            appearance.setRenderingAttributes(rendering);
        }
        return appearance;
    }

    private static String first(List lines, int i) {
        return ((String[]) lines.get(i))[0];
    }

    private static double d(String[] t, int i) {
        return Double.parseDouble(t[i]);
    }

    private static Quat4d quat(String[] t, int i) {
        Quat4d q = new Quat4d();
        q.set(new AxisAngle4d(d(t, i), d(t, i + 1), d(t, i + 2), d(t, i + 3)));
        return q;
    }
}
