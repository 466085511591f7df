/*
 * Fills a triangle in a 16-bit pixel buffer with texels from a 64x64 texture, interpolating
 * texture coordinates linearly across the triangle. The vertices are first reordered for a
 * consistent winding and then rotated so that vertex 0 has the smallest y. Two edges are then
 * walked down scanline by scanline, with integer error terms for x and 16.16 per-row deltas for u
 * and v. When y reaches the middle vertex, the finished edge is replaced by the third edge, and
 * the walk stops at the lowest vertex. Rows outside the buffer are skipped, and each span is
 * clipped to the buffer width.
 */
package unnamed;

import multime.MultiME;

public class TriangleRasterizer {
    static {
        MultiME.classLoaded("cw");
    }

    /**
     * Draws an affine textured triangle into a 16-bit buffer using a 64x64 texture.
     * Texture coordinates are 16.16 fixed point.
     */
    public static final void drawTexturedTriangle(short[] dest, int destWidth, int destHeight,
                                                  short[] texture,
                                                  int x0, int y0, int x1, int y1, int x2, int y2,
                                                  int u0, int v0, int u1, int v1, int u2, int v2) {
        int tempX;
        int tempY;
        int tempU;
        int tempV;

        // Normalise winding by swapping the first two vertices
        if ((((x0 - x2) * (y2 - y1)) - ((y2 - y0) * (x1 - x2))) < 0) {
            tempX = x0;
            x0 = x1;
            x1 = tempX;
            tempY = y0;
            y0 = y1;
            y1 = tempY;
            tempU = u0;
            u0 = u1;
            u1 = tempU;
            tempV = v0;
            v0 = v1;
            v1 = tempV;
        }

        // Rotate the vertices so that vertex 0 is the topmost one
        if (y2 <= y0 && y1 > y2) {
            tempX = x0;
            x0 = x2;
            x2 = x1;
            x1 = tempX;
            tempY = y0;
            y0 = y2;
            y2 = y1;
            y1 = tempY;
            tempU = u0;
            u0 = u2;
            u2 = u1;
            u1 = tempU;
            tempV = v0;
            v0 = v2;
            v2 = v1;
            v1 = tempV;
        } else if (y1 < y0) {
            tempX = x0;
            x0 = x1;
            x1 = x2;
            x2 = tempX;
            tempY = y0;
            y0 = y1;
            y1 = y2;
            y2 = tempY;
            tempU = u0;
            u0 = u1;
            u1 = u2;
            u2 = tempU;
            tempV = v0;
            v0 = v1;
            v1 = v2;
            v2 = tempV;
        }

        int yMin = y1 < y2 ? y1 : y2;
        int yMax = y1 < y2 ? y2 : y1;

        // 0 means y0 equals y1, 1 means a flat bottom (y1 equals y2), 2 means vertex 1 is the
        // middle vertex, and 3 means vertex 2 is the middle vertex.
        int segment = y0 == y1 ? 0 : y1 == y2 ? 1 : (y1 < y2) ? 2 : 3;
        int y = y0;

        int xa = x0;
        int dxA = x1 - x0;
        // A zero height is replaced by 1 to avoid dividing by zero.
        int heightA = (y1 - y0 == 0) ? 1 : (y1 - y0);
        int heightA2 = 2 * heightA;
        int errA = 0;
        int stepA = dxA / heightA;
        int signA = (dxA < 0 ? -1 : 1);
        // This is twice the remainder of x per row. For example, dxA=7 and heightA=3 give stepA=2
        // and remA=2, so over three rows the error crosses heightA once and adds one extra pixel,
        // giving 7 in total.
        int remA = 2 * signA * (dxA - stepA * heightA);

        int xb = x0;
        int dxB = x2 - x0;
        int heightB = (y2 - y0 == 0) ? 1 : (y2 - y0);
        int heightB2 = 2 * heightB;
        int errB = 0;
        int stepB = dxB / heightB;
        int signB = (dxB < 0 ? -1 : 1);
        int remB = 2 * signB * (dxB - stepB * heightB);

        int uA = u0;
        // The per-row u and v deltas are truncated 16.16 values.
        int duA = (u1 - u0) / heightA;
        int vA = v0;
        int dvA = (v1 - v0) / heightA;
        int uB = u0;
        int duB = (u2 - u0) / heightB;
        int vB = v0;
        int dvB = (v2 - v0) / heightB;

        int span;
        int u;
        int v;
        int du;
        int dv;
        int pixel;

        // The loop ends only through the break, once y reaches the last vertex with segment set to
        // 1.
        while (true) {
            if (y >= yMin) {
                // For a flat bottom, both edges end together, so there is no third edge to switch
                // to.
                if (segment == 1) break;
                if (segment == 3) {
                    xb = x2;
                    dxB = x1 - x2;
                    heightB = (y1 - y2 == 0) ? 1 : (y1 - y2);
                    heightB2 = 2 * heightB;
                    errB = 0;
                    stepB = dxB / heightB;
                    signB = (dxB < 0 ? -1 : 1);
                    remB = 2 * signB * (dxB - stepB * heightB);
                    uB = u2;
                    duB = (u1 - u2) / heightB;
                    vB = v2;
                    dvB = (v1 - v2) / heightB;
                } else {
                    // Segments 0 and 2 replace edge A with the edge from vertex 1 to vertex 2. For
                    // segment 0 this happens on the very first row, because yMin equals y0.
                    xa = x1;
                    dxA = x2 - x1;
                    heightA = (y2 - y1 == 0) ? 1 : (y2 - y1);
                    heightA2 = 2 * heightA;
                    errA = 0;
                    stepA = dxA / heightA;
                    signA = (dxA < 0 ? -1 : 1);
                    remA = 2 * signA * (dxA - stepA * heightA);
                    uA = u1;
                    duA = (u2 - u1) / heightA;
                    vA = v1;
                    dvA = (v2 - v1) / heightA;
                }
                // The next stop is the bottom vertex, and setting segment to 1 makes that stop end
                // the loop.
                yMin = yMax;
                segment = 1;
            }

            // Rows outside the buffer draw nothing, but the edge and texture steps below still
            // advance.
            if (y >= 0 && y < destHeight) {
                span = xb - xa;
                u = uA;
                du = (uB - uA) / ((span == 0) ? 1 : span);
                v = vA;
                dv = (vB - vA) / ((span == 0) ? 1 : span);
                pixel = y * destWidth + xa;

                // Clip the span against the left and right edges
                if (xa < 0) {
                    span += xa;
                    pixel -= xa;
                    u -= xa * du;
                    v -= xa * dv;
                }

                if (xb > destWidth) {
                    // The span is limited so that it ends at destWidth.
                    span = destWidth - Math.max(xa, 0);
                }

                while (--span >= 0) {
                    // Masking to 0..63 wraps the coordinates so they repeat across the texture,
                    // which is stored row by row with 64 texels per row.
                    int texX = (u >> 16) & 0x3F;
                    int texY = (v >> 16) & 0x3F;
                    short texel = texture[texX + (texY << 6)];
                    dest[pixel++] = texel;
                    u += du;
                    v += dv;
                }
            }

            y++;
            uA += duA;
            vA += dvA;
            uB += duB;
            vB += dvB;

            xa += stepA;
            errA += remA;
            // When the error passes heightA, x moves one more pixel in the edge's direction, and
            // the error is reduced by twice the height.
            if (errA > heightA) {
                xa += signA;
                errA -= heightA2;
            }

            xb += stepB;
            errB += remB;
            if (errB > heightB) {
                xb += signB;
                errB -= heightB2;
            }
        }
    }

    public static void staticClinitSuperClone() {
        // This repeats the registration call from the static initializer.
        MultiME.classLoaded("cw");
    }

    public static void staticSuperCleaningRoutine() {}
}
