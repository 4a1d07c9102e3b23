package ir.talnono.app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/** The backend stand-in from stubs/, started once per JVM on a free port and trusted by this JVM. */
final class Backend {
    static final Path LOG = Paths.get("target/backend.log");

    /** Starts the stand-in with its data file and tokens unless it runs already; returns its base URL. */
    static synchronized String start(String data, String tokens) throws Exception {
        if (System.getProperty("backend.base") != null) return System.getProperty("backend.base");
        String keys = "target/backend.p12";
        Process stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/BackendStub.java", data, tokens, keys, "0")
                .redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        for (int i = 0; i < 1200 && lines("listening").isEmpty(); i++) {
            if (!stub.isAlive()) throw new IllegalStateException("stand-in ended: " + Files.readString(LOG));
            Thread.sleep(50);
        }
        System.setProperty("javax.net.ssl.trustStore", new File(keys).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("backend.base", lines("listening").get(0).substring("listening ".length()));
        return System.getProperty("backend.base");
    }

    /** The lines the stand-in printed that start with the given word. */
    static List<String> lines(String word) throws Exception {
        if (!Files.exists(LOG)) return List.of();
        return Files.readAllLines(LOG, StandardCharsets.UTF_8).stream()
                .filter(l -> l.startsWith(word + " ")).collect(Collectors.toList());
    }
}
