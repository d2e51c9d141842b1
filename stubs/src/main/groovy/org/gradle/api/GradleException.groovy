/*
 * Stand-in for Gradle's GradleException: the exception that fails a build, with a message and an
 * optional cause.
 */
package org.gradle.api

class GradleException extends RuntimeException {
    GradleException(String message) {
        super(message)
    }

    GradleException(String message, Throwable cause) {
        super(message, cause)
    }
}
