/*
 * Names the three axes; value() maps X, Y, Z to indices 0, 1, 2.
 */
package soltevan.grapher.math;

public enum AxisType {
	X, Y, Z;
	
	int value() {
		if (this == X) {
			return 0;
		}
		if (this == Y) {
			return 1;
		}
		return 2;
	}
}
