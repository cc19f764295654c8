/*
 * The source map: where each catalog descriptor came from. The pull tool writes it and the
 * converter reads it to say which repository and commit an entity is from.
 */
package archi.linked.converter.core

/**
 * Records of where each catalog descriptor came from.
 */
object SourceMap {

    /**
     * One descriptor's origin.
     *
     * @property file           catalog-relative path of the written descriptor
     * @property repo           repository URL
     * @property ref            the ref the manifest asked for
     * @property commit         full sha of the commit the content is from
     * @property path           file path within the repository
     * @property blobUrl        deep link to the file at that commit, when known
     * @property contentSha256  hex SHA-256 of the file's bytes, when known
     * @property committedAt    commit time (ISO-8601), when known
     * @property authorName     commit author, when known
     * @property authorEmail    commit author's e-mail, when known
     */
    data class Entry(
        val file: String,
        val repo: String,
        val ref: String,
        val commit: String,
        val path: String,
        val blobUrl: String? = null,
        val contentSha256: String? = null,
        val committedAt: String? = null,
        val authorName: String? = null,
        val authorEmail: String? = null,
    )
}
