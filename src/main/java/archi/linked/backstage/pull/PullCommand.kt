/*
 * Implements the pull subcommand. It loads the sources manifest, resolves a token and a single
 * GitLab instance, and then fetches each named descriptor into the output directory. Each fetch
 * either adds a SourceMap entry with the commit, hash and author it came from, or records the
 * source as missing. After the loop the source map is written and the index is optionally seeded
 * from the sources that were written. Only then does a missing descriptor fail the run, unless
 * --allow-missing is set.
 */
package archi.linked.backstage.pull

import archi.linked.converter.core.SourceMap
import org.slf4j.LoggerFactory
import picocli.CommandLine
import java.io.File
import java.time.Instant

@CommandLine.Command(
    name = "pull",
    mixinStandardHelpOptions = true,
    description = [
        "Fetch each catalog descriptor a manifest names, and record the commit it came from.",
        "",
        "Writes two things. The descriptors, into --output, which is a working tree meant to be",
        "gitignored: it is a copy of somebody else's files. And a source map beside them, which is",
        "meant to be committed — it is the only record of which repository and commit each",
        "descriptor came from, and nothing downstream can reconstruct it.",
        "",
        "  backstage-pull pull --sources catalogs/sources.yaml -o catalogs \\",
        "    --write-index --model-id service-catalog",
        "",
        "Then convert, passing the map so provenance names the upstream repository rather than",
        "this one:",
        "",
        "  backstage2linkedarchi convert catalogs --base-iri https://example.org/la/ \\",
        "    --source-map catalogs/catalog-sources.yaml -o out/backstage.trig"
    ]
)
class PullCommand : Runnable {

    private val log = LoggerFactory.getLogger(PullCommand::class.java)

    @CommandLine.Option(
        names = ["--sources"],
        required = true,
        description = ["Sources manifest: the repositories to read descriptors from."]
    )
    /**
     * Set by picocli before run is called, because the option is required.
     */
    lateinit var sourcesFile: File

    @CommandLine.Option(
        names = ["-o", "--output"],
        required = true,
        description = [
            "Directory to write the descriptors into. Gitignore it: these are copies of files " +
                "other repositories own, and committing them would make this repository a second, " +
                "stale source of truth for them."
        ]
    )
    lateinit var output: File

    @CommandLine.Option(
        names = ["--source-map"],
        description = [
            "Where to write the source map. Default: $DEFAULT_SOURCE_MAP inside --output. Commit " +
                "this one — it is what backstage2linkedarchi reads to say where an entity came from."
        ]
    )
    /**
     * When null, catalog-sources.yaml under --output is used; an explicit path may lie outside
     * that directory.
     */
    var sourceMapFile: File? = null

    @CommandLine.Option(
        names = ["--write-index"],
        description = [
            "Also write the catalog index backstage2linkedarchi reads, if it is not already " +
                "there. An existing index is never overwritten: it holds editorial decisions a " +
                "pull knows nothing about."
        ]
    )
    var writeIndex: Boolean = false

    @CommandLine.Option(
        names = ["--index-file"],
        description = [
            "Where --write-index writes. Default: $DEFAULT_INDEX inside --output."
        ]
    )
    /**
     * When null, catalog-index.yaml under --output is used.
     */
    var indexFile: File? = null

    @CommandLine.Option(
        names = ["--model-id"],
        description = [
            "Model id for the generated index. Required with --write-index unless the manifest " +
                "is named after the catalog, in which case the filename is used."
        ]
    )
    /**
     * When null, the id is derived from the manifest file name, so sources.yaml gives 'sources'.
     */
    var modelId: String? = null

    @CommandLine.Option(
        names = ["--allow-missing"],
        description = [
            "Treat a repository with no descriptor as expected rather than as a failure. A " +
                "partial Backstage rollout is the ordinary case; without this, the run reports " +
                "how many were missing and exits non-zero so a pipeline notices the first time."
        ]
    )
    var allowMissing: Boolean = false

    /**
     * The --gitlab-url, --token and --anonymous options are parsed onto this object.
     */
    @CommandLine.Mixin
    var connection = ConnectionOptions()

    override fun run() {
        val manifest = SourcesManifest.load(sourcesFile)
        // Resolved before any network call, so a missing token fails before anything is fetched or
        // written.
        val token = connection.resolveToken()

        // An explicit URL wins; otherwise the instance of the first source becomes the base that
        // every other source is compared with.
        val baseUrl = connection.gitlabUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: GitLabFileClient.instanceUrl(manifest.sources.first().repo)

        // Refuse a manifest that points at more than one instance: the client is built for one.
        val foreign = manifest.sources.filterNot {
            // The comparison ignores case, so hosts that differ only in case count as one
            // instance.
            GitLabFileClient.instanceUrl(it.repo).equals(baseUrl, ignoreCase = true)
        }
        // Only the first five foreign sources are named; the count covers the rest.
        require(foreign.isEmpty()) {
            "${foreign.size} source(s) are not on $baseUrl: " +
                foreign.take(5).joinToString(", ") { "${it.id} (${it.repo})" } +
                ". One pull reads one instance. Split the manifest, or pass --gitlab-url."
        }

        log.info("Reading {} descriptor(s) from {}", manifest.sources.size, baseUrl)

        // Client warnings go straight to stderr with a [WARN] prefix.
        val client = GitLabFileClient(baseUrl, token) { System.err.println("[WARN] $it") }

        val entries = mutableListOf<SourceMap.Entry>()
        val missing = mutableListOf<SourcesManifest.Source>()
        // Kept apart from entries because the index needs the Source objects, with their id and
        // outputPath, for the descriptors that actually arrived.
        val written = mutableListOf<SourcesManifest.Source>()

        for (source in manifest.sources) {
            // A null result means there is no descriptor at that path and ref. It is collected
            // rather than thrown, so one absent file does not stop the remaining sources.
            val fetched = client.fetch(source.repo, source.path, source.ref)
            if (fetched == null) {
                missing.add(source)
                log.info("No {} in {} at {}", source.path, source.repo, source.ref)
                continue
            }

            // outputPath is resolved under --output, and its parent folders are created so that
            // nested paths work.
            val target = File(output, source.outputPath)
            target.absoluteFile.parentFile?.mkdirs()
            target.writeText(fetched.content, Charsets.UTF_8)

            // The map records the repo with trailing slashes removed, while the blob URL is built
            // from the repo as the manifest wrote it. The path is the one the client reports.
            entries.add(
                SourceMap.Entry(
                    file = source.outputPath,
                    repo = source.repo.trimEnd('/'),
                    ref = source.ref,
                    commit = fetched.commit,
                    path = fetched.filePath,
                    blobUrl = SourceMapWriter.blobUrl(source.repo, fetched.commit, fetched.filePath),
                    contentSha256 = fetched.contentSha256,
                    committedAt = fetched.committedAt,
                    authorName = fetched.authorName,
                    authorEmail = fetched.authorEmail
                )
            )
            written.add(source)
            // Only the first 8 characters of the commit are logged; the map keeps the full value.
            log.info("Wrote {} from {} at {}", target.path, source.repo, fetched.commit.take(8))
        }

        // Written before the missing check, so the descriptors that were fetched and their
        // provenance remain even when the run then fails.
        val mapTarget = sourceMapFile ?: File(output, DEFAULT_SOURCE_MAP)
        // pulledAt is the current instant as ISO-8601 text from Instant.toString.
        SourceMapWriter.write(mapTarget, entries, pulledAt = Instant.now().toString())

        println("Wrote ${written.size} descriptor(s) to ${output.path}")
        println("Wrote ${mapTarget.path} (${entries.size} source(s))")

        if (writeIndex) {
            val target = indexFile ?: File(output, DEFAULT_INDEX)
            // --model-id wins; otherwise the manifest file name without its extension is turned
            // into a slug by IndexWriter.modelIdFor.
            val id = modelId ?: IndexWriter.modelIdFor(sourcesFile.nameWithoutExtension)
            // Passes written rather than every source, so the index never lists a view whose
            // descriptor was not fetched.
            val wrote = IndexWriter.writeIfAbsent(target, written, id)
            println(
                if (wrote) "Wrote ${target.path} (model id '$id')"
                else "${target.path} already exists and was left alone."
            )
        }

        // Checked last, so a failing run still leaves the descriptors, the source map and any new
        // index in place.
        if (missing.isNotEmpty()) {
            val listed = missing.joinToString(", ") { "${it.id} (${it.repo})" }
            val message = "${missing.size} of ${manifest.sources.size} source(s) have no descriptor " +
                "at the path and ref the manifest names: $listed"
            log.warn(message)
            System.err.println("[WARN] $message")
            if (!allowMissing) {
                // Without --allow-missing the exception ends the command as a failure after every
                // output has already been written.
                throw IllegalArgumentException(
                    "$message. Fix the manifest, or pass --allow-missing if a partial rollout is expected."
                )
            }
        }
    }

    companion object {
        const val DEFAULT_SOURCE_MAP = "catalog-sources.yaml"
        const val DEFAULT_INDEX = "catalog-index.yaml"
    }
}
