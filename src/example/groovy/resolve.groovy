/*
 * Example caller, doing the host's part: resolves a coordinate, unpacks it and prints the returned
 * subdirectory and its files. A repository URL, when given, replaces the default remote repositories.
 * Arguments: COORDINATE SUBDIRECTORY [REPOSITORY-URL]
 */
import org.dalnelio.jfxmobile.plugin.ArtifactResolver
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.mvn3.org.sonatype.aether.repository.RemoteRepository

if (args.length > 2) {
    ArtifactResolver.remoteRepositories = [new RemoteRepository("example", "default", args[2])]
}
try {
    File directory = ArtifactResolver.resolve(new Project(), args[0], args[1])
    println directory
    directory.eachFileRecurse { println "  " + it }
} catch (GradleException ex) {
    System.err.println ex.message
    System.exit(1)
}
