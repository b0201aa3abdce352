package soltevan.grapher.math;

import java.util.ArrayList;

import soltevan.calculator.math.MathExpression;

// SKELETON: signatures only, to be written.
class ImplicitGraph {
    static ArrayList<Number[]> plotImplicit2D(MathExpression equation, DrawAttributes drawAttributes, float from0, float to0, float from1, float to1) { throw new UnsupportedOperationException(); }
    static ArrayList<Number[]> plotImplicit3D(MathExpression equation, DrawAttributes drawAttributes, float from0, float to0, float from1, float to1, float from2, float to2) { throw new UnsupportedOperationException(); }
}
