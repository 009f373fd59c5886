/*
 * Manages a cache directory of image jobs. Each job is a UUID-named directory directly under the
 * root, holding .expected with the declared byte count, source.bin with the staged bytes, an
 * optional .complete marker, and output-N.jpg or output-N.png files. openJob creates a job,
 * readExpectedBytes and jobDir support chunk appending and completion, resolveOwnedFile turns a
 * file URI back into one of these files, and releaseJob deletes a job. Paths are canonicalized and
 * required to sit directly under the canonical root before they are read or deleted.
 */
package app.lambda;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MediaCache {
    /**
     * This path is not canonical; comparisons use canonicalRoot instead.
     */
    public final File rootDir;
    public final Regex outputNamePattern;

    public MediaCache(File baseDir) {
        this.rootDir = new File(baseDir, "acme-media");
        // Matches output-12.jpg but not output-.png or output-1.jpeg.
        this.outputNamePattern = new Regex("^output-[0-9]+\\.(jpg|png)$");
    }

    // Deletes a file tree, refusing to follow anything that resolves outside root.
    public static boolean deleteWithin(File file, File root) {
        File canonicalFile;
        try {
            canonicalFile = file.getCanonicalFile();
        } catch (Throwable e) {
            return false;
        }

        // When the canonical and absolute paths differ, as with a symbolic link on the way, the
        // entry goes down the link branch.
        boolean sameAsAbsolute = Intrinsics.areEqual(canonicalFile.getAbsolutePath(), file.getAbsoluteFile().getAbsolutePath());
        boolean allDeleted = true;
        if (!sameAsAbsolute) {
            // A link is removed itself and never followed.
            if (file.delete() || !file.exists()) {
                return true;
            }
        } else {
            // The root itself passes; anything else needs the root path plus a separator as its
            // prefix, so with root /c/m the path /c/m2/f is refused even though it starts with the
            // text /c/m.
            if (!canonicalFile.equals(root)) {
                String absolutePath = canonicalFile.getAbsolutePath();
                if (!StringsKt.startsWith(absolutePath, root.getAbsolutePath() + File.separator, false)) {
                    return false;
                }
            }

            // Children are deleted first so the directory is empty when it is deleted; if
            // listFiles returns null the children are skipped, and the later delete can fail.
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (!deleteWithin(child, root)) {
                            allDeleted = false;
                        }
                    }
                }
            }

            // A file that is already gone counts as deleted, but any child failure still makes the
            // result false.
            if (file.delete() || !file.exists()) {
                return allDeleted;
            }
        }

        return false;
    }

    public static long readExpectedBytes(File jobDir) {
        try {
            try {
                // Long.parseLong rejects surrounding whitespace, so the file must hold bare
                // digits, as openJob writes them.
                long expected = Long.parseLong(FilesKt.readText(new File(jobDir, ".expected"), Charsets.UTF_8));
                // Accepts 100 to 20000000 inclusive, matching openJob; 99 or 20000001 give
                // E_JOB_METADATA.
                if (100L > expected || expected >= 20000001L) {
                    throw new ImageException("E_JOB_METADATA", "Image job metadata is invalid.", null);
                }

                return expected;
            } catch (ImageException e) {
                throw e;
            } catch (Throwable e) {
                throw new ImageException("E_JOB_METADATA", "Image job metadata could not be read.", e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static File resolveOwnedFile(MediaCache cache, String uriString) throws IOException, ImageException {
        Uri uri;
        try {
            uri = Uri.parse(uriString);
        } catch (Throwable e) {
            throw new ImageException("E_URI_NOT_OWNED", "Image URI is invalid.", e);
        }

        // Only file URIs with no authority and a non-empty path get past here; every other form
        // falls through to the final E_URI_NOT_OWNED.
        if (Intrinsics.areEqual(uri.getScheme(), "file")) {
            String authority = uri.getAuthority();
            if (authority == null || authority.length() == 0) {
                String path = uri.getPath();
                if (path != null && path.length() != 0) {
                    File canonicalFile;
                    try {
                        // Because the path is canonicalized first, the checks below apply to the
                        // real target after links and .. segments are resolved.
                        canonicalFile = new File(uri.getPath()).getCanonicalFile();
                    } catch (Throwable e) {
                        throw new ImageException("E_URI_NOT_OWNED", "Image URI could not be resolved.", e);
                    }

                    File root = cache.canonicalRoot();
                    File parentFile = canonicalFile.getParentFile();
                    if (parentFile != null) {
                        File jobDir = parentFile.getCanonicalFile();
                        if (jobDir != null) {
                            // The file's directory must be a UUID-named direct child of the
                            // canonical root, so files nested deeper or placed in the root itself
                            // are refused.
                            if (Intrinsics.areEqual(jobDir.getParentFile(), root)
                                    && ImageSizing.uuidPattern.matches(jobDir.getName())) {
                                boolean isSource = Intrinsics.areEqual(canonicalFile.getName(), "source.bin");
                                // Only source.bin and output names are handed out; .expected and
                                // .complete are never returned.
                                if (!isSource && !cache.outputNamePattern.matches(canonicalFile.getName())) {
                                    throw new ImageException("E_URI_NOT_OWNED", "Image URI does not name an owned media file.", null);
                                }

                                if (!canonicalFile.isFile()) {
                                    throw new ImageException("E_FILE_NOT_FOUND", "The staged image no longer exists.", null);
                                }

                                // source.bin is returned only after the job has been finalized
                                // with .complete.
                                if (isSource && !(new File(jobDir, ".complete")).isFile()) {
                                    throw new ImageException("E_INPUT_INCOMPLETE", "The staged input has not been completed.", null);
                                }

                                return canonicalFile;
                            }

                            throw new ImageException("E_URI_NOT_OWNED", "Image URI is outside the module cache.", null);
                        }
                    }

                    throw new ImageException("E_URI_NOT_OWNED", "Image URI has no owned job directory.", null);
                }
            }
        }

        throw new ImageException("E_URI_NOT_OWNED", "Only module-owned file URIs are accepted.", null);
    }

    /**
     * The pattern is anchored at both ends, so ids containing separators or .. never pass.
     */
    public static void requireValidJobId(String id) throws ImageException {
        if (!ImageSizing.uuidPattern.matches(id)) {
            throw new ImageException("E_INVALID_JOB_ID", "Image job id must be a UUID.", null);
        }
    }

    public final File canonicalRoot() throws ImageException {
        // Creating the root first lets getCanonicalFile resolve the real directory used in
        // comparisons.
        this.ensureRootDir();
        try {
            return this.rootDir.getCanonicalFile();
        } catch (Throwable e) {
            throw new ImageException("E_CACHE_UNAVAILABLE", "The image cache directory is unavailable.", e);
        }
    }

    public final void releaseJob(File jobDir) throws ImageException {
        File root = this.canonicalRoot();
        File canonicalFile;
        try {
            canonicalFile = jobDir.getCanonicalFile();
        } catch (Throwable e) {
            throw new ImageException("E_RELEASE_FAILED", "Could not resolve the image job for release.", e);
        }

        // The job must be a UUID-named direct child of the root before anything is deleted.
        if (Intrinsics.areEqual(canonicalFile.getParentFile(), root)
                && ImageSizing.uuidPattern.matches(canonicalFile.getName())) {
            // The job directory is passed as its own root, so deleteWithin removes nothing outside
            // it; a partial failure raises an error only when the directory still exists.
            if (!deleteWithin(canonicalFile, canonicalFile) && canonicalFile.exists()) {
                throw new ImageException("E_RELEASE_FAILED", "Could not release the image job.", null);
            }

            return;
        }

        throw new ImageException("E_RELEASE_FAILED", "Refusing to release a path outside the image cache.", null);
    }

    public final void ensureRootDir() throws ImageException {
        // A root that exists as a plain file fails the directory check and gives
        // E_CACHE_UNAVAILABLE.
        if (this.rootDir.exists() || this.rootDir.mkdirs()) {
            if (this.rootDir.isDirectory()) {
                return;
            }
        }

        throw new ImageException("E_CACHE_UNAVAILABLE", "The image cache directory is unavailable.", null);
    }

    /**
     * Opens a staging job: its directory directly under the root, with the declared byte count in
     * .expected as bare digits, in the range that readExpectedBytes accepts.
     */
    public final void openJob(String id, int expectedBytes) throws ImageException {
        requireValidJobId(id);
        // These are the same bounds as in readExpectedBytes, so a job opened here always reads
        // back as valid.
        if (expectedBytes < 100 || expectedBytes > 20000000) {
            throw new ImageException("E_INPUT_SIZE", "Image input must be between 100 bytes and 20 MB.", null);
        }

        File jobDir = new File(this.canonicalRoot(), id);
        try {
            // The mkdir result is not checked. An existing directory is reused with .expected
            // overwritten, and a directory that cannot be created surfaces as E_STAGE_WRITE from
            // writeText.
            jobDir.mkdir();
            FilesKt.writeText(new File(jobDir, ".expected"), String.valueOf(expectedBytes), Charsets.UTF_8);
        } catch (Throwable e) {
            throw new ImageException("E_STAGE_WRITE", "Could not start the staged input.", e);
        }
    }

    public final File jobDir(String id) throws ImageException {
        this.ensureRootDir();
        File canonicalFile;
        try {
            // ImageJobAction and StagedChunkAppender run requireValidJobId before calling this;
            // the parent check below still refuses ids that resolve outside the root.
            canonicalFile = new File(this.rootDir, id).getCanonicalFile();
        } catch (Throwable e) {
            throw new ImageException("E_JOB_NOT_FOUND", "The image job could not be resolved.", e);
        }

        // Missing jobs and paths not directly under the root both report E_JOB_NOT_FOUND.
        if (!Intrinsics.areEqual(canonicalFile.getParentFile(), this.canonicalRoot()) || !canonicalFile.isDirectory()) {
            throw new ImageException("E_JOB_NOT_FOUND", "The image job does not exist.", null);
        }

        return canonicalFile;
    }

    // Rethrows checked exceptions unchanged from a method that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
