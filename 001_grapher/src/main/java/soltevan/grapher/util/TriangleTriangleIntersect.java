package soltevan.grapher.util;

import javafx.geometry.Point3D;

public class TriangleTriangleIntersect {
	/**
	 * Ray/triangle test using barycentric coordinates u and v. Returns the ray parameter t, or -1
	 * when the ray is parallel to the plane or misses the triangle. A hit behind the origin also
	 * returns a negative t.
	 */
	private static double intersectTriRay(Point3D orig, Point3D dir, Point3D v0, Point3D v1, Point3D v2) {

		Point3D e1 = v1.subtract(v0);
		Point3D e2 = v2.subtract(v0);

		Point3D pVec = dir.crossProduct(e2);
		double det = e1.dotProduct(pVec);

		// A near-zero determinant means the ray lies in or parallel to the triangle plane, so
		// edge-on overlaps are not found here.
		if (det < 1e-8 && det > -1e-8) {
			return -1;
		}

		double inv_det = 1 / det;
		Point3D tVec = orig.subtract(v0);
		double u = tVec.dotProduct(pVec) * inv_det;

		if (u < 0 || u > 1) {
			return -1;
		}

		Point3D qVec = tVec.crossProduct(e1);
		double v = dir.dotProduct(qVec) * inv_det;
		if (v < 0 || (u + v) > 1) {
			return -1;
		}

		// t is measured in units of dir, so t = 0.5 is halfway along dir.
		return e2.dotProduct(qVec) * inv_det;
	}

	private static Point3D findTriSegmentIntersection(Point3D segmentP1, Point3D segmentP2, Point3D v0, Point3D v1, Point3D v2) {

		Point3D dir = segmentP2.subtract(segmentP1);

		double d = intersectTriRay(segmentP1, dir, v0, v1, v2);

		// Because dir is the whole segment, t in [0, 1] keeps the hit between the two endpoints.
		if (d < 0 || d> 1) {
			return null;
		} else {
			return dir.multiply(d).add(segmentP1);
		}
	}

	/**
	 * Returns two points of the intersection segment. Either point may be null when fewer than two
	 * distinct points were found, and the caller must check.
	 */
	public static Point3D[] findTriTriIntersectionLine(Point3D[] triangle1, Point3D[] triangle2) {
		Point3D[] result = new Point3D[2];
		
		/**
		 * Line segments of triangle1 intersect with triangle2
		 */
		edgeTriangleIntersection(triangle1, triangle2, result);
		
		/**
		 * Line segments of triangle2 intersect with triangle1
		 */
		if (result[1] == null) {
			// Edges of either triangle can give the segment ends, so the roles are swapped when
			// one pass finds fewer than two points.
			edgeTriangleIntersection(triangle2, triangle1, result);
		}
		
		/**
		 * Vertices of triangle1 lying in triangle2
		 */
		if (result[1] == null) {
			for (int i = 0; i < 3; i++) {
				Point3D p = triangle1[i];
				if (pointInTriangle(triangle2, p)) {
					addIntersectionToResult(result, p);
				}
			}
			
			/**
			 * Vertices of triangle2 lying in triangle1
			 */
			if (result[1] == null) {
				for (int i = 0; i < 3; i++) {
					Point3D p = triangle2[i];
					if (pointInTriangle(triangle1, p)) {
						addIntersectionToResult(result, p);
					}
				}
			}
		}
		
		return result;
	}
	
	private static void edgeTriangleIntersection(Point3D[] triangle1, Point3D[] triangle2, Point3D[] result) {
		for (int i = 0; i < 3; i++) {
			Point3D lineP1 = triangle1[i];
			Point3D lineP2 = triangle1[(i + 1) % 3];

			if (result[1] == null) {
				addIntersectionToResult(result, findTriSegmentIntersection(
						lineP1, lineP2, triangle2[0], triangle2[1], triangle2[2]));
			}
		}
	}

	/**
	 * Fills result[0] first. A point within 1e-4 of result[0] is treated as a duplicate and
	 * ignored. Once result[1] is set, any later point overwrites it.
	 */
	private static void addIntersectionToResult(Point3D[] result, Point3D intersection) {
		if (intersection != null) {
			if (result[0] == null) {
				result[0] = intersection;
			} else if (result[0].distance(intersection) > .0001d) {
				result[1] = intersection;
			}
		}
	}

	/**
	 * Counts P as inside when it is on the inner side of all three edges (edges included) and
	 * within about 1e-3 of the plane.
	 */
	private static boolean pointInTriangle(Point3D[] TriangleVectors, Point3D P) {
		Point3D A = TriangleVectors[0];
		Point3D B = TriangleVectors[1];
		Point3D C = TriangleVectors[2];

		/**
		 * Test if the point is inside the triangle's edges and in the same plane as the triangle
		 */
		if (SameSide(P, A, B, C) && SameSide(P, B, A, C) && SameSide(P, C, A, B)) {
			Point3D BA = A.subtract(B);
			Point3D CA = A.subtract(C);
			Point3D vc1 = BA.crossProduct(CA).normalize();
			// Normalizing a zero vector gives zero, so a P equal to A always passes the plane
			// test.
			Point3D PA = A.subtract(P).normalize();

			// A triangle without area, as clipping leaves at the axis range, has no plane and holds
			// no point.
			if (!vc1.equals(Point3D.ZERO) && Math.abs(PA.dotProduct(vc1)) <= 1e-3f) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determines if two points are on the same side of a line segement
	 * 
	 */
	private static boolean SameSide(Point3D p1, Point3D p2, Point3D A, Point3D B) {
		Point3D AB = B.subtract(A);
		Point3D Ap1 = p1.subtract(A);
		Point3D Ap2 = p2.subtract(A);

		Point3D cp1 = AB.crossProduct(Ap1);
		Point3D cp2 = AB.crossProduct(Ap2);

		// Zero counts as the same side, so points lying on the line are accepted.
		if (cp1.dotProduct(cp2) >= 0) {
			return true;
		} else {
			return false;
		}
	}

}
