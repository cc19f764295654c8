/*
 * Runs a picocli command and turns its outcome into a process exit code.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

/**
 * Runs a picocli command line for a `main` function.
 *
 * A command refuses bad input by throwing `IllegalArgumentException` (`require`) or
 * `IllegalStateException` (`check`); those messages are written for the user, so they reach
 * stderr as one line without a stack trace. Usage errors get picocli's message and usage help.
 */
object CliRunner {

    /** Parses [args], runs [command] and returns the exit code: 0 on success. */
    fun run(command: Any, args: Array<String>): Int =
        CommandLine(command)
            .setExecutionExceptionHandler { e, cmd, _ ->
                if (e !is IllegalArgumentException && e !is IllegalStateException) throw e
                cmd.err.println(e.message)
                cmd.commandSpec.exitCodeOnExecutionException()
            }
            .execute(*args)
}
