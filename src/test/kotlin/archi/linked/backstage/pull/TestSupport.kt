package archi.linked.backstage.pull

import archi.linked.converter.core.cli.CliRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** What one run of the program printed, and its exit code. */
internal data class Run(val code: Int, val out: String, val err: String)

/** Runs the program as `main` does, capturing stdout and stderr. */
internal fun runApp(vararg args: String): Run {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val (oldOut, oldErr) = System.out to System.err
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
        val code = CliRunner.run(App(), arrayOf(*args))
        return Run(code, out.toString(), err.toString())
    } finally {
        System.setOut(oldOut)
        System.setErr(oldErr)
    }
}

/** Writes [text] as a manifest named [name] in [dir]. */
internal fun manifest(dir: File, text: String, name: String = "sources.yaml"): File =
    File(dir, name).apply { writeText(text.trimIndent()) }
