/*
 * Reads a `sources.yaml` file with SnakeYAML and turns it into a validated list of `Source`
 * entries, or throws with a message naming the file and the offending entry. `load` resolves the
 * `defaults` block first so that each entry can fall back to it. Each entry's id and group are
 * checked against `DiagramsIndex.ID_PATTERN`. Whole-manifest checks for repeated ids and repeated
 * repo/ref/path targets run only after every entry has parsed. A `SourcesManifest` is returned
 * only when all checks pass.
 */
package archi.linked.backstage.pull

import archi.linked.converter.core.DiagramsIndex
import org.yaml.snakeyaml.Yaml
import java.io.File

/**
 * A `sources.yaml` manifest: one entry per Backstage entity to pull, each written under the id the
 * manifest gives it.
 *
 * ```yaml
 * defaults:
 *   ref: HEAD                       # optional; git ref (tag, branch, or sha)
 *   path: catalog-info.yaml         # optional; file within the repository
 *
 * sources:
 *   - id: reference-model-app       # required; names the written file
 *     repo: https://git.example/reference-model  # required; repository URL
 *     ref: v2.4.0                   # optional; overrides the default
 *     path: docs/catalog-info.yaml  # optional; file within the repository
 *     group: catalog-sources        # optional; subfolder the file is written into
 * ```
 *
 * The id **names the file the pull writes plus the view in the generated index**. It cannot be
 * inferred from the repository URL: two repositories can each publish a descriptor with the same
 * last path segment. Requiring it makes the filesystem and the index names collision-free by
 * construction.
 *
 * The optional `group` places each entity's descriptor in a subfolder of the output directory —
 * catalog-relative, so `group: security` writes `<output>/security/<id>.yaml`. It affects **only
 * where the file is written**: ids stay globally unique. Omit it and the file lands in the output
 * directory.
 */
internal data class SourcesManifest(val sources: List<Source>) {

    /**
     * One resolved manifest entry. When built by `load`, `ref` and `path` already carry their
     * defaults, and `id` and any `group` match `ID_PATTERN`.
     */
    data class Source(
        val id: String,
        val repo: String,
        val ref: String,
        val path: String,
        /** Subfolder of the output directory this entity is written into, or `null` for the root. */
        val group: String? = null,
    ) {
        /** Catalog-relative location of the written file: `<id>.yaml`, or `<group>/<id>.yaml`. */
        val outputPath: String get() = if (group == null) "$id.yaml" else "$group/$id.yaml"
    }

    /**
     * These fallbacks apply only when the `defaults` block omits `ref` or `path` or leaves it
     * blank.
     */
    companion object {
        const val DEFAULT_REF = "HEAD"
        const val DEFAULT_PATH = "catalog-info.yaml"

        /**
         * The generic casts are unchecked. A root or entry that is not a mapping therefore fails
         * with a `ClassCastException`, while missing or blank fields fail with
         * `IllegalArgumentException`.
         */
        @Suppress("UNCHECKED_CAST")
        fun load(file: File): SourcesManifest {
            require(file.exists()) { "Sources manifest not found: ${file.absolutePath}" }
            // SnakeYAML returns null for an empty document, which the elvis operator turns into
            // the "is empty" error.
            val root = Yaml().load<Any?>(file.readText()) as Map<String, *>?
                ?: throw IllegalArgumentException("Sources manifest ${file.absolutePath} is empty.")

            // A missing `defaults` block, or one that is not a mapping, becomes an empty map, so
            // both defaults drop to the constants.
            val defaults = root["defaults"] as? Map<String, *> ?: emptyMap<String, Any?>()
            // The value is stringified and trimmed, so `ref: 2` becomes "2" and `ref: "  "` falls
            // back to "HEAD".
            val defaultRef = defaults["ref"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_REF
            val defaultPath = defaults["path"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_PATH

            // A missing `sources` key fails here, as does one that is not a list. An empty list is
            // rejected just below.
            val entries = root["sources"] as? List<*>
                ?: throw IllegalArgumentException("Sources manifest ${file.absolutePath} has no 'sources:' list.")

            // An empty list is rejected: a pull would write zero descriptors and succeed, silently
            // producing an empty catalog.
            require(entries.isNotEmpty()) {
                "Sources manifest ${file.absolutePath} lists no sources, so a pull would write nothing. " +
                    "Remove the file or add an entry rather than running a pull that silently produces an empty catalog."
            }

            // `map` keeps manifest order, and the first invalid entry aborts the whole load.
            val sources = entries.map { raw ->
                val entry = raw as Map<String, *>

                // The id is trimmed before validation, so "  app  " is accepted as "app".
                val id = entry["id"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: throw IllegalArgumentException(
                        "An entry in ${file.absolutePath} has no 'id:'. The id names the file the pull writes, " +
                            "so it cannot be inferred from a repository URL — two repositories can publish " +
                            "descriptors with the same last path segment."
                    )
                // The pattern is tested on the trimmed id, the same string that ends up in
                // `outputPath`.
                require(DiagramsIndex.ID_PATTERN.matches(id)) {
                    "'$id' in ${file.absolutePath} cannot be an id: it becomes a filename and a view id in the " +
                        "generated index, which becomes an IRI path segment, so it must match " +
                        "${DiagramsIndex.ID_PATTERN.pattern} — lowercase letters and digits, optionally with '-', '_' or '.'."
                }

                val repo = entry["repo"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: throw IllegalArgumentException("Source '$id' in ${file.absolutePath} has no 'repo:'.")

                // A blank `group` counts as absent, so that entry's file is written at the output
                // root.
                val group = entry["group"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                require(group == null || DiagramsIndex.ID_PATTERN.matches(group)) {
                    "Group '$group' on source '$id' in ${file.absolutePath} becomes a directory name, " +
                        "so it is held to the same shape as an id: ${DiagramsIndex.ID_PATTERN.pattern}."
                }

                // A blank entry `ref` or `path` falls back to the manifest default, not the
                // constant. With `defaults: ref: v1` and an entry `ref: ""`, the entry gets "v1".
                Source(
                    id = id,
                    repo = repo,
                    ref = entry["ref"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: defaultRef,
                    path = entry["path"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: defaultPath,
                    group = group,
                )
            }

            // This runs after every entry has parsed, so one message lists all repeated ids at
            // once.
            val duplicateIds = sources.groupBy { it.id }.filterValues { it.size > 1 }
            require(duplicateIds.isEmpty()) {
                "Duplicate id(s) in ${file.absolutePath}: ${duplicateIds.keys.joinToString(", ")}. " +
                    "An id names the written file, so a repeat means one descriptor overwrites another."
            }

            // Two sources pointing at the same repository, ref and path would write the same
            // descriptor twice under two different ids, so the catalog would hold every entity in it twice.
            val duplicateTargets = sources.groupBy { Triple(it.repo, it.ref, it.path) }.filterValues { it.size > 1 }
            // Targets are compared as literal strings after defaulting, and `group` is not part of
            // the key. Two entries differing only in group are still rejected. The message shows
            // repo and path but not ref.
            require(duplicateTargets.isEmpty()) {
                "Two sources in ${file.absolutePath} read the same file: " +
                    duplicateTargets.entries.joinToString(", ") { (target, dupes) ->
                        "${target.first} ${target.third} (ids: ${dupes.joinToString(", ") { it.id }})"
                    } +
                    ". That writes one descriptor twice under two ids, so the catalog holds every entity in it twice."
            }

            return SourcesManifest(sources)
        }
    }
}
