/*
 * Turns JSON arrays of drawing commands (each an object with a "method" string and a "data" array)
 * into NamedStep objects through name-keyed factory maps, then replays those steps onto an Android
 * Canvas. setActions parses a batch and updateActions merges it into pendingActions and
 * baseActions, prepares the new steps and invalidates the target. The next draw call replays
 * pendingActions and moves them into previousActions, which are replayed while no new batch
 * arrives. Path steps share path, tempPath and the DrawState transform, and DrawState only accepts
 * access between resetDrawState and endDrawing. exportToFile, captureRegion and drawImageBytes
 * move pixels between bitmaps and byte arrays, converting between RGBA and Android's ARGB.
 */
package com.syvonix.lib.applet.canvas.ops

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.CanvasContext
import com.syvonix.lib.applet.canvas.CanvasTarget
import com.syvonix.lib.applet.canvas.action.DrawActionBase
import com.syvonix.lib.applet.canvas.action.CompositeStep
import com.syvonix.lib.applet.canvas.action.DrawAction
import com.syvonix.lib.applet.canvas.action.NamedStep
import com.syvonix.lib.applet.canvas.action.StepFactory
import com.syvonix.lib.applet.coverview.path.RoundedRectPath
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.utils.TaskRunner
import org.json.JSONArray
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.HashMap
import java.util.Stack
import kotlin.math.max
import kotlin.math.min

open class Canvas2DContext(private val iCanvas: CanvasTarget) : CanvasContext {

    /**
     * Pixels per logical unit. resetDrawState sets them to 1 at the start of every draw, then the
     * SizeInit step sets them, e.g. a 1080-pixel canvas at density 3 gives 360 units and scaleX 3.
     * Path transforms, exportToFile and captureRegion use them to convert logical coordinates to
     * pixels.
     */
    internal var scaleX = 1F
    internal var scaleY = 1F

    // Keep initial count of save stack while drawing process.
    private var initialSaveCount = 0

    // Keep state variables when draw to the canvas.
    internal val drawState = DrawState()

    // Keep current path variable
    internal val path = RoundedRectPath()
    /**
     * createPathAction binds a step to tempPath instead of path when clipping is true at the
     * moment the step is built, so the steps nested in a clip build their shape apart from the
     * drawing path.
     */
    internal val tempPath = RoundedRectPath()

    // Keep clip save count variable.
    private var clipSaveCount = -1

    // if true, the current path will use tempPath otherwise current path.
    internal var clipping = false

    // Path 2D apis. They need to access to DrawState and current path.
    private val pathFactoryMap: Map<String, StepFactory> by lazy {
        // Each factory gets the method name and its data array. strokePath, fillPath and clip
        // parse their data as a nested list of commands and wrap the result in one CompositeStep.
        mapOf(
            "strokePath" to createActionFactory { method, data ->
                val actions = parseActions(data).toMutableList()
                // With an empty nested list the CompositeStep is empty and draws nothing.
                if (actions.isNotEmpty()) {
                    // Prepends a reset so a stroke never carries over segments from an earlier
                    // path unless the list already starts with beginPath.
                    if (actions[0].name != "beginPath") {
                        actions.add(0, createPathAction { _, _, path -> path.reset() })
                    }
                    // When a nested state step exists, this first step resets the canvas matrix to
                    // only the size scale, so the transform that state stores is applied on top of
                    // the base scale alone.
                    if (actions.containsAction("state")) {
                        actions.add(
                            0,
                            TypedAction.Factory.create { Matrix() }
                                .withDrawBlock { canvas, _, matrix ->
                                    canvas.getMatrix(matrix)
                                    matrix.reset()
                                    matrix.postScale(scaleX, scaleY)
                                    canvas.setMatrix(matrix)
                                }
                                .toAction(this@Canvas2DContext)
                        )
                    }
                    // Final step: any pending transform is combined with the size scale before
                    // stroking, e.g. params.scaleX 2 with scaleX 3 gives 6, and translateX 10
                    // becomes 30 pixels. The transform is then cleared so later steps do not reuse
                    // it.
                    actions.add(createPathAction { canvas, paint, path ->
                        drawState.getTransform()?.also { params ->
                            val matrix = params.buildMatrix()
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(params.scaleX * scaleX, params.scaleY * scaleY)
                            matrix.postSkew(params.skewX, params.skewY)
                            matrix.postTranslate(params.translateX * scaleX, params.translateY * scaleY)
                            canvas.setMatrix(matrix)
                        }
                        canvas.drawPath(path, paint.applyStroke())
                        drawState.setTransform(null)
                    })
                }
                // The composite is named after its method so that containsAction and the setSize
                // check in updateActions can match it by name.
                CompositeStep(actions).also { it.name = method }
            },
            "fillPath" to createActionFactory { method, data ->
                val actions = parseActions(data).toMutableList()
                if (actions.isNotEmpty()) {
                    if (actions[0].name != "beginPath") {
                        actions.add(0, createPathAction { _, _, path -> path.reset() })
                    }
                    if (actions.containsAction("state")) {
                        actions.add(
                            0,
                            TypedAction.Factory.create { Matrix() }
                                .withDrawBlock { canvas, _, matrix ->
                                    canvas.getMatrix(matrix)
                                    matrix.reset()
                                    matrix.postScale(scaleX, scaleY)
                                    canvas.setMatrix(matrix)
                                }
                                .toAction(this@Canvas2DContext)
                        )
                    }
                    // Fill closes the path itself unless the last nested step already does.
                    if (actions.last().name != "closePath") {
                        actions.add(createPathAction { _, _, path -> path.close() })
                    }
                    actions.add(createPathAction { canvas, paint, path ->
                        drawState.getTransform()?.also { params ->
                            val matrix = params.buildMatrix()
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(params.scaleX * scaleX, params.scaleY * scaleY)
                            matrix.postSkew(params.skewX, params.skewY)
                            matrix.postTranslate(params.translateX * scaleX, params.translateY * scaleY)
                            canvas.setMatrix(matrix)
                        }
                        canvas.drawPath(path, paint.applyFill())
                        drawState.setTransform(null)
                    })
                }
                CompositeStep(actions).also { it.name = method }
            },
            "clip" to createActionFactory { method, data ->
                clipping = true
                tempPath.reset()
                val actions = parseActions(data).toMutableList()
                if (actions.isNotEmpty()) {
                    if (actions.containsAction("state")) {
                        actions.add(
                            0,
                            TypedAction.Factory.create { Matrix() }
                                .withDrawBlock { canvas, _, matrix ->
                                    canvas.getMatrix(matrix)
                                    matrix.reset()
                                    matrix.postScale(scaleX, scaleY)
                                    canvas.setMatrix(matrix)
                                }
                                .toAction(this@Canvas2DContext)
                        )
                    }
                    // A close step is added only when no top-level nested step is closePath.
                    if (!actions.containsAction("closePath") &&
                        actions.last().name != "closePath"
                    ) {
                        actions.add(createPathAction { _, _, path -> path.close() })
                    }
                    actions.add(createPathAction { canvas, paint, path ->
                        val count = canvas.save()
                        if (clipSaveCount < 0) {
                            clipSaveCount = count
                        }
                        drawState.getTransform()?.also { params ->
                            val matrix = params.buildMatrix()
                            canvas.getMatrix(matrix)
                            matrix.reset()
                            matrix.postScale(params.scaleX * scaleX, params.scaleY * scaleY)
                            matrix.postSkew(params.skewX, params.skewY)
                            matrix.postTranslate(params.translateX * scaleX, params.translateY * scaleY)
                            canvas.setMatrix(matrix)
                        }
                        canvas.clipPath(path)
                        // The clip shape is cleared after use so it does not reach later clip
                        // steps.
                        path.reset()
                        drawState.setTransform(null)
                    })
                }
                // Reset here, after the build, so the steps of other commands bind to the drawing
                // path.
                clipping = false
                CompositeStep(actions).also { it.name = method }
            },
            "state" to createActionFactory { method, data ->
                createLazyAction(MatrixParser(data)) { _, _, path, new ->
                    drawState.getTransform()?.also { old ->
                        path.transform(old.buildMatrix())
                    }
                    drawState.setTransform(new)
                }.also {
                    it.name = method
                }
            },
            "beginPath" to createActionFactory { _, _ ->
                createPathAction { _, _, path -> path.reset() }
            },
            "closePath" to createActionFactory { _, _ ->
                createPathAction { _, _, path -> path.close() }
            },
            "moveTo" to createActionFactory { _, data ->
                createLazyAction(MoveToPointParser(data), MoveToStep)
            },
            "lineTo" to createActionFactory { _, data ->
                createLazyAction(LineToPointParser(data), LineToStep)
            },
            "rect" to createActionFactory { _, data ->
                createLazyAction(RectParser(data), RectStep)
            },
            "arc" to createActionFactory { _, data ->
                createLazyAction(ArcParamsFactory(data), ArcDrawOp::appendArc)
            },
            "arcTo" to createActionFactory { _, data ->
                createLazyAction(EllipseParamsFactory(data), EllipseDrawOp::appendEllipse)
            },
            "bezierCurveTo" to createActionFactory { _, data ->
                createLazyAction(BezierParamsFactory(data), CubicDrawOp::appendCubic)
            },
            "quadraticCurveTo" to createActionFactory { _, data ->
                createLazyAction(QuadParamsFactory(data), QuadToStep)
            }
        )
    }

    // Canvas APIs.
    private val canvasFactoryMap: Map<String, StepFactory> by lazy(CanvasHandlers(this))

    /**
     * Both maps are built lazily from handler objects that receive this context.
     */
    private val paintFactoryMap: Map<String, StepFactory> by lazy(CanvasMethodMap(this))

    // Executors for actions.
    private val actionFactoryMap: HashMap<String, StepFactory> by lazy {
        // Merge order matters: on a duplicate key a later putAll wins, so canvas handlers override
        // path factories, which override paint factories.
        HashMap<String, StepFactory>().also {
            it.putAll(paintFactoryMap)
            it.putAll(pathFactoryMap)
            it.putAll(canvasFactoryMap)
        }
    }

    /**
     * One paint is shared by every step built through createCurrentAction and is reset at the
     * start of each draw, so style changes made by steps last only within one replay.
     */
    private val paint: StyledPaint = StyledPaint()
    /**
     * Most recent step named "setSize"; it leads later non-reserve batches in place of SizeInit
     * and is not cleared by resetActions.
     */
    private var lastSetSizeAction: NamedStep? = null
    /**
     * pendingActions is drawn by the next draw call. baseActions is the accumulated batch that
     * reserve batches extend. previousActions is the last drawn list, replayed when nothing is
     * pending.
     */
    private val pendingActions = ArrayList<NamedStep>()
    private val baseActions = ArrayList<NamedStep>()
    private val previousActions = ArrayList<NamedStep>()
    internal val saveStack = Stack<StyledPaint>()

    fun context(): Context = getCanvas().getContext()

    fun onSizeChanged(width: Int, height: Int) {

    }

    fun measureText(text: String): Float {
        return paint.measureText(text)
    }

    override fun exportToFile(
        tempDir: File,
        sx: Float,
        sy: Float,
        dWidth: Float,
        dHeight: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        // PngFormatCheck(fileType) gives isPng, which goes to BitmapExporter with fileType.
        val isPng = PngFormatCheck(fileType)

        // Uses the scale left by the most recent draw, or 1 if none has run. E.g. sx 10 at scale 3
        // becomes pixel 30.
        val sourceX = (sx * scaleX).toInt()
        val sourceY = (sy * scaleY).toInt()
        val sourceWidth = (dWidth * scaleX).toInt()
        val sourceHeight = (dHeight * scaleY).toInt()
        // -1 means keep the source size, e.g. dWidth 100 at scale 3 gives 300.
        val finalDestWidth = if (destWidth == -1) sourceWidth else destWidth
        val finalDestHeight = if (destHeight == -1) sourceHeight else destHeight
        // Quality runs from 0 to 1 and is clamped to 0..100: 0.92 gives 92, 1.5 gives 100, -0.2
        // gives 0.
        val finalQuality = max(0, min((quality * 100).toInt(), 100))

        // Renders into a new bitmap the size of the target. The draw call moves any pending steps
        // into previousActions, just as an on-screen draw does.
        val bitmap =
            Bitmap.createBitmap(getCanvas().getWidth(), getCanvas().getHeight(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.save()
        draw(canvas)
        canvas.restore()

        // Cropping, scaling and writing run through TaskRunner; the file or the error reaches
        // onSuccess or onFail through the callback wrappers.
        TaskRunner
            .run(
                BitmapExporter(
                    bitmap,
                    sourceX,
                    sourceY,
                    sourceWidth,
                    sourceHeight,
                    finalDestWidth,
                    finalDestHeight,
                    tempDir,
                    fileType,
                    isPng,
                    finalQuality
                )
            )
            .then(FileResultCallback(onSuccess))
            .error(ErrorCallback(onFail))
            .start()
    }

    /**
     * Takes a region in logical units. The target bitmap is scaled down by scaleX and scaleY, then
     * cropped. Width and height are clamped to the space left, e.g. a 1080-pixel canvas at scale 3
     * gives maxWidth 360, so x 300 with width 100 yields 60.
     */
    fun captureRegion(x: Int, y: Int, width: Int, height: Int): PixelData {
        val maxWidth = (getCanvas().getWidth() / scaleX).toInt()
        val maxHeight = (getCanvas().getHeight() / scaleY).toInt()
        val offsetX = min(maxWidth - x, width)
        val offsetY = min(maxHeight - y, height)

        val oldBitmap = getCanvas().getBitmap()
        val scaledBitmap = Bitmap.createScaledBitmap(
            oldBitmap,
            (oldBitmap.width / scaleX).toInt(),
            (oldBitmap.height / scaleY).toInt(),
            true
        )
        // Bitmap.createBitmap throws IllegalArgumentException when x or y lies outside the scaled
        // bitmap or the clamped size is not positive.
        val dstBmp = Bitmap.createBitmap(scaledBitmap, x, y, offsetX, offsetY)
        val bytes = bitmapToBytes(dstBmp)
        oldBitmap.recycle()
        scaledBitmap.recycle()
        dstBmp.recycle()
        return PixelData(bytes, dstBmp.width, dstBmp.height)
    }

    /**
     * rgbaBytes holds width by height pixels in RGBA order. left, top, right and bottom select a
     * source region, which is drawn at dx+left, dy+top. E.g. a 100x80 image, region 10,0,60,40 and
     * dx 5 give src (10,0,60,40) and dst (15,0)-(65,40).
     */
    fun drawImageBytes(
        rgbaBytes: ByteArray,
        width: Int,
        height: Int,
        dx: Float,
        dy: Float,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        val srcBoundsRight = min(right, width)
        val srcBoundsBottom = min(bottom, height)
        val src = Rect(left, top, srcBoundsRight, srcBoundsBottom)

        val destWidth = min(right - left, width)
        val destHeight = min(bottom - top, height)
        val dst = RectF(
            dx + left, dy + top,
            dx + left + destWidth,
            dy + top + destHeight
        )

        // Kept as a lambda so decoding happens when the step creates its value. Big-endian ints of
        // the ARGB-reordered bytes match Android's ARGB pixel layout. The array size must be a
        // multiple of 4 and cover width*height pixels.
        val bitmap = {
            val pixels = IntArray(rgbaBytes.size / 4)
            ByteBuffer.wrap(rotateBytesRight(rgbaBytes))
                .order(ByteOrder.BIG_ENDIAN)
                .asIntBuffer()
                .get(pixels)
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .apply {
                    setPixels(pixels, 0, width, 0, 0, width, height)
                }
        }
        // reserve is true, so the image is appended to baseActions instead of replacing earlier
        // drawing.
        updateActions(
            listOf(
                TypedAction.Factory.create(bitmap)
                    .withDrawBlock { canvas, paint, value ->
                        if (clipSaveCount > initialSaveCount) {
                            canvas.restoreToCount(clipSaveCount)
                        }
                        canvas.drawBitmap(value, src, dst, paint.applyFillAndStroke())
                    }
                    .withRecycleBlock(BitmapRecycler)
                    .toAction(this)
            ), true
        )
    }

    /**
     * getPixels returns ARGB ints, and ByteBuffer's default big-endian order writes them as
     * A,R,G,B. rotateBytesLeft then gives RGBA, e.g. 0xFF102030 becomes 10 20 30 FF.
     */
    fun bitmapToBytes(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteBuffer.allocate(pixels.size * 4).also { buffer ->
            buffer.asIntBuffer().put(pixels)
        }.array()
        return rotateBytesLeft(bytes)
    }

    /**
     * Empties the three lists and the paint save stack without calling release on the steps.
     * lastSetSizeAction is kept.
     */
    fun resetActions() {
        fun recycleActions(actions: ArrayList<NamedStep>) {
            actions.clear()
        }
        recycleActions(previousActions)
        recycleActions(baseActions)
        recycleActions(pendingActions)
        saveStack.clear()
    }

    fun invalidateCanvas() {
        // updateActions calls this after every batch that leaves steps pending.
        getCanvas().release()
    }

    /**
     * Every call resets scale and paint and opens DrawState. After the replay it restores to the
     * first save count, which undoes any saves left by steps, including clip saves. Pending steps
     * draw once and become previousActions; with nothing pending, previousActions is replayed.
     */
    fun draw(canvas: Canvas) {
        resetDrawState()
        initialSaveCount = canvas.save()
        if (pendingActions.isNotEmpty()) {
            pendingActions.forEach { action -> action.draw(canvas) }
            previousActions.clear()
            previousActions.addAll(pendingActions)
            pendingActions.clear()
        } else if (previousActions.isNotEmpty()) {
            previousActions.forEach { action -> action.draw(canvas) }
        }
        canvas.restoreToCount(initialSaveCount)
        endDrawing()
    }

    /**
     * Parses the JSON batch and merges it as described on updateActions.
     */
    fun setActions(actions: JSONArray, reserve: Boolean) {
        val parsed = parseActions(actions)
        updateActions(parsed, reserve)
    }

    override fun getCanvas(): CanvasTarget = iCanvas

    /**
     * DrawState accessors throw unless drawing is true, so transform steps work only inside draw.
     */
    private fun resetDrawState() {
        scaleX = 1F
        scaleY = 1F
        paint.reset()
        drawState.setDrawing(true)
    }

    private fun endDrawing() {
        drawState.setDrawing(false)
    }

    // Converts every RGBA group of four bytes into ARGB.
    private fun rotateBytesRight(source: ByteArray): ByteArray {
        // E.g. bytes 10 20 30 FF (RGBA) become FF 10 20 30 (ARGB); a size that is not a multiple
        // of 4 throws.
        if (source.size % 4 == 0) {
            return ByteArray(source.size).also { des ->
                for (index in 0 until des.size step 4) {
                    des[index] = source[index + 3]
                    des[index + 1] = source[index]
                    des[index + 2] = source[index + 1]
                    des[index + 3] = source[index + 2]
                }
            }
        } else {
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        }
    }

    // Converts every ARGB group of four bytes into RGBA.
    private fun rotateBytesLeft(source: ByteArray): ByteArray {
        // E.g. FF 10 20 30 (ARGB) becomes 10 20 30 FF (RGBA).
        if (source.size % 4 == 0) {
            return ByteArray(source.size).also { des ->
                for (index in 0 until des.size step 4) {
                    des[index] = source[index + 1]
                    des[index + 1] = source[index + 2]
                    des[index + 2] = source[index + 3]
                    des[index + 3] = source[index]
                }
            }
        } else {
            throw IllegalArgumentException("Illegal argument argb, size must be times of 4")
        }
    }

    /**
     * Every step built here shares the context paint. ActionWrapper.create runs the action's start
     * at once, so values such as the bound path are fixed when the step is built, not when it
     * draws.
     */
    internal fun createCurrentAction(action: DrawAction): NamedStep {
        return createAction(paint, action)
    }

    private fun createAction(paint: StyledPaint, action: DrawAction): NamedStep {
        return ActionWrapper(action, paint).also { it.create() }
    }

    /**
     * Batches combine as follows. With reserve, the new steps are appended to baseActions. Without
     * reserve, an empty list replays baseActions, and a non-empty list replaces everything, led by a
     * size step. Either way the result becomes the new baseActions, so each batch builds on the
     * last.
     */
    private fun updateActions(list: List<NamedStep>, reserve: Boolean) {
        // Rebuilt from scratch on every call; nothing from the previous pending list survives
        // except through baseActions.
        pendingActions.clear()
        if (reserve) {
            pendingActions.addAll(baseActions)
            pendingActions.addAll(list)
        } else {
            if (list.isEmpty()) {
                pendingActions.addAll(baseActions)
            } else {
                pendingActions.addAll(list)
                val old = lastSetSizeAction
                // A non-reserve batch with no earlier setSize step is led by SizeInit, which
                // measures the target in density-independent units and scales the canvas to fit.
                if (old == null) {
                    val size = object : SizedAction() {
                        override fun measure(paint: StyledPaint, size: Size) {
                            // E.g. 1080x1920 pixels at density 3 give 360x640 units; drawSized
                            // then sets scaleX to 1080/360 = 3.
                            val density = getCanvas().getContext().resources.displayMetrics.density
                            size.setSize(getCanvas().getWidth() / density, getCanvas().getHeight() / density)
                        }

                        override fun drawSized(canvas: Canvas, paint: StyledPaint, size: Size) {
                            scaleX = canvas.width / size.width
                            scaleY = canvas.height / size.height
                            canvas.scale(scaleX, scaleY)
                        }
                    }
                    val step = createCurrentAction(size).also { it.name = "SizeInit" }
                    pendingActions.add(0, step)
                    // Prepared here because it is not in list, and the loop below prepares only
                    // list items.
                    step.prepare()
                } else {
                    // Reusing the last setSize step keeps its scale for later non-reserve batches
                    // instead of falling back to SizeInit.
                    pendingActions.add(0, old)
                }
            }
        }
        // If nothing is pending (an empty batch over empty baseActions), the state stays as it was
        // and the canvas is not invalidated.
        if (pendingActions.isNotEmpty()) {
            baseActions.clear()
            baseActions.addAll(pendingActions)
            // Only the new steps are prepared; the steps taken from baseActions were prepared with
            // their own batch.
            list.forEach {
                it.prepare()
                if ("setSize" == it.name) {
                    lastSetSizeAction = it
                }
            }
            invalidateCanvas()
        }
    }

    /**
     * Each entry needs a "method" string and a "data" array, or org.json throws JSONException. An
     * unknown method becomes an UnsupportedAction instead of failing the batch.
     */
    private fun parseActions(array: JSONArray): List<NamedStep> {
        val actions = ArrayList<NamedStep>(array.length())
        for (index in 0 until array.length()) {
            val data = array.getJSONObject(index)
            val method = data.getString("method")
            val datum = data.getJSONArray("data")
            val factory = actionFactoryMap[method]
            val step = factory?.createStep(method, datum)
                ?: createCurrentAction(UnsupportedAction(method, datum))
            actions.add(step)
        }
        return actions
    }

    internal fun createActionFactory(block: (String, JSONArray) -> NamedStep): StepFactory {
        return MethodHandlerAdapter(block)
    }

    internal fun createCanvasAction(block: (Canvas, StyledPaint) -> Unit): NamedStep {
        return createCurrentAction(DrawCallbackAdapter(block))
    }

    /**
     * The creator block runs during start, which createCurrentAction calls right away, so the
     * choice between tempPath and path depends on clipping at build time.
     */
    private fun createPathAction(block: (Canvas, StyledPaint, RoundedRectPath) -> Unit): NamedStep {
        return TypedAction.Factory
            .create {
                if (clipping) tempPath else path
            }
            .withDrawBlock(block)
            .toAction(this)
    }

    /**
     * create and draw are passed to PathPairProvider and PairUnpacker, and the resulting step is
     * built through createCurrentAction.
     */
    private fun <T> createLazyAction(
        create: () -> T,
        draw: (Canvas, StyledPaint, RoundedRectPath, T) -> Unit
    ): NamedStep {
        return TypedAction.Factory
            .create(PathPairProvider(this, create))
            .withDrawBlock(block = PairUnpacker(draw))
            .toAction(this)
    }

    /**
     * Checks only the names of top-level steps; a composite carries its method name, so steps
     * nested inside it are not searched.
     */
    private fun List<NamedStep>.containsAction(name: String): Boolean {
        forEach {
            if (it.name == name) {
                return true
            }
        }
        return false
    }


    // ****************** Internal classes ************************

    internal class DrawState {

        /**
         * Set only by resetDrawState and endDrawing; while false, every accessor below throws
         * IllegalStateException.
         */
        private var drawing: Boolean = false

        /**
         * A Stack of save counts, separate from the outer saveStack of paints.
         */
        private val saveStack = Stack<Int>()

        /**
         * Transform stored by a state step and cleared by each stroke, fill or clip step after
         * use.
         */
        private var transform: MatrixParams? = null

        private fun checkDrawing() {
            if (!drawing) {
                throw IllegalStateException("All fields are only accessible during drawing. Set isDrawing field before use fields.")
            }
        }

        fun getSaveStack(): Stack<Int> {
            checkDrawing()
            return saveStack
        }

        fun getTransform(): MatrixParams? {
            checkDrawing()
            return transform
        }

        fun setTransform(value: MatrixParams?) {
            checkDrawing()
            transform = value
        }

        fun setDrawing(value: Boolean) {
            drawing = value
        }
    }

    internal data class To(val x: Float, val y: Float)

    internal class Arc(
        x: Float,
        y: Float,
        radius: Float,
        val startAngle: Float,
        val endAngle: Float
    ) {

        /**
         * Bounding square of the circle, e.g. center 50,50 with radius 10 gives 40,40 to 60,60.
         */
        val bounds = RectF(x - radius, y - radius, x + radius, y + radius)
    }

    internal data class ArcTo(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        val radius: Float
    )

    internal data class BezierCurveTo(
        val cp1x: Float,
        val cp1y: Float,
        val cp2x: Float,
        val cp2y: Float,
        val x: Float,
        val y: Float
    )

    internal data class QuadraticCurveTo(
        val cpx: Float,
        val cpy: Float,
        val x: Float,
        val y: Float
    )

    internal class RectPath(x: Float, y: Float, width: Float, height: Float) {

        /**
         * Converts width and height to right and bottom edges, e.g. x 10 and width 30 give right
         * 40.
         */
        val rect = RectF(x, y, x + width, y + height)
    }

    internal data class Transform(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float,
        val matrix: Matrix
    )

    class PixelData(val bytes: ByteArray, val width: Int, val height: Int)

    internal class MatrixParams(
        val scaleX: Float,
        val scaleY: Float,
        val skewX: Float,
        val skewY: Float,
        val translateX: Float,
        val translateY: Float
    ) {

        private val matrix = Matrix()

        init {
            // A second matrix is allocated but never kept.
            Matrix()
        }

        /**
         * The same Matrix instance is reset and returned on every call, so each call overwrites
         * what an earlier caller holds. Post-multiplying applies scale, then skew, then
         * translation.
         */
        fun buildMatrix(): Matrix {
            return matrix.apply {
                reset()
                postScale(scaleX, scaleY)
                postSkew(skewX, skewY)
                postTranslate(translateX, translateY)
            }
        }
    }

    internal data class ShadowLayer(
        val radius: Float,
        val dx: Float,
        val dy: Float,
        val shadowColor: Int
    )

    internal data class Text(
        val text: String,
        val x: Float,
        val y: Float,
        val maxWidth: Float
    )

    /**
     * Lifecycle: start creates the value, finish prepares it, draw may repeat, dispose recycles
     * and drops it. finish, draw or dispose before start or after dispose throw
     * NullPointerException through the non-null assertions.
     */
    internal abstract class TypedAction<T> : DrawAction {

        private var value: T? = null

        final override fun start(paint: StyledPaint) {
            value = createValue()
            onCreate(paint, value!!)
        }

        final override fun finish(paint: StyledPaint) {
            onPrepare(paint, value!!)
        }

        final override fun draw(canvas: Canvas, paint: StyledPaint) {
            onDraw(canvas, paint, value!!)
        }

        final override fun dispose() {
            onRecycle(value!!)
            value = null
        }

        abstract fun createValue(): T
        open fun onCreate(paint: StyledPaint, value: T) {}
        open fun onPrepare(paint: StyledPaint, value: T) {}
        abstract fun onDraw(canvas: Canvas, paint: StyledPaint, value: T)
        open fun onRecycle(value: T) {}

        companion object Factory {

            fun <T> create(extraCreatorBlock: () -> T): Builder<T> {
                return Builder(extraCreatorBlock)
            }
        }

        class Builder<T>(extraCreatorBlock: () -> T) {

            private var creatorBlock: (() -> T)? = extraCreatorBlock
            private var createBlock: ((StyledPaint, T) -> Unit)? = null
            private var prepareBlock: ((StyledPaint, T) -> Unit)? = null
            private var drawBlock: ((Canvas, StyledPaint, T) -> Unit)? = null
            private var recycleBlock: ((T) -> Unit)? = null

            fun withDrawBlock(block: (Canvas, StyledPaint, T) -> Unit): Builder<T> {
                this.drawBlock = block
                return this
            }

            fun withRecycleBlock(block: ((T) -> Unit)): Builder<T> {
                this.recycleBlock = block
                return this
            }

            /**
             * The creator, create and prepare blocks are nulled after one use, so each runs at
             * most once and a second start throws. The draw block is kept for repeated draws until
             * recycle.
             */
            fun build(): TypedAction<T> {
                return object : TypedAction<T>() {
                    override fun createValue(): T {
                        val value = creatorBlock!!.invoke()
                        creatorBlock = null
                        return value
                    }

                    override fun onCreate(paint: StyledPaint, value: T) {
                        createBlock?.invoke(paint, value)
                        createBlock = null
                    }

                    override fun onPrepare(paint: StyledPaint, value: T) {
                        prepareBlock?.invoke(paint, value)
                        prepareBlock = null
                    }

                    override fun onDraw(canvas: Canvas, paint: StyledPaint, value: T) {
                        drawBlock?.invoke(canvas, paint, value)
                    }

                    override fun onRecycle(value: T) {
                        drawBlock = null
                        recycleBlock?.invoke(value)
                        recycleBlock = null
                    }
                }
            }

            /**
             * Wraps the built action with the context's shared paint and starts it immediately.
             */
            fun toAction(context: Canvas2DContext): NamedStep {
                return context.createCurrentAction(build())
            }
        }
    }

    /**
     * measure runs on prepare and drawSized uses its result, so prepare must come before draw,
     * since size starts at 0 by 0.
     */
    internal abstract class SizedAction : DrawAction {

        private var size: Size = Size(0F, 0F)

        override fun start(paint: StyledPaint) {
        }

        final override fun finish(paint: StyledPaint) {
            measure(paint, size)
        }

        final override fun draw(canvas: Canvas, paint: StyledPaint) {
            drawSized(canvas, paint, size)
        }

        override fun dispose() {
        }

        abstract fun measure(paint: StyledPaint, size: Size)
        abstract fun drawSized(canvas: Canvas, paint: StyledPaint, size: Size)
    }

    internal class Size(width: Float, height: Float) {

        var width: Float = width
            private set
        var height: Float = height
            private set

        fun setSize(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    /**
     * Adapts a DrawAction to NamedStep and binds it to one paint. name stays empty unless a caller
     * sets it, and matching by name depends on that.
     */
    private class ActionWrapper(private val action: DrawAction, private val paint: StyledPaint) :
        NamedStep {

        override var name: String = ""

        fun create() {
            action.start(paint)
        }

        override fun prepare() {
            action.finish(paint)
        }

        override fun draw(canvas: Canvas) {
            action.draw(canvas, paint)
        }

        override fun release() {
            action.dispose()
        }
    }

    /**
     * Stands in for a method with no factory: it draws nothing and logs an error with the method
     * and data at every lifecycle stage.
     */
    internal class UnsupportedAction(private val method: String, private val data: JSONArray) :
        DrawActionBase<Unit>() {

        override fun start(paint: StyledPaint) {
            FinAppTrace.e(
                "Canvas2DContext",
                "onCreate - Not supported action(method=$method, data=$data)"
            )
        }

        override fun finish(paint: StyledPaint) {
            FinAppTrace.e(
                "Canvas2DContext",
                "onPrepare - Not supported action(method=$method, data=$data)"
            )
        }

        override fun draw(canvas: Canvas, paint: StyledPaint) {
            FinAppTrace.e(
                "Canvas2DContext",
                "onDraw - Not supported action(method=$method, data=$data)"
            )
        }

        override fun dispose() {
            FinAppTrace.e(
                "Canvas2DContext",
                "onRecycle - Not supported action(method=$method, data=$data)"
            )
        }
    }

    companion object {

        internal val lineCaps = arrayOf("butt", "round", "square")
        internal val lineJoins = arrayOf("miter", "round", "bevel")
        internal val textAligns = arrayOf("start", "end", "left", "center", "right")
    }
}
