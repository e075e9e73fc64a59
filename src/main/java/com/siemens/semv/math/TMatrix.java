/*
 * A 4×4 float matrix that treats points and vectors as row vectors multiplied on the left, so the
 * translation sits in row 3. The instance translate, scale and matrix multiply change this matrix
 * and return it for chaining, while the static forms taking a matrix clone it first and leave it
 * unchanged. Point and vector products return new objects divided by the homogeneous w.
 */
package com.siemens.semv.math;

public class TMatrix extends TMatrixBase {

	public TMatrix() {
		super(4);
	}

	public TMatrix(final float[][] m) {
		super(m);
	}

	@Override
	public TMatrix clone() {
		return new TMatrix(m);
	}

	public TMatrix(float m00, float m01, float m02, float m03, float m10, float m11, float m12, float m13, float m20, float m21, float m22, float m23, float m30, float m31, float m32, float m33) {
		super(4);
		m[0][0] = m00;
		m[0][1] = m01;
		m[0][2] = m02;
		m[0][3] = m03;

		m[1][0] = m10;
		m[1][1] = m11;
		m[1][2] = m12;
		m[1][3] = m13;

		m[2][0] = m20;
		m[2][1] = m21;
		m[2][2] = m22;
		m[2][3] = m23;

		m[3][0] = m30;
		m[3][1] = m31;
		m[3][2] = m32;
		m[3][3] = m33;
	}

	public static TMatrix identity() {
		TMatrix M = new TMatrix();
		M.makeIdentity();
		return M;
	}

	public static TMatrix translate(TMatrix m, float x, float y, float z) {
		return m.clone().translate(x, y, z);
	}

	@Override
	public TMatrix translate(float x, float y, float z) {
		m[0][0] += m[0][3] * x;
		m[1][0] += m[1][3] * x;
		m[2][0] += m[2][3] * x;
		m[3][0] += m[3][3] * x;

		m[0][1] += m[0][3] * y;
		m[1][1] += m[1][3] * y;
		m[2][1] += m[2][3] * y;
		m[3][1] += m[3][3] * y;

		m[0][2] += m[0][3] * z;
		m[1][2] += m[1][3] * z;
		m[2][2] += m[2][3] * z;
		m[3][2] += m[3][3] * z;

		return this;
	}

	public static TMatrix scale(TMatrix m, float x, float y, float z) {
		return m.clone().scale(x, y, z);
	}

	@Override
	public TMatrix scale(float x, float y, float z) {
		m[0][0] *= x;
		m[0][1] *= y;
		m[0][2] *= z;

		m[1][0] *= x;
		m[1][1] *= y;
		m[1][2] *= z;

		m[2][0] *= x;
		m[2][1] *= y;
		m[2][2] *= z;

		m[3][0] *= x;
		m[3][1] *= y;
		m[3][2] *= z;

		return this;
	}

	/**
	 * dst receives a·b flattened row by row and must hold at least 16 floats.
	 */
	public static void multiply(float[] dst, TMatrix a, TMatrix b) {
		multiply(dst, a.m, b.m);
	}

	public static TMatrix multiply(TMatrix a, TMatrix b) {
		TMatrix dst = new TMatrix();
		multiply(dst.m, a.m, b.m);
		return dst;
	}

	public static void multiply(TMatrix result, TMatrix a, TMatrix b) {
		multiply(result.m, a.m, b.m);
	}

	public TMatrix multiply(TMatrix b) {
		// The copy is needed because this matrix is both an operand and the destination; it also
		// stands for b when b is this matrix.
		final TMatrix a = clone();
		multiply(m, a.m, (b == this ? a : b).m);
		return this;
	}

	public TVec3d multiply(TVec3d v) {

		float x = v.x;
		float y = v.y;
		float z = v.z;

		// The result is the row vector (x, y, z) times the upper 3×3 block, with the translation
		// row weighted by 0. w includes m[3][3], and a w smaller in size than FLT_EPSILON leaves
		// the result undivided.
		float w = x * m[0][3] + y * m[1][3] + z * m[2][3] + m[3][3];
		final float invW = Math.abs(w) < TConst.FLT_EPSILON ? 1 : 1.0f / w;

		float vx = (x * m[0][0] + y * m[1][0] + z * m[2][0] + 0 * m[3][0]) * invW;
		float vy = (x * m[0][1] + y * m[1][1] + z * m[2][1] + 0 * m[3][1]) * invW;
		float vz = (x * m[0][2] + y * m[1][2] + z * m[2][2] + 0 * m[3][2]) * invW;

		return new TVec3d(vx, vy, vz);
	}

	public TPos3d multiply(TPos3d v) {
		float x = v.x;
		float y = v.y;
		float z = v.z;

		// Like the vector form, but the translation row is weighted by 1: with the identity
		// translated by (1, 2, 3), the origin maps to (1, 2, 3) since w stays 1.
		float w = x * m[0][3] + y * m[1][3] + z * m[2][3] + m[3][3];
		final float invW = Math.abs(w) < TConst.FLT_EPSILON ? 1 : 1.0f / w;

		float tx = (x * m[0][0] + y * m[1][0] + z * m[2][0] + 1 * m[3][0]) * invW;
		float ty = (x * m[0][1] + y * m[1][1] + z * m[2][1] + 1 * m[3][1]) * invW;
		float tz = (x * m[0][2] + y * m[1][2] + z * m[2][2] + 1 * m[3][2]) * invW;

		return new TPos3d(tx, ty, tz);
	}

	public static TVec3d multiply(TMatrix M, TVec3d p) {
		return M.multiply(p);
	}

	/**
	 * Argument order does not matter: both static forms compute the row-vector product p times M.
	 */
	public static TVec3d multiply(TVec3d p, TMatrix M) {
		return M.multiply(p);
	}

	public static TPos3d multiply(TMatrix M, TPos3d p) {
		return M.multiply(p);
	}

	public static TPos3d multiply(TPos3d p, TMatrix M) {
		return M.multiply(p);
	}
}
