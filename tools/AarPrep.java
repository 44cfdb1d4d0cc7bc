/*
 * Unpacks each AAR in the two scope folders, merges its class jars into the matching output
 * folder, and collects resource folders and manifest package names from main-scope AARs only. main
 * builds one aapt argument list in order: fixed flags and the app's res, then one -S per AAR with
 * resources, then --extra-packages, an optional -A, and finally -J and -F. The R folder is wiped
 * and recreated before aapt runs. A nonzero aapt exit fails the build and reports the full
 * command.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step (run by exec-maven-plugin): Maven puts no AAR on a class path, so this unpacks the
 * AARs that copy-dependencies left in aarDir/main and aarDir/test, copies the classes of their
 * classes.jar and libs/*.jar into the main and test output folders, and then runs Debian's aapt to
 * generate R (for the app and the AARs with resources) and the resource APK Robolectric reads.
 *
 * Arguments: aarDir classesDir testClassesDir srcMainDir frameworkResApk rDir resourceApk
 */
public class AarPrep {
    public static void main(String[] args) throws Exception {
        File aarDir = new File(args[0]);
        File srcMain = new File(args[3]);
        // aapt gives earlier -S folders precedence, so the app's own res, listed first, wins over
        // AAR resources appended later.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", new File(srcMain, "AndroidManifest.xml").getPath(), "-I", args[4],
                "-S", new File(srcMain, "res").getPath()));
        List<String> packages = new ArrayList<>();

        for (String scope : new String[] {"main", "test"}) {
            // listFiles returns null when the scope folder is missing, so that scope is skipped.
            File[] aars = new File(aarDir, scope).listFiles((d, n) -> n.endsWith(".aar"));
            if (aars == null)
                continue;
            File classesOut = new File(scope.equals("main") ? args[1] : args[2]);
            for (File aar : aars) {
                // For example, foo-1.0.aar unpacks to aarDir/unpacked/foo-1.0; the anchored regex
                // strips only the trailing extension.
                File unpacked = new File(aarDir, "unpacked/" + aar.getName().replaceAll("\\.aar$", ""));
                unzip(aar, unpacked);
                File classesJar = new File(unpacked, "classes.jar");
                // Entries overwrite existing files, so a class found in several jars keeps the
                // copy written last.
                if (classesJar.exists())
                    unzip(classesJar, classesOut);
                File[] libs = new File(unpacked, "libs").listFiles((d, n) -> n.endsWith(".jar"));
                if (libs != null)
                    for (File lib : libs)
                        unzip(lib, classesOut);
                File res = new File(unpacked, "res");
                String[] resDirs = res.list();
                // Test-scope AARs contribute classes only, never resources or R packages.
                if (scope.equals("main") && resDirs != null && resDirs.length > 0) {
                    aapt.add("-S");
                    aapt.add(res.getPath());
                    // If the manifest has no package attribute, the res folder is still added but
                    // no extra R package is generated for it.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(Files.readString(new File(unpacked, "AndroidManifest.xml").toPath()));
                    if (m.find())
                        packages.add(m.group(1));
                }
            }
        }

        Path rDir = Path.of(args[5]);
        if (Files.exists(rDir))
            try (Stream<Path> walk = Files.walk(rDir)) {
                // Reverse order puts children before their parents, so files are deleted before
                // the folders holding them.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        Files.createDirectories(rDir);
        if (!packages.isEmpty()) {
            aapt.add("--extra-packages");
            // For example, com.a and com.b give "com.a:com.b", and aapt writes an R class in each
            // package too.
            aapt.add(String.join(":", packages));
        }
        File assets = new File(srcMain, "assets");
        if (assets.isDirectory()) {
            aapt.add("-A");
            aapt.add(assets.getPath());
        }
        aapt.addAll(List.of("-J", rDir.toString(), "-F", args[6]));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("aapt failed: " + String.join(" ", aapt));
    }

    private static void unzip(File zip, File into) throws IOException {
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(zf.entries())) {
                // META-INF entries are skipped so jar manifests and signatures stay out of the
                // class folders. Directory entries are skipped because each file's parent folders
                // are created when it is written.
                if (e.isDirectory() || e.getName().startsWith("META-INF/"))
                    continue;
                Path out = into.toPath().resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                try (InputStream in = zf.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
