/*
 * Transforms a point by a 4×4 matrix as a row vector with fourth component 1, ignoring this
 * object's own w. It returns a new point divided by the resulting w.
 */
package com.siemens.semv.math;

public class TPos4d {

	public float x;
	public float y;
	public float z;
	public float w;

	public TPos4d(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}


	public TPos4d multiply(TMatrix m) {

		float[][] A = m.m;
		float[] b = new float[] { x, y, z, 1 };

		float[] w = new float[4];

		w[3] = (b[0] * A[0][3] + b[1] * A[1][3] + b[2] * A[2][3] + b[3] * A[3][3]);
		float invwd = Math.abs(w[3]) < TConst.FLT_EPSILON ? 1 : 1.0f / w[3];

		w[0] = (b[0] * A[0][0] + b[1] * A[1][0] + b[2] * A[2][0] + b[3] * A[3][0]) * invwd;
		w[1] = (b[0] * A[0][1] + b[1] * A[1][1] + b[2] * A[2][1] + b[3] * A[3][1]) * invwd;
		w[2] = (b[0] * A[0][2] + b[1] * A[1][2] + b[2] * A[2][2] + b[3] * A[3][2]) * invwd;
		// After the division this is 1, unless w was smaller in size than FLT_EPSILON, when the
		// raw w is kept.
		w[3] = (b[0] * A[0][3] + b[1] * A[1][3] + b[2] * A[2][3] + b[3] * A[3][3]) * invwd;

		return new TPos4d(w[0], w[1], w[2], w[3]);
	}

}
