/*
 * Wraps a Runnable as a task whose run calls y.a() after z finishes, even when z throws.
 */
package za

import sa.N_2

internal class k_2(
    @JvmField val z: Runnable,
    submissionTime: Long,
    taskContext: i_2
) : h_2(submissionTime, taskContext) {

    override fun run() {
        try {
            z.run()
        } finally {
            y.a()
        }
    }

    override fun toString(): String {
        return "Task[${N_2.a(z)}@${N_2.b(z)}, $x, $y]"
    }

}
