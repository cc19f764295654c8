/*
 * Entry point: runs the picocli App through CliRunner and exits with the code it returns.
 */
package archi.linked.backstage.pull

import archi.linked.converter.core.cli.CliRunner
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    exitProcess(CliRunner.run(App(), args))
}
