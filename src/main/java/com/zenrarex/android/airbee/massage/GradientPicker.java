/*
 * Builds and caches vertical pink LinearGradient shaders for intensity levels 0 to 10. Each one
 * fades to transparent near the top and grows stronger toward the bottom as the level rises. A
 * level's shader is created on its first request and then returned from a static array shared by
 * all callers.
 */
package com.zenrarex.android.airbee.massage;

import android.graphics.LinearGradient;
import android.graphics.Shader;

public class GradientPicker {
    /**
     * One cache slot per level 0 to 10; slots 0 and 1 are never filled, so those levels yield
     * null.
     */
    private static Shader[] mShaderArray = new Shader[11];
    /**
     * Every entry has the same pink RGB; only the ARGB alpha byte rises, from fully transparent at
     * index 0 to 0xE0 at index 10.
     */
    private static int[] mPinkColorArray = {
            0x00FF0080, 0x20FF0080, 0x40FF0080, 0x60FF0080, 0x70FF0080,
            0x80FF0080, 0x90FF0080, 0xA0FF0080, 0xB0FF0080, 0xC0FF0080, 0xE0FF0080
    };

    // Pick shader by intensity level.
    // height: The length of shader.
    public static Shader getShader(int level, int height) {
        // Maximum range is 0~10. If level is less than 0 or greater than 10,
        // force it to 0 or 10.
        if (level > 10)
            level = 10;
        if (level < 0)
            level = 0;

        // The cache key is the level alone, so a stored shader comes back unchanged even when
        // height differs from the call that built it.
        Shader shader = mShaderArray[level];
        // Levels 0 and 1 skip creation and return null.
        if (level > 1 && shader == null) {
            int h = height;
            switch (level) {
            // positions: |--level--|. Position below represents percentile
            // of each level. Color between two level will be smoothly
            // changed.
            case 2:
                // Level 2: a half-opaque band at the top fades out by 30 percent of h, and CLAMP
                // keeps the rest transparent to the bottom.
                shader = new LinearGradient(0.0f, 0.0f, 0.0f, h,
                        new int[] {
                                mPinkColorArray[5], mPinkColorArray[0]
                        }, new float[] {
                                0.0f, 0.3f
                        }, Shader.TileMode.CLAMP);
                break;
            case 3:
                // Levels 3 to 10 share these stops: the top band fades out by 0.3, stays clear
                // until 0.4, then builds toward the bottom. The last colour index equals the
                // level, so level 3 ends on alpha 0x60 and level 10 on 0xE0.
                shader = new LinearGradient(0.0f, 0.0f, 0.0f, h, new int[] {
                        mPinkColorArray[5], mPinkColorArray[0], mPinkColorArray[0],
                        mPinkColorArray[1], mPinkColorArray[2], mPinkColorArray[3]
                }, new float[] {
                        0.0f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f
                }, Shader.TileMode.CLAMP);
                break;
            case 4:
                shader = new LinearGradient(0.0f, 0.0f, 0.0f, h, new int[] {
                        mPinkColorArray[5], mPinkColorArray[0], mPinkColorArray[0],
                        mPinkColorArray[1], mPinkColorArray[2], mPinkColorArray[4]
                }, new float[] {
                        0.0f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f
                }, Shader.TileMode.CLAMP);
                break;
            case 5:
                shader = new LinearGradient(0.0f, 0.0f, 0.0f, h, new int[] {
                        mPinkColorArray[5], mPinkColorArray[0], mPinkColorArray[0],
                        mPinkColorArray[1], mPinkColorArray[3], mPinkColorArray[5]
                }, new float[] {
                        0.0f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f
                }, Shader.TileMode.CLAMP);
                break;
            case 6:
                shader = new LinearGradient(0.0f, 0.0f, 0.0f, h, new int[] {
                        mPinkColorArray[5], mPinkColorArray[0], mPinkColorArray[0],
                        mPinkColorArray[1], mPinkColorArray[3], mPinkColorArray[6]
                }, new float[] {
                        0.0f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f
                }, Shader.TileMode.CLAMP);
                break;
            case 7:
                shader = new LinearGradient(0.0f, 0.0f, 0.0f, h, new int[] {
                        mPinkColorArray[5], mPinkColorArray[0], mPinkColorArray[0],
                        mPinkColorArray[2], mPinkColorArray[4], mPinkColorArray[7]
                }, new float[] {
                        0.0f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f
                }, Shader.TileMode.CLAMP);
                break;
            case 8:
                shader = new LinearGradient(0.0f, 0.0f, 0.0f, h, new int[] {
                        mPinkColorArray[5], mPinkColorArray[0], mPinkColorArray[0],
                        mPinkColorArray[2], mPinkColorArray[5], mPinkColorArray[8]
                }, new float[] {
                        0.0f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f
                }, Shader.TileMode.CLAMP);
                break;
            case 9:
                shader = new LinearGradient(0.0f, 0.0f, 0.0f, h, new int[] {
                        mPinkColorArray[5], mPinkColorArray[0], mPinkColorArray[0],
                        mPinkColorArray[2], mPinkColorArray[6], mPinkColorArray[9]
                }, new float[] {
                        0.0f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f
                }, Shader.TileMode.CLAMP);
                break;
            case 10:
                // Level 10 alone starts rising at 0.4, with index 1 instead of a transparent stop.
                shader = new LinearGradient(0.0f, 0.0f, 0.0f, h, new int[] {
                        mPinkColorArray[5], mPinkColorArray[0], mPinkColorArray[1],
                        mPinkColorArray[4], mPinkColorArray[7], mPinkColorArray[10]
                }, new float[] {
                        0.0f, 0.3f, 0.4f, 0.6f, 0.8f, 1.0f
                }, Shader.TileMode.CLAMP);
                break;
            }
            // Stored for reuse, so the height from the first call for this level sets the
            // gradient's length.
            mShaderArray[level] = shader;
        }
        return shader;
    }
}
