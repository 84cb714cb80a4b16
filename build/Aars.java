import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Build step (JDK only): Maven puts no AAR on a class path, so this writes the classes of each AAR
 * in a folder (classes.jar and libs/*.jar) into an output folder, with an R class per AAR made from
 * its R.txt. Library ids get distinct values in package 0x7e, so none clashes with the app's.
 * Usage: java Aars.java AAR_DIR OUT_DIR [SKIP_DIR] (AARs also in SKIP_DIR are left out).
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Path skip = args.length > 2 ? Paths.get(args[2]) : null;
        Path stamp = out.resolve(".aars-" + in.getFileName());
        if (!Files.isDirectory(in)) return;
        String names;
        try (Stream<Path> l = Files.list(in)) { names = l.map(f -> f.getFileName() + "\n").sorted().reduce("", String::concat); }
        if (Files.exists(stamp) && Files.readString(stamp).equals(names)) return;
        Path rSrc = Files.createTempDirectory("aar-r");
        List<String> sources = new ArrayList<>();
        try (Stream<Path> aars = Files.list(in)) {
            for (Path aar : (Iterable<Path>) aars.sorted()::iterator) {
                if (!aar.toString().endsWith(".aar")) continue;
                if (skip != null && Files.exists(skip.resolve(aar.getFileName()))) continue;
                String pkg = null, rTxt = null;
                try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(new ZipInputStream(new NonClosing(z)), out);
                        } else if (n.equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(z));
                            if (m.find()) pkg = m.group(1);
                        } else if (n.equals("R.txt")) {
                            rTxt = text(z);
                        }
                    }
                }
                if (pkg != null && rTxt != null && !rTxt.isBlank()) sources.add(writeR(rSrc, pkg, rTxt));
            }
        }
        if (!sources.isEmpty()) {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            List<String> a = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
            a.addAll(sources);
            if (javac.run(null, null, null, a.toArray(new String[0])) != 0) throw new IOException("R classes did not compile");
        }
        Files.createDirectories(out);
        Files.writeString(stamp, names);
    }

    private static String text(InputStream z) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        z.transferTo(b);
        return b.toString(StandardCharsets.UTF_8);
    }

    private static void unjar(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path f = out.resolve(e.getName()).normalize();
            if (!f.startsWith(out)) continue;
            Files.createDirectories(f.getParent());
            Files.write(f, jar.readAllBytes());
        }
    }

    private static final java.util.Map<String, Integer> TYPES = new java.util.HashMap<>();
    private static final java.util.Map<String, Integer> NEXT = new java.util.HashMap<>();

    /** A new id in package 0x7e; the ids in R.txt are placeholders (0x0) or the library's own 0x7f ones. */
    private static String fresh(String type) {
        int t = TYPES.computeIfAbsent(type, k -> TYPES.size() + 1);
        int n = NEXT.merge(type, 1, Integer::sum);
        return String.format("0x%08x", 0x7e000000 | (t << 16) | n);
    }

    private static String ownId(String v, String type) {
        return v.equals("0x0") || v.startsWith("0x7f") ? fresh(type) : v;
    }

    /** R.txt lines: "int type name 0x7f..." and "int[] styleable name { 0x.., 0x.. }". */
    private static String writeR(Path dir, String pkg, String rTxt) throws IOException {
        java.util.TreeMap<String, StringBuilder> types = new java.util.TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            String value;
            if (p[0].equals("int[]")) {
                StringBuilder a = new StringBuilder("new int[] {");
                for (String v : p[3].replaceAll("[{} ]", "").split(",")) if (!v.isEmpty()) a.append(ownId(v, "attr")).append(',');
                value = a.append('}').toString();
            } else {
                value = p[1].equals("styleable") ? p[3] : ownId(p[3], p[1]);
            }
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                 .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        for (java.util.Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        src.append("}\n");
        Path f = dir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src);
        return f.toString();
    }

    /** Lets a nested zip be read without closing the outer one. */
    private static final class NonClosing extends java.io.FilterInputStream {
        NonClosing(InputStream in) { super(in); }
        @Override public void close() {}
    }
}
