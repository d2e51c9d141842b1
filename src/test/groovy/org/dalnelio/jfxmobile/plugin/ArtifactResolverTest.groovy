/*
 * Tests ArtifactResolver against a local HTTP server that serves archives from a Maven-layout
 * folder under the home directory. The server starts once for the class, and each test resets the
 * remote repositories to point at it. Each test publishes archives whose single top folder is
 * "tool", resolves coordinates, and checks the unpacked folder under the local repository. Tests
 * cover zip and tar.gz unpacking, reuse of releases, fresh unpacking of snapshots, error wrapping
 * and the wagon schemes.
 */
package org.dalnelio.jfxmobile.plugin

import com.sun.net.httpserver.HttpServer
import groovy.ant.AntBuilder
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.mvn3.org.apache.maven.wagon.providers.http.HttpWagon
import org.gradle.mvn3.org.sonatype.aether.repository.RemoteRepository
import org.gradle.mvn3.org.sonatype.aether.resolution.ArtifactResolutionException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class ArtifactResolverTest {
    static File work = new File(System.getProperty("user.home"))
    static File served = new File(work, "served")
    static AntBuilder ant = new AntBuilder()
    static HttpServer server

    @BeforeAll
    static void serve() {
        // Clears the work tree once per class, so the local repository and served files start
        // empty and tests share what is published afterwards.
        work.deleteDir()
        // Port 0 lets the system pick a free port, which pointAtServer reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            File file = new File(served, exchange.requestURI.path)
            // A length of -1 sends a 404 with no body, so missing paths fail resolution instead of
            // hanging.
            exchange.sendResponseHeaders(file.file ? 200 : 404, file.file ? file.length() : -1)
            if (file.file) exchange.responseBody.withStream { it << file.bytes }
            exchange.close()
        }
        server.start()
    }

    @AfterAll
    static void stop() {
        server.stop(0)
    }

    @BeforeEach
    void pointAtServer() {
        // Runs before every test because wagonProviderServesOnlyHttp replaces the list with a file
        // URL.
        ArtifactResolver.remoteRepositories = [new RemoteRepository("test", "default", "http://127.0.0.1:${server.address.port}/")]
    }

    /** Publishes an archive of a tree with top folder "tool" at the Maven path of the coordinate. */
    static void publish(String artifactId, String version, String suffix) {
        // Staging each archive under its own folder, then using it as basedir, makes "tool" the
        // archive's top entry.
        File stage = new File(work, "stage/$artifactId-$version$suffix")
        new File(stage, "tool/bin").mkdirs()
        new File(stage, "tool/bin/run").text = "echo run"
        // Maven layout path, e.g. publish("classified", "1.0", "-linux.tar.gz") gives
        // org/test/classified/1.0/classified-1.0-linux.tar.gz.
        File archive = new File(served, "org/test/$artifactId/$version/$artifactId-$version$suffix")
        archive.parentFile.mkdirs()
        if (suffix.endsWith(".tar.gz")) {
            ant.tar(destfile: archive, basedir: stage, compression: "gzip")
        } else {
            ant.zip(destfile: archive, basedir: stage)
        }
    }

    static File local(String artifactId, String version) {
        // The folder resolve is expected to return: the coordinate's local repository folder plus
        // unpacked/ and the requested subdirectory.
        new File(work, ".m2/repository/org/test/$artifactId/$version/unpacked/tool")
    }

    static File resolve(String coordinate, String sub = "tool") {
        ArtifactResolver.resolve(new Project(), coordinate, sub)
    }

    @Test
    void unpacksZipAndMakesBinExecutable() {
        publish("zipped", "1.0", ".zip")
        File directory = resolve("org.test:zipped:zip:1.0")
        assertEquals(local("zipped", "1.0"), directory)
        assertTrue(new File(directory, "bin/run").canExecute())
    }

    @Test
    void unpacksTarGzWithAndWithoutClassifier() {
        publish("tarred", "1.0", ".tar.gz")
        publish("classified", "1.0", "-linux.tar.gz")
        assertEquals(local("tarred", "1.0"), resolve("org.test:tarred:tar.gz:1.0"))
        // Coordinate order is group:artifact:extension:classifier:version, matching the "-linux"
        // suffix published above.
        assertEquals(local("classified", "1.0"), resolve("org.test:classified:tar.gz:linux:1.0"))
        assertTrue(new File(local("classified", "1.0"), "bin/run").canExecute())
    }

    @Test
    void reusesReleaseButUnpacksSnapshotAfresh() {
        publish("kept", "1.0", ".zip")
        publish("fresh", "1.0-SNAPSHOT", ".zip")
        for (String coordinate : ["org.test:kept:zip:1.0", "org.test:fresh:zip:1.0-SNAPSHOT"]) {
            // Marks each unpacked tree, so a later resolve shows whether the folder was kept or
            // unpacked again.
            new File(resolve(coordinate), "added").text = "local change"
        }
        assertTrue(new File(resolve("org.test:kept:zip:1.0"), "added").exists())
        assertFalse(new File(resolve("org.test:fresh:zip:1.0-SNAPSHOT"), "added").exists())
    }

    @Test
    void failsWithGradleException() {
        GradleException missing = assertThrows(GradleException) { resolve("org.test:missing:zip:1.0") }
        assertTrue(missing.message.contains("org.test:missing:zip:1.0"))
        assertInstanceOf(ArtifactResolutionException, missing.cause)
        publish("other", "1.0", ".zip")
        publish("plain", "1.0", ".jar")
        // Resolving twice checks that the first failed unpack leaves nothing that makes the second
        // attempt behave differently.
        for (int run = 0; run < 2; run++) {
            assertEquals("Unable to unpack archive.", assertThrows(GradleException) { resolve("org.test:other:zip:1.0", "other") }.message)
        }
        assertEquals("Unable to unpack archive.", assertThrows(GradleException) { resolve("org.test:plain:1.0") }.message)
    }

    @Test
    void wagonProviderServesOnlyHttp() {
        ManualWagonProvider provider = new ManualWagonProvider()
        assertInstanceOf(HttpWagon, provider.lookup("http"))
        assertInstanceOf(HttpWagon, provider.lookup("https"))
        // With no wagon for the file scheme, the file-URL repository set below cannot fetch the
        // published archive.
        assertNull(provider.lookup("file"))
        publish("filed", "1.0", ".zip")
        ArtifactResolver.remoteRepositories = [new RemoteRepository("files", "default", served.toURI().toString())]
        assertThrows(GradleException) { resolve("org.test:filed:zip:1.0") }
    }
}
