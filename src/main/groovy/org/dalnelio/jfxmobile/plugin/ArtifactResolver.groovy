/*
 * Downloads a Maven artifact given as a coordinate string and unpacks it into a directory beside
 * the downloaded archive, then returns a named subdirectory of that directory. A shared Aether
 * repository system and session are built once when the class loads. The session uses the user's
 * local Maven repository, and requests search Maven Central and the Sonatype snapshots repository.
 * resolve calls resolveArtifact, then unpacks only when needed. The unpacked tree is kept for
 * later builds, except that snapshots are unpacked again on each call.
 */
package org.dalnelio.jfxmobile.plugin

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.mvn3.org.apache.maven.repository.internal.MavenRepositorySystemSession
import org.gradle.mvn3.org.apache.maven.repository.internal.MavenServiceLocator
import org.gradle.mvn3.org.sonatype.aether.RepositorySystem
import org.gradle.mvn3.org.sonatype.aether.RepositorySystemSession
import org.gradle.mvn3.org.sonatype.aether.artifact.Artifact
import org.gradle.mvn3.org.sonatype.aether.connector.wagon.WagonProvider
import org.gradle.mvn3.org.sonatype.aether.connector.wagon.WagonRepositoryConnectorFactory
import org.gradle.mvn3.org.sonatype.aether.repository.LocalRepository
import org.gradle.mvn3.org.sonatype.aether.repository.RemoteRepository
import org.gradle.mvn3.org.sonatype.aether.resolution.ArtifactRequest
import org.gradle.mvn3.org.sonatype.aether.resolution.ArtifactResolutionException
import org.gradle.mvn3.org.sonatype.aether.resolution.ArtifactResult
import org.gradle.mvn3.org.sonatype.aether.spi.connector.RepositoryConnectorFactory
import org.gradle.mvn3.org.sonatype.aether.util.artifact.DefaultArtifact

class ArtifactResolver {
    /**
     * Field order matters: createRepositorySystemSession reads repositorySystem, so this field
     * must be initialised first.
     */
    static RepositorySystem repositorySystem = createRepositorySystem()
    static RepositorySystemSession repositorySystemSession = createRepositorySystemSession()
    /**
     * Every resolve request searches these repositories in list order.
     */
    static remoteRepositories = [new RemoteRepository("maven-central", "default", "https://repo1.maven.org/maven2/"),
                                 new RemoteRepository("oss.sonatype.org-snapshots", "default", "https://oss.sonatype.org/content/repositories/snapshots/")]

    static File resolve(Project project, String artifactLocator, String unpackedSubDirectory) {
        Artifact artifact = resolveArtifact(artifactLocator)
        File distArchiveFile = artifact.file
        // The unpacked tree sits next to the archive in the local repository, for example
        // .../foo-1.0.zip gives .../unpacked/<unpackedSubDirectory>.
        File unpackedDirectory = new File(distArchiveFile.parent, "unpacked")
        File unpackedDistDirectory = new File(unpackedDirectory, unpackedSubDirectory)
        File unpackedMarker = new File(unpackedDirectory, ".unpacked")
        // Removing the directory forces the exists check below to unpack again.
        if (unpackedDirectory.exists() && (artifact.snapshot || !unpackedMarker.exists())) {
            // snapshots, and trees whose unpacking did not complete, are always unpacked afresh
            unpackedDirectory.deleteDir()
        }
        // A release whose unpacking completed is reused as it is, with no check of its contents.
        if (!unpackedDirectory.exists()) {
            if (!unpackedDirectory.mkdirs()) {
                throw new GradleException("Unable to create base directory to unpack into: " + unpackedDirectory)
            }
            // Only .zip and .tar.gz archives are extracted; with any other extension nothing is
            // unpacked, so the check below throws.
            if (distArchiveFile.name.endsWith(".zip")) {
                project.ant.unzip(src: distArchiveFile, dest: unpackedDirectory)
            } else if (distArchiveFile.name.endsWith(".tar.gz")) {
                project.ant.untar(src: distArchiveFile, dest: unpackedDirectory, compression: "gzip")
            }
            // This catches an archive whose top-level folder does not match unpackedSubDirectory.
            if (!unpackedDistDirectory.exists()) {
                throw new GradleException("Unable to unpack archive.")
            }
            File binDirectory = new File(unpackedDistDirectory, "bin")
            if (binDirectory.exists()) {
                // Ant extraction may not keep Unix execute bits, so every file directly under bin
                // is made executable.
                project.ant.chmod(dir: binDirectory, perm: "+x", includes: "*")
            }
            unpackedMarker.createNewFile()
        }
        return unpackedDistDirectory
    }

    private static Artifact resolveArtifact(String artifactLocator) {
        ArtifactRequest artifactRequest = new ArtifactRequest()
        // The locator uses Aether's groupId:artifactId[:extension[:classifier]]:version form.
        DefaultArtifact artifact = new DefaultArtifact(artifactLocator)
        artifactRequest.artifact = artifact
        artifactRequest.repositories = remoteRepositories
        ArtifactResult artifactResult = null
        try {
            artifactResult = repositorySystem.resolveArtifact(repositorySystemSession, artifactRequest)
        } catch (ArtifactResolutionException ex) {
            // Resolution failures are rethrown as GradleException so that the build fails with
            // Aether's message.
            throw new GradleException(ex.getMessage(), ex)
        }
        return artifactResult.artifact
    }

    private static RepositorySystem createRepositorySystem() {
        MavenServiceLocator locator = new MavenServiceLocator()
        locator.addService(RepositoryConnectorFactory.class, WagonRepositoryConnectorFactory.class)
        // This registers the Wagon provider that the connector factory uses for HTTP transport.
        locator.setService(WagonProvider.class, ManualWagonProvider.class)
        return locator.getService(RepositorySystem.class)
    }

    private static RepositorySystemSession createRepositorySystemSession() {
        // This uses the same ~/.m2/repository cache as Maven, so downloads are shared with it.
        LocalRepository localRepository = new LocalRepository(System.getProperty("user.home") + "/.m2/repository")
        MavenRepositorySystemSession session = new MavenRepositorySystemSession()
        session.setLocalRepositoryManager(repositorySystem.newLocalRepositoryManager(localRepository))
        return session
    }
}
