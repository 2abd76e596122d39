// Build step run by exec-maven-plugin: unpacks the AARs, makes their resources readable by Debian's
// aapt (v1), links the app's resources with them, and writes R for the app and for each library.
// Usage: java src/build/AarPrep.java <basedir> <target> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Static helpers only; main calls them in a fixed order and the unpacked library directories
 * collected in libs are the shared state that ties the steps together.
 */
public class AarPrep {
    /**
     * Group 1 is the id name in an @+id declaration, limited to letters, digits, underscores and
     * dots.
     */
    static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    /**
     * Matches a whole macro element plus the whitespace after it; since the body cannot contain
     * '<', only plain-text macro bodies match, with group 1 the name and group 2 the body.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");

    /**
     * The steps depend on each other: macros are gathered before any file is rewritten, ids are
     * gathered before ids.xml is written, and R.txt exists only after aapt succeeds.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        String framework = args[2];
        List<Path> libs = new ArrayList<>();
        // Only main AARs feed libs; test AARs are unpacked into their own directory, but their
        // list is thrown away, so they take no part in linking or R generation.
        unpack(target.resolve("aar-files/main"), target.resolve("aar"), libs);
        unpack(target.resolve("aar-files/test"), target.resolve("aar-test"), new ArrayList<>());
        // A TreeSet drops duplicate ids and keeps ids.xml in sorted order.
        Set<String> ids = new TreeSet<>();
        Map<String, String> macros = new HashMap<>();
        // Every library's macros are collected before any library is rewritten, because rewrite
        // deletes the macro definitions and a library may use a macro defined in another one.
        for (Path lib : libs) collectMacros(lib.resolve("res"), macros);
        for (Path lib : libs) rewrite(lib.resolve("res"), ids, macros);
        collectIds(base.resolve("src/main/res"), ids);
        Path idDir = target.resolve("aapt-ids/values");
        Files.createDirectories(idDir);
        // Every @+id name found in the libraries and in the app is written as a plain id item into
        // a resource directory of its own, which is passed to aapt as the last -S.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idDir.resolve("ids.xml"), sb.append("</resources>\n").toString());

        Path gen = target.resolve("generated-sources/aapt"), symbols = target.resolve("aapt-symbols");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        // -m creates package directories under -J, --auto-add-overlay lets later -S directories
        // add new resources as well as override, and -I supplies the framework's android:
        // resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework, "-S", base.resolve("src/main/res").toString()));
        // Library res directories follow the app's; AARs without a res directory are skipped.
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        cmd.add("-S"); cmd.add(target.resolve("aapt-ids").toString());
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.addAll(List.of("--output-text-symbols", symbols.toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log, and any nonzero exit stops the build
        // before R.txt is read.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // A line such as "int id title 0x7f0b0001" splits into type, kind, name and value; the
            // limit of 4 keeps "int[] styleable Foo { 0x1, 0x2 }" whole in the value, and shorter
            // lines are skipped.
            String[] f = line.split(" ", 4);
            // The key is kind plus name, such as "id title", and the value is the whole line from
            // the app's link.
            if (f.length == 4) values.put(f[1] + " " + f[2], line);
        }
        for (Path lib : libs) writeLibraryR(lib, gen, values);
    }

    /**
     * Each AAR's directory is added to out even when it already exists, so a second run still
     * links every library.
     */
    static void unpack(Path from, Path to, List<Path> out) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.list(from)) {
            // Sorting keeps the library order, and so the -S order, the same on every run.
            for (Path aar : s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                Path dir = to.resolve(aar.getFileName().toString().replace(".aar", ""));
                out.add(dir);
                // An existing directory is not extracted again, so the edits rewrite made in an
                // earlier run are kept.
                if (Files.isDirectory(dir)) continue;
                try (ZipInputStream zin = new ZipInputStream(new FileInputStream(aar.toFile()))) {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                        // normalize folds "." and ".." segments in the entry name.
                        Path dest = dir.resolve(e.getName()).normalize();
                        if (e.isDirectory()) { Files.createDirectories(dest); continue; }
                        // The parent is created here because an archive may hold file entries
                        // without entries for their directories.
                        Files.createDirectories(dest.getParent());
                        // Files.copy reads the ZipInputStream only up to the end of the current
                        // entry.
                        Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Returns an empty list for a missing directory and walks recursively otherwise, so callers
     * need no checks.
     */
    static List<Path> xmlFiles(Path res) throws IOException {
        if (!Files.isDirectory(res)) return List.of();
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    /**
     * When two files define a macro with the same name, the one read last wins.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /**
     * The app's own resources are read for ids but never rewritten.
     */
    static void collectIds(Path res, Set<String> ids) throws IOException {
        for (Path f : xmlFiles(res)) {
            Matcher m = PLUS_ID.matcher(Files.readString(f));
            while (m.find()) ids.add(m.group(1));
        }
    }

    /**
     * Ids are taken from the text before it is changed, and a file is written back only when an
     * edit changed it.
     */
    static void rewrite(Path res, Set<String> ids, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            String text = Files.readString(f), orig = text;
            Matcher m = PLUS_ID.matcher(text);
            while (m.find()) ids.add(m.group(1));
            // Turns the short form <id name="x"/> into <item type="id" name="x"/>.
            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // Drops the format of a self-closing android: attr; this line handles format first and
            // the next line handles name first.
            text = text.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
            text = text.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
            // Macro definitions are removed; their values were gathered earlier by collectMacros.
            text = MACRO.matcher(text).replaceAll("");
            // A use is replaced only when a quote or '<' follows the name, so title does not match
            // inside @macro/titlebar; android:text="@macro/title", with title mapped to @string/x,
            // becomes android:text="@string/x".
            for (Map.Entry<String, String> e : macros.entrySet())
                text = text.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"")
                        .replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            // A percentage dimen becomes a fraction item: <dimen name="w">50%</dimen> becomes
            // <item name="w" type="dimen" format="fraction">50%</item>.
            text = text.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>",
                    "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            if (!text.equals(orig)) Files.writeString(f, text);
        }
    }

    /**
     * The library's own R.txt only chooses which names go into its R; every type and value comes
     * from the app's link, and names the app's table lacks are dropped.
     */
    static void writeLibraryR(Path lib, Path gen, Map<String, String> values) throws IOException {
        Path rtxt = lib.resolve("R.txt"), manifest = lib.resolve("AndroidManifest.xml");
        // No R is written when R.txt is missing or empty, the manifest is missing, or the manifest
        // has no package attribute.
        if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(manifest)) return;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) return;
        String pkg = m.group(1);
        // A TreeMap orders the nested classes by kind name.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String full = values.get(f[1] + " " + f[2]);
            if (full == null) continue;
            String[] v = full.split(" ", 4);
            // For int[] the braces are stripped and put back with single spaces, so "{ 0x1, 0x2 }"
            // stays an array initializer.
            String value = v[0].equals("int[]") ? "{ " + v[3].replaceAll("[{}]", "").trim() + " }" : v[3];
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static ").append(v[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            sb.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        // The package maps to a path, such as com.example.lib to com/example/lib/R.java under gen.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("}\n").toString());
    }
}
