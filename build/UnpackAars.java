import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: writes the classes of every AAR in a folder (its classes.jar and libs/*.jar) into a
 * class folder, since Maven puts no AAR on a class path.
 * Usage: java UnpackAars.java <aar folder> <class folder>
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[1]);
        try (var aars = Files.list(Path.of(args[0]))) {
            for (Path aar : (Iterable<Path>) aars.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                        String name = entry.getName();
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            unpackJar(zip.getInputStream(entry).readAllBytes(), out);
                        }
                    }
                }
            }
        }
    }

    private static void unpackJar(byte[] jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Path target = out.resolve(entry.getName()).normalize();
                Files.createDirectories(target.getParent());
                Files.copy((InputStream) in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
