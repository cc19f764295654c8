/*
 * A picocli subcommand that writes a catalog index from a sources manifest without fetching any
 * repository. It loads and validates the manifest, settles the model id, and hands every source to
 * `IndexWriter.writeIfAbsent`. It then prints whether a file was written or an existing one was
 * kept.
 */
package archi.linked.backstage.pull

import picocli.CommandLine
import java.io.File

/**
 * Writes the catalog index without fetching anything.
 *
 * Used to adopt the index for a catalog that is already being pulled, or to regenerate one that was
 * deleted. An existing index is never overwritten.
 *
 * It lists every manifest entry because nothing here knows which repositories actually have a
 * descriptor.
 */
@CommandLine.Command(
    name = "write-index",
    mixinStandardHelpOptions = true,
    description = [
        "Write the catalog index from a sources manifest, without fetching anything.",
        "",
        "For adopting the index after a catalog is already being pulled, or regenerating one that was",
        "deleted. An existing index is never overwritten — it holds editorial decisions this tool",
        "knows nothing about — so this is safe to run against a directory in use.",
        "",
        "Unlike 'pull --write-index', every manifest entry is listed, because nothing here knows which",
        "repositories actually have a descriptor."
    ]
)
/**
 * picocli fills the annotated fields and then calls `run`. The two `lateinit` options are
 * `required`, so parsing fails before `run` if either is missing.
 */
class WriteIndexCommand : Runnable {

    @CommandLine.Option(names = ["--sources"], required = true, description = ["Sources manifest to list."])
    lateinit var sourcesFile: File

    @CommandLine.Option(names = ["-o", "--output"], required = true, description = ["Index file to write."])
    lateinit var output: File

    @CommandLine.Option(names = ["--model-id"], description = ["Model id. Derived from the manifest filename if omitted."])
    var modelId: String? = null

    @CommandLine.Option(names = ["--title"], description = ["Model title, recorded as dct:title on the model."])
    var title: String? = null

    /**
     * Loading comes first, so an invalid manifest throws before anything is written.
     */
    override fun run() {
        val manifest = SourcesManifest.load(sourcesFile)
        // An explicit `--model-id` wins. Otherwise the manifest's name without its extension is
        // passed in, so `sources.yaml` gives `modelIdFor("sources")`.
        val id = modelId ?: IndexWriter.modelIdFor(sourcesFile.nameWithoutExtension)

        // Every manifest entry is passed, and the reported view count is `manifest.sources.size`.
        // The returned Boolean only selects which message is printed.
        val wrote = IndexWriter.writeIfAbsent(output, manifest.sources, id, title)
        println(
            if (wrote) "Wrote ${output.path} (model id '$id', ${manifest.sources.size} view(s))"
            else "${output.path} already exists and was left alone."
        )
    }
}
