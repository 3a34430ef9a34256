/*
 * Packs many small one-argument callbacks into one class. The constructor stores a kind code and
 * two captured values, and invoke casts the argument and the captures to the types that kind
 * expects, then runs that kind's body. The kinds cover font loading and caching, completion
 * handlers that unregister or shut down under a lock, edit-command formatting, composed lens,
 * prism and getter reads, layout placement, transition specs, effect registration and drawing.
 * Because every capture is held as Any?, a kind paired with the wrong captures fails only when
 * invoke runs, with a ClassCastException. Any kind code outside 0 to 28 falls through to the
 * painter-drawing body.
 */
package app.dispatch

import animation.Action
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
     * Binds kind 8 to a Mapper and the function applied before it, so invoke yields the mapper
     * applied to inner(p1).
     */
    constructor(mapper: Mapper, inner: (Any?) -> Any?) : this(8, mapper, inner)
    /**
     * Binds kind 14 to a lens and the function that the lens maps over the argument.
     */
    constructor(lens: Lens, inner: (Any?) -> Any?) : this(14, lens, inner)
    /**
     * The branch is chosen only by kind, and p1 is cast inside each branch, so callers must pass
     * the argument type that kind expects.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val scope = p1 as Scope
            val composable = first as Composable
            val watch = second as Watch
            // The argument is only cast to Scope, and the returned DelegateLambda is built from
            // the two captures alone.
            DelegateLambda(6, composable, watch)
        }
        1 -> {
            @Suppress("UNCHECKED_CAST")
            val inner = p1 as (Any?) -> Any?
            val fontLoader = first as FontLoader
            val request = second as Request
            val slot = fontLoader.slot
            val origin = request.origin
            // A request with no origin, or with a Bundled origin, is treated as a platform font
            // and loaded by descriptor and weight.
            val platform = origin == null || origin is Bundled
            val loader = slot.loader
            val weight = request.weight
            val descriptor = request.descriptor
            val result = when {
                platform -> LoadResult(loader.loadSystem(descriptor, weight), true)
                // Downloaded origins go through loadDownloaded. Any other origin type leaves
                // result null, which error() turns into an IllegalStateException.
                origin is Downloaded -> LoadResult(loader.loadDownloaded(origin, descriptor, weight), true)
                else -> null
            }
            result ?: error("Could not load font")
        }
        2 -> {
            val result = p1 as LoadResult
            val store = first as Store
            val request = second as Request
            synchronized(store.lock) {
                // Under the store lock, a cached result is stored under its request, while a
                // non-cached one removes any entry kept for that request.
                if (result.cached) store.cache.put(request, result) else store.cache.remove(request)
            }
            Unit
        }
        3 -> {
            val cause = p1 as Throwable?
            val pool = first as Pool
            val entry = second as Entry
            synchronized(pool.lock) {
                pool.entries.remove(entry)
                // The count is reset to zero only when the last entry leaves, so removing one of
                // several entries leaves it unchanged.
                if (pool.entries.isEmpty()) pool.count.set(0)
            }
            Unit
        }
        4 -> {
            val cause = p1 as Throwable?
            val registry = first as Registry
            val subscription = second as Subscription
            synchronized(registry.lock) {
                // The subscription is removed whatever the cause, so both normal completion and
                // failure unregister it.
                registry.listeners.remove(subscription)
            }
            Unit
        }
        5 -> {
            val cause = p1 as Throwable?
            val worker = first as Worker
            val error = second as Throwable?
            synchronized(worker.lock) {
                // A cancellation is not recorded as suppressed on the close cause.
                if (error != null) {
                    // With a stored error and, say, an IOException as the cause, the IOException
                    // is attached to that error. With no stored error, the cause is not kept
                    // anywhere.
                    if (cause != null && cause !is CancellationException) {
                        error.addSuppressed(cause)
                    }
                }
                // The error is written even when it is null, and the channel moves to ShutDown in
                // the same locked block, so both changes are made under one hold of the lock.
                worker.error = error
                worker.channel.updateState(null, ServiceState.ShutDown)
            }
            Unit
        }
        6 -> {
            (first as Dispatcher).dispatch(p1)
            // The value is dispatched before it is recorded, and a null set skips the recording.
            val dispatched = second as ObjectSet?
            dispatched?.add(p1)
            Unit
        }
        7 -> {
            val command = p1 as EditCommand
            val toplevel = first as EditCommand
            buildString {
                val prefix = when {
                    // Only the command identical to first is marked with " > ". Every other
                    // command gets three spaces, so the names line up in a listing.
                    toplevel === command -> " > "
                    else -> "   "
                }
                append(prefix)
                // Commit and composing commands report only the text length and the cursor
                // position, never the text itself. The other known types use their own toString,
                // and unknown types report their simple class name.
                append(
                    when (command) {
                        is CommitTextCommand -> "CommitTextCommand(text.length=${command.text.text.length}, newCursorPosition=${command.cursorPosition})"
                        is SetComposingTextCommand -> "SetComposingTextCommand(text.length=${command.text.text.length}, newCursorPosition=${command.cursorPosition})"
                        is SetComposingRegionCommand -> command.toString()
                        is DeleteSurroundingCommand -> command.toString()
                        is DeleteSurroundingCodePointsCommand -> command.toString()
                        is SetSelectionCommand -> command.toString()
                        is FinishComposingTextCommand -> "FinishComposingTextCommand()"
                        is DeleteAllCommand -> "DeleteAllCommand()"
                        else -> "Unknown EditCommand: " + (command::class.simpleName ?: "{anonymous EditCommand}")
                    }
                )
            }
        }
        8 -> {
            @Suppress("UNCHECKED_CAST")
            val next = second as (Any?) -> Any?
            val v = next(p1)
            (first as Mapper).invoke(v)
        }
        9 -> {
            val mapping = first as Mapping
            @Suppress("UNCHECKED_CAST")
            mapping.combine(p1, second as (Any?) -> Any?)
        }
        10 -> {
            // second is applied to the argument first, so the getters compose as first after
            // second.
            val inner = (second as Getter).get(p1)
            (first as Getter).get(inner)
        }
        11 -> {
            val outer = first as Lens
            val outerResult = outer.read(p1)
            // An outer Failure is returned as is, without trying the inner lens.
            when (outerResult) {
                is Success -> {
                    // On inner failure, the outer write runs with the inner error and its result
                    // is wrapped in Failure. On success only the inner value is kept.
                    val innerResult = (second as Lens).read(outerResult.value)
                    when (innerResult) {
                        is Success -> Success(innerResult.value)
                        is Failure -> outer.write(p1, innerResult.error).let { Failure(it) }
                    }
                }
                is Failure -> outerResult
            }
        }
        12 -> {
            val lens = first as Lens
            // Writes the captured second value into p1 through the lens and returns whatever write
            // returns.
            lens.write(p1, second)
        }
        13 -> {
            val outer = first as Prism
            // Follows the same read, compose and fall-back sequence as kind 11, but with prisms.
            val outerResult = outer.read(p1)
            when (outerResult) {
                is Success -> {
                    val innerResult = (second as Prism).read(outerResult.value)
                    when (innerResult) {
                        is Success -> Success(innerResult.value)
                        is Failure -> outer.write(p1, innerResult.error).let { Failure(it) }
                    }
                }
                is Failure -> outerResult
            }
        }
        14 -> {
            val lens = first as Lens
            @Suppress("UNCHECKED_CAST")
            lens.map(p1, second as (Any?) -> Any?)
        }
        // Applies the captured function to the lens focus of p1 through map, as kind 14 does.
        15 -> {
            val lens = first as Lens
            @Suppress("UNCHECKED_CAST")
            lens.map(p1, second as (Any?) -> Any?)
        }
        16 -> {
            val vector = p1 as Vector
            // The argument vector is combined with the captured one by then, in that order, and
            // the host dispatches the combined vector.
            val other = second as Vector
            (first as Host).dispatch(vector.then(other))
            Unit
        }
        17 -> {
            val scope = p1 as Scope
            val popup = first as PopupLayout
            // The position provider is set before update, so the update runs with the new
            // provider. Each call returns a fresh PopupResult.
            popup.setPositionProvider(second as PositionProvider)
            popup.update()
            PopupResult()
        }
        18 -> {
            val scope = p1 as LayoutScope
            val state = first as MeasureState
            @Suppress("UNCHECKED_CAST")
            val children = second as List<Measurable>
            val root = state.root
            val cache = state.frameCache
            // Fill the cache once from the root's children.
            if (cache.isEmpty()) {
                // Only nodes with a measurable are cached, keyed by that measurable.
                root.children.forEach { node ->
                    node.measurable?.let { measurable ->
                        val measure = node.measure
                        // When a measure has a source node, its width, height and flags are copied
                        // from that node before the ChildMeasure wraps it.
                        measure.node?.let { source ->
                            measure.width = source.width()
                            measure.height = source.height()
                            measure.applyFlags(source.measure)
                        }
                        val child = ChildMeasure(measure)
                        cache[measurable] = child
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
                    dx.isNaN() && dy.isNaN() -> {
                        // Each placeable is placed at the packed child width and height, and a
                        // measurable with no placeable is left unplaced.
                        val x = child.width
                        val y = child.height
                        placeables[measurable]?.let { placeable ->
                            LayoutScope.place(scope, placeable, Packing.pack(x, y))
                        }
                    }
                    else -> {
                        val childLayout = ChildLayout(child)
                        val x = child.width
                        val y = child.height
                        if (dx.isNaN()) dx = 0f
                        placeables[measurable]?.let { placeable ->
                            val position = Packing.pack(x, y)
                            LayoutScope.prepare(scope, placeable)
                            placeable.placeWithLayer(Geometry.offset(position, placeable.layerOffset), dx, childLayout)
                        }
                    }
                }
            }
            Unit
        }
        19 -> {
            val scope = p1 as LayoutScope
            val block = (second as Modifiers).block
            // Modifies the captured placeable with the block held by the captured Modifiers.
            LayoutScope.modify(scope, first as Placeable, block)
            Unit
        }
        20 -> {
            val scope = p1 as LayoutScope
            val transform = (second as Owner).transform
            // Works like kind 19, but uses the Owner's transform instead of a modifier block.
            LayoutScope.modify(scope, first as Placeable, transform)
            Unit
        }
        21 -> {
            val scope = p1 as LayoutScope
            // The animated scale is read on each invocation, not captured once.
            val scale = (second as Animation).scale.floatValue()
            val placeable = first as Placeable
            val origin = Packing.pack(0, 0)
            LayoutScope.prepare(scope, placeable)
            // Places at origin (0, 0) shifted by layerOffset, passing the current scale as the
            // layer argument.
            placeable.placeWithLayer(Geometry.offset(origin, placeable.layerOffset), scale, null)
            Unit
        }
        22 -> {
            val range = p1 as Range
            val transitions = first as Transitions
            // Range ends missing from the map fall back to a packed offset of 0L.
            val begin = transitions.map[range.start()]?.let { it.value.packed } ?: 0L
            val end = transitions.map[range.end()]?.let { it.value.packed } ?: 0L
            val transition = (second as TransitionHolder).state.value
            // With no current transition, a default spring spec is returned instead of calling
            // animate.
            transition?.let { it.animate.invoke(Offset(begin), Offset(end)) }
                ?: Specs.spring(0f, null, 7)
        }
        23 -> {
            val scope = p1 as Scope
            val holder = first as Holder
            val effect = second as Effect
            // The effect is tracked and the flag set to true before the DelegateLambda over the
            // same holder and effect is returned.
            holder.tracker.add(effect)
            holder.state.value = true
            DelegateLambda(9, holder, effect)
        }
        24 -> {
            val scope = p1 as Scope
            val node = second as Node
            // Launches a NodeJob for the captured node in the captured TaskScope with the
            // UNDISPATCHED start mode.
            Tasks.launch(first as TaskScope, null, StartMode.UNDISPATCHED, NodeJob(node, null), 1)
            DisposeResult(1)
        }
        25 -> {
            val scope = p1 as Scope
            val node = first as Node
            val child = second as Node
            // The child is queued on the node before the DelegateLambda over both is built.
            node.queue.add(child)
            DelegateLambda(10, node, child)
        }
        26 -> {
            val scope = p1 as Scope
            val node = first as Node
            DelegateLambda(11, node, second as Action)
        }
        27 -> {
            val scope = p1 as Scope
            val node = first as Node
            val pending = node.pending
            val notifier = second as Notifier
            // The notifier is added to the node's pending set before the DelegateLambda over both
            // is returned.
            pending.add(notifier)
            DelegateLambda(12, node, notifier)
        }
        28 -> {
            val scope = p1 as DrawScope
            scope.prepare()
            // The scope is prepared before drawing. The painter is read from its holder on each
            // call, while the fallback below draws a painter captured directly.
            Drawing.draw(scope, (first as PainterHolder).painter, second as Params, 0f, null, 60)
            Unit
        }
        else -> {
            // This body is reached by kind 29 and by every other code not listed above.
            val scope = p1 as DrawScope
            scope.prepare()
            Drawing.draw(scope, first as Painter, second as Params, 0f, null, 60)
            Unit
        }
    }
}
