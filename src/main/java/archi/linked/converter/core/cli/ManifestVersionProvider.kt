/*
 * Supplies picocli's --version text from the jar manifest.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

/**
 * The version from the jar manifest's Implementation-Title and Implementation-Version, or a
 * plain fallback when the classes run without a jar (from an IDE or the test classpath).
 */
class ManifestVersionProvider : CommandLine.IVersionProvider {

    override fun getVersion(): Array<String> {
        val pkg = javaClass.`package`
        val version = pkg?.implementationVersion ?: "unknown (not run from a jar)"
        return arrayOf(listOfNotNull(pkg?.implementationTitle, version).joinToString(" "))
    }
}
