package org.talsalix.first3d.utils.intersections;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Exact ray / geometry intersections, done after a coarse bounds pick.
 */
public class IntersectionUtils {
	private static final double EDGE_MARGIN = 1e-6;

	/**
	 * Intersects a ray given in virtual world coordinates with the triangles of a geometry.
	 * @param origin start of the ray.
	 * @param direction direction of the ray.
	 * @param length longest distance from the origin a hit may have, 0 to end the ray at
	 * origin + direction.
	 * @param geometry a TriangleArray, as the model loader makes; other geometries are never hit.
	 * @param localToVworld transform from the geometry's coordinates to the virtual world.
	 * @param point receives the nearest hit, in virtual world coordinates; untouched on a miss.
	 * @param intersectOnly true to stop at the first hit without writing the point.
	 * @return true if the ray hits the geometry.
	 */
	public boolean rayUnknownGeometry(Point3d origin, Vector3d direction, float length, GeometryArray geometry,
			Transform3D localToVworld, Point3d point, boolean intersectOnly) {
		// Any other geometry class counts as a miss.
		if (!(geometry instanceof TriangleArray)) {
			return false;
		}
		// The ray is taken into the geometry's own coordinates.
		Transform3D vworldToLocal = new Transform3D(localToVworld);
		vworldToLocal.invert();
		Point3d localOrigin = new Point3d(origin);
		vworldToLocal.transform(localOrigin);
		Vector3d localDirection = new Vector3d(direction);
		// Transforming a Vector3d applies no translation, only rotation and scale.
		vworldToLocal.transform(localDirection);
		// The ray parameter is the same in both spaces; the limit is expressed in it.
		double maxT = length > 0 ? length / direction.length() : 1;

		int count = geometry.getVertexCount();
		Point3d a = new Point3d(), b = new Point3d(), c = new Point3d();
		double nearest = Double.POSITIVE_INFINITY;
		// Trailing vertices that don't make a whole triangle are skipped.
		for (int i = 0; i + 2 < count; i += 3) {
			geometry.getCoordinate(i, a);
			geometry.getCoordinate(i + 1, b);
			geometry.getCoordinate(i + 2, c);
			double t = rayTriangle(localOrigin, localDirection, a, b, c);
			// A miss returns -1, and t < 0 would lie behind the origin, so both fail t >= 0.
			if (t >= 0 && t <= maxT && t < nearest) {
				if (intersectOnly) {
					return true;
				}
				nearest = t;
			}
		}
		if (nearest == Double.POSITIVE_INFINITY) {
			return false;
		}
		// The hit is rebuilt in local coordinates, then taken back to the virtual world.
		point.scaleAdd(nearest, localDirection, localOrigin);
		localToVworld.transform(point);
		return true;
	}

	/**
	 * Möller-Trumbore test. A ray through an edge shared by two triangles must hit one of them,
	 * so the barycentric bounds get a rounding margin.
	 * @return the ray parameter of the hit, or -1 when the ray misses the triangle.
	 */
	private static double rayTriangle(Point3d origin, Vector3d direction, Point3d a, Point3d b, Point3d c) {
		Vector3d edge1 = new Vector3d(), edge2 = new Vector3d(), p = new Vector3d(), s = new Vector3d(), q = new Vector3d();
		edge1.sub(b, a);
		edge2.sub(c, a);
		p.cross(direction, edge2);
		double det = edge1.dot(p);
		// A near zero determinant means the ray runs parallel to the triangle's plane.
		if (Math.abs(det) < 1e-12) {
			return -1;
		}
		s.sub(origin, a);
		double u = s.dot(p) / det;
		if (u < -EDGE_MARGIN || u > 1 + EDGE_MARGIN) {
			return -1;
		}
		q.cross(s, edge1);
		double v = direction.dot(q) / det;
		if (v < -EDGE_MARGIN || u + v > 1 + EDGE_MARGIN) {
			return -1;
		}
		// May be negative when the triangle lies behind the origin; the caller filters it.
		return edge2.dot(q) / det;
	}
}
