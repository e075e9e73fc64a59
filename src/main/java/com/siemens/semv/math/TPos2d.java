/*
 * A mutable 2D point. Static methods return new objects and leave their inputs alone, while
 * instance methods of the same name change this point and return it, except minus with a point,
 * which returns a new TVec2d.
 */
package com.siemens.semv.math;

public class TPos2d {

	public float x;
	public float y;

	public TPos2d(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public TPos2d(TPos2d p) {
		this(p.x, p.y);
	}

	public TPos2d clone() {
		return new TPos2d(x, y);
	}

	/**
	 * Index 0 gives x, and any other index gives y.
	 */
	public float getAt(int i) {
		return i == 0 ? x : y;
	}

	public static TPos2d scale(TPos2d o, float l) {
		return new TPos2d(o.x * l, o.y * l);
	}

	public TPos2d scale(float l) {
		this.x *= l;
		this.y *= l;
		return this;
	}

	public static TVec2d minus(TPos2d a, TPos2d b) {
		return new TVec2d(a.x - b.x, a.y - b.y);
	}

	public TVec2d minus(TPos2d b) {
		return minus(this, b);
	}

	public static TPos2d minus(TPos2d a, TVec2d b) {
		return new TPos2d(a.x - b.x, a.y - b.y);
	}

	public TPos2d minus(TVec2d b) {
		this.x -= b.x;
		this.y -= b.y;
		return this;
	}

	public static TPos2d plus(TPos2d a, TVec2d b) {
		return new TPos2d(a.x, a.y).plus(b);
	}

	public TPos2d plus(TVec2d b) {
		this.x += b.x;
		this.y += b.y;
		return this;
	}

	public static TPos2d midpoint(TPos2d a, TPos2d b) {
		return new TPos2d((a.x + b.x) / 2f, (a.y + b.y) / 2f);
	}

	@Override
	public String toString() {
		return x + " " + y;
	}
}
