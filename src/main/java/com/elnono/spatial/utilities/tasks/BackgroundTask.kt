/*
 * Runs a subclass's process() on the IO dispatcher, with onStart() before it and onResult() after
 * it, both on the main thread and all in GlobalScope.
 */
package com.elnono.spatial.utilities.tasks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Suppress("unused", "MemberVisibilityCanBePrivate")
abstract class BackgroundTask<I, O>{
    /**
     * Shared by every run of this instance, so overlapping starts write the same field.
     */
    private var result : O? = null


    abstract fun process(vararg input: I) : O

    open fun onStart(){

    }
    open fun onResult(result : O?){

    }

    // Runs process() on the IO dispatcher, then hands the result to onResult() on the main thread
    suspend private fun execute(vararg input: I){

        val deferredResult = GlobalScope.async(Dispatchers.IO) {
            this@BackgroundTask.setResult(process(*input))
        }
        // Awaiting before the Main launch ensures onResult sees the value stored by process.
        deferredResult.await()
        GlobalScope.launch(Dispatchers.Main) {
            onResult(result)
        }
    }



    fun<T> start(vararg input: I){
        GlobalScope.launch(Dispatchers.Main) {
            onStart()
            execute(*input)
        }
    }

    fun getResult(): O? {
        return result
    }

    fun setResult(result: O?) {
        this.result = result
    }
}
