/*
 * A mutable 3D point that splits its methods the same way: static methods build new objects, while
 * instance scale, plus and minus with a vector change this point and return it. Subtracting two
 * points yields a TVec3d, whose length gives the distance, and equality is approximate.
 */
package com.siemens.semv.math;

public class TPos3d {

	public float x;
	public float y;
	public float z;

	public TPos3d(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public TPos3d(TPos3d p) {
		this(p.x, p.y, p.z);
	}

	public TPos3d clone() {
		return new TPos3d(x, y, z);
	}

	public TVec3d vectorize() {
		return new TVec3d(x, y, z);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof TPos3d)) {
			return false;
		}
		TPos3d pos = (TPos3d) other;
		// Each component must differ by less than FLT_EPSILON, so (0, 0, 0) equals (0, 0,
		// FLT_EPSILON/2).
		if ((Math.abs(this.x - pos.x) < TConst.FLT_EPSILON) && 
			(Math.abs(this.y - pos.y) < TConst.FLT_EPSILON) &&
			(Math.abs(this.z - pos.z) < TConst.FLT_EPSILON)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// equals accepts points within its tolerance, and chains of such points join any two, so
		// only a hash that leaves the components out agrees with it (0 and -0 included).
		int result = 17;
		return result;
	}

	public float getAt(int i) {
		// 0 gives x, 1 gives y, and any other index gives z.
		return i == 0 ? x : (i == 1 ? y : z);
	}

	public static float distance(TPos3d a, TPos3d b) {
		return minus(a, b).length();
	}

	public float distance(TPos3d p) {
		return minus(this, p).length();
	}

	public static TPos3d scale(TPos3d o, float l) {
		return new TPos3d(o.x * l, o.y * l, o.z * l);
	}

	public TPos3d scale(float l) {
		this.x *= l;
		this.y *= l;
		this.z *= l;
		return this;
	}

	public static TVec3d minus(TPos3d a, TPos3d b) {
		return new TVec3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public TVec3d minus(TPos3d b) {
		return minus(this, b);
	}

	public static TPos3d minus(TPos3d a, TVec3d b) {
		return new TPos3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public TPos3d minus(TVec3d b) {
		this.x -= b.x;
		this.y -= b.y;
		this.z -= b.z;
		return this;
	}

	public static TPos3d plus(TPos3d a, TVec3d b) {
		// Copies a before adding, so a stays unchanged.
		return new TPos3d(a.x, a.y, a.z).plus(b);
	}

	public TPos3d plus(TVec3d b) {
		this.x += b.x;
		this.y += b.y;
		this.z += b.z;
		return this;
	}

	public static TPos3d midpoint(TPos3d a, TPos3d b) {
		return new TPos3d((a.x + b.x) / 2f, (a.y + b.y) / 2f, (a.z + b.z) / 2f);
	}

	@Override
	public String toString() {
		return x + " " + y + " " + z;
	}
}
