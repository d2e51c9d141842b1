/*
 * Gives Aether's Wagon connector a new HTTP transport for http and https repositories and returns
 * null for any other scheme, while release does nothing.
 */
package org.dalnelio.jfxmobile.plugin

import org.gradle.mvn3.org.apache.maven.wagon.Wagon
import org.gradle.mvn3.org.apache.maven.wagon.providers.http.HttpWagon
import org.gradle.mvn3.org.sonatype.aether.connector.wagon.WagonProvider

class ManualWagonProvider implements WagonProvider {

    Wagon lookup(String roleHint) {
        if ("http".equals(roleHint) || "https".equals(roleHint)) {
            return new HttpWagon()
        }

        return null
    }

    void release(Wagon wagon) {
    }

}
