package archi.linked.backstage.pull

import archi.linked.converter.core.SourceMap
import java.io.File

/**
 * Renders and writes the source map that records where each catalog
 * descriptor came from.
 *
 * The pull tool writes this file and the converter reads it
 * (`--source-map`). Entries are written sorted by `file`; optional fields
 * are only written when present.
 */
object SourceMapWriter {

    /** Optional top-level key: when the pull was last run. */
    const val PULLED_AT = "pulledAt"

    /** Writes [entries] (plus an optional [pulledAt]) as source-map YAML. */
    fun write(file: File, entries: List<SourceMap.Entry>, pulledAt: String?) {
        file.absoluteFile.parentFile?.mkdirs()
        file.writeText(render(entries, pulledAt), Charsets.UTF_8)
    }

    /** The YAML text that [write] puts on disk. */
    fun render(entries: List<SourceMap.Entry>, pulledAt: String?): String = buildString {
        appendLine("# Where each catalog descriptor came from. Written by 'backstage-pull pull'.")
        appendLine("#")
        appendLine("# Machine-owned: rewritten in full on every pull, so do not edit it. Editorial")
        appendLine("# decisions — model id, lifecycle state, extension statements — belong in the")
        appendLine("# catalog index, which a pull never overwrites.")
        appendLine("#")
        appendLine("# Read by: backstage2linkedarchi convert … --source-map <this file>")
        appendLine("backstageCatalogSources: \"1\"")
        if (pulledAt != null) appendLine("$PULLED_AT: \"${escape(pulledAt)}\"")
        if (entries.isEmpty()) {
            appendLine("catalogs: []")
        } else {
            appendLine("catalogs:")
            entries.sortedBy { it.file }.forEach { entry ->
                appendLine("  - file: \"${escape(entry.file)}\"")
                appendLine("    repo: \"${escape(entry.repo)}\"")
                appendLine("    ref: \"${escape(entry.ref)}\"")
                appendLine("    commit: \"${escape(entry.commit)}\"")
                appendLine("    path: \"${escape(entry.path)}\"")
                entry.blobUrl?.let { appendLine("    blobUrl: \"${escape(it)}\"") }
                entry.contentSha256?.let { appendLine("    contentSha256: \"${escape(it)}\"") }
                entry.committedAt?.let { appendLine("    committedAt: \"${escape(it)}\"") }
                entry.authorName?.let { appendLine("    authorName: \"${escape(it)}\"") }
                entry.authorEmail?.let { appendLine("    authorEmail: \"${escape(it)}\"") }
            }
        }
    }

    /**
     * A blob deep link of the form `<repo>/-/blob/<commit>/<path>`, with any
     * trailing slashes trimmed from [repo].
     */
    fun blobUrl(repo: String, commit: String, path: String): String =
        "${repo.trimEnd('/')}/-/blob/$commit/$path"

    // Double-quoted scalars: escape \ and ".
    private fun escape(text: String): String = text.replace("\\", "\\\\").replace("\"", "\\\"")
}
