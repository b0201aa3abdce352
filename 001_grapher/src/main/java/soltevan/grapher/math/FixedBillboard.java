/*
 * Keeps a label group turned toward the 3D camera, or snapped to one of two fixed headings, and
 * shows or hides it as the view rotates. An AnimationTimer calls processStimulus once per frame.
 * Each call reads the orientation of the shared Axis3D camera and rootGraph, then sets the
 * rotation, transforms, scale and visibility of tg and of the text and line nodes. X and Y axis
 * labels are handled in one branch and every other axis in another, with isFrontSide selecting
 * which of a front/back pair of copies is shown.
 */
package soltevan.grapher.math;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.transform.Rotate;

/**
 * This makes certain label track to a certain key location in the world.
 */
public class FixedBillboard {
	/**
	 * Length below which projectToPlane returns the zero vector, and margin above which a dot
	 * product counts as positive.
	 */
	private static final double EPSILON = 1e-6;
	private final AnimationTimer timer;
	private final AxisType axis;
	private final Group tg;
	private final Node line1, line2, text1, text2;
	private final boolean isFrontSide;
	private final boolean isAxisName;
	private final boolean isAlwaysFaceCamera;

	/**
	 * text2 may be null, but text1, line1 and line2 are dereferenced in the non-X/Y branch
	 * whenever isAlwaysFaceCamera is false.
	 */
	public FixedBillboard(Group tg, AxisType axis, boolean isFrontSide, boolean isAxisName, boolean isAlwaysFaceCamera,Node text1, Node text2, Node line1, Node line2) {
		this.tg = tg;
		this.axis = axis;
		this.isFrontSide = isFrontSide;
		this.isAxisName = isAxisName;
		this.isAlwaysFaceCamera = isAlwaysFaceCamera;
		this.text1 = text1;
		this.text2 = text2;
		this.line1 = line1;
		this.line2 = line2;

		// The timer fires once per rendered frame on the FX application thread, so the label is
		// re-oriented from the current camera pose every frame.
		timer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				processStimulus();
			}
		};
	}

	public void start() {
		// runLater lets any thread call start or stop while the timer itself is only touched on
		// the FX thread.
		Platform.runLater(timer::start);
	}

	public void stop() {
		Platform.runLater(timer::stop);
	}

	public void processStimulus() {
		if (tg == null)
			return;

		// Compute the view direction in world coords
		Point3D viewPosition = Axis3D.instance.camera.localToScene(0, 0, 0);
		viewPosition = tg.sceneToLocal(tg.sceneToLocal(viewPosition));
		Point3D eyeVec = viewPosition.normalize();
		eyeVec = projectToPlane(eyeVec);
		if (eyeVec == null)
			return; 

		// Project the vector to the XZ plane

		eyeVec = projectToPlane(Rotate.Z_AXIS);
		if (eyeVec == null)
			return; 

		// The sign comes from whether the cross product points along +Y; for eyeVec (1,0,0),
		// (1,0,0)x(0,0,1) = (0,-1,0), so the sign is -1.
		Point3D vector = eyeVec.crossProduct(Rotate.Z_AXIS);
		double sign = (vector.dotProduct(Rotate.Y_AXIS) > 0) ? 1.0 : -1;
		double dot = eyeVec.dotProduct(Rotate.Z_AXIS);
		// Clamping keeps acos from returning NaN when rounding pushes the dot product slightly
		// past ±1.
		if (dot > 1.0)
			dot = 1.0;
		else if (dot < -1.0)
			dot = -1;
		double angle = sign * Math.acos(dot);

		// In fixed mode only two headings exist; e.g. angle -π/2 has magnitude not above π/2 and
		// snaps to 0.
		if (!isAlwaysFaceCamera) {
			if (Math.abs(angle) > Math.PI / 2)
				angle = Math.PI;
			else
				angle = 0.0;
		}
		tg.setRotationAxis(Rotate.Y_AXIS);
		tg.setRotate(-angle);

		// viewX is true when the scene point (1,0,0) expressed in rootGraph's local space has a
		// negative X; viewY is the same test on scene (0,-1,0) against Y.
		boolean viewX = Axis3D.instance.rootGraph.sceneToLocal(Rotate.X_AXIS).normalize().dotProduct(Rotate.X_AXIS) < 0;
		boolean viewY = Axis3D.instance.rootGraph.sceneToLocal(Rotate.Y_AXIS.multiply(-1)).normalize().dotProduct(Rotate.Y_AXIS) < 0;
		if (axis == AxisType.X || axis == AxisType.Y) {
			Point3D z = Axis3D.instance.rootGraph.sceneToLocal(Rotate.Z_AXIS).normalize();
			// Flat means more than 0.6 of the normalized local Z image lies along Z; the
			// transforms list is cleared every frame so the -90° tilt never accumulates.
			boolean isFlat = Math.abs(z.getZ()) > 0.6;
			tg.getTransforms().clear();
			if (isFlat) {
				tg.getTransforms().addAll(new Rotate(-90, Rotate.X_AXIS));
			}
			boolean isLookingFromBelow = z.getZ() < 0;
			boolean visible;
			boolean flip;
			if (axis == AxisType.X) {
				Point3D u = Axis3D.instance.rootGraph.sceneToLocal(Rotate.Y_AXIS).normalize();
				boolean isFacingPositiveY = u.dotProduct(Rotate.Y_AXIS) > EPSILON;
				// XOR picks one copy of each pair: with isFacingPositiveY true, the front copy
				// gets true ^ false = true and the back copy true ^ true = false.
				visible = isFacingPositiveY ^ !isFrontSide;
				flip = (!isFacingPositiveY) ^ isLookingFromBelow;
			}
			else {
				Point3D u = Axis3D.instance.rootGraph.sceneToLocal(Rotate.X_AXIS).normalize();
				boolean isFacingPositiveX = u.dotProduct(Rotate.X_AXIS) > EPSILON;
				visible = isFacingPositiveX ^ !isFrontSide;
				flip = (!isFacingPositiveX) ^ isLookingFromBelow;
			}
			
			if (isAxisName) {
				// Axis names are mirrored by scaling X and Z to -1 while Y stays 1.
				double s = (flip && isFlat) ? -1 : 1;
				if (axis == AxisType.X && viewY)
					s = -1;
				else if (axis == AxisType.Y && viewX)
					s = -1;
				tg.setScaleX(s);
				tg.setScaleY(1);
				tg.setScaleZ(s);
			}
			
			// Axis names in this branch stay visible regardless of side.
			tg.setVisible(visible || isAxisName);
			
			
		}
		else {
			Point3D u = Axis3D.instance.rootGraph.sceneToLocal(new Point3D(1,1,0)).normalize();
			Point3D x = Axis3D.instance.rootGraph.sceneToLocal(Rotate.X_AXIS).normalize();
			// A dot product above 0.5 means the local image of the (1,1,0) diagonal lies within
			// 60° of that diagonal.
			boolean frontView = u.dotProduct(new Point3D(1, 1, 0).normalize()) > 0.5;
			double xDot = x.dotProduct(Rotate.X_AXIS);
			boolean lookingFromSides;
			if (frontView) {
				lookingFromSides = xDot > 0.9 || xDot < -0.8;
			} else {
				lookingFromSides = xDot > 0.5 || xDot < -0.8;
			}
			boolean visible = frontView ^ !isFrontSide;
			// For axis names, or in RIGHT view mode, only the back-side copy is shown.
			if (isAxisName || Axis3D.instance.viewMode == Axis3D.ViewMode.RIGHT)
				visible = !isFrontSide;
			tg.setVisible(visible);

			tg.getTransforms().clear();
			if (!isAlwaysFaceCamera) {
				boolean isText1;
				double angle1;
				if (isFrontSide) {
					isText1 = true;
					if (lookingFromSides)
						angle1 = -90;
					else
						angle1 = 0;
				} else {
					// The back copy picks text1 or text2 from viewX when seen from the sides and
					// from viewY otherwise.
					if (lookingFromSides) {
						angle1 = 90;
						isText1 = viewX;
					}
					else {
						angle1 = 0;
						isText1 = !viewY;
					}
				}

				tg.getTransforms().addAll(new Rotate(angle1, 0, 0, 0, Rotate.Y_AXIS));
				text1.setVisible(isText1);
				if (text2 != null)
					text2.setVisible(!isText1);
				line1.setVisible(isFrontSide);
				line2.setVisible(!isFrontSide);
			}
		}

	}

	/**
	 * Removes the Y component and normalizes; e.g. (0.6,0.8,0) gives dis 0.8, then (0.6,0,0),
	 * length 0.6, result (1,0,0). A vector along Y becomes zero length and yields (0,0,0).
	 */
	private Point3D projectToPlane(Point3D projVec) {
		double dis = Rotate.Y_AXIS.dotProduct(projVec);
		projVec = new Point3D(projVec.getX() - Rotate.Y_AXIS.getX() * dis, 
				projVec.getY() - Rotate.Y_AXIS.getY() * dis,
				projVec.getZ() - Rotate.Y_AXIS.getZ() * dis);
		double length = projVec.magnitude();
		if (length < EPSILON)
			return new Point3D(0, 0, 0);
		else
			return projVec.multiply(1 / length);
	}
}
