/*
 * Stand-in for the Bible/language host (www.langhost.example) that the app downloads its
 * language list and Bibles from. Test scope; serves stubs/biblehost/data on 127.0.0.1:80 (the
 * hosts file that -Djdk.net.hosts.file names maps www.langhost.example here):
 *   /FloatingBible/langs.xml                 data/langs.xml, the list LanguageXml reads
 *   /FloatingBible/index/<pub>_<CODE>.json   {"files":{"<CODE>":{"EPUB":[{"file":{"url":...}}]}}}
 *                                            for every edition folder data/<name>_<CODE>
 *   /FloatingBible/epub/<edition>.epub       that edition's folder, zipped on the fly
 */
package biblehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BibleHost {
    static final File DATA = new File("stubs/biblehost/data");
    private static HttpServer server;

    /** Starts the host once; a host already bound to the port (another class loader or run) is kept. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        } catch (BindException e) {
            System.out.println("BibleHost: port 80 already served, using that host");
            return;
        }
        server.createContext("/FloatingBible/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath().substring("/FloatingBible/".length());
                byte[] body = null;
                if (path.equals("langs.xml")) {
                    body = Files.readAllBytes(new File(DATA, "langs.xml").toPath());
                } else if (path.startsWith("index/") && path.endsWith(".json")) {
                    String code = path.substring(path.lastIndexOf('_') + 1, path.length() - 5);
                    String urls = "";
                    for (String name : DATA.list())
                        if (name.endsWith("_" + code))
                            urls += (urls.isEmpty() ? "" : ",") + "{\"file\":{\"url\":\"http://"
                                    + ex.getRequestHeaders().getFirst("Host") + "/FloatingBible/epub/" + name + ".epub\"}}";
                    if (!urls.isEmpty())
                        body = ("{\"files\":{\"" + code + "\":{\"EPUB\":[" + urls + "]}}}").getBytes("UTF-8");
                } else if (path.startsWith("epub/") && path.endsWith(".epub")) {
                    File edition = new File(DATA, path.substring(5, path.length() - 5));
                    if (edition.isDirectory()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        ZipOutputStream zip = new ZipOutputStream(bytes);
                        addFolder(zip, edition, "");
                        zip.close();
                        body = bytes.toByteArray();
                    }
                }
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = ex.getResponseBody();
                    out.write(body);
                    out.close();
                }
                ex.close();
            }
        });
        server.start();
    }

    private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        for (File f : folder.listFiles()) {
            if (f.isDirectory()) {
                addFolder(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }
}
