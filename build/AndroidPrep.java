/*
 * Skips the run when target/resources.ap_ is newer than every input; otherwise main() clears the
 * scratch folders, jetifies stale AARs, unzips each AAR into target/aar/exploded with its jars'
 * classes copied into target/classes (test AARs into target/test-classes), gathers res folders,
 * assets and package names, then runs aapt once. The helpers only list, unzip, copy and delete
 * files and share no state.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven before compilation (Maven puts no AAR on a class path and there is no
 * Android Gradle plugin here): jetifies the third-party AARs that still name android.support
 * classes, puts every AAR's classes (classes.jar and libs/*.jar) into the class output folder,
 * and runs Debian's aapt over the app's and the AARs' resources, giving R sources for the app and
 * every library package and the resource apk that Robolectric loads.
 * Arguments: project dir, framework-res.apk, aapt executable.
 */
public class AndroidPrep {

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path target = project.resolve("target");
        Path work = target.resolve("aar");
        Path apk = target.resolve("resources.ap_");
        if (Files.exists(apk) && newestInput(project, work) < apk.toFile().lastModified()) {
            return;
        }
        Path exploded = work.resolve("exploded");
        Path assets = work.resolve("assets");
        // Exploded AARs and merged assets are rebuilt from scratch each run, so an AAR removed
        // from the folders leaves no res or assets behind.
        deleteTree(exploded);
        deleteTree(assets);
        Files.createDirectories(assets);

        List<File> aars = list(work.resolve("main"));
        List<FileMapping> toJetify = new ArrayList<>();
        List<File> ready = new ArrayList<>();
        Path jetified = work.resolve("jetified");
        Files.createDirectories(jetified);
        for (File aar : aars) {
            String name = aar.getName();
            // AndroidX and Material AARs go in as they are; every other AAR is used through its
            // copy in target/aar/jetified with the same file name.
            if (name.startsWith("androidx.") || name.startsWith("com.google.android.material")) {
                ready.add(aar);
            } else {
                File out = jetified.resolve(name).toFile();
                // A copy not written yet has lastModified 0 and is always jetified; an existing
                // one is redone only when its AAR is newer, but it is used either way.
                if (out.lastModified() < aar.lastModified()) {
                    toJetify.add(new FileMapping(aar, out));
                }
                ready.add(out);
            }
        }
        if (!toJetify.isEmpty()) {
            Processor processor = Processor.Companion.createProcessor3(
                    ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
            processor.transform2(new java.util.HashSet<>(toJetify), true, false);
        }

        // The app's res folder is the first -S; the AARs' folders follow in the sorted order of
        // their file names.
        List<String> command = new ArrayList<>(Arrays.asList(args[2], "package", "-f", "-m",
                "--auto-add-overlay", "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[1], "-S", project.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        Path classes = target.resolve("classes");
        for (File aar : ready) {
            Path dir = exploded.resolve(aar.getName());
            unzip(aar.toPath(), dir);
            explodeJars(dir, classes);
            // An AAR whose res folder is missing or empty adds no -S.
            if (Files.isDirectory(dir.resolve("res")) && list(dir.resolve("res")).size() > 0) {
                command.add("-S");
                command.add(dir.resolve("res").toString());
            }
            // All AARs' assets land in one folder; a file name used by two AARs keeps the later
            // one in sorted order.
            if (Files.isDirectory(dir.resolve("assets"))) {
                copyTree(dir.resolve("assets"), assets);
            }
            // The first package="..." in the AAR manifest names the library; each name is kept
            // once, so two AARs with packages a.b and c.d give --extra-packages a.b:c.d, and aapt
            // writes an R class for each.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find() && !packages.contains(m.group(1))) {
                packages.add(m.group(1));
            }
        }
        // Test-scoped AARs only give classes for the test class path; their resources and assets
        // are not passed to aapt.
        for (File aar : list(work.resolve("test"))) {
            Path dir = exploded.resolve("test-" + aar.getName());
            unzip(aar.toPath(), dir);
            explodeJars(dir, target.resolve("test-classes"));
        }

        // The R folder is emptied first so R sources of a package no longer listed do not survive
        // the run.
        Path rDir = target.resolve("generated-sources/r");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        command.addAll(Arrays.asList("-A", assets.toString(), "--extra-packages", String.join(":", packages),
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        // aapt writes to the build's own output; a nonzero exit fails the build.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /** Newest modification time of the inputs: the manifest, the app's resources and the AARs. */
    private static long newestInput(Path project, Path work) throws IOException {
        long newest = 0;
        for (Path root : Arrays.asList(project.resolve("src/main/AndroidManifest.xml"),
                project.resolve("src/main/res"), work.resolve("main"), work.resolve("test"))) {
            try (var paths = Files.walk(root)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    newest = Math.max(newest, p.toFile().lastModified());
                }
            }
        }
        return newest;
    }

    private static List<File> list(Path dir) {
        // listFiles gives null when the folder is missing or not a folder, which is treated as
        // empty; the sort by path makes the order the same on every run.
        File[] files = dir.toFile().listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> result = new ArrayList<>(Arrays.asList(files));
        Collections.sort(result);
        return result;
    }

    /**
     * classes.jar and every file under libs are unzipped into the same folder, so an entry in a
     * later jar overwrites an earlier one with the same path.
     */
    private static void explodeJars(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        jars.add(aarDir.resolve("classes.jar"));
        for (File lib : list(aarDir.resolve("libs"))) {
            jars.add(lib.toPath());
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) {
                unzip(jar, classes);
            }
        }
    }

    private static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the target folder, such as ../x, and every
                // META-INF entry are skipped.
                if (!out.startsWith(to) || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (var paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path out = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(out);
                } else {
                    Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (var paths = Files.walk(dir)) {
            // Sorting paths in reverse puts each file before its parent folder, so folders are
            // empty when deleted; a failed delete is ignored.
            paths.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
