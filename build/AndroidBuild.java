/*
 * Turns a directory of AAR archives plus the app's resources into a merged class jar, compiled and
 * linked Android resources with generated R sources, and a tree of symlinks to Kotlin sources.
 * main rebuilds the Kotlin link tree on every run, then skips the rest when a stamp file is newer
 * than every AAR, the manifest and each path under the app resource directory. Otherwise it clears
 * its output directories and reads each AAR once to fill the jar, extract res/ files and collect
 * manifest package names. It then compiles every resource directory with aapt2 in parallel and
 * links all results in one final call. The stamp is written only after that link succeeds, so a
 * failed run is redone next time.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by pom.xml (antrun) before the Kotlin compile, because Maven puts no AAR on a
 * class path and has no Android resource step:
 * - joins the classes.jar and libs/*.jar of every AAR in target/aars into target/aar-classes.jar;
 * - compiles each AAR's res/ and the app's src/main/res with Debian's aapt2 and links them with the
 *   app's manifest into target/resources.ap_ (read by Robolectric), writing R.java for the app
 *   and for every AAR package into target/generated-sources/r.
 * - links every .kt file under the source root into target/kotlin-src, the Kotlin source root,
 *   except those the pom's build.excluded list names (paths relative to the root).
 * Usage: java AndroidBuild.java target aarDir appResDir manifest framework-res.apk srcRoot excluded
 */
public class AndroidBuild {
    public static void main(String[] a) throws Exception {
        // Arguments a[0] to a[5] are positional and required; only the exclusion list at a[6] may
        // be absent, and it then defaults to an empty string.
        Path target = Paths.get(a[0]), aarDir = Paths.get(a[1]), appRes = Paths.get(a[2]);
        Path manifest = Paths.get(a[3]), framework = Paths.get(a[4]);
        // Runs before the freshness check, so kotlin-src is rebuilt even when the resource work is
        // skipped.
        writeSourceList(target, Paths.get(a[5]), a.length > 6 ? a[6] : "");
        Path stamp = target.resolve("android-build.stamp");
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorting fixes the order of jar entries, which duplicate class wins, and each AAR's
            // flat archive index across runs.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<Path> inputs = new ArrayList<>(aars);
        inputs.add(manifest);
        // Files.walk also yields directories and appRes itself, so a file added or removed, which
        // touches its directory's time, counts as a change.
        if (Files.isDirectory(appRes)) try (Stream<Path> s = Files.walk(appRes)) { s.forEach(inputs::add); }
        if (Files.exists(stamp)) {
            long built = Files.getLastModifiedTime(stamp).toMillis();
            boolean fresh = true;
            // The comparison is strict, so an input stamped in the same millisecond as the stamp
            // counts as fresh.
            for (Path p : inputs) if (Files.getLastModifiedTime(p).toMillis() > built) fresh = false;
            if (fresh) return;
        }
        Path resOut = target.resolve("aar-res"), flat = target.resolve("aar-flat"), gen = target.resolve("generated-sources/r");
        // Clearing these keeps resources from an AAR removed since the last build out of the link.
        for (Path p : List.of(resOut, flat, gen)) deleteTree(p);
        Files.createDirectories(flat);
        Files.createDirectories(gen);

        // Holds entry names already written; the first AAR in sorted order wins a duplicate class
        // and later copies are skipped.
        Set<String> seen = new HashSet<>();
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        try (ZipOutputStream jar = new ZipOutputStream(new BufferedOutputStream(
                Files.newOutputStream(target.resolve("aar-classes.jar"))))) {
            jar.setLevel(1);
            for (Path aar : aars) {
                // For example foo-1.0.aar extracts to aar-res/foo-1.0/res/.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path res = resOut.resolve(name);
                boolean hasRes = false;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            copyClasses(zip.getInputStream(e), jar, seen);
                        } else if (n.startsWith("res/") && !e.isDirectory()) {
                            Path out = res.resolve(n);
                            Files.createDirectories(out.getParent());
                            byte[] bytes = zip.getInputStream(e).readAllBytes();
                            // android:lStar (API 31) is not in the API 29 framework aapt links against:
                            // a local attr of the same R field name stands in for it.
                            if (n.startsWith("res/values/")) bytes = new String(bytes, "UTF-8")
                                    .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                                    .getBytes("UTF-8");
                            Files.write(out, bytes);
                            hasRes = true;
                        } else if (n.equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                    .matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                            // Only the first package attribute in the text is used; an AAR with
                            // none adds no package.
                            if (m.find()) packages.add(m.group(1));
                        }
                    }
                }
                // AARs that carry only classes get no aapt2 compile step.
                if (hasRes) resDirs.add(res.resolve("res"));
            }
        }

        ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        List<Future<Path>> compiled = new ArrayList<>();
        List<Path> allRes = new ArrayList<>(resDirs);
        if (Files.isDirectory(appRes)) allRes.add(appRes);
        for (int i = 0; i < allRes.size(); i++) {
            // The list index names each output, so the first AAR writes 000.zip and the app's res,
            // added last, gets the highest number.
            Path dir = allRes.get(i), out = flat.resolve(String.format("%03d.zip", i));
            compiled.add(pool.submit(() -> {
                run("aapt2", "compile", "--dir", dir.toString(), "-o", out.toString());
                return out;
            }));
        }
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", target.resolve("resources.ap_").toString(),
                "-I", framework.toString(), "--manifest", manifest.toString(), "--java", gen.toString(),
                "--auto-add-overlay", "--no-version-vectors",
                "--extra-packages", String.join(":", new LinkedHashSet<>(packages))));
        // f.get() waits for each compile in submit order and rethrows a failed aapt2 run; finally
        // shuts the pool down either way.
        try { for (Future<Path> f : compiled) { link.add("-R"); link.add(f.get().toString()); } }
        finally { pool.shutdown(); }
        run(link.toArray(new String[0]));
        Files.write(stamp, new byte[0]);
    }

    static void writeSourceList(Path target, Path root, String excluded) throws IOException {
        // An empty exclusion string splits to a single empty entry, which matches no .kt path.
        Set<String> skip = new HashSet<>(Arrays.asList(excluded.trim().split("\\s+")));
        Path links = target.resolve("kotlin-src");
        deleteTree(links);
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.filter(f -> f.toString().endsWith(".kt")).collect(Collectors.toList())) {
                // Separators are normalized to '/' so relative paths compare equal to exclusion
                // entries written with forward slashes.
                String rel = root.relativize(p).toString().replace('\\', '/');
                if (skip.contains(rel)) continue;
                Path link = links.resolve(rel);
                Files.createDirectories(link.getParent());
                Files.createSymbolicLink(link, p.toAbsolutePath());
            }
        }
    }

    static void copyClasses(InputStream in, ZipOutputStream jar, Set<String> seen) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Directory entries and each inner jar's manifest are dropped; seen.add returns false
            // for a name already copied.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF") || !seen.add(e.getName())) continue;
            jar.putNextEntry(new ZipEntry(e.getName()));
            // transferTo on a ZipInputStream stops at the end of the current entry.
            zin.transferTo(jar);
            jar.closeEntry();
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a process that fills its pipe cannot stall;
        // stderr is merged in for the error message.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order puts children before their parent, so each directory is already
            // empty when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
