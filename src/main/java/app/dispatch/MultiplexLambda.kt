package app.dispatch

import animation.Action
import animation.AnimationSpec
import animation.Effect
import animation.Holder
import animation.Node
import animation.NodeJob
import animation.Notifier
import animation.Range
import animation.Specs
import collection.ObjectSet
import constraint.ChildLayout
import constraint.MeasureState
import drawing.Drawing
import effect.DelegateLambda
import events.Registry
import font.Bundled
import font.Downloaded
import font.FontLoader
import font.LoadResult
import font.Loader
import font.Request
import frame.ChildMeasure
import graphics.Modifiers
import graphics.Owner
import graphics.Painter
import graphics.PainterHolder
import graphics.Params
import input.CommitTextCommand
import input.DeleteAllCommand
import input.DeleteSurroundingCodePointsCommand
import input.DeleteSurroundingCommand
import input.EditCommand
import input.FinishComposingTextCommand
import input.SetComposingRegionCommand
import input.SetComposingTextCommand
import input.SetSelectionCommand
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
import result.Success
import runtime.Composable
import runtime.Dispatcher
import runtime.Entry
import runtime.Pool
import runtime.Scope
import runtime.ServiceState
import runtime.Worker
import scopes.TaskScope
import store.Store
import tasks.StartMode
import tasks.Subscription
import tasks.Tasks
import transition.Animation
import transition.Transition
import transition.TransitionHolder
import transition.Transitions
import unit.Geometry
import unit.Offset
import kotlin.jvm.internal.Lambda
import java.util.concurrent.CancellationException

// Several one-argument lambdas merged into one class; kind selects the body.
class MultiplexLambda(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * Binds kind 8: apply the inner function first, then the mapper.
     */
    constructor(mapper: Mapper, inner: (Any?) -> Any?) : this(8, mapper, inner)
    /**
     * Binds kind 14: map through the lens with the inner function.
     */
    constructor(lens: Lens, inner: (Any?) -> Any?) : this(14, lens, inner)
    /**
     * Each branch casts first and second to the types that branch expects, so a kind paired with
     * the wrong arguments fails with a ClassCastException. Any kind not listed, including 29,
     * falls to the final drawing branch.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val scope = p1 as Scope
            val composable = first as Composable
            val watch = second as Watch
            DelegateLambda(6, composable, watch)
        }
        1 -> {
            @Suppress("UNCHECKED_CAST")
            val inner = p1 as (Any?) -> Any?
            val loaders = first as FontLoader
            val request = second as Request
            val target = loaders.slot
            val src = request.origin
            // A request with no origin is treated the same as a bundled font and loaded through
            // the system path.
            val platform = src == null || src is Bundled
            val registry = target.loader as Loader
            val weight = request.weight
            val key = request.descriptor
            // Only platform and downloaded origins give a result. Any other origin yields null,
            // and the next line then throws.
            val families = when {
                platform -> LoadResult(registry.loadSystem(key, weight), true)
                src is Downloaded -> LoadResult(registry.loadDownloaded(src, key, weight), true)
                else -> null
            }
            families ?: error("Could not load font")
        }
        2 -> {
            val loader = p1 as LoadResult
            val holder = first as Store
            val src = second as Request
            synchronized(holder.lock) {
                // Only results marked cached are kept. Any other result removes an entry already
                // stored for the same request, so a stale cached value never outlives an uncached
                // load.
                if (loader.cached) holder.cache.put(src, loader) else holder.cache.remove(src)
            }
            Unit
        }
        3 -> {
            val cause = p1 as Throwable?
            val pool = first as Pool
            val worker = second as Entry
            // The removal and the zero check run under one lock. Otherwise another entry could be
            // added between them and the count would be reset while the set is not empty.
            synchronized(pool.lock) {
                pool.entries.remove(worker)
                // The count drops to zero only when the last entry leaves. Removing other entries
                // leaves it unchanged.
                if (pool.entries.isEmpty()) pool.count.set(0)
            }
            Unit
        }
        4 -> {
            val cause = p1 as Throwable?
            val bus = first as Registry
            val handle = second as Subscription
            synchronized(bus.lock) {
                bus.listeners.remove(handle)
            }
            Unit
        }
        5 -> {
            val cause = p1 as Throwable?
            val destination = first as Worker
            val simulator = second as Throwable?
            synchronized(destination.lock) {
                // A cancellation is not recorded as suppressed on the close cause.
                if (simulator != null) {
                    if (cause != null && cause !is CancellationException) {
                        simulator.addSuppressed(cause)
                    }
                }
                // The stored error is assigned even when it is null. It is written before the
                // state moves to ShutDown, and both happen under the same lock.
                destination.error = simulator
                destination.channel.updateState(null, ServiceState.ShutDown)
            }
            Unit
        }
        6 -> {
            (first as Dispatcher).dispatch(p1)
            val callback = second as ObjectSet?
            callback?.add(p1)
            Unit
        }
        7 -> {
            val scope = p1 as EditCommand
            val toplevel = first as EditCommand
            // Builds one log line per command. The top-level command is marked " > " and the
            // others get three spaces, so both forms are three characters wide and the names line
            // up.
            val kickoff = buildString {
                val timer = when {
                    toplevel === scope -> " > "
                    else -> "   "
                }
                append(timer)
                // Text-carrying commands log only the text length and cursor position, never the
                // text itself.
                append(
                    when (scope) {
                        is CommitTextCommand -> "CommitTextCommand(text.length=${scope.text.text.length}, newCursorPosition=${scope.cursorPosition})"
                        is SetComposingTextCommand -> "SetComposingTextCommand(text.length=${scope.text.text.length}, newCursorPosition=${scope.cursorPosition})"
                        is SetComposingRegionCommand -> scope.toString()
                        is DeleteSurroundingCommand -> scope.toString()
                        is DeleteSurroundingCodePointsCommand -> scope.toString()
                        is SetSelectionCommand -> scope.toString()
                        is FinishComposingTextCommand -> "FinishComposingTextCommand()"
                        is DeleteAllCommand -> "DeleteAllCommand()"
                        else -> "Unknown EditCommand: " + (scope::class.simpleName ?: "{anonymous EditCommand}")
                    }
                )
            }
            kickoff
        }
        8 -> {
            // Composition order: the value goes through second and then first. For example, with
            // second = x + 1 and first = x * 2, the input 3 gives 8.
            val n = p1
            @Suppress("UNCHECKED_CAST")
            val next = second as (Any?) -> Any?
            val v = next(n)
            (first as Mapper).invoke(v)
        }
        9 -> {
            val source = first as Mapping
            @Suppress("UNCHECKED_CAST")
            source.combine(p1, second as (Any?) -> Any?)
        }
        10 -> {
            // Reads through the second getter first, then applies the first getter to that result.
            val packet = (second as Getter).get(p1)
            (first as Getter).get(packet)
        }
        11 -> {
            val add = first as Lens
            val base = add.read(p1)
            // A failed outer read is returned unchanged and the inner lens is never consulted.
            when (base) {
                is Success -> {
                    val remap = (second as Lens).read(base.value)
                    when (remap) {
                        is Success -> Success(remap.value)
                        is Failure -> add.write(p1, remap.error).let { Failure(it) }
                    }
                }
                is Failure -> base
            }
        }
        12 -> {
            val more = first as Lens
            more.write(p1, second)
        }
        13 -> {
            val status = first as Prism
            val opts = status.read(p1)
            // This mirrors kind 11 but uses prisms. An outer failure passes through, and an inner
            // failure is written back through the outer prism.
            when (opts) {
                is Success -> {
                    val details = (second as Prism).read(opts.value)
                    when (details) {
                        is Success -> Success(details.value)
                        is Failure -> status.write(p1, details.error).let { Failure(it) }
                    }
                }
                is Failure -> opts
            }
        }
        14 -> {
            val controller = first as Lens
            @Suppress("UNCHECKED_CAST")
            controller.map(p1, second as (Any?) -> Any?)
        }
        15 -> {
            val lens = first as Lens
            @Suppress("UNCHECKED_CAST")
            lens.map(p1, second as (Any?) -> Any?)
        }
        16 -> {
            val keep = p1 as Vector
            val remap = second as Vector
            (first as Host).dispatch(keep.then(remap))
            Unit
        }
        17 -> {
            val callback = p1 as Scope
            val pane = first as PopupLayout
            pane.setPositionProvider(second as PositionProvider)
            pane.update()
            PopupResult()
        }
        18 -> {
            val measurables = p1 as LayoutScope
            val state = first as MeasureState
            @Suppress("UNCHECKED_CAST")
            val children = second as List<Measurable>
            val root = state.root
            val cache = state.frameCache
            // Fill the cache once from the root's children.
            if (cache.isEmpty()) {
                root.children.forEach { node ->
                    node.measurable?.let { owner ->
                        val measure = node.measure
                        measure.node?.let { source ->
                            measure.width = source.width()
                            measure.height = source.height()
                            source.width()
                            source.height()
                            measure.applyFlags(source.measure)
                        }
                        val child = ChildMeasure(measure)
                        cache[owner] = child
                    }
                }
            }
            for (measurable in children) {
                // A child missing from the cache is skipped, and later children are still placed.
                val child = cache[measurable] ?: continue
                var dx = Float.NaN
                val dy = Float.NaN
                val placeables = state.placeables
                when {
                    dx.isNaN() && dy.isNaN() && Float.NaN.isNaN() && Float.NaN.isNaN() && Float.NaN.isNaN() && Float.NaN.isNaN() && Float.NaN.isNaN() && Float.NaN.isNaN() && Float.NaN.isNaN() && Float.NaN.isNaN() -> {
                        val x = cache[measurable]!!.width
                        val y = cache[measurable]!!.height
                        // A child without a placeable is skipped silently.
                        placeables[measurable]?.let { placeable ->
                            LayoutScope.place(measurables, placeable, Packing.pack(x, y))
                        }
                    }
                    else -> {
                        val m = ChildLayout(child)
                        val x = cache[measurable]!!.width
                        val y = cache[measurable]!!.height
                        if (dx.isNaN()) dx = 0f
                        placeables[measurable]?.let { base ->
                            val coded = Packing.pack(x, y)
                            LayoutScope.prepare(measurables, base)
                            base.placeWithLayer(Geometry.offset(coded, base.layerOffset), dx, m)
                        }
                    }
                }
            }
            Unit
        }
        19 -> {
            val local = p1 as LayoutScope
            val block = (second as Modifiers).block
            LayoutScope.modify(local, first as Placeable, block)
            Unit
        }
        20 -> {
            val renderer = p1 as LayoutScope
            val transform = (second as Owner).transform
            LayoutScope.modify(renderer, first as Placeable, transform)
            Unit
        }
        21 -> {
            val doc = p1 as LayoutScope
            val scale = (second as Animation).scale.floatValue()
            val animator = first as Placeable
            // The layer is placed at the origin, with the current animation scale passed as its
            // layer value.
            val origin = Packing.pack(0, 0)
            LayoutScope.prepare(doc, animator)
            animator.placeWithLayer(Geometry.offset(origin, animator.layerOffset), scale, null)
            Unit
        }
        22 -> {
            val anim = p1 as Range
            val states = first as Transitions
            // A range end with no entry in the map counts as offset 0L.
            val begin = states.map[anim.start()]?.let { it.value.packed } ?: 0L
            val end = states.map[anim.end()]?.let { it.value.packed } ?: 0L
            val action = (second as TransitionHolder).state.value as Transition?
            action?.let { it.animate.invoke(Offset(begin), Offset(end)) as AnimationSpec? }
                ?: Specs.spring(0f, null, 7)
        }
        23 -> {
            val model = p1 as Scope
            val built = first as Holder
            val effect = second as Effect
            // The effect is registered before the flag is set, so anything reacting to the flag
            // already finds it tracked. The returned lambda receives the same holder and effect.
            built.tracker.add(effect)
            built.state.value = true
            DelegateLambda(9, built, effect)
        }
        24 -> {
            val parent = p1 as Scope
            val owner = second as Node
            Tasks.launch(first as TaskScope, null, StartMode.UNDISPATCHED, NodeJob(owner, null), 1)
            DisposeResult(1)
        }
        25 -> {
            val presenter = p1 as Scope
            val new = first as Node
            val child = second as Node
            // The child is queued right away. The returned lambda receives the same pair.
            new.queue.add(child)
            DelegateLambda(10, new, child)
        }
        26 -> {
            val active = p1 as Scope
            val event = first as Node
            DelegateLambda(11, event, second as Action)
        }
        27 -> {
            val state = p1 as Scope
            val carrier = first as Node
            val model = carrier.pending
            val notifier = second as Notifier
            // The notifier is added to the node's pending list before the lambda built from the
            // same pair is returned.
            model.add(notifier)
            DelegateLambda(12, carrier, notifier)
        }
        28 -> {
            val p0 = p1 as DrawScope
            p0.prepare()
            // Kind 28 reads the painter from its holder when it runs, while the default branch
            // draws a painter fixed at construction. Both use the same parameters otherwise.
            Drawing.draw(p0, (first as PainterHolder).painter, second as Params, 0f, null, 60)
            Unit
        }
        else -> {
            val p0 = p1 as DrawScope
            p0.prepare()
            Drawing.draw(p0, first as Painter, second as Params, 0f, null, 60)
            Unit
        }
    }
}
