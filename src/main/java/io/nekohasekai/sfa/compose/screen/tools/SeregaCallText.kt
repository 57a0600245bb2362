/*
 * Keeps one app-wide holder that downloads two model files, turns buffered microphone audio into a
 * caption, and translates that caption between English and Russian with ONNX Runtime. Compose
 * reads hearing, voice and caption as observable state, while downloads, native transcription and
 * translation run on a shared IO coroutine scope. Audio goes from hear into the pcm buffer, then
 * to transcribe on a background coroutine, which splits off the language line and calls translate,
 * runMarian, encode and decode in turn. prepareHearing must set a handle before hear does
 * anything, and stop clears that handle and closes the native model under the model lock.
 */
package io.nekohasekai.sfa.compose.screen.tools

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SeregaCallText {
    /**
     * SupervisorJob keeps one failed download or transcription from cancelling the scope's other
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Status texts for the two downloads; refresh overwrites each one only while no download for
     * it is running.
     */
    var hearing by mutableStateOf("Не скачан")
    var voice by mutableStateOf("Не скачан")
    var caption by mutableStateOf("Подпись появится после скачивания лёгких моделей. В файл приложения они не входят.")
    /**
     * Guard flags, so a second tap during a download returns at once; each is reset in finally,
     * even after a failure.
     */
    private var hearingDownloading = false
    private var voiceDownloading = false
    /**
     * Handle returned by SeregaHear.open; zero means not opened, and hear, transcribe and stop all
     * test for it.
     */
    private var hearHandle = 0L
    /**
     * Holds 16 kHz samples waiting for transcription, guarded by its own lock; the initial
     * capacity of 96,000 is six seconds at that rate.
     */
    private val pcm = ArrayList<Float>(96_000)
    // Held while the native model is used or closed, so stop cannot close it under transcribe.
    private val model = Any()
    /**
     * True while one transcription coroutine runs, so hear keeps buffering instead of starting a
     * second one.
     */
    private var busy = false
    /**
     * The environment and both sessions serve the currently loaded translation direction, and the
     * two sessions are replaced together when it changes.
     */
    private var env: OrtEnvironment? = null
    private var encoder: OrtSession? = null
    private var decoder: OrtSession? = null
    /**
     * Pack name the sessions and vocabulary were loaded for; it is empty until the first
     * translation, which forces a load.
     */
    private var direction = ""
    /**
     * Filled by loadTokenizer: piece to id, piece to score, and id back to piece for decode.
     */
    private var pieces: HashMap<String, Int>? = null
    private var scores: HashMap<String, Double>? = null
    private var words: HashMap<Int, String>? = null
    /**
     * Captured by refresh or prepareHearing; transcribe skips translation while it is null.
     */
    private var filesRoot: File? = null

    /**
     * A missing file has length 0, so a missing or truncated file reports not ready.
     */
    fun hearingReady(context: Context) = File(context.filesDir, "translation-packs/whisper/ggml-tiny.bin").length() > 70_000_000L

    fun refresh(context: Context) {
        filesRoot = context.applicationContext.filesDir
        if (!hearingDownloading) hearing = if (hearingReady(context)) "Скачан, около 75 МБ" else "Не скачан"
        if (!voiceDownloading) voice = if (voiceReady(context)) "Скачан, 92 МБ" else "Не скачан"
    }

    fun downloadHearing(context: Context) {
        if (hearingDownloading) return
        hearingDownloading = true
        val app = context.applicationContext
        scope.launch {
            try {
                val destination = File(app.filesDir, "translation-packs/whisper/ggml-tiny.bin")
                hearing = "Скачиваем слух…"
                // pull returns at once with 100 if the file is already big enough, and throws on
                // an HTTP error, a short file or a failed rename, which the catch turns into a
                // retry hint.
                pull(
                    url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-tiny.bin",
                    dest = destination,
                    minimum = 70_000_000L,
                ) { percent -> hearing = "Слух, английский: $percent%" }
                hearing = "Скачан, около 75 МБ"
                caption = "Слух на телефоне. Подпись пойдёт со следующей фразы."
            } catch (_: Exception) {
                hearing = "Не скачался. Включите VPN и нажмите ещё раз."
            } finally {
                hearingDownloading = false
            }
        }
    }

    /**
     * Same size test as hearingReady, with an 80,000,000-byte threshold.
     */
    fun voiceReady(context: Context) = File(context.filesDir, "translation-packs/silero/v5_cis_base_nostress.pt").length() > 80_000_000L

    /**
     * Works like downloadHearing for the second model file, with its own guard flag and status
     * text.
     */
    fun downloadVoice(context: Context) {
        if (voiceDownloading) return
        voiceDownloading = true
        val app = context.applicationContext
        scope.launch {
            try {
                val destination = File(app.filesDir, "translation-packs/silero/v5_cis_base_nostress.pt")
                voice = "Скачиваем голос…"
                pull(
                    url = "https://models.silero.ai/models/tts/ru/v5_cis_base_nostress.pt",
                    dest = destination,
                    minimum = 80_000_000L,
                ) { percent -> voice = "Голос языков народов: $percent%" }
                voice = "Скачан, 92 МБ"
                caption = "Голос языков народов на телефоне. Это Silero, не переводчик английского."
            } catch (_: Exception) {
                voice = "Не скачался. Включите VPN и нажмите ещё раз."
            } finally {
                voiceDownloading = false
            }
        }
    }

    /**
     * Accepts mono samples at any rate; nothing is buffered until prepareHearing has set a handle.
     */
    fun hear(samples: FloatArray, rate: Int) {
        if (hearHandle == 0L) return
        // Example: 4,800 samples at 48 kHz become 1,600 samples at 16 kHz.
        val source = if (rate == 16_000) samples else resample(samples, rate)
        synchronized(pcm) {
            for (value in source) pcm.add(value)
            // Transcribe once at least four seconds of 16 kHz audio are buffered.
            if (pcm.size < 64_000 || busy) return
            // Copying and clearing under the lock means audio that arrives during transcription
            // starts a fresh buffer and goes out with the next chunk.
            val chunk = FloatArray(pcm.size) { index -> pcm[index] }
            pcm.clear()
            // busy is set inside the lock before the launch, so the next call sees it and keeps
            // buffering.
            busy = true
            scope.launch {
                try {
                    val transcript = transcribe(chunk)
                    // A blank result keeps the previous caption on screen.
                    if (transcript.isNotBlank()) caption = transcript
                } finally {
                    // Reset in finally, so an exception from transcribe does not block every later
                    // chunk.
                    busy = false
                }
            }
        }
    }

    fun prepareHearing(context: Context) {
        filesRoot = context.applicationContext.filesDir
        // Does nothing if the native side is not ready, a handle already exists, or the model file
        // is missing or too small.
        if (!SeregaHear.ready() || hearHandle != 0L || !hearingReady(context)) return
        scope.launch {
            val model = File(context.filesDir, "translation-packs/whisper/ggml-tiny.bin")
            // A failing open leaves hearHandle at zero, so hear keeps ignoring audio and a later
            // call may try again.
            runCatching { hearHandle = SeregaHear.open(model.absolutePath) }
        }
    }

    fun stop() {
        // The handle is cleared first so hear stops buffering and a running transcribe sees the
        // mismatch; the close waits on the model lock, so it never overlaps a native transcribe.
        val handle = hearHandle
        hearHandle = 0L
        if (handle != 0L && SeregaHear.ready()) scope.launch { synchronized(model) { runCatching { SeregaHear.close(handle) } } }
        synchronized(pcm) { pcm.clear() }
    }

    private fun transcribe(samples: FloatArray): String {
        val handle = hearHandle
        if (handle == 0L || !SeregaHear.ready()) return ""
        // The answer is the detected language on the first line, then the recognized text. A
        // handle that stop has cleared meanwhile is not used.
        val answer = synchronized(model) {
            if (hearHandle != handle) "" else runCatching { SeregaHear.transcribe(handle, samples) }.getOrDefault("")
        }
        // Example: the answer "en\nhello there" gives language en and text hello there; an answer
        // without a newline yields no caption.
        val split = answer.indexOf('\n')
        if (split < 0) return ""
        val language = answer.substring(0, split).trim()
        val text = answer.substring(split + 1).trim()
        if (text.isEmpty()) return ""
        // translated is null for languages other than en and ru, for missing packs, and for any
        // failure inside runMarian.
        val translated = filesRoot?.let { root -> translate(root, language, text) }
        val origin = when (language) {
            "en" -> "По-английски"
            "ru" -> "По-русски"
            else -> "Фраза"
        }
        return if (translated == null) "$origin: $text\nРусского перевода этой фразы нет." else "$origin: $text\nПеревод: $translated"
    }

    private fun translate(files: File, language: String, text: String): String? {
        val pack = when (language) {
            "en" -> "opus-mt-en-ru"
            "ru" -> "opus-mt-ru-en"
            else -> return null
        }
        val root = File(files, "translation-packs/$pack")
        val encoderFile = File(root, "encoder.onnx")
        val decoderFile = File(root, "decoder.onnx")
        val tokenizer = File(root, "tokenizer.json")
        // An ONNX file under 40,000,000 bytes, including a missing one, means the pack is absent
        // and translation is skipped.
        if (encoderFile.length() < 40_000_000L || decoderFile.length() < 40_000_000L) return null
        // runCatching turns tokenizer, session or inference errors into null, which the caption
        // shows as no translation.
        return runCatching { runMarian(pack, encoderFile, decoderFile, tokenizer, text) }.getOrNull()
    }

    private fun runMarian(pack: String, encoderFile: File, decoderFile: File, tokenizer: File, text: String): String {
        // Reloads the vocabulary and both sessions on first use or when the direction switches
        // between en-ru and ru-en; the old sessions are closed before new ones are made.
        if (pieces == null || direction != pack) {
            loadTokenizer(tokenizer)
            direction = pack
            encoder?.close()
            decoder?.close()
            // The environment is created once and reused for both directions.
            val runtime = env ?: OrtEnvironment.getEnvironment().also { env = it }
            val options = OrtSession.SessionOptions()
            encoder = runtime.createSession(encoderFile.absolutePath, options)
            decoder = runtime.createSession(decoderFile.absolutePath, options)
        }
        val runtime = env ?: return text
        // Input is lowercased before segmentation, and token 0 is appended, the same id that the
        // decoder loop below stops on.
        val ids = encode(text.lowercase()).toMutableList()
        ids.add(0)
        val source = arrayOf(ids.map { value -> value.toLong() }.toLongArray())
        // The mask is all ones because there is one unpadded sentence; each decoder step reuses it
        // as encoder_attention_mask.
        val mask = arrayOf(LongArray(ids.size) { 1L })
        val sourceTensor = OnnxTensor.createTensor(runtime, source)
        val maskTensor = OnnxTensor.createTensor(runtime, mask)
        // The try yields the encoder output as a [batch][token][hidden] array, and every row is
        // deep-copied so the array no longer depends on the closed result.
        val hiddenStates = try {
            encoder!!.run(mapOf("input_ids" to sourceTensor, "attention_mask" to maskTensor)).use { result ->
                result.get(0).value as Array<Array<FloatArray>>
            }
        } finally {
            sourceTensor.close(); maskTensor.close()
        }.map { row -> Array(row.size) { column -> row[column].copyOf() } }.toTypedArray()
        // Greedy decoding, starting from the decoder start token, up to 24 tokens or until token 0.
        val generated = mutableListOf(62_517)
        repeat(24) {
            // The whole generated prefix is fed at each step, so step n runs the decoder over n
            // tokens.
            val decoderInput = arrayOf(generated.map { value -> value.toLong() }.toLongArray())
            val input = OnnxTensor.createTensor(runtime, decoderInput)
            val inputMask = OnnxTensor.createTensor(runtime, mask)
            // The hidden states are wrapped in a new tensor each step because all three inputs are
            // closed in finally.
            val hidden = OnnxTensor.createTensor(runtime, hiddenStates)
            val logits = try {
                decoder!!.run(mapOf("input_ids" to input, "encoder_attention_mask" to inputMask, "encoder_hidden_states" to hidden)).use { result ->
                    val value = result.get(0).value as Array<Array<FloatArray>>
                    // Only the logits at the last position are kept; they score the next token.
                    value[0].last().copyOf()
                }
            } finally {
                input.close(); inputMask.close(); hidden.close()
            }
            var next = 0
            var best = Float.NEGATIVE_INFINITY
            // Argmax over the vocabulary; ties keep the lower index because only a strictly
            // greater value replaces best.
            logits.indices.forEach { index -> if (logits[index] > best) { best = logits[index]; next = index } }
            // Example: if the third step picks 0, decode gets the start token plus two ids; if 0
            // never wins, output stops after 24 new tokens.
            if (next == 0) return decode(generated)
            generated.add(next)
        }
        return decode(generated)
    }

    // Reads the "vocab" list of [piece, score] pairs from tokenizer.json without a JSON library.
    private fun loadTokenizer(file: File) {
        val vocabulary = HashMap<String, Int>(70_000)
        val wordScores = HashMap<String, Double>(70_000)
        val reverse = HashMap<Int, String>(70_000)
        val text = file.readText()
        // Finds the first "vocab":[ and start + 8 points at its bracket, so index lands on the
        // outer list.
        val start = text.indexOf("\"vocab\":[")
        if (start < 0) throw IllegalStateException("tokenizer")
        var index = text.indexOf('[', start + 8)
        var id = 0
        while (index < text.length) {
            // Moves to the next entry's '[' or to the ']' that closes the outer list, which ends
            // the loop.
            while (index < text.length && text[index] != '[' && text[index] != ']') index += 1
            if (index >= text.length || text[index] == ']') break
            index += 1
            val piece = readString(text, index)
            index = piece.second
            // Skips the separator after the piece up to the first minus sign or digit of the
            // score.
            while (index < text.length && text[index] != '-' && !text[index].isDigit()) index += 1
            val numberStart = index
            while (index < text.length && text[index] != ',' && text[index] != ']') index += 1
            // A score that fails to parse becomes 0.0.
            val score = text.substring(numberStart, index).toDoubleOrNull() ?: 0.0
            // Ids follow entry order, starting at 0; a repeated piece keeps its later id in
            // vocabulary, while reverse maps both ids to it.
            vocabulary[piece.first] = id
            wordScores[piece.first] = score
            reverse[id] = piece.first
            id += 1
            index = text.indexOf(']', index)
            if (index < 0) break
            index += 1
        }
        // The maps are published only after a full parse, so an exception keeps the previous ones.
        pieces = vocabulary
        scores = wordScores
        words = reverse
    }

    private fun readString(text: String, start: Int): Pair<String, Int> {
        var index = start
        while (index < text.length && text[index] != '"') index += 1
        index += 1
        val builder = StringBuilder()
        while (index < text.length) {
            val character = text[index]
            if (character == '"') return builder.toString() to index + 1
            if (character == '\\') {
                val escape = text[index + 1]
                when (escape) {
                    'n' -> builder.append('\n')
                    't' -> builder.append('\t')
                    'u' -> {
                        builder.append(text.substring(index + 2, index + 6).toInt(16).toChar())
                        // Together with the index += 2 below, this skips the backslash, the u and
                        // four hex digits.
                        index += 4
                    }
                    else -> builder.append(escape)
                }
                index += 2
            } else {
                builder.append(character)
                index += 1
            }
        }
        // An unterminated string returns what was read together with the end index.
        return builder.toString() to index
    }

    // Best-scoring segmentation into vocabulary pieces; unknown characters fall back to token 1.
    private fun encode(value: String): IntArray {
        val vocabulary = pieces ?: return intArrayOf(1)
        val probabilities = scores ?: return intArrayOf(1)
        // Spaces become ▁ and one ▁ is prefixed, so "hi all" becomes "▁hi▁all", seven characters
        // long.
        val normalized = "▁" + value.trim().replace(" ", "▁")
        // best[i] is the highest total score over segmentations of the first i characters;
        // previous and piece record the step that reached it.
        val best = DoubleArray(normalized.length + 1) { Double.NEGATIVE_INFINITY }
        val previous = IntArray(normalized.length + 1)
        val piece = IntArray(normalized.length + 1)
        best[0] = 0.0
        for (start in normalized.indices) {
            if (best[start] == Double.NEGATIVE_INFINITY) continue
            // Pieces longer than 24 characters are never tried.
            val end = minOf(normalized.length, start + 24)
            var found = false
            for (stop in start + 1..end) {
                val text = normalized.substring(start, stop)
                val id = vocabulary[text] ?: continue
                // A piece without a score costs -20.0.
                val score = best[start] + (probabilities[text] ?: -20.0)
                if (score > best[stop]) {
                    best[stop] = score
                    previous[stop] = start
                    piece[stop] = id
                    found = true
                }
            }
            // If no piece starting here improved any position, one character is taken as token 1
            // at a penalty of 10, unless start + 1 already has a better path.
            if (!found && best[start + 1] < best[start] - 10.0) {
                best[start + 1] = best[start] - 10.0
                previous[start + 1] = start
                piece[start + 1] = 1
            }
        }
        if (best[normalized.length] == Double.NEGATIVE_INFINITY) return intArrayOf(1)
        val result = ArrayList<Int>()
        var position = normalized.length
        // Walks back from the end along previous, collecting pieces in reverse order.
        while (position > 0) {
            result.add(piece[position])
            position = previous[position]
        }
        result.reverse()
        return result.toIntArray()
    }

    private fun decode(ids: List<Int>): String {
        val vocabulary = words ?: return ""
        val builder = StringBuilder()
        // Skips ids 0 and 62,517, the ones runMarian stops on and starts from.
        ids.forEach { id ->
            if (id == 0 || id == 62_517) return@forEach
            builder.append(vocabulary[id].orEmpty())
        }
        // Example: pieces "▁hel" and "lo" give " hello", then "hello" after trim.
        return builder.toString().replace("▁", " ").replace("<unk>", "").trim()
    }

    // Nearest-sample resampling to 16 kHz.
    private fun resample(samples: FloatArray, rate: Int): FloatArray {
        // A non-positive rate returns the samples unchanged.
        if (rate <= 0) return samples
        // Example: 1,000 samples at 44,100 Hz give 362 outputs, and output i reads input i * 44100
        // / 16000, clamped to the last input.
        val size = samples.size * 16_000 / rate
        if (size <= 0) return FloatArray(0)
        return FloatArray(size) { index -> samples[(index.toLong() * rate / 16_000L).toInt().coerceAtMost(samples.lastIndex)] }
    }

    private fun pull(url: String, dest: File, minimum: Long, progress: (Int) -> Unit) {
        dest.parentFile?.mkdirs()
        // An existing file of at least minimum bytes is kept and reported as finished.
        if (dest.length() >= minimum) return progress(100)
        // Data goes to a .part file first, so dest appears only after the size check has passed.
        val temp = File(dest.parentFile, dest.name + ".part")
        val link = URL(url).openConnection() as HttpURLConnection
        link.instanceFollowRedirects = true
        link.connectTimeout = 20_000
        link.readTimeout = 60_000
        try {
            // Only 2xx responses are accepted.
            if (link.responseCode !in 200..299) throw IllegalStateException("http")
            val total = link.contentLengthLong
            link.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Example: 35,000,000 of 70,000,000 bytes reports 50; values stay at or
                        // below 99 until the rename, and no percent is reported without a content
                        // length.
                        if (total > 0) progress((done * 100 / total).toInt().coerceIn(0, 99))
                    }
                }
            }
        } finally {
            link.disconnect()
        }
        // A download shorter than minimum is deleted and fails, so the ready checks never see it.
        if (temp.length() < minimum && minimum > 1_000L) { temp.delete(); throw IllegalStateException("short") }
        // The old dest is removed first so the rename target is free.
        if (dest.exists()) dest.delete()
        if (!temp.renameTo(dest)) throw IllegalStateException("rename")
        progress(100)
    }
}
