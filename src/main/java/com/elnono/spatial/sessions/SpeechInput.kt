/*
 * Wraps Android's SpeechRecognizer to dictate into a text field. setupRecognizer must run first to
 * create the recognizer and a free-form recognition intent in the device's default language. Its
 * listener appends the first recognized phrase to targetText and, on success or on error, calls
 * FieldViewFactory.stopVoiceInput().
 */
package com.elnono.spatial.sessions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.widget.EditText
import java.util.Locale

class SpeechInput {

    var recognizer: SpeechRecognizer? = null
        private set
    var speechIntent: Intent? = null
        private set
    var isListening = false
    /**
     * Read when a result arrives, so the phrase goes to whichever field is set at that moment.
     */
    var targetText: EditText? = null // field for added text

    fun setupRecognizer(context: Context) {

        recognizer = SpeechRecognizer.createSpeechRecognizer(context)
        speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

        speechIntent?.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // The default locale is read once here, so a later locale change needs another
        // setupRecognizer call.
        speechIntent?.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())

        recognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onBeginningOfSpeech() {

            }

            override fun onBufferReceived(buffer: ByteArray) {

            }

            override fun onEndOfSpeech() {
                Log.e("Spech Listener", "End of Speach")
            }

            override fun onError(error: Int) {
                Log.e("Spech Listener", "Error: $error")
                FieldViewFactory.stopVoiceInput()
            }

            override fun onEvent(eventType: Int, params: Bundle) {
                Log.e("Spech Listener", "Event Id: $eventType")
            }

            override fun onPartialResults(partialResults: Bundle) {

            }

            override fun onReadyForSpeech(params: Bundle) {
                Log.e("Spech Listener", "Ready Speach")
            }

            override fun onResults(results: Bundle) {
                val matches = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

                // With no result list nothing is written and stopVoiceInput is not called.
                if (matches != null) {
                    // Existing text gets a newline before the new phrase: Oak plus the match tree
                    // becomes Oak, newline, tree, while an empty field just receives tree. With
                    // targetText null the string is built but never written.
                    var text: String = targetText?.text.toString()
                    if (text.length > 0) {
                        text += "\n"
                    }

                    text += matches[0]
                    targetText?.setText(text)
                    FieldViewFactory.stopVoiceInput()

                }

            }

            override fun onRmsChanged(rmsdB: Float) {

            }
        })

    }


}
