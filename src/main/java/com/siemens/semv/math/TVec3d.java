/*
 * Holds a mutable three-component float vector with the same two styles of arithmetic as the 2D
 * type: static methods return a new vector, and instance methods overwrite this one and return it
 * for chaining. Besides sums, scaling, dot and cross products and normalization, it transforms the
 * vector by a TMatrix with a divide by the computed w term, and by a TMatrix3x3 into a fresh
 * vector.
 */
package com.siemens.semv.math;

public class TVec3d
{

    public float x;
    public float y;
    public float z;

    public TVec3d(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public TVec3d(TVec3d v)
    {
        this(v.x, v.y, v.z);
    }
    @Override
    public TVec3d clone()
    {
        return new TVec3d(x,y,z);
    }

    public TPos3d positionize()
    {
        return new TPos3d(x, y, z);
    }

    /**
     * Index 0 gives x and 1 gives y; any other value, negative or above 2, falls through to z.
     */
    public float getAt(int i)
    {
        if (i == 0) {
            return x;
        }
        if (i == 1) {
            return y;
        }
         else {
            return z;
        }
    }

    public static float length(TVec3d v0)
    {
        return (float)Math.sqrt(v0.x * v0.x + v0.y * v0.y + v0.z * v0.z);
    }

    public float length()
    {
        return length(this);
    }

    public static TVec3d scale(TVec3d v1, float scale)
    {
        return new TVec3d(v1.x * scale, v1.y * scale, v1.z * scale);
    }

    public TVec3d scale(float scale)
    {
        x *= scale;
        y *= scale;
        z *= scale;
        return this;
    }

    public static TVec3d plus(TVec3d v1, TVec3d v2)
    {
        return new TVec3d(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
    }

    public TVec3d plus(TVec3d v)
    {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public static TVec3d minus(TVec3d v1, TVec3d v2)
    {
        return new TVec3d(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
    }

    public TVec3d minus(TVec3d v)
    {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public static TVec3d cross(TVec3d v1, TVec3d v2)
    {
        return new TVec3d(v1.y * v2.z - v1.z * v2.y, v1.z * v2.x - v1.x * v2.z, v1.x * v2.y - v1.y * v2.x);
    }

    /**
     * All three results go into locals before any field is written, because each formula reads two
     * old components; assigning x first would corrupt y0 and z0.
     */
    public TVec3d cross(TVec3d v)
    {
        float x0 = y * v.z - z * v.y;
        float y0 = z * v.x - x * v.z;
        float z0 = x * v.y - y * v.x;
        x = x0;
        y = y0;
        z = z0;
        return this;
    }

    /**
     * Multiplying two vectors means the cross product here, not a component-wise product.
     */
    public static TVec3d multiply(TVec3d v1, TVec3d v2)
    {
        return cross(v1, v2);
    }

    public TVec3d multiply(TVec3d v)
    {
        return cross(v);
    }

    public static float dot(TVec3d v1, TVec3d v2)
    {
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }

    public float dot(TVec3d v)
    {
        return dot(this, v);
    }

    public static TVec3d normalize(TVec3d v0)
    {
        return new TVec3d(v0.x, v0.y, v0.z).normalize();
    }

    /**
     * As in the 2D version, a near-zero length leaves the vector unchanged rather than dividing by
     * it.
     */
    public TVec3d normalize()
    {
        float lLen = length();
        if (Math.abs(lLen) > 1.192093E-007F)
        {
            float lInvLen = 1.0F / lLen;
            x *= lInvLen;
            y *= lInvLen;
            z *= lInvLen;
        }
        return this;
    }

    public static TVec3d negate(TVec3d v)
    {
        return new TVec3d(-v.x, -v.y, -v.z);
    }

    public TVec3d negate()
    {
        x = -x;
        y = -y;
        z = -z;
        return this;
    }

    public static TVec3d multiply(TVec3d v, TMatrix mat)
    {
        // Works on a clone, so v itself is not transformed.
        return v.clone().multiply(mat);
    }

    public TVec3d multiply(TMatrix mat)
    {
        // Row-vector convention: the input acts as a point with w = 1, and w is the dot product
        // with the matrix's fourth column; for example, w = 2 halves every output component.
        float lW = mat.m[0][3] * x + mat.m[1][3] * y + mat.m[2][3] * z + mat.m[3][3];
        // a near-zero w leaves the result undivided
        float lInvW = 1.0F;
        if (!(Math.abs(lW) < 1.192093E-007F))
        {
            lInvW = 1.0F / lW;
        }
        float lX = (mat.m[0][0] * x + mat.m[1][0] * y + mat.m[2][0] * z + mat.m[3][1] * 0.0F) * lInvW;
        float lY = (mat.m[0][1] * x + mat.m[1][1] * y + mat.m[2][1] * z + mat.m[3][2] * 0.0F) * lInvW;
        float lZ = (mat.m[0][2] * x + mat.m[1][2] * y + mat.m[2][2] * z + mat.m[3][3] * 0.0F) * lInvW;
        x = lX;
        y = lY;
        z = lZ;
        return this;
    }

    public TVec3d multiply(TMatrix3x3 mat)
    {
        // Here mat.m[i][j] weights input component i into output j, the same layout as the TMatrix
        // overload, but the result is a new vector and this one is left as it was.
        float x0 = mat.m[0][0] * x + mat.m[1][0] * y + mat.m[2][0] * z;
        float y0 = mat.m[0][1] * x + mat.m[1][1] * y + mat.m[2][1] * z;
        float z0 = mat.m[0][2] * x + mat.m[1][2] * y + mat.m[2][2] * z;
        return new TVec3d(x0, y0, z0);
    }

    @Override
    public String toString()
    {
        return x + " " + y + " " + z;
    }
}
