/*
 * The rules a diagrams index holds its ids to. Ids become file names, directory names and IRI path
 * segments, so they are kept to a shape that is safe as all three.
 */
package archi.linked.converter.core

/**
 * Rules shared by everything that writes or reads a diagrams (catalog) index.
 */
object DiagramsIndex {

    /** A model, view or group id: lowercase letters and digits, optionally with '-', '_' or '.'. */
    val ID_PATTERN = Regex("[a-z0-9][a-z0-9._-]*")
}
