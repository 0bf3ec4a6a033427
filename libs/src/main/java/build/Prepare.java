/*
 * Rewrites the compiler plugin jar first, then walks the AARs in name order. For each AAR whose
 * name starts with a given prefix, it reads a converted copy instead. Jar classes are merged flat
 * into the classes folder and res/ entries go under out/<name>/res/. The manifest packages of AARs
 * with a non-empty R.txt are collected in one builder and written to packages.txt at the end.
 */
package build;

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Maven puts no AAR on a class path: this unpacks each AAR (jetified first where it is built on the old support
 * library) so that its classes join this module's output and its res/ folder and package reach aapt.
 * It also points the kotlin-android-extensions compiler plugin, built for the shaded compiler, at the plain one that
 * kotlin-maven-plugin runs.
 * Arguments: the folder of AARs, the classes folder, the folder for res/ and packages.txt, the compiler plugin's jar
 * and where it goes, then names to jetify.
 */
public class Prepare {
    public static void main(String[] args) throws Exception {
        File aars = new File(args[0]), classes = new File(args[1]), out = new File(args[2]);
        unshade(new File(args[3]), new File(args[4]));
        // Arguments from args[5] on are name prefixes, so 'x' selects both 'x-1.0' and 'xy-2.0';
        // with exactly five arguments the list is empty and no AAR is converted.
        List<String> jetify = Arrays.asList(args).subList(5, args.length);
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        StringBuilder packages = new StringBuilder();
        File[] files = aars.listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order of packages.txt and decides which copy wins when two jars hold
        // the same class path: copy replaces existing files, so the later name wins.
        Arrays.sort(files);
        for (File aar : files) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            if (jetify.stream().anyMatch(name::startsWith)) {
                File jetified = new File(out, name + "-jetified.aar");
                processor.transform2(Collections.singleton(new FileMapping(aar, jetified)), true, false);
                // From here on the converted file is read, but dir below still uses the name
                // without '-jetified'.
                aar = jetified;
            }
            File dir = new File(out, name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipClasses(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        // The entry keeps its res/ path, so a layout lands at
                        // out/<name>/res/layout/.
                        copy(zip.getInputStream(e), new File(dir, n));
                    } else if (n.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        ZipEntry r = zip.getEntry("R.txt");
                        // A missing R.txt, a size of 0 or -1 (unknown), or no package attribute
                        // skips the package; only the first package="..." match counts.
                        if (m.find() && r != null && r.getSize() > 0) {
                            // Colon-separated: 'a.b' then 'c.d' gives 'a.b:c.d'.
                            packages.append(packages.length() > 0 ? ":" : "").append(m.group(1));
                        }
                    }
                }
            }
        }
        // Written even when nothing was collected, giving a zero-byte file.
        Files.write(new File(out, "packages.txt").toPath(), packages.toString().getBytes("UTF-8"));
    }

    private static void unshade(File in, File out) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Drops the first 21 characters, 'org/jetbrains/kotlin/', so
                // 'org/jetbrains/kotlin/com/intellij/a/B' becomes 'com/intellij/a/B'; other names
                // pass unchanged.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/") ? name.substring(21) : name;
            }
        };
        try (ZipFile zip = new ZipFile(in); ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                byte[] bytes = zip.getInputStream(e).readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // With flags 0, no frames or max stack are recomputed; the frames that were
                    // read pass through and are remapped.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // Only the name is kept; non-class bytes are copied unchanged, and directory
                // entries are left out.
                jar.putNextEntry(new ZipEntry(e.getName()));
                jar.write(bytes);
            }
        }
    }

    private static void unzipClasses(InputStream in, File classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Entries other than .class, such as resources inside the jar, are dropped.
            if (!e.isDirectory() && e.getName().endsWith(".class")) copy(jar, new File(classes, e.getName()));
        }
    }

    private static void copy(InputStream in, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
