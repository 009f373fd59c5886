/*
 * Implements a Function0 whose invoke() chooses one of four jobs by caseId, casting the three
 * untyped slots differently in each case. Cases 0 to 2 serve Kotlin reflection: they build a k_2
 * object, parse one length-delimited protobuf message, and find the Java generic Type behind a
 * Kotlin supertype. Any other caseId runs image optimization. That path validates an options map
 * and resolves the source file through the module's media cache. It returns the source's info map
 * unchanged when the source already fits; otherwise it decodes, orients, resizes and re-encodes it
 * as PNG or JPEG under a byte budget, releasing its temp file and bitmaps on every exit.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.reflect.jvm.internal.KClassImpl;
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError;
import kotlin.reflect.jvm.internal.UtilKt;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SupertypeLoopChecker;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.AbstractTypeParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.protobuf.AbstractParser;
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite;
import kotlin.reflect.jvm.internal.impl.protobuf.Parser;
import kotlin.reflect.jvm.internal.impl.storage.StorageManager;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

import A6.k_2;
import app.lambda.ImageException;
import app.lambda.ImageFormat;
import app.lambda.ImageMetadata;
import app.lambda.ImageProcessor;
import app.lambda.ImageSizing;
import app.lambda.ImagesModule;
import app.lambda.MediaCache;

public final class ImageOptimizeTask implements Function0<Object> {
    /**
     * Selects the branch in invoke(): 0, 1 and 2 pick the reflection cases, and every other value,
     * negatives included, runs the image path.
     */
    public final int caseId;
    /**
     * The slots hold different types in each case and each branch casts them, so a value of the
     * wrong type fails with ClassCastException inside invoke().
     */
    public final Object third;
    public final Object first;
    public final Object second;

    /**
     * The arguments fill first, second and third in order, with the case selector last.
     */
    public ImageOptimizeTask(Object obj, Object obj2, Object obj3, int i) {
        this.caseId = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final Object invoke() {
        try {
            int i = this.caseId;
            Object firstValue = this.first;
            Object secondValue = this.second;
            Object thirdValue = this.third;
            switch (i) {
                case 0:
                    // Slot order matters here: third is passed first, matching the dedicated
                    // constructor that stores its first argument in third.
                    return new k_2((AbstractTypeParameterDescriptor) thirdValue, (StorageManager) firstValue, (SupertypeLoopChecker) secondValue);
                case 1:
                    Parser deserializer = (Parser) firstValue;
                    ByteArrayInputStream byteArrayInputStream = (ByteArrayInputStream) secondValue;
                    // Reads one length-prefixed message from the stream, using the extension
                    // registry taken from the components of the third slot's c field.
                    ExtensionRegistryLite settings = ((l7.o_2) thirdValue).c.getComponents().getExtensionRegistryLite();
                    return ((AbstractParser) deserializer).parseDelimitedFrom(byteArrayInputStream, settings);
                case 2:
                    KotlinType kotlinType = (KotlinType) firstValue;
                    KClassImpl.Data data = (KClassImpl.Data) secondValue;
                    KClassImpl owner = (KClassImpl) thirdValue;
                    // Only class-backed supertypes can be resolved; any other classifier falls
                    // through to the "not a class" error.
                    ClassifierDescriptor classifier = kotlinType.getConstructor().getDeclarationDescriptor();
                    if (classifier instanceof ClassDescriptor) {
                        Class javaClass = UtilKt.toJavaClass((ClassDescriptor) classifier);
                        if (javaClass == null) {
                            throw new KotlinReflectionInternalError("Unsupported superclass of " + data + ": " + classifier);
                        }
                        Class cls = owner.getJClass();
                        // A direct superclass match returns the generic form, so type arguments
                        // such as List<String> are kept rather than the raw Class.
                        if (Intrinsics.areEqual(cls.getSuperclass(), javaClass)) {
                            Type genericSuperclass = cls.getGenericSuperclass();
                            Intrinsics.checkNotNull(genericSuperclass);
                            return genericSuperclass;
                        }
                        Class<?>[] interfaces = cls.getInterfaces();
                        Intrinsics.checkNotNullExpressionValue(interfaces, "getInterfaces(...)");
                        // getInterfaces and getGenericInterfaces list interfaces in the same
                        // declaration order, so the index found in the raw array selects the
                        // matching generic entry.
                        int index = ArraysKt.indexOf(interfaces, javaClass);
                        if (index >= 0) {
                            Type type = cls.getGenericInterfaces()[index];
                            Intrinsics.checkNotNull(type);
                            return type;
                        }
                        throw new KotlinReflectionInternalError("No superclass of " + data + " in Java reflection for " + classifier);
                    }
                    throw new KotlinReflectionInternalError("Supertype not a class: " + classifier);
                default:
                    ImageProcessor imageProcessor = (ImageProcessor) ((ImagesModule) firstValue).imageProcessor.getValue();
                    String uri = (String) secondValue;
                    Map map = (Map) thirdValue;
                    Intrinsics.checkNotNullParameter(map, "raw");
                    // Options arrive as a raw map, so each key is type-checked before use, and a
                    // missing or wrongly typed value calls InvalidOptions.raise.
                    Object maxEdgeRaw = map.get("maxEdge");
                    Number maxEdgeNumber = maxEdgeRaw instanceof Number ? (Number) maxEdgeRaw : null;
                    if (maxEdgeNumber == null) {
                        InvalidOptions.raise();
                        throw null;
                    }
                    double maxEdge = maxEdgeNumber.doubleValue();
                    Object targetBytesRaw = map.get("targetBytes");
                    Number targetBytesNumber = targetBytesRaw instanceof Number ? (Number) targetBytesRaw : null;
                    if (targetBytesNumber == null) {
                        InvalidOptions.raise();
                        throw null;
                    }
                    double targetBytesValue = targetBytesNumber.doubleValue();
                    // targetBytes must be a finite whole number from 100 to 5,000,000: 65000.0
                    // passes, 65000.5 fails the remainder test and 99 fails the lower bound.
                    if (!Double.isFinite(targetBytesValue) || targetBytesValue % 1.0d != 0.0d || targetBytesValue < 100.0d || targetBytesValue > 5000000.0d) {
                        InvalidOptions.raise();
                        throw null;
                    }
                    Object ladderRaw = map.get("qualityLadder");
                    List list = ladderRaw instanceof List ? (List) ladderRaw : null;
                    if (list == null) {
                        InvalidOptions.raise();
                        throw null;
                    }
                    // The ladder must hold 1 to 10 entries, each a Number; their range is checked
                    // only after maxEdge.
                    if (list.isEmpty() || list.size() > 10) {
                        InvalidOptions.raise();
                        throw null;
                    }
                    ArrayList<Double> ladder = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                    for (Object item : list) {
                        Number step = item instanceof Number ? (Number) item : null;
                        if (step == null) {
                            InvalidOptions.raise();
                            throw null;
                        }
                        ladder.add(Double.valueOf(step.doubleValue()));
                    }
                    // maxEdge accepts fractions, so 0.5 passes; zero or less, values above 4096,
                    // NaN and infinities are rejected.
                    if (!Double.isFinite(maxEdge) || maxEdge <= 0.0d || maxEdge > 4096.0d) {
                        InvalidOptions.raise();
                        throw null;
                    }
                    for (Double step : ladder) {
                        double quality = step.doubleValue();
                        // Each quality must lie in (0, 1]; it is later multiplied by 100 and
                        // rounded, so 0.855 becomes JPEG quality 86.
                        if (!Double.isFinite(quality) || quality <= 0.0d || quality > 1.0d) {
                            InvalidOptions.raise();
                            throw null;
                        }
                    }
                    Object keepPngRaw = map.get("keepPng");
                    Boolean bool = keepPngRaw instanceof Boolean ? (Boolean) keepPngRaw : null;
                    if (bool == null) {
                        InvalidOptions.raise();
                        throw null;
                    }
                    boolean keepPng = bool.booleanValue();
                    // The cast is exact because the value was already shown to be whole and at
                    // most 5,000,000.
                    int targetBytes = (int) targetBytesValue;
                    MediaCache cache = imageProcessor.cache;
                    Intrinsics.checkNotNullParameter(uri, "uri");
                    // These checks repeat the map validation but report failures as ImageException
                    // with code E_INVALID_OPTIONS and a readable message.
                    if (!Double.isFinite(maxEdge) || maxEdge <= 0.0d || maxEdge > 4096.0d) {
                        throw new ImageException("E_INVALID_OPTIONS", "maxEdge must be greater than 0 and at most 4096.", null);
                    }
                    // byteLimit is the size each JPEG attempt aims for; the separate 5,000,000
                    // figure below is the ceiling for accepting any output at all.
                    long byteLimit = targetBytes;
                    if (100L > byteLimit || byteLimit >= 5000001L) {
                        throw new ImageException("E_INVALID_OPTIONS", "targetBytes must be between 100 bytes and 5 MB.", null);
                    }
                    boolean ladderValid = !ladder.isEmpty() && ladder.size() <= 10;
                    if (ladderValid) {
                        for (Double step : ladder) {
                            double quality = step.doubleValue();
                            if (!Double.isFinite(quality) || quality <= 0.0d || quality > 1.0d) {
                                ladderValid = false;
                                break;
                            }
                        }
                    }
                    if (!ladderValid) {
                        throw new ImageException("E_INVALID_OPTIONS", "qualityLadder must contain 1 to 10 values greater than 0 and at most 1.", null);
                    }
                    // The resolved file's parent directory also receives the temporary candidate
                    // file.
                    File sourceFile = MediaCache.resolveOwnedFile(cache, uri);
                    ImageMetadata info = ImageProcessor.readImageInfo(sourceFile);
                    File file = info.file;
                    ImageFormat imageFormat = info.kind;
                    // Compact mode applies only when targetBytes is exactly 65000 and maxEdge is
                    // at most 2048. It caps the longest edge at the smaller of maxEdge and 896.
                    boolean compact = targetBytes == 65000 && maxEdge <= 2048.0d;
                    // A JPEG or PNG source already within the compact limits is returned as its
                    // info map with no re-encode; for example, a 60 KB PNG of 800x600 with maxEdge
                    // 1024 qualifies.
                    if (compact && ArraysKt.toSet(new ImageFormat[]{ImageFormat.JPEG, ImageFormat.PNG}).contains(imageFormat) && file.length() <= 65000L && Math.max(info.getHeight(), info.getWidth()) <= Math.min(maxEdge, 896.0d)) {
                        return info.toMap(uri);
                    }
                    // Outside compact mode, a JPEG or PNG source of up to 5,000,000 bytes whose
                    // long edge fits maxEdge is returned unchanged, even if it exceeds
                    // targetBytes.
                    if (!compact && ArraysKt.toSet(new ImageFormat[]{ImageFormat.JPEG, ImageFormat.PNG}).contains(imageFormat) && file.length() <= 5000000L && Math.max(info.getHeight(), info.getWidth()) <= maxEdge) {
                        return info.toMap(uri);
                    }
                    double edgeLimit = compact ? Math.min(maxEdge, 896.0d) : maxEdge;
                    Pair targetSize = ImageSizing.scaleDimensions(info.getWidth(), info.getHeight(), edgeLimit, null);
                    int rawWidth = info.rawWidth;
                    int rawHeight = info.rawHeight;
                    // Target dimensions come from the displayed width and height; when the image
                    // is rotated they are swapped so they line up with the raw stored dimensions
                    // used for sampling.
                    int targetRawWidth = ((Number) (info.isRotated() ? targetSize.getSecond() : targetSize.getFirst())).intValue();
                    int targetRawHeight = ((Number) (info.isRotated() ? targetSize.getFirst() : targetSize.getSecond())).intValue();
                    // Double the sample size while the decoded image would be too large or can still be halved above the target size.
                    int sampleSize = 1;
                    // For raw 4000x3000 and a target of 1000x750, sampling goes to 2 (2000x1500
                    // still covers the target), then to 4 (1000x750 exactly covers it), and stops
                    // because 8 would give 500x375. The 18,000,000-pixel cap forces more halving
                    // regardless of the target, and the loop bound lets sampleSize reach at most
                    // 1024.
                    while (sampleSize <= 512) {
                        // Sampled sizes round up, so a width of 4001 at sample 2 counts as 2001;
                        // the long product avoids int overflow.
                        int sampledWidth = (rawWidth + sampleSize - 1) / sampleSize;
                        int sampledHeight = (rawHeight + sampleSize - 1) / sampleSize;
                        boolean tooManyPixels = ((long) sampledWidth) * sampledHeight > 18000000L;
                        int nextSize = sampleSize * 2;
                        boolean canHalve = rawWidth / nextSize >= targetRawWidth && rawHeight / nextSize >= targetRawHeight;
                        if (!tooManyPixels && !canHalve) {
                            break;
                        }
                        sampleSize = nextSize;
                    }
                    // The set compares by reference, so each Bitmap object is tracked once
                    // whatever its equals does; it is the single collection released at the end.
                    Set<Bitmap> bitmaps = Collections.newSetFromMap(new IdentityHashMap<>());
                    // The nanoTime suffix gives each run its own temp name in the source's
                    // directory; the file is deleted on every exit path.
                    File candidate = new File(sourceFile.getParentFile(), ".candidate-" + System.nanoTime() + ".tmp");
                    Map result;
                    try {
                        try {
                            Bitmap decoded = ImageProcessor.decodeImage(info, sampleSize);
                            bitmaps.add(decoded);
                            Bitmap oriented;
                            // HEIC on API 28 and later is used as decoded, with no EXIF rotation
                            // applied; every other case goes through applyExifOrientation, which
                            // may return the same bitmap.
                            if (imageFormat == ImageFormat.HEIC && Build.VERSION.SDK_INT >= 28) {
                                oriented = decoded;
                            } else {
                                oriented = ImageProcessor.applyExifOrientation(info.orientation, decoded);
                            }
                            bitmaps.add(oriented);
                            // When orientation produced a new bitmap, the decoded one is released
                            // at once so it is not held alongside the resized copy.
                            if (oriented != decoded) {
                                ImageProcessor.recycleBitmap(bitmaps, decoded);
                            }
                            // scale is capped at 1, so images are never enlarged: a 4000 px long
                            // edge with edgeLimit 896 gives 0.224, while a 600 px edge keeps 1.
                            double scale = Math.min(1.0d, edgeLimit / Math.max(info.getHeight(), info.getWidth()));
                            Pair scaledSize = ImageSizing.scaleDimensions(info.getWidth(), info.getHeight(), edgeLimit, scale);
                            Bitmap resized = ImageProcessor.resizeBitmap(((Number) scaledSize.getFirst()).intValue(), ((Number) scaledSize.getSecond()).intValue(), oriented);
                            bitmaps.add(resized);
                            // Release every intermediate bitmap except the resized one.
                            ArrayList stale = new ArrayList();
                            // Iterating a snapshot keeps the loop valid even if recycleBitmap
                            // changes the set.
                            Iterable snapshot = CollectionsKt.toList(bitmaps);
                            for (Object item : snapshot) {
                                if (((Bitmap) item) != resized) {
                                    stale.add(item);
                                }
                            }
                            for (Bitmap bitmap : (ArrayList<Bitmap>) stale) {
                                Intrinsics.checkNotNull(bitmap);
                                ImageProcessor.recycleBitmap(bitmaps, bitmap);
                            }
                            // Alpha is kept only for PNG or WebP sources with transparent pixels,
                            // and only in compact mode or when keepPng is true; every other image
                            // takes the JPEG path.
                            boolean keepAlpha = ArraysKt.toSet(new ImageFormat[]{ImageFormat.PNG, ImageFormat.WEBP}).contains(imageFormat) && (compact || keepPng) && ImageProcessor.hasTransparency(resized);
                            if (compact) {
                                // Compact mode hands the whole size search to compressToLimit,
                                // passing the tracked bitmap set and the alpha decision.
                                result = imageProcessor.compressToLimit(sourceFile, info, resized, candidate, bitmaps, keepAlpha);
                            } else if (keepAlpha) {
                                // Transparent output is written once as lossless PNG at quality
                                // 100, and its size is not compared with targetBytes here.
                                ImageProcessor.encodeToFile(resized, Bitmap.CompressFormat.PNG, 100, candidate);
                                ImageProcessor.validateEncodedFile(candidate);
                                result = imageProcessor.finalizeOutput(candidate, sourceFile, info, resized.getWidth(), resized.getHeight(), ImageFormat.PNG, compact);
                            } else {
                                // Try each JPEG quality step, then shrink the bitmap and retry.
                                Bitmap current = resized;
                                // attempt counts resizes: at most six passes run, and the first
                                // works on the resized bitmap itself.
                                int attempt = 0;
                                attempts:
                                while (true) {
                                    if (attempt < 6) {
                                        if (attempt > 0) {
                                            Pair retrySize = ImageSizing.scaleDimensions(info.getWidth(), info.getHeight(), maxEdge, scale);
                                            // Each retry resizes from the first resized bitmap
                                            // using the reduced scale, not from the previous
                                            // attempt's bitmap.
                                            current = ImageProcessor.resizeBitmap(((Number) retrySize.getFirst()).intValue(), ((Number) retrySize.getSecond()).intValue(), resized);
                                            bitmaps.add(current);
                                        }
                                        // JPEG has no alpha, so each attempt draws onto an opaque
                                        // bitmap before encoding.
                                        Bitmap opaque = ImageProcessor.flattenToJpegCanvas(current);
                                        bitmaps.add(opaque);
                                        long outputSize = 0L;
                                        // Qualities are tried in list order and the first encoding
                                        // at or under byteLimit wins, so a descending ladder such
                                        // as 0.9, 0.8, 0.7 gives the highest quality that fits.
                                        for (Double step : ladder) {
                                            double quality = step.doubleValue();
                                            ImageProcessor.encodeToFile(opaque, Bitmap.CompressFormat.JPEG, MathKt.roundToInt(quality * 100.0d), candidate);
                                            ImageProcessor.validateEncodedFile(candidate);
                                            outputSize = candidate.length();
                                            if (outputSize <= byteLimit) {
                                                result = imageProcessor.finalizeOutput(candidate, sourceFile, info, current.getWidth(), current.getHeight(), ImageFormat.JPEG, compact);
                                                break attempts;
                                            }
                                        }
                                        // If no step met byteLimit, the last encoding written is
                                        // still accepted while it is within 5,000,000 bytes, so
                                        // targetBytes is a goal rather than a hard cap.
                                        if (outputSize <= 5000000L) {
                                            result = imageProcessor.finalizeOutput(candidate, sourceFile, info, current.getWidth(), current.getHeight(), ImageFormat.JPEG, compact);
                                            break;
                                        }
                                        // Shrinking continues only while the long edge exceeds
                                        // 1024 px; a bitmap of 1024 px or less that is still over
                                        // 5,000,000 bytes ends with E_OUTPUT_TOO_LARGE.
                                        if (Math.max(current.getWidth(), current.getHeight()) > 1024) {
                                            ImageProcessor.recycleBitmap(bitmaps, opaque);
                                            if (current != resized) {
                                                ImageProcessor.recycleBitmap(bitmaps, current);
                                            }
                                            // With a long edge of 4000, scale 0.512 and an output
                                            // of 8,000,000 bytes, sqrt(0.625) x 0.92 gives 0.727,
                                            // which is under the 0.82 cap, so scale becomes 0.372.
                                            // The floor of 1024/4000 = 0.256 keeps the long edge
                                            // from dropping below 1024 px.
                                            scale = Math.max(1024.0d / Math.max(info.getHeight(), info.getWidth()), Math.min(0.82d, Math.sqrt(5000000.0d / outputSize) * 0.92d) * scale);
                                            attempt++;
                                            continue;
                                        }
                                    }
                                    // Reached when six attempts are used up, or when the bitmap is
                                    // too small to shrink further and is still over 5,000,000
                                    // bytes.
                                    throw new ImageException("E_OUTPUT_TOO_LARGE", "This photo is too large after optimization.", null);
                                }
                            }
                        } catch (ImageException e8) {
                            // ImageException passes through as is; out-of-memory and any other
                            // failure are wrapped with their own codes, keeping the cause.
                            throw e8;
                        } catch (OutOfMemoryError e9) {
                            throw new ImageException("E_IMAGE_TOO_LARGE", "The image could not be decoded within memory limits.", e9);
                        } catch (Throwable th) {
                            throw new ImageException("E_IMAGE_PROCESSING", "The image could not be prepared.", th);
                        }
                    } catch (Throwable th2) {
                        // Failure cleanup mirrors the success path: the temp file is removed and
                        // every bitmap not yet recycled is released before the exception
                        // propagates.
                        candidate.delete();
                        Intrinsics.checkNotNull(bitmaps);
                        for (Bitmap bitmap : bitmaps) {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                        throw th2;
                    }
                    // On success the candidate is deleted and all tracked bitmaps, the resized one
                    // included, are recycled before the map is returned.
                    candidate.delete();
                    for (Bitmap bitmap : bitmaps) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    return result;
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets checked throwables leave invoke(), which declares none, without
            // wrapping them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Constructor for case 0; it stores its parameters in third, first, second order, and case 0
     * passes them back in that order.
     */
    public ImageOptimizeTask(AbstractTypeParameterDescriptor third, StorageManager first, SupertypeLoopChecker second) {
        this.caseId = 0;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    /**
     * The unchecked cast to T makes the compiler treat the throw as unchecked; the
     * RuntimeException return type is never produced and only lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
