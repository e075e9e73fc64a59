/*
 * Axis-aligned 3D bounding box held as low and high corners. A new box starts inverted at
 * infinities, so the first accumulate takes the other box's bounds.
 */
package com.siemens.semv.math;

public class TBox {
	public final TVec3d low, high;

	public TBox() {
		low = new TVec3d(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		high = new TVec3d(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
				Float.NEGATIVE_INFINITY);
	}

	public TBox(TBox b) {
		// Clones both corners rather than sharing the source's vectors.
		low = b.low.clone();
		high = b.high.clone();
	}

	public TBox clone() {
		return new TBox(this);
	}

	public void accumulate(TBox b) {
		low.x = Math.min(low.x, b.low.x);
		low.y = Math.min(low.y, b.low.y);
		low.z = Math.min(low.z, b.low.z);
		high.x = Math.max(high.x, b.high.x);
		high.y = Math.max(high.y, b.high.y);
		high.z = Math.max(high.z, b.high.z);
	}

	public TVec3d[] getcorners() {
		TVec3d[] p = new TVec3d[8];

		// Bit 0 of the index picks high x, bit 1 high y and bit 2 high z; index 5 (binary 101) is
		// high x, low y, high z.
		p[0] = new TVec3d(low.x, low.y, low.z);
		p[1] = new TVec3d(high.x, low.y, low.z);
		p[2] = new TVec3d(low.x, high.y, low.z);
		p[3] = new TVec3d(high.x, high.y, low.z);
		p[4] = new TVec3d(low.x, low.y, high.z);
		p[5] = new TVec3d(high.x, low.y, high.z);
		p[6] = new TVec3d(low.x, high.y, high.z);
		p[7] = new TVec3d(high.x, high.y, high.z);

		return p;
	}

	public float getDiagonalLength() {
		TVec3d diag = TVec3d.minus(this.high, this.low);
		return diag.length();
	}

	public static TBox expand(TBox b, float f) {
		TBox n = b.clone();
		n.expand(f);
		return n;
	}

	public TBox expand(float f) {
		// Each axis grows by f times its extent, half on each side; with f = 0.2 and x from 0 to
		// 10, dx = 1 gives -1 to 11.
		float dx = f / 2 * (high.x - low.x);
		float dy = f / 2 * (high.y - low.y);
		float dz = f / 2 * (high.z - low.z);
		low.x -= dx;
		high.x += dx;
		low.y -= dy;
		high.y += dy;
		low.z -= dz;
		high.z += dz;
		return this;
	}
}
