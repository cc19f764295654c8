/*
 * Creates a starter catalog index in YAML from the manifest sources, listing each source as a view
 * with status publish. It also derives a model id from a manifest name. Both routes check the id
 * against DiagramsIndex.ID_PATTERN, so a generated index never carries an id that cannot become a
 * path segment.
 */
package archi.linked.backstage.pull

import archi.linked.converter.core.DiagramsIndex
import java.io.File

/**
 * Writes a catalog index seeded from a sources manifest — once.
 *
 * The index is the one file in this tool that a human is expected to edit: it
 * holds the `status`, `architectureState`, `links` and `data` that a Backstage
 * descriptor has no field for. So this writer never touches an existing index.
 * A pull that overwrote it would silently discard decisions somebody made about
 * what to publish.
 */
object IndexWriter {

    /**
     * Writes the index only if [file] does not exist.
     *
     * @return true if it was written, false if it was already there and left alone.
     */
    internal fun writeIfAbsent(
        file: File,
        sources: List<SourcesManifest.Source>,
        modelId: String,
        title: String? = null
    ): Boolean {
        // Validated before the existence check, so a bad id fails even when the file would have
        // been left alone.
        require(DiagramsIndex.ID_PATTERN.matches(modelId)) {
            "'$modelId' cannot be a model id: it becomes an IRI path segment, so it must match " +
                "${DiagramsIndex.ID_PATTERN.pattern} — lowercase letters and digits, optionally " +
                "with '-', '_' or '.'."
        }

        // An existing file is left untouched and reported as false, whatever its contents.
        if (file.exists()) return false

        // absoluteFile gives a parent directory even for a bare relative file name.
        file.absoluteFile.parentFile?.mkdirs()

        // The YAML is built by hand: ids and paths are written unquoted, while the title is quoted
        // and escaped.
        val text = buildString {
            append("# Catalog index for backstage2linkedarchi.\n")
            append("#\n")
            append("# Generated once by 'backstage-pull', then yours to edit: a later pull will\n")
            append("# not overwrite it. Add status:, architectureState:, links: and data: here —\n")
            append("# a catalog descriptor is Backstage's schema, so the index is the only route\n")
            append("# for statements it has no field for.\n")
            append("#\n")
            append("# Where each descriptor came from is recorded separately, in the source map,\n")
            append("# because a commit changes on every pull and this file must not.\n")
            append("model:\n")
            append("  id: $modelId\n")
            if (title != null) append("  title: \"${escape(title)}\"\n")
            append("views:\n")
            // Sorting by id keeps the output the same whatever order the manifest lists its
            // sources in.
            for (source in sources.sortedBy { it.id }) {
                append("  - id: ${source.id}\n")
                append("    file: ${source.outputPath}\n")
                append("    status: publish\n")
            }
        }

        file.writeText(text, Charsets.UTF_8)
        return true
    }

    /**
     * The model id is lowercase by rule — it becomes an IRI path segment — so
     * normalise the manifest name into one.
     */
    fun modelIdFor(name: String): String {
        // Example: ' Service Catalog ' is trimmed and lowercased to 'service catalog', and the
        // space becomes '-', giving 'service-catalog'. A name of only symbols, such as '!!',
        // collapses to '-', trims to empty and is rejected.
        val slug = name.trim().lowercase()
            .replace(Regex("[^a-z0-9._-]+"), "-")
            .trim('-')
        require(slug.isNotEmpty() && DiagramsIndex.ID_PATTERN.matches(slug)) {
            "No usable model id could be derived from '$name'. Pass --model-id."
        }
        return slug
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again.
     */
    private fun escape(text: String): String = text.replace("\\", "\\\\").replace("\"", "\\\"")
}
