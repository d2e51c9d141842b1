/*
 * Stand-in for Gradle's Project, which Gradle itself hands to a plugin: it holds only the ant
 * property that ArtifactResolver uses, a real Groovy AntBuilder.
 */
package org.gradle.api

import groovy.ant.AntBuilder

class Project {
    AntBuilder ant = new AntBuilder()
}
