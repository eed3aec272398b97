/*
 * dalrotec-lib: the native part of the drawing tools.
 * FillTool.fillBitmap: flood fill from the touched pixel into a mask.
 * SketchLayer.findBitmapBounds: the bounds of the non-transparent pixels.
 * Pixels are read and written through Bitmap.getPixels/setPixels (ARGB ints), so any bitmap
 * config works.
 */
#include <jni.h>
#include <stdlib.h>

/* Largest difference per premultiplied channel that still counts as the touched colour, so that
 * the soft edges of a stroke stay outside the fill only where they are visible. */
#define FILL_TOLERANCE 32

static jint *read_pixels(JNIEnv *env, jobject bitmap, jint *width, jint *height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jint count = *width * *height;
    jintArray array = (*env)->NewIntArray(env, count);
    if (array == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap,
                           (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           array, 0, *width, 0, 0, *width, *height);
    jint *pixels = malloc(sizeof(jint) * (count > 0 ? count : 1));
    if (pixels != NULL) (*env)->GetIntArrayRegion(env, array, 0, count, pixels);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env)) {
        free(pixels);
        return NULL;
    }
    return pixels;
}

static void write_pixels(JNIEnv *env, jobject bitmap, const jint *pixels, jint width, jint height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jintArray array = (*env)->NewIntArray(env, width * height);
    if (array == NULL) return;
    (*env)->SetIntArrayRegion(env, array, 0, width * height, pixels);
    (*env)->CallVoidMethod(env, bitmap,
                           (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                           array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
}

static int premultiplied(jint color, int shift) {
    unsigned int c = (unsigned int) color;
    unsigned int alpha = c >> 24;
    unsigned int channel = (c >> shift) & 0xFF;
    return shift == 24 ? (int) alpha : (int) (channel * alpha / 255);
}

static int matches(jint color, jint seed) {
    for (int shift = 0; shift <= 24; shift += 8) {
        int d = premultiplied(color, shift) - premultiplied(seed, shift);
        if (d > FILL_TOLERANCE || d < -FILL_TOLERANCE) return 0;
    }
    return 1;
}

JNIEXPORT void JNICALL
Java_com_dalnono_dalrotec_drawingtools_FillTool_fillBitmap(JNIEnv *env, jobject thiz,
                                                           jobject bitmap, jobject returnMap,
                                                           jint startX, jint startY) {
    jint width, height;
    jint *pixels = read_pixels(env, bitmap, &width, &height);
    if (pixels == NULL) return;
    if (startX < 0 || startY < 0 || startX >= width || startY >= height) {
        free(pixels);
        return;
    }
    jint count = width * height;
    jint *mask = calloc(count, sizeof(jint));
    jint capacity = 1024, size = 0;
    jint *stack = malloc(sizeof(jint) * capacity);
    if (mask == NULL || stack == NULL) {
        free(pixels);
        free(mask);
        free(stack);
        return;
    }

    /* 4-connected fill; a pixel is marked when it is pushed, so each is pushed once. */
    jint seed = pixels[startY * width + startX];
    jint start = startY * width + startX;
    mask[start] = (jint) 0xFF000000;
    stack[size++] = start;
    while (size > 0) {
        jint index = stack[--size];
        jint x = index % width, y = index / width;
        jint neighbours[4] = {
                x > 0 ? index - 1 : -1,
                x < width - 1 ? index + 1 : -1,
                y > 0 ? index - width : -1,
                y < height - 1 ? index + width : -1
        };
        for (int i = 0; i < 4; i++) {
            jint n = neighbours[i];
            if (n < 0 || mask[n] != 0 || !matches(pixels[n], seed)) continue;
            if (size == capacity) {
                jint *grown = realloc(stack, sizeof(jint) * capacity * 2);
                if (grown == NULL) goto done;
                stack = grown;
                capacity *= 2;
            }
            mask[n] = (jint) 0xFF000000;
            stack[size++] = n;
        }
    }
    write_pixels(env, returnMap, mask, width, height);
done:
    free(stack);
    free(mask);
    free(pixels);
}

JNIEXPORT void JNICALL
Java_com_dalnono_dalrotec_SketchLayer_findBitmapBounds(JNIEnv *env, jobject thiz,
                                                       jobject bitmap, jintArray bounds) {
    jint width, height;
    jint *pixels = read_pixels(env, bitmap, &width, &height);
    if (pixels == NULL) return;
    /* left, top, right, bottom with right and bottom exclusive; all 0 for an empty bitmap. */
    jint left = width, top = height, right = 0, bottom = 0;
    for (jint y = 0; y < height; y++) {
        const jint *row = pixels + y * width;
        for (jint x = 0; x < width; x++) {
            if (((unsigned int) row[x] >> 24) == 0) continue;
            if (x < left) left = x;
            if (x >= right) right = x + 1;
            if (y < top) top = y;
            bottom = y + 1;
        }
    }
    free(pixels);
    jint result[4] = {0, 0, 0, 0};
    if (right > 0) {
        result[0] = left;
        result[1] = top;
        result[2] = right;
        result[3] = bottom;
    }
    (*env)->SetIntArrayRegion(env, bounds, 0, 4, result);
}
