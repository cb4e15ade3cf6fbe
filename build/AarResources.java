/*
 * AarResources: brings the AARs that Maven resolved into the build, and makes R and the resources file.
 *
 * Run from the project root (exec-maven-plugin does, at generate-sources):
 *   java build/AarResources.java target/aars-main.txt target/aars-all.txt
 * Both lists are written by maven-dependency-plugin's build-classpath goal (AAR paths joined by ':'):
 * the first holds the compile-scope AARs, the second the test-scope ones as well.
 *
 * It
 *  1. unzips each AAR's classes.jar and libs/*.jar into target/classes (AARs found only in the
 *     second list, i.e. test scope: into target/test-classes);
 *  2. copies each compile-scope AAR's res/ into target/aars/<the AAR's package>/res (a second AAR of the
 *     same package into <package>-2/res), and its assets/ into target/aars/assets;
 *  3. runs aapt on src/main/res plus those res folders: R.java for the app and every AAR package with
 *     resources into target/generated-sources/r, and the resources file target/resources.ap_ (assets from
 *     src/main/assets and the build's own target/assets);
 *  4. writes target/test-classes/com/android/tools/test_config.properties, which tells Robolectric
 *     where the manifest and the resources file are.
 * It does nothing when target/aars/inputs.txt says the same AARs were done and no input is newer.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AarResources {
    static final Path MANIFEST = Paths.get("src/main/AndroidManifest.xml");
    static final Path RES = Paths.get("src/main/res");
    static final Path ASSETS = Paths.get("src/main/assets");
    static final Path GEN_ASSETS = Paths.get("target/assets");
    static final Path FRAMEWORK_RES = Paths.get("/usr/share/android-framework-res/framework-res.apk");
    static final Path TARGET = Paths.get("target");
    static final Path CLASSES = TARGET.resolve("classes");
    static final Path TEST_CLASSES = TARGET.resolve("test-classes");
    static final Path AARS = TARGET.resolve("aars");
    static final Path STAMP = AARS.resolve("inputs.txt");
    static final Path GEN = TARGET.resolve("generated-sources/r");
    static final Path AP = TARGET.resolve("resources.ap_");
    static final Path TEST_CONFIG = TEST_CLASSES.resolve("com/android/tools/test_config.properties");

    public static void main(String[] args) throws Exception {
        List<String> mainAars = readList(Paths.get(args[0]));
        List<String> allAars = readList(Paths.get(args[1]));
        String inputs = String.join("\n", allAars) + "\n--\n" + String.join("\n", mainAars) + "\n";
        if (upToDate(inputs)) {
            System.out.println("AarResources: up to date");
            return;
        }
        deleteTree(AARS);
        deleteTree(GEN);
        Files.createDirectories(AARS);
        Files.createDirectories(GEN);

        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-J", GEN.toString(),
                "-M", MANIFEST.toString(), "-S", RES.toString()));
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : allAars) {
            boolean main = mainAars.contains(aar);
            try (ZipFile zip = new ZipFile(aar)) {
                String pkg = packageOf(new String(read(zip, "AndroidManifest.xml")));
                for (ZipEntry e : zip.stream().toList()) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unzip(zip.getInputStream(e), main ? CLASSES : TEST_CLASSES);
                    }
                }
                if (!main) {
                    continue;
                }
                Path dir = AARS.resolve(pkg);
                for (int n = 2; Files.exists(dir); n++) {
                    dir = AARS.resolve(pkg + "-" + n);
                }
                boolean hasRes = false;
                for (ZipEntry e : zip.stream().toList()) {
                    if (e.getName().startsWith("res/") && !e.isDirectory()) {
                        try (InputStream in = zip.getInputStream(e)) {
                            copy(in, dir.resolve(e.getName()));
                        }
                        hasRes = true;
                    }
                    // the AARs' own assets (e.g. the time picker's font) go into the .ap_ too
                    if (e.getName().startsWith("assets/") && !e.isDirectory()) {
                        try (InputStream in = zip.getInputStream(e)) {
                            copy(in, AARS.resolve(e.getName()));
                        }
                    }
                }
                ZipEntry rTxt = zip.getEntry("R.txt");
                if (hasRes) {
                    aapt.addAll(List.of("-S", dir.resolve("res").toString()));
                }
                if (hasRes || rTxt != null && rTxt.getSize() > 0) {
                    packages.add(pkg);
                }
            }
        }
        aapt.addAll(List.of("--auto-add-overlay", "--extra-packages", String.join(":", packages),
                "-I", FRAMEWORK_RES.toString()));
        for (Path assets : List.of(ASSETS, GEN_ASSETS)) {
            if (Files.isDirectory(assets)) {
                aapt.addAll(List.of("-A", assets.toString()));
            }
        }
        if (Files.isDirectory(AARS.resolve("assets"))) {
            aapt.addAll(List.of("-A", AARS.resolve("assets").toString()));
        }
        aapt.addAll(List.of("-F", AP.toString()));
        int exit = new ProcessBuilder(aapt).inheritIO().start().waitFor();
        if (exit != 0) {
            throw new IllegalStateException("aapt failed (exit " + exit + "): " + String.join(" ", aapt));
        }

        Files.createDirectories(TEST_CONFIG.getParent());
        Files.writeString(TEST_CONFIG,
                "android_merged_manifest=" + MANIFEST.toAbsolutePath() + "\n"
                + "android_resource_apk=" + AP.toAbsolutePath() + "\n"
                + "android_custom_package=" + packageOf(Files.readString(MANIFEST)) + "\n");
        Files.writeString(STAMP, inputs);
        System.out.println("AarResources: " + allAars.size() + " AARs, R for " + (packages.size() + 1) + " packages");
    }

    /** The outputs exist, were made from the same AARs, and are newer than every input file. */
    static boolean upToDate(String inputs) throws IOException {
        if (!Files.exists(STAMP) || !Files.exists(TEST_CONFIG) || !Files.readString(STAMP).equals(inputs)) {
            return false;
        }
        long made = Files.getLastModifiedTime(STAMP).toMillis();
        for (Path in : List.of(MANIFEST, RES, ASSETS, GEN_ASSETS, Paths.get("build/AarResources.java"))) {
            if (Files.exists(in)) {
                try (Stream<Path> files = Files.walk(in)) {
                    if (files.anyMatch(f -> f.toFile().lastModified() > made)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        for (String s : Files.readString(file).trim().split(":")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    static String packageOf(String manifest) {
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) {
            throw new IllegalStateException("no package in manifest");
        }
        return m.group(1);
    }

    static byte[] read(ZipFile zip, String name) throws IOException {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    /** Unzips a jar (given as a stream) into dir. */
    static void unzip(InputStream jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    copy(in, dir.resolve(e.getName()));
                }
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
