/*
 * Root picocli command with no body of its own: the annotation names the tool, adds help and
 * version options, and hands the arguments to the pull or write-index subcommand.
 */
package archi.linked.backstage.pull

import archi.linked.converter.core.cli.ManifestVersionProvider
import picocli.CommandLine

@CommandLine.Command(
    name = "backstage-pull",
    mixinStandardHelpOptions = true,
    versionProvider = ManifestVersionProvider::class,
    description = [
        "Fetches Backstage catalog descriptors from the repositories a manifest names, and " +
            "records the repository, ref and commit each one came from so " +
            "backstage2linkedarchi can say where an entity is from. Produces no RDF."
    ],
    subcommands = [PullCommand::class, WriteIndexCommand::class]
)
class App
