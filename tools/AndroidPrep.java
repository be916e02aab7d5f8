/*
 * Prepares an Android build from the command line, one of three commands per run, chosen by the
 * first argument. `unpack` extracts each AAR, merges its jars into one classes folder, rewrites
 * library resources that aapt v1 cannot compile, and writes aars.txt with one
 * `package|resDir|name` line per AAR. `aapt` reads that file and the unpacked R.txt files, so it
 * must run after `unpack`; it compiles app and library resources in one aapt call, then writes one
 * R class per library package using the final ids from the app's R.txt. `sources` symlinks the
 * listed source files into a fresh folder.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by exec-maven-plugin as a single-file Java program (java tools/AndroidPrep.java ...).
 *   unpack <aarsDir> <outDir> <classesDir>
 *       extract every *.aar of aarsDir to outDir/NAME/, merge its classes.jar + libs/*.jar into
 *       classesDir, drop library res that aapt v1 (API 29) cannot compile, write outDir/aars.txt
 *       (one line: package|resDir).
 *   sources <listFile> <srcRoot> <outDir>
 *       link into outDir the files of srcRoot that the list names: one glob a line (relative to srcRoot,
 *       ** for any depth), '-glob' leaves matching files out, '#' starts a comment.
 *   aapt <aarOutDir> <manifest> <appRes> <genDir> <apOut> <testConfigDir> [frameworkRes [androidAll [rPackage]]]
 *       run aapt v1 over app res + library res, write R.java for the app package, and for each
 *       library package an R.java holding exactly the symbols of the library's R.txt, with the
 *       final ids of the app's R.txt.  Writes com/android/tools/test_config.properties.
 */
public class AndroidPrep {
  /**
   * An empty argument array ends in ArrayIndexOutOfBoundsException; an unknown command throws
   * IllegalArgumentException naming it.
   */
  public static void main(String[] a) throws Exception {
    switch (a[0]) {
      case "unpack" -> unpack(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
      case "aapt" -> aapt(a);
      case "sources" -> sources(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
      default -> throw new IllegalArgumentException(a[0]);
    }
  }

  // ---------------------------------------------------------------- unpack
  static void unpack(Path aars, Path out, Path classes) throws IOException {
    Files.createDirectories(classes);
    List<String> lines = new ArrayList<>();
    List<Path> files;
    // Sorting fixes the order of aars.txt, and with it the order of the -S folders passed to aapt,
    // where the first definition wins.
    try (Stream<Path> s = Files.list(aars)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
    List<String> dropped = new ArrayList<>();
    for (Path aar : files) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = out.resolve(name);
      // Clearing the folder first keeps files from an earlier extraction out of this one.
      deleteTree(dir);
      unzip(Files.newInputStream(aar), dir, e -> true);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs")))
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
      // Kept are all non-META-INF entries plus .kotlin_module files and service descriptors; other
      // META-INF files are skipped. A class present in several jars ends up as the copy from the
      // last jar read.
      for (Path j : jars)
        unzip(Files.newInputStream(j), classes, e -> !e.startsWith("META-INF/") || e.endsWith(".kotlin_module") || e.startsWith("META-INF/services/"));
      // An AAR without AndroidManifest.xml makes readString throw; one without a package attribute
      // gets an empty package, which the aapt step skips.
      String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
      Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
      String pkg = m.find() ? m.group(1) : "";
      Path res = dir.resolve("res");
      if (Files.isDirectory(res)) {
        dropped.addAll(filterRes(name, res));
        // A res folder with no files left, for example after filterRes removed every -v31 folder,
        // is recorded as absent so aapt gets no empty -S folder.
        try (Stream<Path> s = Files.walk(res)) { if (s.noneMatch(Files::isRegularFile)) res = null; }
      } else res = null;
      // For lib.aar with package a.b and no resources the line is "a.b||lib"; the aapt step reads
      // the third field to find out/lib/R.txt.
      lines.add(pkg + "|" + (res == null ? "" : res.toAbsolutePath()) + "|" + name);
    }
    Files.write(out.resolve("aars.txt"), lines);
    // dropped.txt records each removed folder and rewritten file with the reason, for checking
    // what aapt never saw.
    Files.write(out.resolve("dropped.txt"), dropped);
    System.out.println("AndroidPrep: unpacked " + files.size() + " AARs, dropped " + dropped.size() + " res items (see " + out.resolve("dropped.txt") + ")");
  }

  /** aapt v1 (Debian 10.0.0) knows framework attributes up to API 29 only. */
  static final Pattern NEW_QUAL = Pattern.compile(".*-v(\\d+)$");
  /**
   * Each name listed here is stripped from every library XML file, from styleables, styles and
   * attributes alike.
   */
  static final Set<String> NEW_ANDROID_ATTRS = Set.of(
      "lStar"); // API 31; its styleable index is restored from the android-all jar (patched-styleables.txt)

  /**
   * Deletes API 31+ qualified folders, then rewrites the remaining XML in place. It returns one
   * report line per change, so the library folder no longer matches the AAR after this runs.
   */
  static List<String> filterRes(String lib, Path res) throws IOException {
    List<String> dropped = new ArrayList<>();
    List<Path> dirs;
    try (Stream<Path> s = Files.list(res)) { dirs = s.sorted().toList(); }
    for (Path d : dirs) {
      Matcher m = NEW_QUAL.matcher(d.getFileName().toString());
      // values-v31 and values-night-v31 are deleted, drawable-v24 is kept.
      if (m.matches() && Integer.parseInt(m.group(1)) >= 31) {
        dropped.add(lib + ": res/" + d.getFileName() + "/ (whole folder: API >= 31 qualifier, refs @android:color/system_* etc. unknown to aapt v1)");
        deleteTree(d);
      }
    }
    // XML files are listed after the deletions so removed folders are not read.
    List<Path> xmls;
    try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).sorted().toList(); }
    // aapt2-only <macro name="m">value</macro> (material 1.12): collect, then inline @macro/m references
    Map<String, String> macros = new HashMap<>();
    // The leading whitespace in the pattern lets the later removal also take the definition's
    // indentation and line break.
    Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
    for (Path f : xmls) {
      Matcher mm = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
      while (mm.find()) macros.put(mm.group(1), mm.group(2).trim());
    }
    // Each pass replaces a value that points at another macro with that macro's value, so chains
    // such as a -> @macro/b -> "x" end as a = "x". A reference to an unknown macro stays as it is.
    for (int i = 0; i < 5; i++) // macros may point at macros
      for (var e : macros.entrySet()) if (e.getValue().startsWith("@macro/")) e.setValue(macros.getOrDefault(e.getValue().substring(7), e.getValue()));
    // values files: remove references to framework attributes unknown to aapt v1
    for (Path f : xmls) {
      {
        String x = Files.readString(f, StandardCharsets.UTF_8);
        String y = x;
        // Macros come from all files of the library, so a reference in one file resolves against a
        // definition in another.
        if (!macros.isEmpty()) {
          y = MACRO.matcher(y).replaceAll("");
          Matcher mr = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(y);
          // quoteReplacement keeps '$' or '\' inside a macro value from being read as group
          // references.
          y = mr.replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group(0))));
        }
        // aapt2 accepts forward @id/x references in layouts; aapt v1 needs @+id/x
        if (!f.getParent().getFileName().toString().startsWith("values")) y = y.replace("\"@id/", "\"@+id/");
        // aapt2 accepts <dimen>30%</dimen>; aapt v1 only with an explicit fraction format
        y = y.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%p?)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // aapt2 shorthand <id name="x"/> -> <item name="x" type="id"/>
        y = y.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        // redeclaring a framework attr with a format (constraintlayout): aapt v1 says "already defined"
        y = y.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        // This covers the name-first order of the same attribute; the line before covers
        // format-first.
        y = y.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
        for (String at : NEW_ANDROID_ATTRS) {
          // <attr name="android:lStar"/> inside declare-styleable
          y = y.replaceAll("\\s*<attr name=\"android:" + at + "\"\\s*/>", "");
          // <item name="android:lStar">..</item> inside styles
          y = y.replaceAll("\\s*<item name=\"android:" + at + "\">[^<]*</item>", "");
          // android:lStar="..." attribute in xml files (color state lists)
          y = y.replaceAll("\\s+android:" + at + "=\"[^\"]*\"", "");
        }
        // Only changed files are written and reported, so unchanged files keep their timestamps.
        if (!y.equals(x)) {
          Files.writeString(f, y, StandardCharsets.UTF_8);
          dropped.add(lib + ": " + res.relativize(f) + " (rewritten: " + describe(x, y, macros) + ")");
        }
      }
    }
    return dropped;
  }

  /**
   * Builds the report by searching the original text for each kind of rewrite. The macro count is
   * the library's total, not the number in this file.
   */
  static String describe(String x, String y, Map<String, String> macros) {
    List<String> w = new ArrayList<>();
    for (String at : NEW_ANDROID_ATTRS) if (x.contains("android:" + at)) w.add("dropped android:" + at);
    if (x.contains("<macro ")) w.add("inlined " + macros.size() + " <macro>s");
    if (x.contains("@macro/") && !x.contains("<macro ")) w.add("inlined @macro refs");
    if (x.contains("<id name=")) w.add("<id> -> <item type=id>");
    if (Pattern.compile("<dimen name=\"[^\"]+\">[0-9.]+%").matcher(x).find()) w.add("<dimen>N%</dimen> -> <item type=dimen format=fraction>");
    // y is checked too because values files keep their @id/ references, which are not rewritten.
    if (x.contains("\"@id/") && !y.contains("\"@id/")) w.add("@id/ -> @+id/");
    if (Pattern.compile("<attr (format=\"[^\"]*\" name=\"android:|name=\"android:[^\"]+\" format=)").matcher(x).find()) w.add("format removed from android: attr redeclarations");
    return String.join(", ", w);
  }

  /**
   * Copies the entries that keep accepts into dest. module-info.class is skipped at any depth, and
   * a service descriptor already present is merged rather than replaced.
   */
  static void unzip(InputStream in, Path dest, java.util.function.Predicate<String> keep) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
      ZipEntry e;
      while ((e = z.getNextEntry()) != null) {
        String n = e.getName();
        if (e.isDirectory() || !keep.test(n) || n.equals("module-info.class") || n.endsWith("/module-info.class")) continue;
        // An entry whose normalized path leaves dest, such as one with ../ segments, is skipped.
        Path t = dest.resolve(n).normalize();
        if (!t.startsWith(dest.normalize())) continue;
        Files.createDirectories(t.getParent());
        if (n.startsWith("META-INF/services/") && Files.exists(t)) {
          // service descriptors of several jars: keep every provider line
          List<String> have = new ArrayList<>(Files.readAllLines(t, StandardCharsets.UTF_8));
          // Provider lines from later jars are appended in order, and a line already present is
          // not repeated.
          for (String l : new String(z.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) if (!have.contains(l)) have.add(l);
          Files.write(t, have, StandardCharsets.UTF_8);
        } else Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Deepest paths go first so each folder is empty when deleted. Files.walk does not follow
   * symbolic links here, so links made by `sources` are deleted without touching their targets.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
    }
  }

  // ---------------------------------------------------------------- source set
  static void sources(Path list, Path src, Path out) throws IOException {
    // A file is linked when at least one include glob and no exclude glob matches its path
    // relative to srcRoot; a list with no include lines links nothing.
    List<PathMatcher> in = new ArrayList<>(), ex = new ArrayList<>();
    for (String l : Files.readAllLines(list)) {
      l = l.strip();
      if (l.isEmpty() || l.startsWith("#")) continue;
      if (l.startsWith("-")) ex.add(FileSystems.getDefault().getPathMatcher("glob:" + l.substring(1).strip()));
      else in.add(FileSystems.getDefault().getPathMatcher("glob:" + l));
    }
    // The output folder is rebuilt from scratch so files dropped from the list disappear.
    deleteTree(out);
    List<Path> files;
    try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().toList(); }
    int n = 0;
    for (Path f : files) {
      Path r = src.relativize(f);
      if (in.stream().noneMatch(m -> m.matches(r)) || ex.stream().anyMatch(m -> m.matches(r))) continue;
      Path t = out.resolve(r);
      Files.createDirectories(t.getParent());
      // Links point at absolute paths, so edits in srcRoot show through without rerunning; the
      // filesystem must support symbolic links.
      Files.createSymbolicLink(t, f.toAbsolutePath());
      n++;
    }
    System.out.println("AndroidPrep: " + n + " of " + files.size() + " source files in the build (" + list + ")");
  }

  // ---------------------------------------------------------------- aapt + R
  static void aapt(String[] a) throws Exception {
    Path aarOut = Path.of(a[1]), manifest = Path.of(a[2]), appRes = Path.of(a[3]), gen = Path.of(a[4]),
        ap = Path.of(a[5]), testCfg = Path.of(a[6]);
    // Optional arguments: a[7] framework apk, a[8] android-all jar for framework attribute ids,
    // a[9] R package, which otherwise comes from the manifest.
    String framework = a.length > 7 ? a[7] : "/usr/share/android-framework-res/framework-res.apk";
    String appPkg = a.length > 9 ? a[9] : pkgOf(Files.readString(manifest));
    // The -1 limit keeps empty fields, so "a.b||lib" still splits into three parts.
    List<String[]> libs = Files.readAllLines(aarOut.resolve("aars.txt")).stream().map(l -> l.split("\\|", -1)).toList();
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(ap.getParent());
    // aapt writes the app's final R.txt here through --output-text-symbols; it is read back below.
    Path sym = ap.getParent().resolve("rtxt");
    deleteTree(sym);
    Files.createDirectories(sym);
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
        "--min-sdk-version", "23", "--target-sdk-version", "35",
        "-M", manifest.toString(), "-I", framework, "-F", ap.toString(), "-J", gen.toString(),
        "--output-text-symbols", sym.toString(), "--custom-package", appPkg, "-S", appRes.toString()));
    // libraries: dependents before dependencies would be ideal; overlays with --auto-add-overlay, first wins
    for (String[] l : libs) if (!l[1].isEmpty()) { cmd.add("-S"); cmd.add(l[1]); }
    Path assets = manifest.getParent().resolve("assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // Only the first 22 tokens are printed; the full command goes to aapt-command.txt.
    System.out.println("AndroidPrep: " + cmd.stream().limit(22).collect(Collectors.joining(" ")) + " ... (" + libs.size() + " libs)");
    Files.writeString(ap.getParent().resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String outp = new String(p.getInputStream().readAllBytes());
    int rc = p.waitFor();
    // Output containing ERROR is printed even when aapt exits with 0, but only a nonzero exit code
    // fails the run.
    if (rc != 0 || outp.contains("ERROR")) { System.out.println(outp); if (rc != 0) throw new IllegalStateException("aapt failed rc=" + rc); }
    // Debian's aapt writes -J output as <genDir>/R.java (no package folders): move it where javac expects it
    Path flat = gen.resolve("R.java");
    if (Files.exists(flat)) {
      Path dest = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(dest.getParent());
      Files.move(flat, dest, StandardCopyOption.REPLACE_EXISTING);
    }
    // final symbol table
    Map<String, String> ints = new HashMap<>();
    Map<String, String> arrays = new HashMap<>();
    // "int string app_name 0x7f0e001b" becomes ints["string app_name"] = "0x7f0e001b"; an int[]
    // line keeps its whole "{ ... }" text as the value because of the split limit.
    for (String line : Files.readAllLines(sym.resolve("R.txt"))) {
      String[] t = line.split(" ", 4);
      if (t[0].equals("int")) ints.put(t[1] + " " + t[2], t[3]); else arrays.put(t[1] + " " + t[2], t[3]);
    }
    // The app package starts as done, so a library sharing it, or a second library with the same
    // package, gets no R class of its own.
    Set<String> done = new HashSet<>(Set.of(appPkg));
    List<String> patched = new ArrayList<>();
    Path androidAll = a.length > 8 ? Path.of(a[8]) : null;
    List<String> missing = new ArrayList<>();
    for (String[] l : libs) {
      String pkg = l[0];
      Path rtxt = aarOut.resolve(l[2]).resolve("R.txt");
      if (pkg.isEmpty() || !Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
      if (!done.add(pkg)) continue;
      // A TreeMap writes the nested classes sorted by type name.
      Map<String, List<String>> byType = new TreeMap<>();
      // group the lines: an "int[] styleable X" line is followed by its "int styleable X_attr i" lines
      List<String> rl = Files.readAllLines(rtxt);
      for (int i = 0; i < rl.size(); i++) {
        String[] t = rl.get(i).split(" ", 4);
        if (t.length < 4) continue;
        String key = t[1] + " " + t[2];
        if (t[0].equals("int[]")) {
          List<String[]> idx = new ArrayList<>();
          while (i + 1 < rl.size() && rl.get(i + 1).startsWith("int styleable " + t[2] + "_")) idx.add(rl.get(++i).split(" ", 4));
          String arr = arrays.get(key);
          if (arr == null) { missing.add(pkg + " " + key); arr = "{ }"; }
          // Indices are recomputed only when the app's table lacks one of them, typically an
          // android:lStar entry removed by filterRes.
          boolean anyMissing = idx.stream().anyMatch(e -> !ints.containsKey("styleable " + e[2]));
          Map<String, Integer> newIdx = new HashMap<>();
          if (anyMissing) {
            // rebuild the array: final ids + framework attrs aapt v1 does not know (ids from android-all, API 35)
            int[] fin = parseArray(arr);
            TreeSet<Integer> ids = new TreeSet<>();
            Map<String, Integer> attrOf = new HashMap<>();
            for (String[] e : idx) {
              String v = ints.get("styleable " + e[2]);
              Integer id = null;
              if (v != null) id = fin[Integer.decode(v)];
              else {
                // For styleable X and entry X_android_lStar the suffix is android_lStar, and
                // substring(8) leaves lStar.
                String suffix = e[2].substring(t[2].length() + 1);
                if (suffix.startsWith("android_")) id = frameworkAttr(androidAll, suffix.substring(8));
              }
              if (id != null) { ids.add(id); attrOf.put(e[2], id); }
            }
            for (int x : fin) ids.add(x);
            List<Integer> sorted = new ArrayList<>(ids);
            // Entries whose id could not be found get no new index and fall back below to the
            // app's value or -1.
            for (var e : attrOf.entrySet()) newIdx.put(e.getKey(), sorted.indexOf(e.getValue()));
            arr = sorted.stream().map(x -> String.format("0x%08x", x)).collect(Collectors.joining(", ", "{ ", " }"));
            patched.add(pkg + " styleable " + t[2] + " " + arr);
          }
          // The array field is always written, as "{ }" when the app table lacks it.
          byType.computeIfAbsent("styleable", k -> new ArrayList<>()).add("    public static int[] " + t[2] + " = " + arr + ";");
          for (String[] e : idx) {
            Integer ni = newIdx.get(e[2]);
            String v = ni != null ? String.valueOf(ni) : ints.get("styleable " + e[2]);
            if (v == null) { missing.add(pkg + " styleable " + e[2]); v = "-1"; }
            byType.get("styleable").add("    public static int " + e[2] + " = " + v + ";");
          }
        } else {
          String v = ints.get(key);
          // Missing ids become 0, or -1 for styleable indices, so the class still compiles;
          // missing-symbols.txt lists each one.
          if (v == null) { missing.add(pkg + " " + key); v = t[1].equals("styleable") ? "-1" : "0"; }
          byType.computeIfAbsent(t[1], k -> new ArrayList<>()).add("    public static int " + t[2] + " = " + v + ";");
        }
      }
      StringBuilder sb = new StringBuilder("/* generated by tools/AndroidPrep.java from the library's R.txt and the app's final ids */\npackage " + pkg + ";\n\npublic final class R {\n");
      for (var e : byType.entrySet()) {
        sb.append("  public static final class ").append(e.getKey()).append(" {\n");
        for (String f : e.getValue()) sb.append(f).append('\n');
        sb.append("  }\n");
      }
      sb.append("}\n");
      Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, sb.toString());
    }
    Files.write(ap.getParent().resolve("missing-symbols.txt"), missing);
    Files.write(ap.getParent().resolve("patched-styleables.txt"), patched);
    // The app package is subtracted from the count because it was put in done before the loop.
    System.out.println("AndroidPrep: " + (done.size() - 1) + " library R classes, " + missing.size() + " symbols missing from the table (see missing-symbols.txt)");
    // Writes the merged manifest, resource apk and R package as properties under testConfigDir for
    // the test run to read.
    Path cfg = testCfg.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
        + "android_resource_apk=" + ap.toAbsolutePath() + "\n"
        + "android_custom_package=" + appPkg + "\n");
  }

  /**
   * Strips braces and whitespace, then Integer.decode parses the 0x values; "{ }" yields an empty
   * array.
   */
  static int[] parseArray(String a) {
    String b = a.replaceAll("[{}\\s]", "");
    if (b.isEmpty()) return new int[0];
    return Arrays.stream(b.split(",")).mapToInt(x -> Integer.decode(x)).toArray();
  }

  /**
   * Built once and reused for every lookup; the platform class loader as parent makes
   * android.R$attr come from the jar only.
   */
  static java.net.URLClassLoader androidAllLoader;
  static Integer frameworkAttr(Path androidAll, String name) {
    if (androidAll == null) return null;
    try {
      if (androidAllLoader == null) androidAllLoader = new java.net.URLClassLoader(new java.net.URL[] {androidAll.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
      // The class is not initialized; an unknown attribute name throws NoSuchFieldException, which
      // becomes null.
      return Class.forName("android.R$attr", false, androidAllLoader).getField(name).getInt(null);
    } catch (ReflectiveOperationException | IOException e) {
      return null;
    }
  }

  /**
   * Uses the first package= attribute anywhere in the text and throws when there is none.
   */
  static String pkgOf(String manifest) {
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
    if (!m.find()) throw new IllegalStateException("no package= in manifest");
    return m.group(1);
  }
}
