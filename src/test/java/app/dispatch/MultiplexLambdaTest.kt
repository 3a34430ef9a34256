package app.dispatch

import animation.Action
import animation.AnimationSpec
import animation.Effect
import animation.Holder
import animation.Node
import animation.Notifier
import animation.Range
import collection.ObjectSet
import constraint.MeasureNode
import constraint.MeasureState
import effect.DelegateLambda
import events.Registry
import font.Bundled
import font.Downloaded
import font.FontLoader
import font.FontSlot
import font.LoadResult
import font.Loader
import font.Request
import graphics.Modifiers
import graphics.Owner
import graphics.Painter
import graphics.PainterHolder
import graphics.Params
import input.CommitTextCommand
import input.DeleteAllCommand
import input.EditCommand
import input.TextValue
import layout.LayoutScope
import layout.Measurable
import layout.Placeable
import modifier.Vector
import node.DrawScope
import node.Host
import optics.Getter
import optics.Lens
import optics.Mapping
import optics.Prism
import packing.Packing
import popup.PopupLayout
import popup.PopupResult
import popup.PositionProvider
import result.Failure
import result.Mapper
import result.Result
import result.Success
import runtime.Composable
import runtime.Dispatcher
import runtime.Entry
import runtime.Pool
import runtime.Scope
import runtime.ServiceState
import runtime.State
import runtime.Worker
import scopes.TaskScope
import store.Store
import tasks.Subscription
import transition.AnimatedFloat
import transition.Animation
import transition.Transition
import transition.TransitionHolder
import transition.Transitions
import unit.Offset
import java.awt.Font
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class MultiplexLambdaTest {
    /**
     * Compares by identity, so the delegate must hold the very objects passed in.
     */
    private fun assertDelegate(kind: Int, first: Any?, second: Any?, actual: Any?) {
        val lambda = assertIs<DelegateLambda>(actual)
        assertEquals(kind, lambda.kind)
        assertSame(first, lambda.first)
        assertSame(second, lambda.second)
    }

    // A map entry as the focus: a missing key reads as a failure naming it.
    private fun read(key: String): (Any?) -> Result = { (it as Map<*, *>)[key]?.let(::Success) ?: Failure("no $key") }

    /**
     * Map plus a pair builds a new map with key set to value and leaves the source map as it is.
     */
    private fun write(key: String): (Any?, Any?) -> Any? = { source, value -> (source as Map<*, *>) + (key to value) }

    @Test
    fun kind0BuildsTheEffect() {
        val composable = Composable()
        val watch = Watch()
        assertDelegate(6, composable, watch, MultiplexLambda(0, composable, watch)(Scope()))
    }

    @Test
    fun kind1LoadsTheRequestedFont() {
        // Weight 700 is expected to give a bold font, and Dialog is a logical font of the JVM.
        val load = { origin: Any? -> MultiplexLambda(1, FontLoader(FontSlot(Loader())), Request("Dialog", 700, origin)) }
        val inner = { value: Any? -> value }
        for (origin in listOf(null, Bundled())) {
            val result = load(origin)(inner) as LoadResult
            val font = result.value as Font
            assertEquals("Dialog", font.name)
            assertTrue(font.isBold && result.cached)
        }
        // Expects a DejaVu Sans file at this absolute path on the machine running the test.
        val file = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")
        assertEquals("DejaVu Sans", ((load(Downloaded(file))(inner) as LoadResult).value as Font).family)
        // A String is neither Bundled nor Downloaded, so no branch loads and the error message is
        // checked.
        assertEquals("Could not load font", assertFailsWith<IllegalStateException> { load("elsewhere")(inner) }.message)
    }

    @Test
    fun kind2KeepsOnlyCachedResults() {
        val store = Store()
        val request = Request("Dialog", 400, null)
        val cached = LoadResult("font", true)
        MultiplexLambda(2, store, request)(cached)
        assertSame(cached, store.cache[request])
        // This uncached result removes the entry the cached one stored, which leaves the cache
        // empty.
        MultiplexLambda(2, store, request)(LoadResult("font", false))
        assertTrue(store.cache.isEmpty())
    }

    @Test
    fun kind3ResetsTheCountWhenThePoolEmpties() {
        val pool = Pool()
        val (leaving, staying) = List(2) { Entry() }
        pool.entries.addAll(listOf(leaving, staying))
        // The count is set by hand. Kind 3 only resets it to zero and never decrements it, so it
        // stays 2 after one removal.
        pool.count.set(2)
        MultiplexLambda(3, pool, leaving)(null)
        assertEquals(setOf(staying), pool.entries)
        assertEquals(2, pool.count.get())
        MultiplexLambda(3, pool, staying)(null)
        assertTrue(pool.entries.isEmpty())
        assertEquals(0, pool.count.get())
    }

    @Test
    fun kind4RemovesTheSubscription() {
        val registry = Registry()
        val subscription = Subscription()
        registry.listeners.add(subscription)
        MultiplexLambda(4, registry, subscription)(null)
        assertTrue(registry.listeners.isEmpty())
    }

    @Test
    fun kind5ShutsTheWorkerDown() {
        val worker = Worker()
        val closeError = IllegalStateException("closed")
        val cause = RuntimeException("cause")
        // The cause is an ordinary exception, so it is recorded as suppressed on the close error.
        MultiplexLambda(5, worker, closeError)(cause)
        assertSame(closeError, worker.error)
        assertEquals(ServiceState.ShutDown, worker.channel.value)
        assertContentEquals(arrayOf<Throwable>(cause), closeError.suppressed)
        val cancelled = IllegalStateException("closed")
        // A fresh worker, so this close error sees only the cancellation cause, which must not be
        // suppressed.
        MultiplexLambda(5, Worker(), cancelled)(CancellationException())
        assertTrue(cancelled.suppressed.isEmpty())
    }

    @Test
    fun kind6DispatchesTheValue() {
        val dispatched = ArrayList<Any?>()
        val set = ObjectSet()
        MultiplexLambda(6, Dispatcher { dispatched.add(it) }, set)("value")
        // A null set skips recording, so both values reach the dispatcher but only "value" lands
        // in the set.
        MultiplexLambda(6, Dispatcher { dispatched.add(it) }, null)("other")
        assertEquals(listOf<Any?>("value", "other"), dispatched)
        assertEquals(setOf<Any?>("value"), set)
    }

    @Test
    fun kind7LogsOneLinePerCommand() {
        val top = CommitTextCommand(TextValue("hello"), 1)
        val log = MultiplexLambda(7, top, null)
        // "hello" gives text.length=5. The text itself never appears in the line.
        assertEquals(" > CommitTextCommand(text.length=5, newCursorPosition=1)", log(top))
        assertEquals("   DeleteAllCommand()", log(DeleteAllCommand()))
        assertEquals("   Unknown EditCommand: Other", log(Other()))
    }

    private class Other : EditCommand

    @Test
    fun kind8AppliesTheInnerFunctionThenTheMapper() {
        val lambda = MultiplexLambda(Mapper { (it as Int) * 2 }, { value: Any? -> (value as Int) + 1 })
        assertEquals(8, lambda.kind)
        // 3 + 1 = 4, then 4 * 2 = 8.
        assertEquals(8, lambda(3))
    }

    @Test
    fun kind9CombinesThroughTheMapping() {
        val mapping = Mapping { source, f -> listOf(source, f(source)) }
        assertEquals(listOf(1, "f1"), MultiplexLambda(9, mapping, { value: Any? -> "f$value" })(1))
    }

    @Test
    fun kind10ReadsThroughTheSecondGetterFirst() {
        assertEquals("first(second(x))", MultiplexLambda(10, Getter { "first($it)" }, Getter { "second($it)" })("x"))
    }

    /**
     * Optics on keys a then b: {a: {b: 1}} reads 1, {} fails with "no a", and {a: {}} fails with
     * the source rewritten as {a: "no b"}.
     */
    private fun assertComposedRead(kind: Int, optic: (String) -> Any) {
        val lambda = MultiplexLambda(kind, optic("a"), optic("b"))
        assertEquals(1, (lambda(mapOf("a" to mapOf("b" to 1))) as Success).value)
        assertEquals("no a", (lambda(emptyMap<String, Any?>()) as Failure).error)
        assertEquals(mapOf("a" to "no b"), (lambda(mapOf("a" to emptyMap<String, Any?>())) as Failure).error)
    }

    @Test
    fun kind11ReadsThroughTwoLenses() = assertComposedRead(11) { Lens(read(it), write(it)) }

    @Test
    fun kind12WritesThroughTheLens() {
        // Writing 2 over a = 1 gives a new map with a = 2.
        assertEquals(mapOf("a" to 2), MultiplexLambda(12, Lens(read("a"), write("a")), 2)(mapOf("a" to 1)))
    }

    @Test
    fun kind13ReadsThroughTwoPrisms() = assertComposedRead(13) { Prism(read(it), write(it)) }

    @Test
    fun kinds14And15MapThroughTheLens() {
        val lens = Lens(read("a"), write("a"))
        val increment = { value: Any? -> (value as Int) + 1 }
        // The two-argument constructor picks kind 14 and kind 15 is passed explicitly. Both must
        // give the same results.
        for (lambda in listOf(MultiplexLambda(lens, increment), MultiplexLambda(15, lens, increment))) {
            assertEquals(mapOf("a" to 2), lambda(mapOf("a" to 1)))
            // For a missing key, the expected result is the bare error string, not a Failure.
            assertEquals("no a", lambda(emptyMap<String, Any?>()))
        }
    }

    @Test
    fun kind16ChainsBothVectorsIntoTheHost() {
        val host = Host()
        MultiplexLambda(16, host, Vector(listOf("c")))(Vector(listOf("a", "b")))
        // The argument's items come first and second's item is appended.
        assertEquals(listOf("a", "b", "c"), host.vector!!.items)
    }

    @Test
    fun kind17PositionsThePopupFromTheProvider() {
        val popup = PopupLayout()
        val result = MultiplexLambda(17, popup, PositionProvider { Offset(Packing.pack(3, 4)) })(Scope())
        assertIs<PopupResult>(result)
        assertEquals(Packing.pack(3, 4), popup.position!!.packed)
    }

    @Test
    fun kind18PlacesCachedChildrenAndSkipsTheRest() {
        val root = MeasureNode(null, null)
        // uncached is under no root node, so it gets no cache entry. unplaceable is cached but has
        // no placeable. Both are skipped and last is still placed.
        val (placed, uncached, unplaceable, last) = List(4) { Measurable() }
        for ((measurable, size) in listOf(placed to 3, unplaceable to 4, last to 5)) {
            // Each source gives width size and height size times 10, and kind 18 copies these into
            // the cache.
            val source = MeasureNode(null, null).apply { measure.width = size; measure.height = size * 10 }
            root.children.add(MeasureNode(measurable, source))
        }
        val state = MeasureState(root)
        val first = Placeable(Packing.pack(1, 2))
        val third = Placeable(Packing.pack(0, 0))
        state.placeables[placed] = first
        state.placeables[last] = third
        val scope = LayoutScope()
        MultiplexLambda(18, state, listOf(placed, uncached, unplaceable, last))(scope)
        assertEquals(listOf(first, third), scope.placed)
        // The placeable's own (1, 2) plus the child's 3 by 30 gives (4, 32).
        assertEquals(Packing.pack(4, 32), first.position)
        // (0, 0) plus the child's 5 by 50 gives (5, 50).
        assertEquals(Packing.pack(5, 50), third.position)
    }

    @Test
    fun kinds19And20PlaceWithTheLayerBlock() {
        for ((kind, layer, block) in listOf(Triple(19, Modifiers("block"), "block"), Triple(20, Owner("transform"), "transform"))) {
            val placeable = Placeable(Packing.pack(1, 2))
            val scope = LayoutScope()
            MultiplexLambda(kind, placeable, layer)(scope)
            assertEquals(listOf(placeable), scope.placed)
            // The position is expected to stay at (1, 2). Only the block is recorded.
            assertEquals(Packing.pack(1, 2), placeable.position)
            assertEquals(block, placeable.block)
        }
    }

    @Test
    fun kind21PlacesTheLayerWithTheAnimationScale() {
        val placeable = Placeable(Packing.pack(1, 2))
        val scope = LayoutScope()
        MultiplexLambda(21, placeable, Animation(AnimatedFloat(1.5f)))(scope)
        assertEquals(listOf(placeable), scope.placed)
        assertEquals(Packing.pack(1, 2), placeable.position)
        // The animation's current value, 1.5, becomes the layer value.
        assertEquals(1.5f, placeable.layer)
    }

    @Test
    fun kind22AnimatesTheTransitionRange() {
        val transitions = Transitions()
        transitions.map["start"] = State(Offset(Packing.pack(1, 2)))
        val spec = AnimationSpec(0.5f, null)
        val animated = ArrayList<Long>()
        val holder = TransitionHolder()
        holder.state.value = Transition { from, to -> animated.addAll(listOf(from.packed, to.packed)); spec }
        // "missing" has no entry, so the end counts as 0L and the transition sees (1, 2) to 0.
        assertSame(spec, MultiplexLambda(22, transitions, holder)(Range("start", "missing")))
        assertEquals(listOf(Packing.pack(1, 2), 0L), animated)
        // An empty holder gives the fallback spring instead of a transition.
        val spring = MultiplexLambda(22, transitions, TransitionHolder())(Range("start", "start")) as AnimationSpec
        assertEquals(0f, spring.dampingRatio)
        assertNull(spring.threshold)
    }

    @Test
    fun kind23TracksTheEffect() {
        val holder = Holder()
        val effect = Effect()
        assertDelegate(9, holder, effect, MultiplexLambda(23, holder, effect)(Scope()))
        assertEquals(setOf(effect), holder.tracker)
        assertTrue(holder.state.value)
    }

    @Test
    fun kind24RunsTheNodeJobAtOnce() {
        val node = Node()
        var notified = 0
        node.pending.add(Notifier { notified++ })
        // The task scope fails if it is ever asked to dispatch, so the node job must run at once
        // in the caller.
        val result = MultiplexLambda(24, TaskScope { error("dispatched") }, node)(Scope())
        assertEquals(1, notified)
        assertEquals(1, assertIs<DisposeResult>(result).kind)
    }

    @Test
    fun kind25QueuesTheChild() {
        val (node, child) = List(2) { Node() }
        assertDelegate(10, node, child, MultiplexLambda(25, node, child)(Scope()))
        assertEquals(listOf(child), node.queue)
    }

    @Test
    fun kind26BindsTheAction() {
        val node = Node()
        val action = Action()
        assertDelegate(11, node, action, MultiplexLambda(26, node, action)(Scope()))
    }

    @Test
    fun kind27AddsThePendingNotifier() {
        val node = Node()
        val notifier = Notifier {}
        assertDelegate(12, node, notifier, MultiplexLambda(27, node, notifier)(Scope()))
        assertEquals(listOf(notifier), node.pending)
    }

    @Test
    fun kind28DrawsThePainterItsHolderHoldsNow() {
        val holder = PainterHolder(Painter())
        val params = Params()
        val draw = MultiplexLambda(28, holder, params)
        // Swapped after construction, so kind 28 must draw this newer painter.
        holder.painter = Painter()
        val scope = DrawScope()
        // After the draw only the new pair may remain, so this stale entry has to be cleared
        // first.
        scope.drawn.add("stale")
        draw(scope)
        assertEquals(listOf<Any?>(holder.painter to params), scope.drawn)
    }

    @Test
    fun otherKindsDrawTheFixedPainter() {
        val painter = Painter()
        val params = Params()
        val scope = DrawScope()
        // 29 has no branch of its own and falls to the default draw.
        MultiplexLambda(29, painter, params)(scope)
        assertEquals(listOf<Any?>(painter to params), scope.drawn)
    }
}
