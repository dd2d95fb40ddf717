package com.quadebex.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the service on a loopback port with a temporary copy of the sample location, and
 * sends it requests as a client does.
 */
public abstract class ServiceTestBase {
    /** the temporary location */
    protected static Path location;
    /** the port */
    protected static int port;

    /**
     * Copies the sample location, applies the edits to its ubiservice.xml and starts the service.
     *
     * @param edits pairs of text to replace and its replacement
     * @return the service
     */
    protected static UbiService start(String... edits) throws Exception {
        location = Files.createTempDirectory("ubi");
        Path sample = Paths.get("service");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = location.resolve(sample.relativize(p).toString());
                if (p.toString().contains("logs") || p.toString().contains("results")) continue;
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String xml = new String(Files.readAllBytes(location.resolve("ubiservice.xml")), StandardCharsets.UTF_8)
                .replace("port=\"7070\"", "port=\"" + port + "\"").replace("\"service/", "\"" + location + "/");
        for (int i = 0; i + 1 < edits.length; i += 2) xml = xml.replace(edits[i], edits[i + 1]);
        Files.write(location.resolve("ubiservice.xml"), xml.getBytes(StandardCharsets.UTF_8));
        UbiService service = new UbiService(location.toString());
        service.start();
        return service;
    }

    /**
     * Sends a request and reads the whole answer.
     *
     * @param params names and values
     * @return the answer
     */
    protected static byte[] request(String... params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append("\u001b[\u001d").append(params[i]).append("\u001b]\u001d").append(params[i + 1]);
        }
        sb.append(I.Protocol.REQUEST_END);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(60000);
            OutputStream out = socket.getOutputStream();
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in.transferTo(answer);
            return answer.toByteArray();
        }
    }

    /**
     * Sends a request and gives the answer as text.
     */
    protected static String text(String... params) throws Exception {
        return new String(request(params), StandardCharsets.UTF_8);
    }

    /**
     * Writes a file into the temporary location.
     *
     * @param name the path in the location
     * @param content the text
     */
    protected static void write(String name, String content) throws Exception {
        Path p = location.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
    }
}
