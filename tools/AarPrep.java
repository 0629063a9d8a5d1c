/*
 * Turns the AAR and jar files in one or two folders into what a plain Maven build can use. Their
 * classes are unpacked into a folder, their resources are copied per library with what API 29's
 * aapt rejects rewritten or dropped, and aapt's arguments are written to a properties file.
 * Arguments after the first two come in pairs of AAR folder and classes folder. Files are handled
 * in sorted order and extractJar keeps the first copy of any path, so the alphabetically first
 * library wins a clash. Packages and -S folders gather across all pairs and are written once at
 * the end.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Unpacks AAR files for a Maven (no AGP) build:
 *  - classes.jar and libs/*.jar contents, and plain jars beside the AARs -> a classes directory (so
 *    they are on the class path),
 *  - res/ -> outDir/res/NAME/res, dropping what API-29 aapt cannot compile (qualifier -v30 and up,
 *    android:lStar attributes),
 *  - writes outDir/aapt.properties with aar.packages (for aapt --extra-packages) and aar.res.args (-S list).
 * Usage: java AarPrep.java OUT_DIR APP_PACKAGE MAIN_AAR_DIR MAIN_CLASSES_DIR [TEST_AAR_DIR TEST_CLASSES_DIR]
 */
public class AarPrep {
    static final int MAX_API = 29; // Debian's framework-res.apk
    /**
     * Captures the API level wherever it sits among the qualifiers: values-v31 gives 31 and is
     * dropped, while values-night-v8 gives 8 and stays.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?=$|-)");
    static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");
    // android: attributes newer than API 29 (unknown to framework-res.apk): as XML attribute or in declare-styleable
    static final String NEW_ATTRS = "lStar";
    /**
     * Matches both forms together with the whitespace before them, so removing them leaves no gap.
     */
    static final Pattern STRIP_ATTR = Pattern.compile("\\s+android:(?:" + NEW_ATTRS + ")=\"[^\"]*\"|\\s*<attr\\s+name=\"android:(?:" + NEW_ATTRS + ")\"\\s*/>");
    // aapt2-only shorthand <id name="x"/> -> aapt1's <item name="x" type="id"/>
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");

    public static void main(String[] a) throws IOException {
        Path out = Paths.get(a[0]);
        String appPackage = a[1];
        Set<String> packages = new TreeSet<>();
        List<String> resDirs = new ArrayList<>();
        // A trailing unpaired argument is ignored, and without the test pair the loop ends after
        // one round.
        for (int i = 2; i + 1 < a.length; i += 2) {
            Path aarDir = Paths.get(a[i]);
            Path classesDir = Paths.get(a[i + 1]);
            // A missing folder is skipped, so the test pair may name one that doesn't exist.
            if (!Files.isDirectory(aarDir)) continue;
            List<Path> aars = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.{aar,jar}")) { ds.forEach(aars::add); }
            Collections.sort(aars);
            for (Path aar : aars) {
                if (aar.toString().endsWith(".jar")) {
                    try (InputStream in = Files.newInputStream(aar)) { extractJar(in, classesDir); }
                    continue;
                }
                // Each AAR gets its own res folder, named after the file, so like-named resources
                // of two libraries don't overwrite each other.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path resRoot = out.resolve("res").resolve(name).resolve("res");
                boolean hasRes = false, hasRtxt = false;
                String pkg = null;
                try (ZipFile zf = new ZipFile(aar.toFile())) {
                    for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                        ZipEntry e = en.nextElement();
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zf.getInputStream(e)) { extractJar(in, classesDir); }
                        } else if (n.equals("AndroidManifest.xml")) {
                            String m = new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                            Matcher mm = PACKAGE.matcher(m);
                            // The first package attribute in the manifest text names the library's
                            // R package.
                            if (mm.find()) pkg = mm.group(1);
                        } else if (n.equals("R.txt")) {
                            // A non-empty R.txt still marks the library as having resources, even
                            // when no res file is copied.
                            hasRtxt = e.getSize() != 0;
                        } else if (n.startsWith("res/")) {
                            String[] parts = n.split("/");
                            // Keeps only res/FOLDER/FILE paths; anything deeper, or directly in
                            // res/, is skipped.
                            if (parts.length != 3) continue;
                            Matcher vm = VERSION_QUALIFIER.matcher(parts[1]);
                            if (vm.find() && Integer.parseInt(vm.group(1)) > MAX_API) continue;
                            byte[] data = zf.getInputStream(e).readAllBytes();
                            // Only XML is rewritten; images and other binaries are copied byte for
                            // byte.
                            if (n.endsWith(".xml")) {
                                String s = new String(data, StandardCharsets.UTF_8);
                                s = STRIP_ATTR.matcher(s).replaceAll("");
                                s = ID_TAG.matcher(s).replaceAll("<item name=\"$1\" type=\"id\"/>");
                                data = s.getBytes(StandardCharsets.UTF_8);
                            }
                            Path dest = resRoot.resolve(parts[1]).resolve(parts[2]);
                            Files.createDirectories(dest.getParent());
                            Files.write(dest, data);
                            // Set only once a file is written, so an AAR whose resources were all
                            // filtered out adds no -S folder.
                            hasRes = true;
                        }
                    }
                }
                if (hasRes) resDirs.add(resRoot.toString());
                // The app's own package is left out, and the TreeSet drops duplicates and keeps
                // the list sorted.
                if (pkg != null && !pkg.equals(appPackage) && (hasRes || hasRtxt)) packages.add(pkg);
            }
        }
        Files.createDirectories(out);
        StringBuilder sb = new StringBuilder();
        // Two folders give " -S dir1 -S dir2", trimmed below to "-S dir1 -S dir2".
        for (String d : resDirs) sb.append(" -S ").append(d);
        Properties p = new Properties();
        // Colon-joined, for example a:b, and empty when no library qualified.
        p.setProperty("aar.packages", String.join(":", packages));
        p.setProperty("aar.res.args", sb.toString().trim());
        try (Writer w = Files.newBufferedWriter(out.resolve("aapt.properties"))) { p.store(w, "generated by AarPrep"); }
        System.out.println("AarPrep: " + resDirs.size() + " res dirs, packages " + packages);
    }

    static void extractJar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Directories and META-INF are skipped, except service files and Kotlin's
            // .kotlin_module files, which ServiceLoader and the Kotlin compiler look up there.
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") && !n.endsWith(".kotlin_module")) continue;
            Path f = dest.resolve(n).normalize();
            // An entry whose path leads outside dest after normalizing, such as one with .., is
            // skipped.
            if (!f.startsWith(dest)) continue;
            // A file already there, from an earlier jar or an earlier run, is kept.
            if (Files.exists(f)) continue; // first wins
            Files.createDirectories(f.getParent());
            // Copies only the current entry, since the zip stream ends each read at the entry's
            // end.
            Files.copy(zin, f);
        }
    }
}
