/*
 * Brings Android dependencies into a plain Maven build in three stages that must run in this
 * order. First, Jetifier rewrites each AAR into target/jetified. Next, one pass over the rewritten
 * archives unpacks their jars, copies and patches their resources and collects their package
 * names. Last, a single aapt call built from that pass produces R sources and app.ap_. The whole
 * run is skipped while app.ap_ is newer than every tracked input, and unjar and copy write the
 * extracted files, replacing those of an earlier run.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/** Build step run by Maven (antrun) before compiling. Jetifies target/aars/{main,test}/*.aar, unpacks their classes into target/{classes,test-classes},
 *  runs aapt over app + AAR res, writes the Robolectric test_config.properties. Run from ${basedir}. */
public class PrepareAndroid {
  public static void main(String[] args) throws Exception {
    Path t = Path.of("target").toAbsolutePath();
    File stamp = t.resolve("app.ap_").toFile();
    try (var in = java.util.stream.Stream.concat(java.util.stream.Stream.of(Path.of("pom.xml"), Path.of("PrepareAndroid.java"),
        Path.of("src/main/AndroidManifest.xml")), Files.walk(Path.of("src/main/res")))) {
      // allMatch stops at the first input newer than the stamp, and when app.ap_ is missing the
      // walk is never consumed, so everything reruns; files under target/aars are not compared.
      if (stamp.exists() && in.allMatch(p -> p.toFile().lastModified() < stamp.lastModified())) return; // up to date
    }
    // A LinkedHashSet keeps main AARs before test ones, which fixes the order of the -S folders
    // added later.
    Set<FileMapping> jobs = new LinkedHashSet<>();
    for (String s : List.of("main", "test")) {
      Files.createDirectories(t.resolve("jetified/" + s));
      // listFiles gives null for a missing folder, so requireNonNull makes an absent aars/main or
      // aars/test fail here; each AAR keeps its file name under jetified/main or jetified/test.
      for (File f : Objects.requireNonNull(t.resolve("aars/" + s).toFile().listFiles()))
        jobs.add(new FileMapping(f, t.resolve("jetified/" + s + "/" + f.getName()).toFile()));
    }
    Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
        false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS())
      .transform2(jobs, true, false);

    List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-J", t.resolve("generated-sources/r").toString(), "-F", t.resolve("app.ap_").toString(), "-S", "src/main/res"));
    List<String> pkgs = new ArrayList<>();
    for (FileMapping m : jobs) {
      // The source set is read back from the jetified folder's name; test AARs only contribute
      // classes, never resources or packages.
      boolean test = m.getTo().getParentFile().getName().equals("test");
      Path classes = t.resolve(test ? "test-classes" : "classes");
      // Each AAR's resources go under aar-res/<archive name>/res, so aapt gets one separate -S
      // folder per archive.
      Path res = t.resolve("aar-res/" + m.getTo().getName());
      try (ZipFile z = new ZipFile(m.getTo())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          // Branch order matters: res/values XML must match before the general res/ copy so it
          // gets rewritten, e.g. <id name="x"/> becomes <item type="id" name="x"/> and </id>
          // becomes </item>.
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) unjar(z.getInputStream(e), classes);
          else if (!test && n.startsWith("res/values") && n.endsWith(".xml")) // aapt1 lacks aapt2's <id name=".."/> tag
            copy(new ByteArrayInputStream(new String(z.getInputStream(e).readAllBytes(), "UTF-8")
                .replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>").getBytes("UTF-8")), res.resolve(n));
          else if (!test && n.startsWith("res/") && !e.isDirectory()) copy(z.getInputStream(e), res.resolve(n));
          else if (!test && n.equals("AndroidManifest.xml")) {
            // The first package="..." match in the AAR's manifest is kept, so aapt can also
            // generate that library's R class.
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes()));
            if (pm.find()) pkgs.add(pm.group(1));
          }
        }
      }
      // Only AARs that shipped resources add a -S folder; --auto-add-overlay lets aapt accept
      // resources from these later folders that the app's own res lacks.
      if (Files.isDirectory(res.resolve("res"))) { aapt.add("-S"); aapt.add(res.resolve("res").toString()); }
    }
    // Packages are joined with colons, e.g. a.b and c.d give "a.b:c.d".
    aapt.add("--extra-packages"); aapt.add(String.join(":", pkgs));
    Files.createDirectories(t.resolve("generated-sources/r"));
    // inheritIO sends aapt's output to the build log, and a non-zero exit stops the build with the
    // full command in the message.
    if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed: " + aapt);

    // Robolectric finds this file on the test classpath; it points at the manifest and at the
    // resource package aapt just built, both as absolute paths.
    Path cfg = t.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
        + "\nandroid_resource_apk=" + t.resolve("app.ap_") + "\n");
  }

  static void unjar(InputStream in, Path dir) throws IOException {
    try (ZipInputStream z = new ZipInputStream(in)) {
      // Each entry is read from the shared ZipInputStream up to that entry's end, and Files.copy
      // leaves the stream open so the loop can go on to the next entry.
      for (ZipEntry e; (e = z.getNextEntry()) != null; )
        if (!e.isDirectory()) copy(z, dir.resolve(e.getName()));
    }
  }

  static void copy(InputStream in, Path to) throws IOException {
    // Parent folders come first because entry and resource paths are nested; REPLACE_EXISTING lets
    // a rerun overwrite earlier output.
    Files.createDirectories(to.getParent());
    Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
  }
}
