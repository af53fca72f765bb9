package com.raldaro.wcf.portal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.loader.WebappLoader;
import org.apache.naming.resources.VirtualDirContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.htmlunit.BrowserVersion;
import org.htmlunit.HttpMethod;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;

/**
 * Test helper: the program in its host. An embedded Tomcat 7 serves src/main/webapp at /portal on a free port, on a
 * copy of the WCF home, with the build's classes as WEB-INF/classes (found by the annotation scan, loaded by this JVM's
 * class loader, so that tests see the program's state). Started once a JVM.
 */
public final class PortalServer {

    private static String base;

    private PortalServer() {
    }

    /** Starts the server once and returns the portal's address, http://localhost:PORT/portal. */
    public static synchronized String start() throws Exception {
        if (base == null) {
            File root = Files.createTempDirectory("portal").toFile();
            File webapp = new File(root, "webapp");
            FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(root.getPath());
            tomcat.setPort(0);
            Context context = tomcat.addWebapp("/portal", webapp.getPath());
            VirtualDirContext resources = new VirtualDirContext();
            resources.setExtraResourcePaths("/WEB-INF/classes=" + new File("target/classes").getAbsolutePath());
            context.setResources(resources);
            WebappLoader loader = new WebappLoader(PortalServer.class.getClassLoader());
            loader.setDelegate(true);
            context.setLoader(loader);
            tomcat.start();
            base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/portal";
        }
        return base;
    }

    /** Signs in as the home's user admin through the form and returns the session's cookie. */
    public static String signIn() throws Exception {
        HttpURLConnection connection = request("/login", null, "user=admin&password=admin");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("sign-in answered " + connection.getResponseCode());
        }
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    /**
     * A browser (HtmlUnit as Chrome, so the pages link the standard script bundle) signed in as admin; a script error
     * or a failed request throws. Close it at the end of the test.
     */
    public static WebClient browser() throws Exception {
        WebClient client = new WebClient(BrowserVersion.CHROME);
        client.getOptions().setThrowExceptionOnScriptError(true);
        client.getOptions().setThrowExceptionOnFailingStatusCode(true);
        // The browser signs in itself: the session keeps the user agent of its sign-in, which picks the pages' scripts.
        WebRequest signIn = new WebRequest(new URL(start() + "/login"), HttpMethod.POST);
        signIn.setRequestBody("user=admin&password=admin");
        client.getPage(signIn);
        return client;
    }

    /** Sends a request to the path (a POST when a body is given) with the cookie, if any, and gives the connection. */
    public static HttpURLConnection request(String path, String cookie, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(start() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    /** The body of the answer, or of the error answer. */
    public static byte[] content(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return bytes.toByteArray();
    }

    /** Runs the server until the process ends: for trying the portal by hand from the test class path. */
    public static void main(String[] args) throws Exception {
        System.out.println(start());
        Thread.currentThread().join();
    }
}
