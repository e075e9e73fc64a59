/*
 * Holds a mutable two-component float vector with arithmetic in two styles. The static methods
 * build a new vector and leave their arguments untouched, while the instance methods change this
 * vector in place and return it so calls can chain.
 */
package com.siemens.semv.math;

public class TVec2d
{

    public float y;
    public float x;

    public TVec2d(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public TPos2d positionize()
    {
        return new TPos2d(x, y);
    }

    public static TVec2d plus(TVec2d v1, TVec2d v2)
    {
        return new TVec2d(v1.x + v2.x, v1.y + v2.y);
    }

    public static TVec2d minus(TVec2d v1, TVec2d v2)
    {
        return new TVec2d(v1.x - v2.x, v1.y - v2.y);
    }

    public static TVec2d scale(TVec2d v1, float scale)
    {
        return new TVec2d(v1.x * scale, v1.y * scale);
    }

    public static float length(TVec2d v0)
    {
        return (float)Math.sqrt(v0.x * v0.x + v0.y * v0.y);
    }

    public static TVec2d normalize(TVec2d v0)
    {
        // Copies first, so the argument keeps its length.
        return new TVec2d(v0.x, v0.y).normalize();
    }

    public float length()
    {
        return (float)Math.sqrt(x * x + y * y);
    }

    public TVec2d plus(TVec2d v)
    {
        x += v.x;
        y += v.y;
        return this;
    }

    public TVec2d minus(TVec2d v)
    {
        x -= v.x;
        y -= v.y;
        return this;
    }

    public TVec2d scale(float scale)
    {
        x *= scale;
        y *= scale;
        return this;
    }

    public TVec2d normalize()
    {
        // A length at or below the small threshold leaves the components as they are, so a zero
        // vector stays (0, 0) instead of becoming NaN.
        float lLen = length();
        if (Math.abs(lLen) > 1.192093E-007F)
        {
            float lInvLen = 1.0F / lLen;
            x *= lInvLen;
            y *= lInvLen;
        }
        return this;
    }
    @Override
    public String toString()
    {
        return x + " " + y;
    }

}
