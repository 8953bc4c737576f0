/*
 * Copies the classes out of Android AAR archives: for each input and output directory pair, it
 * opens the classes.jar inside every .aar file and unpacks its entries under the output directory.
 */
import java.nio.file.*; import java.util.zip.*;
// args: AAR_DIR OUT_DIR ...: unzips classes.jar of each *.aar into OUT_DIR
public class AarClasses {
  public static void main(String[] a) throws Exception {
    // Arguments are read in pairs, so with an odd count the last unpaired argument is ignored.
    for (int i = 0; i + 1 < a.length; i += 2) {
      if (!Files.isDirectory(Path.of(a[i]))) continue;
      try (var aars = Files.newDirectoryStream(Path.of(a[i]), "*.aar")) {
        for (Path aar : aars) try (var z = new ZipFile(aar.toFile());
            var in = new ZipInputStream(z.getInputStream(z.getEntry("classes.jar")))) {
          for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // The manifest is skipped because every classes.jar carries its own, and it is not a
            // class file.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path t = Path.of(a[i + 1], e.getName());
            Files.createDirectories(t.getParent());
            // When two archives hold the same entry name, the one copied last wins, and the
            // directory stream's order is not defined.
            Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }
}
