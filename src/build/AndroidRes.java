import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android part of the Maven build, run in generate-sources inside Maven's JVM by maven-antrun-plugin
 * ({@code <javac>} of src/build, then {@code <java fork="false">} with the compile class path):
 * {@code AndroidRes <basedir> <builddir> <main-aar-list> <test-aar-list>}.
 *
 * <ol>
 *   <li>unpacks each AAR of the lists (written by dependency:build-classpath) to target/aar/NAME;
 *   <li>copies the classes of its classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
 *       the one way to get AAR code onto Maven's compile and test class paths without system scope;
 *   <li>copies the AARs' res/ to target/aar-res/NAME with fix-ups that Debian's aapt (v1, Android 10) needs;
 *   <li>runs aapt: app res first (highest priority) then AAR res as overlays, against Debian's framework-res.apk,
 *       giving target/resources.ap_ (binary resources for Robolectric), target/R.txt and the app's R.java;
 *   <li>writes each AAR's R.java (package from its manifest, fields from its own R.txt, values from target/R.txt,
 *       styleable arrays rebuilt and sorted with the framework attr ids of the android-all on the class path);
 *   <li>merges app + AAR assets into target/merged-assets.
 * </ol>
 * System properties: aapt (default "aapt"), framework (default Debian's framework-res.apk), maxRes (default 29).
 */
public class AndroidRes {
    static Path base, out;

    public static void main(String[] a) throws Exception {
        base = Paths.get(a[0]).toAbsolutePath();
        out = Paths.get(a[1]).toAbsolutePath();
        List<Path> mainAars = readList(Paths.get(a[2]));
        List<Path> testAars = a.length > 3 ? readList(Paths.get(a[3])) : List.of();
        String aapt = System.getProperty("aapt", "aapt");
        Path framework = Paths.get(System.getProperty("framework", "/usr/share/android-framework-res/framework-res.apk"));
        if (!Files.isRegularFile(framework)) {
            fail(framework + " missing: apt-get install aapt android-framework-res");
        }
        // resource dirs newer than the framework (-v31 on Debian 12's API 29, -v34 on Debian 13's API 33) are left out
        String maxRes = System.getProperty("maxRes", frameworkSdk(aapt, framework));

        long t0 = System.currentTimeMillis();
        List<Path> mainDirs = new ArrayList<>();
        for (Path aar : mainAars) mainDirs.add(unpack(aar, out.resolve("classes")));
        for (Path aar : testAars) unpack(aar, out.resolve("test-classes"));

        Path apk = out.resolve("resources.ap_");
        Path gen = out.resolve("generated-sources/r");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path appAssets = base.resolve("src/main/assets");
        long newestInput = Stream.of(appRes, appAssets, manifest, Paths.get(a[2]), base.resolve("src/build"))
                .mapToLong(AndroidRes::newest).max().orElse(0);
        if (Files.exists(apk) && Files.isDirectory(gen) && Files.getLastModifiedTime(apk).toMillis() > newestInput) {
            System.out.println("[android-res] resources up to date");
            return;
        }

        // ---- library resources, fixed up for aapt v1 ----
        Path resRoot = out.resolve("aar-res");
        deleteTree(resRoot);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--max-res-version", maxRes, "-M", manifest.toString(),
                "-I", framework.toString(), "-S", appRes.toString()));
        for (Path d : mainDirs) {
            Path res = d.resolve("res");
            boolean hasRes = false;
            if (Files.isDirectory(res)) {
                try (Stream<Path> s = Files.list(res)) {
                    hasRes = s.findAny().isPresent();
                }
            }
            if (hasRes) {
                Path dst = resRoot.resolve(d.getFileName());
                copyTree(res, dst);
                fixRes(dst);
                cmd.add("-S");
                cmd.add(dst.toString());
            }
        }
        // ---- assets: AARs first, app last (app wins) ----
        Path assets = out.resolve("merged-assets");
        deleteTree(assets);
        Files.createDirectories(assets);
        for (Path d : mainDirs) if (Files.isDirectory(d.resolve("assets"))) copyTree(d.resolve("assets"), assets);
        if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);

        deleteTree(gen);
        Files.createDirectories(gen);
        cmd.addAll(List.of("-A", assets.toString(), "-J", gen.toString(), "--output-text-symbols", out.toString(),
                "-F", apk.toString()));
        System.out.println("[android-res] " + String.join(" ", cmd));
        // stdout/stderr shared, stdin NOT (Maven's stdin stays for exec:java@run-app)
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        p.getOutputStream().close();
        if (p.waitFor() != 0) fail("aapt failed");

        // ---- R classes of the AARs ----
        String appPkg = pkgOf(manifest);
        Map<String, String> table = readAppTable(out.resolve("R.txt"));
        Map<String, Integer> fwAttrs = frameworkAttrs();
        int libs = 0, missing = 0;
        Set<String> done = new HashSet<>(Set.of(appPkg));
        for (Path d : mainDirs) {
            Path rtxt = d.resolve("R.txt");
            String pkg = pkgOf(d.resolve("AndroidManifest.xml"));
            if (pkg == null || !Files.isRegularFile(rtxt) || Files.size(rtxt) == 0 || !done.add(pkg)) continue;
            missing += writeLibR(pkg, rtxt, table, fwAttrs, gen);
            libs++;
        }
        System.out.printf("[android-res] %d AARs, R for %s + %d AAR packages (%d symbols not found), %d ms%n",
                mainDirs.size(), appPkg, libs, missing, System.currentTimeMillis() - t0);
    }

    // ------------------------------------------------------------------ AARs
    static Path unpack(Path aar, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dest = out.resolve("aar").resolve(name);
        Path stamp = dest.resolve(".stamp");
        Path classesStamp = classesDir.resolve(".aar-" + name);
        long aarTime = Files.getLastModifiedTime(aar).toMillis();
        if (Files.exists(stamp) && Files.exists(classesStamp)
                && Files.getLastModifiedTime(stamp).toMillis() >= aarTime) {
            return dest;
        }
        deleteTree(dest);
        Files.createDirectories(dest);
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                Path t = dest.resolve(e.getName()).normalize();
                if (!t.startsWith(dest)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(t);
                    continue;
                }
                Files.createDirectories(t.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                }
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    extractJar(t, classesDir);
                }
            }
        }
        Files.createDirectories(classesDir);
        Files.writeString(stamp, aar.toString());
        Files.writeString(classesStamp, aar.toString());
        return dest;
    }

    static void extractJar(Path jar, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path t = dir.resolve(e.getName()).normalize();
                if (!t.startsWith(dir)) continue;
                Files.createDirectories(t.getParent());
                Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ------------------------------------------------------------------ aapt v1 fix-ups
    static final String[][] FIXES = {
        // <id name="x"/> (aapt2 short form) -> <item type="id" name="x"/>
        {"<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>"},
        {"<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>"},
        // a format on an android: attr inside declare-styleable: aapt1 says "already defined"
        {"<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>"},
        {"<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>"},
        // android:lStar is API 31, unknown to the API 29 framework-res.apk
        {"<attr\\s+name=\"android:lStar\"\\s*/>", ""},
        {"\\s+android:lStar=\"[^\"]*\"", ""},
        // <dimen>30%</dimen>: aapt1 says "Fraction types not allowed"
        {"<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>",
         "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>"},
    };
    static final String EXO_DUP_ATTRS = "(?s)<attr\\s+(?:format=\"[^\"]*\"\\s+)?name=\"(artwork_display_mode|bar_gravity|"
        + "repeat_toggle_modes|resize_mode|show_buffering|surface_type)\"\\s*>.*?</attr>";
    static final Pattern MACRO_DEF = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([\\w.]+)");

    static void fixRes(Path lib) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(lib)) {
            xmls = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Map<String, String> macros = new HashMap<>();
        Map<Path, String> text = new LinkedHashMap<>();
        for (Path f : xmls) {
            String s = Files.readString(f, StandardCharsets.UTF_8), o = s;
            for (String[] fx : FIXES) s = s.replaceAll(fx[0], fx[1]);
            // aapt1 does not take a forward @id/x inside a layout: declare it there (@+id/x)
            if (f.getParent().getFileName().toString().startsWith("layout")) s = s.replace("=\"@id/", "=\"@+id/");
            // exoplayer-ui 2.x and media3-ui define the same enum attrs: keep media3's definitions
            if (lib.getFileName().toString().startsWith("exoplayer-ui")) s = s.replaceAll(EXO_DUP_ATTRS, "");
            Matcher m = MACRO_DEF.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            text.put(f, s);
            if (!s.equals(o)) Files.writeString(f, s, StandardCharsets.UTF_8);
        }
        if (macros.isEmpty()) return;
        // aapt2 macros (<macro name=m>v</macro>, used as @macro/m): inline them, drop the definitions
        for (int i = 0; i < 5; i++) macros.replaceAll((k, v) -> replaceMacros(v, macros));
        for (Map.Entry<Path, String> e : text.entrySet()) {
            String s = e.getValue();
            if (!s.contains("macro")) continue;
            String n = replaceMacros(MACRO_DEF.matcher(s).replaceAll(""), macros);
            if (!n.equals(s)) Files.writeString(e.getKey(), n, StandardCharsets.UTF_8);
        }
    }

    static String replaceMacros(String s, Map<String, String> macros) {
        return MACRO_REF.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
    }

    // ------------------------------------------------------------------ R of the AARs
    /** "type name" -> value, from aapt's R.txt ("int attr foo 0x7f010000", "int[] styleable Foo { ... }"). */
    static Map<String, String> readAppTable(Path rtxt) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) m.put(p[1] + " " + p[2], p[3]);
        }
        return m;
    }

    /** android.R.attr of the android-all jar on the class path (API 35), for attrs newer than framework-res. */
    static Map<String, Integer> frameworkAttrs() {
        Map<String, Integer> m = new HashMap<>();
        try {
            for (Field f : Class.forName("android.R$attr").getFields()) m.put(f.getName(), f.getInt(null));
        } catch (Throwable t) {
            System.out.println("[android-res] no android.R$attr on the class path: " + t);
        }
        return m;
    }

    static int writeLibR(String pkg, Path rtxt, Map<String, String> table, Map<String, Integer> fw, Path gen)
            throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        int missing = 0;
        List<String> lines = Files.readAllLines(rtxt);
        for (int i = 0; i < lines.size(); i++) {
            String[] p = lines.get(i).split(" ", 4);
            if (p.length < 4) continue;
            String type = p[1], name = p[2];
            StringBuilder sb = classes.computeIfAbsent(type, k -> new StringBuilder());
            if (p[0].equals("int[]")) {
                // collect its children (the lines "int styleable NAME_attr index" that follow)
                List<String> attrs = new ArrayList<>();
                int j = i + 1;
                for (; j < lines.size(); j++) {
                    String[] c = lines.get(j).split(" ", 4);
                    if (c.length < 4 || !c[0].equals("int") || !c[1].equals("styleable") || !c[2].startsWith(name + "_")) break;
                    attrs.add(c[2].substring(name.length() + 1));
                }
                i = j - 1;
                List<long[]> ids = new ArrayList<>(); // {id, original position}
                for (int k = 0; k < attrs.size(); k++) {
                    Long id = attrId(attrs.get(k), table, fw);
                    if (id == null) {
                        missing++;
                        continue;
                    }
                    ids.add(new long[] {id, k});
                }
                ids.sort(Comparator.comparingLong(x -> x[0]));
                sb.append("    public static final int[] ").append(name).append(" = {");
                for (int k = 0; k < ids.size(); k++) sb.append(k == 0 ? "" : ",").append(String.format("0x%08x", ids.get(k)[0]));
                sb.append("};\n");
                int[] index = new int[attrs.size()];
                Arrays.fill(index, -1);
                for (int k = 0; k < ids.size(); k++) index[(int) ids.get(k)[1]] = k;
                for (int k = 0; k < attrs.size(); k++) {
                    // an attr that is in no table keeps a field (no NoSuchFieldError) pointing past the array
                    sb.append("    public static final int ").append(name).append('_').append(attrs.get(k)).append(" = ")
                            .append(index[k] >= 0 ? index[k] : ids.size()).append(";\n");
                }
            } else {
                String v = table.get(type + " " + name);
                if (v == null) missing++;
                sb.append("    public static final int ").append(name).append(" = ").append(v == null ? "0" : v).append(";\n");
            }
        }
        StringBuilder src = new StringBuilder("/* generated by src/build/AndroidRes.java from ").append(rtxt.getParent().getFileName())
                .append("/R.txt */\npackage ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
        for (Map.Entry<String, StringBuilder> e : classes.entrySet()) {
            src.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey())
                    .append("() {}\n").append(e.getValue()).append("  }\n");
        }
        src.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src);
        return missing;
    }

    static Long attrId(String attr, Map<String, String> table, Map<String, Integer> fw) {
        if (attr.startsWith("android_")) {
            Integer id = fw.get(attr.substring(8));
            if (id != null) return (long) id;
        }
        String v = table.get("attr " + attr);
        return v == null ? null : Long.decode(v);
    }

    /** sdkVersion of framework-res.apk ("aapt dump badging"): 29 on Debian 12, 33 on Debian 13. */
    static String frameworkSdk(String aapt, Path framework) throws IOException, InterruptedException {
        Process p;
        try {
            p = new ProcessBuilder(aapt, "dump", "badging", framework.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new IllegalStateException("[android-res] cannot run '" + aapt + "': apt-get install aapt android-framework-res", e);
        }
        p.getOutputStream().close();
        String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) fail("'" + aapt + "' does not run: apt-get install aapt android-framework-res");
        Matcher m = Pattern.compile("sdkVersion:'(\\d+)'").matcher(outText);
        return m.find() ? m.group(1) : "29";
    }

    // ------------------------------------------------------------------ helpers
    static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");

    static String pkgOf(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) return null;
        Matcher m = PKG.matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static List<Path> readList(Path f) throws IOException {
        if (!Files.isRegularFile(f)) return List.of();
        return Arrays.stream(Files.readString(f).trim().split(Pattern.quote(File.pathSeparator)))
                .filter(s -> !s.isBlank()).map(Paths::get).collect(Collectors.toList());
    }

    static long newest(Path p) {
        if (!Files.exists(p)) return 0;
        try (Stream<Path> s = Files.walk(p)) {
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static void fail(String msg) {
        throw new IllegalStateException("[android-res] " + msg);
    }
}
