/*
 * A 3×3 float matrix that, unlike the 4×4 type, multiplies vectors as columns on the right, so
 * each result component is a row of m dotted with the vector. It adds an axis-angle constructor
 * and an in-place product that makes this matrix this times b.
 */
package com.siemens.semv.math;

public class TMatrix3x3 extends TMatrixBase {

	public TMatrix3x3() {
		super(3);
	}

	public TMatrix3x3(final float[][] m) {
		super(m);
	}

	@Override
	public TMatrix3x3 clone() {
		return new TMatrix3x3(m);
	}

	public TMatrix3x3(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
		super(3);
		m[0][0] = m00;
		m[0][1] = m01;
		m[0][2] = m02;

		m[1][0] = m10;
		m[1][1] = m11;
		m[1][2] = m12;

		m[2][0] = m20;
		m[2][1] = m21;
		m[2][2] = m22;
	}

	public static TMatrix3x3 identity() {
		TMatrix3x3 M = new TMatrix3x3();
		M.makeIdentity();
		return M;
	}

	public TMatrix3x3 multiply(TMatrix3x3 b) {
		// The copy is needed because this matrix is also the destination; it also stands for b when
		// b is this matrix.
		final TMatrix3x3 a = clone();
		multiply(m, a.m, (b == this ? a : b).m);
		return this;
	}

	public TVec3d multiply(TVec3d v) {

		float x = v.x;
		float y = v.y;
		float z = v.z;

		float vx = (x * m[0][0] + y * m[0][1] + z * m[0][2]);
		float vy = (x * m[1][0] + y * m[1][1] + z * m[1][2]);
		float vz = (x * m[2][0] + y * m[2][1] + z * m[2][2]);

		return new TVec3d(vx, vy, vz);
	}

	/**
	 * Fills m with axis-angle terms, taking angle in radians; d must be unit length for the result
	 * to be a rotation. At angle 0, sin and csv are both 0, so every off-diagonal term is 0 and
	 * every diagonal term is 1, giving the identity.
	 */
	public static TMatrix3x3 rotation(TVec3d d, float angle) {

		float sinv2 = (float) Math.sin(angle);
		float cosv2 = (float) Math.cos(angle);

		float csv = 1.0f - cosv2;

		TMatrix3x3 m = TMatrix3x3.identity();

		m.m[0][0] = d.x * csv * d.x + cosv2;
		m.m[1][0] = d.x * csv * d.y - d.z * sinv2;
		m.m[2][0] = d.x * csv * d.z + d.y * sinv2;

		m.m[0][1] = d.y * csv * d.x + d.z * sinv2;
		m.m[1][1] = d.y * csv * d.y + cosv2;
		m.m[2][1] = d.y * csv * d.z - d.x * sinv2;

		m.m[0][2] = d.z * csv * d.x - d.y * sinv2;
		m.m[1][2] = d.z * csv * d.y + d.x * sinv2;
		m.m[2][2] = d.z * csv * d.z + cosv2;
		return m;	
	}

}
