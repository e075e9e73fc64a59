/*
 * Holds the N×N float array shared by the 4×4 and 3×3 matrix types and supplies their common
 * operations: identity, translation and scale, matrix products, and inversion. The array reference
 * is final but its contents are public and most operations change them in place, so callers that
 * need the original must clone first, as the static inverse does.
 */
package com.siemens.semv.math;

public abstract class TMatrixBase {

	public final float[][] m;
	public final int N;

	public TMatrixBase(int N) {
		this.N = N;

		m = new float[N][N];

		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < m.length; j++) {
				m[i][j] = 0;
			}
		}
	}

	/**
	 * Copies element by element, so the new matrix shares no rows with the source; N comes from
	 * the row count, and each row needs at least N entries.
	 */
	public TMatrixBase(final float[][] m) {
		N = m.length;

		this.m = new float[N][N];

		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				this.m[i][j] = m[i][j];
			}
		}
	}

	@Override
	public abstract Object clone();

	public void makeIdentity() {

		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				m[i][j] = 0;
			}
		}

		for (int i = 0; i < N; i++) {
			m[i][i] = 1;
		}
	}

	public TMatrixBase translate(float x, float y, float z) {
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

	public TMatrixBase scale(float x, float y, float z) {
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
	 * c receives a·b row by row at index i*N + j and needs at least N*N entries; N is taken from
	 * a.
	 */
	public static void multiply(float[] c, float[][] a, float[][] b) {

		final int N = a.length;

		for (int i = 0; i < N * N; i++) {
			c[i] = 0;
		}

		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				for (int k = 0; k < N; k++) {
					c[i * N + j] += a[i][k] * b[k][j];
				}
			}
		}
	}

	/**
	 * c is zeroed before the sums, so it must not share rows with a or b, or an operand would be
	 * cleared before it is read.
	 */
	public static void multiply(float[][] c, float[][] a, float[][] b) {

		final int N = a.length;

		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				c[i][j] = 0;
			}
		}

		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				for (int k = 0; k < N; k++) {
					c[i][j] += a[i][k] * b[k][j];
				}
			}
		}
	}

	public static TMatrixBase inverse(TMatrixBase tm) {
		TMatrixBase m = (TMatrixBase) tm.clone();
		m.inverse();
		return m;
	}

	// In-place inversion via LU decomposition with partial pivoting (1-based work arrays).
	public TMatrixBase inverse() {

		int i, j, k;

		int[] idx = new int[N + 1];

		float[][] lu = new float[N + 1][N + 1];

		float[] col = new float[N + 1];

		float[][] y = new float[N + 1][N + 1];

		for (i = 0; i < N; i++) {
			for (j = 0; j < N; j++) {
				lu[i + 1][j + 1] = m[i][j];
			}
		}

		float[] maxvv = new float[N + 1];

		// Stores the reciprocal of each row's largest magnitude, so pivots are compared relative
		// to their row's scale; a row with every entry below FLT_EPSILON gets infinity.
		for (i = 1; i <= N; i++) {
			float max = 0;
			for (j = 1; j <= N; j++) {
				float absval = Math.abs(lu[i][j]);
				max = absval > max ? absval : max;
			}
			if (max < TConst.FLT_EPSILON) {
				maxvv[i] = Float.POSITIVE_INFINITY;
			} else {
				max = 1.0f / max;
				maxvv[i] = max;
			}
		}

		int imax = 0;
		for (j = 1; j <= N; j++) {

			for (i = 1; i < j; i++) {
				float sum = lu[i][j];
				for (k = 1; k < i; k++) {
					sum -= lu[i][k] * lu[k][j];
				}
				lu[i][j] = sum;
			}
			float max = 0;

			for (i = j; i <= N; i++) {
				float sum = lu[i][j];
				for (k = 1; k < j; k++) {
					sum -= lu[i][k] * lu[k][j];
				}
				lu[i][j] = sum;

				float absval = Math.abs(sum);
				absval *= maxvv[i];
				if (absval >= max) {
					max = absval;
					imax = i;
				}
			}
			if (j != imax) {
				for (k = 1; k <= N; k++) {
					float absval = lu[imax][k];
					lu[imax][k] = lu[j][k];
					lu[j][k] = absval;
				}
				maxvv[imax] = maxvv[j];
			}

			idx[j] = imax;
			// A zero pivot is replaced by FLT_EPSILON so the divisions below go on; a singular
			// matrix then yields very large values rather than an error.
			if (0.0 == lu[j][j]) {
				lu[j][j] = TConst.FLT_EPSILON;
			}

			if (j != N) {
				float dum = 1.0f / lu[j][j];
				for (i = j + 1; i <= N; i++) {
					lu[i][j] *= dum;
				}
			}
		}

		// Solves L·U·x = e_j for each unit column. The row swaps in idx are applied during forward
		// substitution, and ii skips the leading zeros of the right-hand side; back substitution
		// then divides by U's diagonal. Each solution becomes column j of the inverse, so diag(2,
		// 4) gives the columns (0.5, 0) and (0, 0.25).
		for (j = 1; j <= N; j++) {
			for (i = 0; i < (N + 1); i++) {
				col[i] = 0;
			}
			col[j] = 1;

			int ii = 0;
			for (i = 1; i <= N; i++) {
				int ll = idx[i];
				float sum = col[ll];
				col[ll] = col[i];
				if (ii != 0) {
					for (k = ii; k <= i - 1; k++) {
						sum -= lu[i][k] * col[k];
					}
				} else if (!(sum == 0.0)) {
					ii = i;
				}
				col[i] = sum;
			}
			for (i = N; i >= 1; i--) {
				float sum = col[i];
				for (k = i + 1; k <= N; k++) {
					sum -= lu[i][k] * col[k];
				}
				col[i] = sum / lu[i][i];
			}
			for (k = 1; k <= N; k++) {
				y[k][j] = col[k];
			}
		}

		for (i = 0; i < N; i++) {
			for (j = 0; j < N; j++) {
				m[i][j] = y[i + 1][j + 1];
			}
		}
		return this;

	}

	@Override
	public String toString() {
		// Lists the elements row by row, each preceded by a space, with nothing between rows; the
		// 2×2 identity gives " 1.0 0.0 0.0 1.0".
		String val = "";
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++) {
				val += " " + m[i][j];
			}
		}
		return val;
	}

}
