/*
 * Dispatches coroutine blocks to c_2.F.b1 with l_2.h, passing false for ordinary dispatch and true
 * for yields.
 */
package za

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.InternalCoroutinesApi
import xa.o_2

private object m_2 : CoroutineDispatcher() {

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        c_2.F.b1(block, l_2.h, false)
    }

    @OptIn(InternalCoroutinesApi::class)
    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        c_2.F.b1(block, l_2.h, true)
    }

    /**
     * o_2.a runs on the argument before the comparison; smaller values get the base class's
     * limited view.
     */
    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        o_2.a(parallelism)
        // A limit at or above the pool maximum needs no separate view
        return if (parallelism >= l_2.d) this else super.limitedParallelism(parallelism)
    }

}
